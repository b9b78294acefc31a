/*
 * Tests the launcher screen. Launching starts the contact panel right away because the licence
 * check refuses. The screen still shows its voice button, settings link, status line and text
 * field. A typed title goes to an installed video app as a search intent when the app declares
 * ACTION_SEARCH. Otherwise the app is opened once and a pending search is saved for the
 * accessibility service, and the status colour marks success or refusal.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The text field's hint; find matches hints as well as text, so this locates the field even
     * after text is entered.
     */
    private static final String HINT = "说句话，或输入调试文字";

    private MainActivity launch() {
        // Checks that the manifest's launcher entry is MainActivity before starting the activity
        // with that intent.
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The refusal panel is started during setup, so each test consumes it here before checking
        // its own intents.
        Host.assertContactPanel(Host.nextActivity());
        return activity;
    }

    private static void assertStatus(View root, String text, int color) {
        TextView status = Host.find(root, text);
        assertEquals(text, status.getText().toString());
        // The colour tells refusal (ORANGE) from success (CYAN).
        assertEquals(color, status.getCurrentTextColor());
    }

    @Test
    public void launcherStartShowsRefusalContactPanelAndCleanedLastText() {
        // Stored with surrounding spaces and a trailing full stop, which the screen strips before
        // filling the field.
        Host.app().getSharedPreferences("voice_runtime", 0).edit().putString("last_text", " 打开设置。 ").commit();
        View root = launch().getWindow().getDecorView();
        assertNotNull(Host.find(root, "按住语音键说话"));
        assertNotNull(Host.find(root, "应用与辅助设置"));
        // On launch the refusal message is shown in orange.
        assertStatus(root, "语音功能暂未启用，请联系微信 example_support", Ui.ORANGE);
        assertEquals("打开设置", Host.find(root, HINT).getText().toString());
    }

    @Test
    public void voiceStartButtonAndVoiceKeysEndAtContactPanel() {
        MainActivity activity = launch();
        Host.find(activity.getWindow().getDecorView(), "按住语音键说话").performClick();
        Host.assertContactPanel(Host.nextActivity());
        // The down event of each listed key is consumed and opens the panel; its up event is
        // consumed and starts nothing.
        for (int code : new int[]{KeyEvent.KEYCODE_SEARCH, 142, 79, 231}) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            Host.assertContactPanel(Host.nextActivity());
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
            assertNull(Host.nextActivity());
        }
    }

    @Test
    public void enteredTitleIsSearchedInInstalledVideoApp() {
        // This app answers ACTION_SEARCH, so the title is sent to it directly as the search query.
        Host.install("com.ktcp.video", "腾讯视频", Intent.ACTION_SEARCH);
        View root = launch().getWindow().getDecorView();
        EditText field = (EditText) Host.find(root, HINT);
        field.setText("庆余年");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = Host.nextActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.ktcp.video", search.getComponent().getPackageName());
        assertEquals("庆余年", search.getStringExtra(SearchManager.QUERY));
        assertStatus(root, "已在“腾讯视频”中搜索：庆余年", Ui.CYAN);

        // Blank after trimming, so no intent is started and an orange prompt appears.
        field.setText(" ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(Host.nextActivity());
        assertStatus(root, "请先说出或输入片名", Ui.ORANGE);
    }

    @Test
    public void enterKeyWithoutSearchEntryOpensAppOnceAndLeavesPendingSearch() {
        // No search action is declared, so the app can only be opened.
        Host.install("com.youku.tv", "优酷");
        MainActivity activity = launch();
        EditText field = (EditText) Host.find(activity.getWindow().getDecorView(), HINT);
        field.setText("琅琊榜");
        field.requestFocus();
        // Both down and up are dispatched, and the app must open once, not once per event, as the
        // null check after it confirms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("com.youku.tv", Host.nextActivity().getComponent().getPackageName());
        assertNull(Host.nextActivity());
        // The title and package are kept for the accessibility service to fill in later.
        PendingSearch.Item pending = PendingSearch.load(activity);
        assertEquals("com.youku.tv", pending.packageName);
        assertEquals("琅琊榜", pending.query);
        assertStatus(activity.getWindow().getDecorView(), "已打开“优酷”。如需自动填写，请在设置中启用辅助服务", Ui.CYAN);
    }

    @Test
    public void everyRIdIsThePackagedResourceOfThatName() throws Exception {
        Resources resources = Host.app().getResources();
        int count = 0;
        // Walks every nested R class by reflection and matches each id against the packaged
        // resource of the same type and name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
                        resources.getIdentifier(field.getName(), type.getSimpleName(), Host.app().getPackageName()));
                count++;
            }
        }
        // Total number of R fields; adding or removing a resource changes it.
        assertEquals(26, count);
    }
}
