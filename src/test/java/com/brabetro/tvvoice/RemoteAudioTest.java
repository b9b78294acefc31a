/*
 * Covers the remote audio path and its display. IcoDecoder turns fixed-size frames into PCM while
 * saving the raw frames and a WAV copy. RemotePcmCapture must keep running when restarted while
 * its old read loop is still blocked. VoiceOverlay shows two texts in a window until a timeout,
 * and NinePatchDecoder returns a plain bitmap at the resource density.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.drawable.NinePatchDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RemoteAudioTest {
    @Test
    public void icoDecoderKeepsRawFramesAndAPlayableWav() throws Exception {
        File dir = Host.app().getFilesDir();
        IcoDecoder decoder = new IcoDecoder();
        // The raw and WAV files are written to this directory, which is set before start.
        decoder.setDirectory(dir);
        assertTrue(decoder.start());
        byte[] first = new byte[40];
        first[0] = (byte) 0x81;
        byte[] pcm = decoder.decode(first);
        // One 40-byte frame yields 640 bytes of PCM.
        assertEquals(640, pcm.length);
        // A 39-byte frame gives null and, as the file sizes below show, is not saved.
        assertNull(decoder.decode(new byte[39]));
        assertEquals(640, decoder.decode(new byte[40]).length);
        decoder.close();
        // After close, decode returns null.
        assertNull(decoder.decode(first));

        // The raw file holds the two accepted frames: 2 × 40 = 80 bytes.
        assertEquals(80, new File(dir, "last-remote.ico").length());
        byte[] wav = Files.readAllBytes(new File(dir, "last-remote.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte WAV header plus 2 × 640 = 1280 bytes of PCM.
        assertEquals(44 + 1280, wav.length);
        // The RIFF size at offset 4 leaves out the first 8 bytes, offset 24 holds the 16000 sample
        // rate, and offset 40 holds the PCM data length.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        assertEquals(1280, header.getInt(40));
        // The first 640 data bytes are exactly what decode returned.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, 44 + 640));
    }

    @Test
    public void pcmCaptureRestartedBeforeTheOldLoopEndsKeepsRunning() throws Exception {
        final CountDownLatch firstRead = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        final AtomicInteger recorders = new AtomicInteger();
        // Each AudioRecord gets its own source: the first blocks in its first read until the test
        // releases it and then reports an error, while later ones return full buffers every 10 ms.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                final boolean first = recorders.incrementAndGet() == 1;
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        try {
                            if (!first) { Thread.sleep(10); return size; }
                            // Signals that the old loop is inside its read, then holds it there
                            // until stopped is released.
                            firstRead.countDown(); stopped.await(); return AudioRecord.ERROR_INVALID_OPERATION;
                        } catch (InterruptedException error) { return 0; }
                    }
                };
            }
        });
        final AtomicInteger chunks = new AtomicInteger();
        final List<String> ends = new CopyOnWriteArrayList<String>();
        RemotePcmCapture capture = new RemotePcmCapture(new RemotePcmCapture.Listener() {
            @Override public void onPcm(byte[] buffer, int length) { chunks.incrementAndGet(); }
            // Only end-of-recording messages are collected.
            @Override public void onState(String message, boolean captureStarted) { if (message.startsWith("录音已结束")) ends.add(message); }
        });
        try {
            assertTrue(capture.start());
            firstRead.await();
            // Stop and restart while the first loop is still blocked in read, so two loops
            // overlap.
            capture.stop();
            assertTrue(capture.start());
            // Releases the old loop, which now gets the error and ends.
            stopped.countDown();
            // Waits for the old loop's end message.
            Host.await(new Callable<Boolean>() { public Boolean call() { return !ends.isEmpty(); } });
            int before = chunks.get();
            Thread.sleep(300);
            // One end message only: the old loop's ending neither reports twice nor stops the new
            // capture.
            assertEquals(1, ends.size());
            // More than 5 further chunks in 300 ms, out of about 30 at one per 10 ms, show that
            // the new loop is still reading.
            assertTrue(chunks.get() > before + 5);
        } finally {
            // Stops again and clears the source so later tests get the default recorder behaviour.
            capture.stop();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void overlayShowsBothTextsAndHidesAfterTimeout() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE));
        new VoiceOverlay(Host.app()).show("我想看庆余年", "识别完成", 6000);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windowManager.getViews();
        // Exactly one overlay window, holding both strings.
        assertEquals(1, windows.size());
        assertEquals("我想看庆余年", Host.find(windows.get(0), "我想看庆余年").getText().toString());
        assertEquals("识别完成", Host.find(windows.get(0), "识别完成").getText().toString());
        // Once the 6000 ms timeout passes on the main looper clock, the window is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertTrue(windowManager.getViews().isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void ninePatchDecoderGivesPlainPngAtTheResourceDensity() throws Exception {
        Resources resources = Host.app().getResources();
        TypedValue value = new TypedValue();
        Drawable drawable = NinePatchDecoder.decodeDrawable(resources, value,
                resources.openRawResource(R.drawable.ic_launcher, value), "ic_launcher", null);
        // The bitmap carries the resource density, and the intrinsic width is scaled from it.
        assertEquals(320, ((BitmapDrawable) drawable).getBitmap().getDensity());
        assertEquals(192, drawable.getIntrinsicWidth());
        // A null stream gives null instead of throwing.
        assertNull(NinePatchDecoder.decodeDrawable(resources, value, null, "ic_launcher", null));
    }
}
