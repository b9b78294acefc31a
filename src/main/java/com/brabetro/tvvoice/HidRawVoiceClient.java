/*
 * Finds one particular HID remote among the hidraw nodes, reads its raw reports on a background
 * thread and rebuilds its voice reports into ordered 40-byte ICO frames for a Listener. The reader
 * thread only copies each report and posts it to a separate HandlerThread. There, handleReport,
 * flush and finishStream run one at a time under the object lock and share the stream state:
 * parts, completed, the counters and the streaming and finishing flags. A start control report
 * resets that state, and a stop report schedules the final flush 300 ms later. Every report of an
 * active stream is also written to a diagnostic capture file. onState arrives on the main thread
 * and the ICO callbacks arrive on the processing thread.
 */
package com.brabetro.tvvoice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class HidRawVoiceClient {

    /**
     * onState is always posted to the main looper, and the three ICO callbacks run on the
     * processing thread. sequence is the 16-bit number taken from the audio reports, frames is the
     * running count of frames delivered, and missing is the number of incomplete frame groups
     * discarded at the end of a stream.
     */
    interface Listener {
        void onState(String message, boolean ready);


        void onIcoStart();

        void onIcoFrame(byte[] frame, int sequence, int frames);

        void onIcoStop(int frames, int missing);
    }

    private static final String TAG = "TvVoiceHidRaw";

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread processor = new HandlerThread("yyyKq-audio-process");
    private final Handler handler;
    /**
     * Frames still being assembled, keyed by sequence; the slot index in each array is the part
     * number 0 to 2.
     */
    private final Map<Integer, byte[][]> parts = new HashMap<Integer, byte[][]>();
    /**
     * Assembled frames waiting to be delivered, kept sorted by sequence so they leave in ascending
     * order.
     */
    private final TreeMap<Integer, byte[]> completed = new TreeMap<Integer, byte[]>();
    /**
     * Posted on the processing handler 300 ms after a stop report, and removed again by a new
     * start or by close.
     */
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finishStream();
        }
    };
    /**
     * Open only from a start report until finishStream or a write failure; it is only touched
     * under the object lock.
     */
    private FileOutputStream diagnosticOutput;

    /**
     * Volatile because the reader thread, the processing thread and the caller all read these
     * flags.
     */
    private volatile boolean running;
    private volatile boolean ready;
    private FileInputStream input;
    /**
     * streaming runs from the start report to the stop report, and finishing runs from the stop
     * report to finishStream; audio reports are accepted while either flag is set.
     */
    private boolean streaming;
    private boolean finishing;
    private int frames;
    private int dropped;
    private String devicePath;

    /**
     * The processing thread starts at construction, so each instance owns a live thread until
     * close quits it.
     */
    HidRawVoiceClient(Listener listener) {
        this.listener = listener;
        processor.start();
        handler = new Handler(processor.getLooper());
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Starts the reader thread once; further calls while running do nothing.
     */
    void connect() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "yyyKq-hidraw").start();
    }

    /**
     * running is cleared first so the reader loop and any runnables already posted stop acting.
     * Quitting the processor drops reports still queued. The input is closed under the same lock
     * readLoop holds when it opens it.
     */
    void close() {
        running = false;
        processor.quit();
        ready = false;
        handler.removeCallbacks(finish);
        synchronized (this) {
            closeDiagnosticOutput();
        }
        synchronized (this) {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
            }
            input = null;
        }
    }

    /**
     * Each pass finds the device, makes it readable, opens it and reads until end of stream or an
     * error, then closes it and waits 1 s before retrying. Errors are only reported while running
     * is still set.
     */
    private void readLoop() {
        while (running) {
            try {
                File device = findRemote();
                if (device == null) {
                    state("等待 YYYKQ 底层 HID 音频设备…", false);
                    Thread.sleep(1000L);
                    continue;
                }
                devicePath = device.getAbsolutePath();
                makeReadable();
                synchronized (this) {
                    input = new FileInputStream(device);
                }
                ready = true;
                state("遥控器完整 HID 音频通道已就绪", true);
                // Each read on a hidraw node returns one report. The bytes are copied because the
                // buffer is reused by the next read before the posted runnable has run.
                byte[] buffer = new byte[256];
                while (running) {
                    int count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    if (count > 0) {
                        final byte[] packet = new byte[count];
                        System.arraycopy(buffer, 0, packet, 0, count);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (running) {
                                    handleReport(packet, packet.length);
                                }
                            }
                        });
                    }
                }
            } catch (Throwable error) {
                if (running) {
                    Log.w(TAG, "HID raw reader stopped", error);
                    state("HID 音频通道重连中：" + safeMessage(error), false);
                }
            } finally {
                // Clears ready and closes the input on every exit path, including a normal
                // end-of-stream break.
                ready = false;
                synchronized (this) {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    input = null;
                }
            }
            if (running) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Lists /sys/class/hidraw, keeps only nodes named hidraw followed by digits, and reads up to
     * 4096 bytes of each device/uevent. It returns the /dev node of the first one whose text
     * contains the fixed HID_ID string, or null when none match or the directory cannot be listed.
     * An unreadable uevent throws, and readLoop counts that as a failed attempt and retries.
     */
    private File findRemote() throws Exception {
        File[] nodes = new File("/sys/class/hidraw").listFiles();
        if (nodes != null) {
            for (File node : nodes) {
                if (!node.getName().matches("hidraw[0-9]+")) {
                    continue;
                }
                FileInputStream stream = new FileInputStream(new File(node, "device/uevent"));
                byte[] header = new byte[4096];
                int length;
                try {
                    length = stream.read(header);
                } finally {
                    stream.close();
                }
                if (length > 0 && new String(header, 0, length, "UTF-8")
                        .contains("HID_ID=0005:00000416:00000300")) {
                    return new File("/dev", node.getName());
                }
            }
        }
        return null;
    }

    /**
     * Does nothing if the node is already readable; otherwise it runs chmod 664 through su. It
     * throws unless su exits with 0 and the node is readable afterwards, so readLoop never opens a
     * node it cannot read.
     */
    private void makeReadable() throws Exception {
        if (new File(devicePath).canRead()) {
            return;
        }
        Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "chmod 664 " + devicePath});
        int result = process.waitFor();
        if (result != 0 || !new File(devicePath).canRead()) {
            throw new Exception("无法读取 " + devicePath + "（su 返回 " + result + "）");
        }
    }

    /**
     * Control reports have id 0xf8, are at least 4 bytes long and carry 0x82 then 0x03. A nonzero
     * fourth byte starts a stream, and a zero fourth byte stops it only while streaming. Any other
     * control report is ignored.
     */
    private synchronized void handleReport(byte[] report, int length) {
        int id = report[0] & 0xff;
        if (id == 0xf8 && length >= 4
                && (report[1] & 0xff) == 0x82
                && (report[2] & 0xff) == 0x03) {
            if (report[3] != 0) {
                Log.i(TAG, "HID voice start time=" + SystemClock.elapsedRealtime());
                // A start also cancels a pending finish and clears the buffers. A stream still in
                // its 300 ms finishing window therefore ends with no onIcoStop, and its held
                // frames are discarded.
                closeDiagnosticOutput();
                try {
                    diagnosticOutput = new FileOutputStream(
                            "/data/data/com.brabetro.tvvoice/cache/last-hidraw.bin", false);
                    diagnosticOutput.write(report, 0, length);
                } catch (Throwable error) {
                    Log.w(TAG, "Cannot start diagnostic capture", error);
                    closeDiagnosticOutput();
                }
                handler.removeCallbacks(finish);
                parts.clear();
                completed.clear();
                frames = 0;
                dropped = 0;
                finishing = false;
                streaming = true;
                listener.onIcoStart();
            } else if (streaming) {
                Log.i(TAG, "HID voice stop time=" + SystemClock.elapsedRealtime());
                writeDiagnostic(report, length);
                streaming = false;
                finishing = true;
                handler.removeCallbacks(finish);
                // For 300 ms the finishing flag keeps late audio reports accepted, so frames still
                // in flight can complete.
                handler.postDelayed(finish, 300L);
            }
            return;
        }

        if (streaming || finishing) {
            writeDiagnostic(report, length);
        }

        // Audio reports need id 0xfc and at least 21 bytes, which is the 5 header bytes plus the
        // largest 16-byte slice.
        if (id != 0xfc || length < 21 || (!streaming && !finishing)) {
            return;
        }
        // Both fields are little-endian 16-bit values; for example, bytes 1 to 4 of 0x2A 0x01 0x02
        // 0x00 give sequence 298 and part 2.
        int sequence = (report[1] & 0xff) | ((report[2] & 0xff) << 8);
        int part = (report[3] & 0xff) | ((report[4] & 0xff) << 8);
        if (part < 0 || part > 2) {
            return;
        }
        byte[][] group = parts.get(sequence);
        if (group == null) {
            group = new byte[3][];
            parts.put(sequence, group);
        }
        // A repeated part for the same sequence replaces the earlier copy.
        byte[] copy = new byte[length];
        System.arraycopy(report, 0, copy, 0, length);
        group[part] = copy;
        if (group[0] == null || group[1] == null || group[2] == null) {
            return;
        }
        // Three reports carry 16 + 16 + 8 bytes of one 40-byte ICO frame.
        byte[] frame = new byte[40];
        // Every slice starts right after the 5-byte header.
        System.arraycopy(group[0], 5, frame, 0, 16);
        System.arraycopy(group[1], 5, frame, 16, 16);
        System.arraycopy(group[2], 5, frame, 32, 8);
        // The finished group leaves parts, so finishStream will not count it as missing.
        parts.remove(sequence);
        completed.put(sequence, frame);
        flush(false);
    }

    /**
     * Emits frames in ascending sequence and increments frames once per frame. When all is false,
     * two frames are held back so a late one can still slot in. For example, if 7 and 9 are
     * complete and 8 then arrives, completed holds {7,8,9}, its size is 3, and only 7 is emitted,
     * leaving {8,9}.
     */
    private void flush(boolean all) {
        while (!completed.isEmpty() && (all || completed.size() > 2)) {
            Map.Entry<Integer, byte[]> entry = completed.pollFirstEntry();
            frames++;
            listener.onIcoFrame(entry.getValue(), entry.getKey(), frames);
        }
    }

    /**
     * The finishing guard makes this a no-op when a start has come in since the stop. Otherwise it
     * flushes every held frame, counts each incomplete group as one missing frame, reports the
     * totals and closes the capture.
     */
    private synchronized void finishStream() {
        if (!finishing) {
            return;
        }
        finishing = false;
        flush(true);
        dropped += parts.size();
        parts.clear();
        completed.clear();
        listener.onIcoStop(frames, dropped);
        closeDiagnosticOutput();
    }

    /**
     * A failed write closes the capture so later reports skip it; the stream itself carries on.
     */
    private void writeDiagnostic(byte[] report, int length) {
        if (diagnosticOutput == null) {
            return;
        }
        try {
            diagnosticOutput.write(report, 0, length);
        } catch (Throwable error) {
            Log.w(TAG, "Diagnostic capture write failed", error);
            closeDiagnosticOutput();
        }
    }

    private void closeDiagnosticOutput() {
        if (diagnosticOutput == null) {
            return;
        }
        try {
            diagnosticOutput.close();
        } catch (Throwable ignored) {
        }
        diagnosticOutput = null;
    }

    /**
     * ready is set right away on the calling thread, while the callback is posted so that it runs
     * on the main thread.
     */
    private void state(final String message, final boolean value) {
        ready = value;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onState(message, value);
            }
        });
    }

    /**
     * Falls back to the class name when the throwable has no message.
     */
    private static String safeMessage(Throwable error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
