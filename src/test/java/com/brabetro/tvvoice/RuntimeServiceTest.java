/*
 * Starts VoiceRuntimeService with intent extras and checks the outcome. Spoken text or a key press
 * ends at the contact panel, while preview only logs the parsed command kind and starts nothing.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimeServiceTest {
    private static void start(Intent intent) {
        // Creates the service and delivers the intent once through onStartCommand, with flags 0
        // and start id 1.
        Robolectric.buildService(VoiceRuntimeService.class, intent).create().startCommand(0, 1);
    }

    private static void assertContactPanel() throws Exception {
        // The service starts the panel from another thread, so the result is polled with await
        // rather than read once.
        Host.assertContactPanel(Host.await(() -> shadowOf(Host.app()).getNextStartedActivity()));
    }

    @Test
    public void commandTextEndsAtLicenceCheck() throws Exception {
        start(new Intent(Host.app(), VoiceRuntimeService.class).putExtra("command_text", "我想看庆余年"));
        assertContactPanel();
    }

    @Test
    public void keyDownEndsAtLicenceCheck() throws Exception {
        start(new Intent(Host.app(), VoiceRuntimeService.class).putExtra("key_down", true));
        assertContactPanel();
    }

    @Test
    public void previewLogsTheKindAndExecutesNothing() throws Exception {
        start(new Intent(Host.app(), VoiceRuntimeService.class).putExtra("command_text", "打开设置").putExtra("preview", true));
        assertTrue(ShadowLog.getLogsForTag("TvVoiceRuntime").stream().anyMatch(log -> log.msg.equals("preview: SETTINGS")));
        // Gives background work time to start an activity before checking that none was started.
        Thread.sleep(300);
        assertNull(Host.nextActivity());
    }
}
