/*
 * Records 16 kHz mono 16-bit PCM from the voice-recognition source on a worker thread, passing
 * each chunk to Listener.onPcm and status text to onState. start creates the recorder and the
 * worker. stop clears the running flag and stops the recorder, which ends the loop. The loop then
 * releases its recorder and sends a final summary. The recorder field and the flag are shared
 * between callers and the worker, through synchronized methods and volatile fields.
 */
package com.brabetro.tvvoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

final class RemotePcmCapture {
    private static final int SAMPLE_RATE = 16000;
    private static final int AUDIO_SOURCE_REMOTE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    interface Listener {
        void onPcm(byte[] buffer, int length);
        void onState(String message, boolean captureStarted);
    }

    private final Listener listener;
    private volatile AudioRecord recorder;
    private Thread worker;
    private volatile boolean running;

    RemotePcmCapture(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true without a new recorder if one is already running. Returns false after reporting
     * the failure through onState.
     */
    synchronized boolean start() {
        if (running) return true;
        int minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize returns a negative code on error, which gives 0 here and then 4096. A
        // minimum of 1280 doubles to 2560 and is then raised to 4096.
        int bufferSize = minimum > 0 ? minimum * 2 : 0;
        bufferSize = Math.max(bufferSize, 4096);
        try {
            recorder = new AudioRecord(
                    AUDIO_SOURCE_REMOTE,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseRecorder();
                listener.onState("遥控器语音识别通道初始化失败（音源 6）", false);
                return false;
            }
            running = true;
            // With a 4096-byte buffer, each chunk is 2048 bytes, which is 1024 samples or 64 ms at
            // 16 kHz.
            final int chunkSize = Math.max(2048, bufferSize / 2);
            // The worker is tied to this instance, so it can tell when the field has moved on to a
            // later recorder.
            final AudioRecord current = recorder;
            worker = new Thread(new Runnable() {
                public void run() { captureLoop(current, chunkSize); }
            }, "remote-pcm-capture");
            worker.start();
            return true;
        } catch (Throwable error) {
            running = false;
            releaseRecorder();
            listener.onState("无法打开遥控器专用音频通道：" + safeMessage(error), false);
            return false;
        }
    }

    private void captureLoop(AudioRecord current, int chunkSize) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        byte[] buffer = new byte[chunkSize];
        long totalBytes = 0;
        int peakAmplitude = 0;
        long lastUpdate = 0;
        try {
            current.startRecording();
            listener.onState("遥控器专用音频通道已开启，请继续说话…", true);
            // A restart replaces the recorder, and this loop ends even if its own read goes on.
            while (running && recorder == current) {
                int count = current.read(buffer, 0, buffer.length);
                if (count > 0) {
                    totalBytes += count;
                    // Track the peak of the 16-bit little-endian samples.
                    for (int i = 0; i + 1 < count; i += 2) {
                        int low = buffer[i] & 0xff;
                        // The high byte keeps its sign and the low byte is masked. Bytes 0x00 and
                        // 0x80 form -32768, whose absolute value is 32768.
                        int high = buffer[i + 1] << 8;
                        int amplitude = Math.abs((short) (high | low));
                        if (amplitude > peakAmplitude) peakAmplitude = amplitude;
                    }
                    // The same array is filled again by the next read, so a listener that keeps
                    // the data must copy the first length bytes.
                    listener.onPcm(buffer, count);
                    long now = System.currentTimeMillis();
                    // Reports progress at most once per 500 ms. The flag turns true once any
                    // non-zero sample has been seen.
                    if (now - lastUpdate >= 500) {
                        lastUpdate = now;
                        listener.onState("正在接收遥控器 PCM：" +
                                        totalBytes + " 字节，峰值 " + peakAmplitude,
                                peakAmplitude > 0);
                    }
                } else if (count < 0) {
                    listener.onState("读取遥控器音频失败，返回码 " + count, false);
                    break;
                }
            }
        } catch (Throwable error) {
            // Once running is false the error followed a stop, so it is not reported and only the
            // summary below is sent.
            if (running) {
                listener.onState("遥控器录音异常：" + safeMessage(error), false);
            }
        } finally {
            // Always runs, so this loop's recorder is released here and one final summary is sent
            // however the loop ended. A session started since keeps its flag and recorder.
            synchronized (this) {
                if (recorder == current) { running = false; recorder = null; }
            }
            try { current.release(); } catch (Throwable ignored) {}
            // No bytes, only silent samples, or real audio each give a different final message.
            // Only the last sets the flag to true.
            if (totalBytes == 0) {
                listener.onState("录音已结束，但专用通道没有返回 PCM 数据", false);
            } else if (peakAmplitude == 0) {
                listener.onState("录音已结束：收到 " + totalBytes + " 字节，但全部是静音",
                        false);
            } else {
                listener.onState("录音已结束：收到 " + totalBytes + " 字节 PCM，峰值 " +
                        peakAmplitude, true);
            }
        }
    }

    /**
     * Does not release the recorder. The worker's loop sees the cleared flag or a failed read,
     * then releases the recorder and clears the field in its finally block.
     */
    synchronized void stop() {
        running = false;
        if (recorder != null) {
            try { recorder.stop(); } catch (Throwable ignored) {}
        }
    }

    synchronized void close() {
        stop();
    }

    /**
     * Used only when start fails, before any worker exists.
     */
    private synchronized void releaseRecorder() {
        AudioRecord current = recorder;
        recorder = null;
        if (current != null) {
            try { current.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Falls back to the class name when the exception has no message.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null ? error.getClass().getSimpleName() : message;
    }
}
