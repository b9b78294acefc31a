/*
 * Talks to a daemon over an abstract-namespace LocalSocket using framed little-endian binary
 * messages. A background thread connects, reads and parses frames, and reconnects 3 s after any
 * failure until close. Incoming frames carry key events, device info, command replies and voice
 * packets. startCapture and stopCapture send command 1 or 2. A successful reply to command 1
 * begins a recording that gathers 40-byte voice payloads in memory until a type-0 voice packet or
 * a delayed finish after the stop reply, when it is saved to a file and reported. Callbacks run on
 * whichever thread triggers them, not on the main thread.
 */
package com.brabetro.tvvoice;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class IflyBleDaemonClient implements Closeable {
    private static final String TAG = "IflyBleBridge";
    /**
     * Used in the ABSTRACT namespace, so the name is not a filesystem path despite its slashes.
     */
    private static final String SOCKET_NAME = "/tmp/iflytek_ble_8431060cd56c47228782aa2e772a31b2";
    /**
     * Every frame starts with these 4 bytes. A 32-bit sequence follows at offset 8 and a 16-bit
     * app length at 12. The app section then starts at 14 with a 16-bit session and a 16-bit type,
     * and the body begins at 18.
     */
    private static final byte[] MAGIC = {(byte) 0xf2, (byte) 0xe0, (byte) 0xd1, (byte) 0xc5};
    static final int KEY_XIRI = 3;
    /**
     * Incoming types 0x80 to 0x82 are folded onto these three codes.
     */
    private static final int TYPE_DEVICE = 0x50;
    private static final int TYPE_VOICE = 0x51;
    private static final int TYPE_KEY = 0x52;

    interface Listener {
        void onState(String message, boolean ready);

        void onVoiceStart();

        void onVoiceStop(File file, String codec, int frames, int bytes);

        void onVoiceProgress(String codec, int frames, int bytes, int packetIndex);

        void onRemoteKey(int keyCode, int action);
    }

    private final File outputDir;
    private final Listener listener;
    private final Object writeLock = new Object();
    /**
     * Volatile because the connection thread, the finish thread and callers all read these flags.
     */
    private volatile boolean closed;
    private volatile boolean connected;
    private volatile boolean recording;
    private LocalSocket socket;
    private OutputStream output;
    /**
     * Counter for outgoing commands, incremented on every send.
     */
    private int sequence;
    /**
     * Non-null only during a recording; the delayed-finish thread compares its identity to tell
     * recordings apart.
     */
    private ByteArrayOutputStream compressed;
    private int frames;
    private String codec = "未知";

    IflyBleDaemonClient(File outputDir, Listener listener) {
        this.outputDir = outputDir;
        this.listener = listener;
    }

    boolean isReady() {
        return connected;
    }

    /**
     * Starts a new connection thread on every call. Clearing closed lets a client that was closed
     * earlier connect again.
     */
    void connect() {
        closed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionLoop();
            }
        }, "ifly-ble-bridge").start();
    }

    /**
     * Each pass connects, publishes the socket and output, marks the client connected and reads
     * until an IOException. The finally block clears connected and closes the socket, and the loop
     * waits 3 s before the next pass unless closed.
     */
    private void connectionLoop() {
        while (!closed) {
            LocalSocket current = null;
            try {
                listener.onState("正在连接机顶盒讯飞遥控器通道…", false);
                current = new LocalSocket();
                current.connect(new LocalSocketAddress(SOCKET_NAME,
                        LocalSocketAddress.Namespace.ABSTRACT));
                socket = current;
                output = current.getOutputStream();
                connected = true;
                listener.onState("遥控器语音通道已连接；请按住语音键测试", true);
                readLoop(current.getInputStream());
            } catch (IOException error) {
                if (!closed) {
                    Log.w(TAG, "Voice bridge connection failed", error);
                    listener.onState("讯飞遥控器通道连接失败：" + safeMessage(error), false);
                }
            } finally {
                connected = false;
                closeSocket();
            }
            if (!closed) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Gathers reads into an 8192-byte buffer and parses whole frames, moving the unconsumed tail
     * to the front. If a read would not fit, the buffered bytes are dropped and parsing restarts
     * from the new data. End of stream throws, which sends connectionLoop back to reconnecting.
     */
    private void readLoop(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        byte[] scratch = new byte[2048];
        int count = 0;
        while (!closed) {
            int length = input.read(scratch);
            if (length < 0) {
                throw new IOException("固件通道已关闭");
            }
            if (count + length > buffer.length) count = 0;
            System.arraycopy(scratch, 0, buffer, count, length);
            count += length;
            int end = parseFrames(buffer, count);
            if (end > 0) {
                System.arraycopy(buffer, end, buffer, 0, count - end);
                count -= end;
            }
        }
    }

    /**
     * Returns the number of bytes consumed. With no magic found, the last 3 bytes are kept in case
     * a magic is split across reads, so a count of 100 returns 97. An incomplete frame returns its
     * own start so it is kept. An implausible length, below 4 or a frame over 4096, skips one byte
     * and searches again.
     */
    private int parseFrames(byte[] data, int count) {
        int offset = 0;
        while (count - offset >= 14) {
            offset = findMagic(data, offset, count);
            if (offset < 0) return Math.max(0, count - MAGIC.length + 1);
            if (count - offset < 14) return offset;
            int appLength = u16(data, offset + 12);
            int total = 14 + appLength;
            if (appLength < 4 || total > 4096) {
                offset++;
                continue;
            }
            if (count - offset < total) return offset;
            parseFrame(data, offset, appLength);
            offset += total;
        }
        return offset;
    }

    /**
     * Only sessions 0 and 1 are handled. Types 0x80 to 0x82 become 0x50 to 0x52, so 0x81 is
     * treated as voice. Types below 0x50 are command replies whose body starts with a 32-bit
     * result code.
     */
    private void parseFrame(byte[] data, int offset, int appLength) {
        int sequenceNo = i32(data, offset + 8);
        int session = u16(data, offset + 14);
        int type = u16(data, offset + 16);
        if (!(session == 0 || session == 1)) return;
        int canonical = type;
        if (canonical >= 0x80 && canonical <= 0x82) canonical -= 0x30;
        int body = offset + 14 + 4;
        int bodyLength = appLength - 4;
        if (canonical == TYPE_KEY && bodyLength >= 2) {
            int keyCode = data[body] & 0xff;
            int keyStatus = data[body + 1] & 0xff;
            listener.onRemoteKey(keyCode, keyStatus);
        } else if (canonical == TYPE_VOICE && bodyLength >= 1) {
            parseVoice(data, body, bodyLength);
        } else if (canonical == TYPE_DEVICE && bodyLength >= 6) {
            int version = u16(data, body);
            listener.onState("遥控器已由固件识别（协议 " + version + "）", true);
        } else if (canonical < TYPE_DEVICE && bodyLength >= 4) {
            int resultCode = i32(data, body);
            if (canonical == 1) {
                // A zero result to command 1 starts recording. A nonzero result is reported while
                // ready stays true, because the channel is still up.
                if (resultCode == 0) beginRecording();
                else listener.onState("遥控器拒绝开始录音，错误码 " + resultCode, true);
            } else if (canonical == 2) {
                if (resultCode != 0) {
                    listener.onState("遥控器停止录音返回错误码 " + resultCode, true);
                } else {
                    // Finishing 500 ms after the stop reply lets trailing voice packets arrive. It
                    // runs on its own thread so the read loop is not blocked. Whichever of this or
                    // a type-0 voice packet comes first ends the recording; a recording begun since
                    // is left to run.
                    final ByteArrayOutputStream stopped = compressed;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException ignored) {
                            }
                            synchronized (IflyBleDaemonClient.this) {
                                if (compressed == stopped) finishRecording();
                            }
                        }
                    }, "ifly-voice-finish").start();
                }
            }
            Log.d(TAG, "command=" + canonical + " seq=" + sequenceNo + " result=" + resultCode);
        }
    }

    /**
     * The descriptor's low nibble is the packet type and its high nibble is the format; for
     * example, 0x12 gives type 2 and format 1, labelled Siren7. Type 0 ends the recording. Types 1
     * and 2 need at least 44 body bytes: the descriptor, a 16-bit packet index at +1, and 40 audio
     * bytes from +4. Packets outside a recording are ignored.
     */
    private synchronized void parseVoice(byte[] data, int offset, int bodyLength) {
        int descriptor = data[offset] & 0xff;
        int type = descriptor & 0x0f;
        int format = (descriptor >>> 4) & 0x0f;
        if (type == 0) {
            finishRecording();
            return;
        }
        if ((type != 1 && type != 2) || bodyLength < 44 || !recording) return;
        // Set again on every packet, so the saved label reflects the last packet's format.
        codec = format == 0 ? "ICO" : format == 1 ? "Siren7" : "编码-" + format;
        int packetIndex = u16(data, offset + 1);
        compressed.write(data, offset + 4, 40);
        frames++;
        listener.onVoiceProgress(codec, frames, compressed.size(), packetIndex);
    }

    /**
     * Does nothing until connected or while recording, because recording only begins when the
     * reply to this command arrives.
     */
    void startCapture() {
        if (!connected || recording) return;
        sendCommand(1);
    }

    void stopCapture() {
        if (!connected) return;
        sendCommand(2);
    }

    /**
     * Builds an 18-byte frame with magic, zero bytes 4 to 7, the sequence, app length 4, session 0
     * and the command, and no body. When output is null after a disconnect, the command is dropped
     * silently; write errors go to onState.
     */
    private void sendCommand(int command) {
        byte[] frame = new byte[18];
        System.arraycopy(MAGIC, 0, frame, 0, MAGIC.length);
        putI32(frame, 8, sequence++);
        putU16(frame, 12, 4);
        putU16(frame, 14, 0);
        putU16(frame, 16, command);
        try {
            synchronized (writeLock) {
                if (output != null) {
                    output.write(frame);
                    output.flush();
                    Log.i(TAG, "firmware command sent=" + command);
                }
            }
        } catch (IOException error) {
            listener.onState("发送遥控器命令失败：" + safeMessage(error), false);
        }
    }

    /**
     * Ignored while already recording; otherwise it starts a fresh buffer and resets the frame
     * count and codec label.
     */
    private synchronized void beginRecording() {
        if (recording) return;
        recording = true;
        compressed = new ByteArrayOutputStream();
        frames = 0;
        codec = "未知";
        listener.onVoiceStart();
    }

    /**
     * Saves only when bytes were captured, naming the file with a millisecond timestamp and the
     * lowercase codec label. The listener gets a null file when nothing was captured or the save
     * failed, but still receives the frame and byte counts.
     */
    private synchronized void finishRecording() {
        if (!recording) return;
        recording = false;
        byte[] bytes = compressed == null ? new byte[0] : compressed.toByteArray();
        File file = null;
        if (bytes.length > 0) {
            file = new File(outputDir, "remote-voice-" + System.currentTimeMillis() + "-"
                    + codec.toLowerCase() + ".bin");
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(bytes);
                } finally {
                    stream.close();
                }
            } catch (IOException error) {
                Log.w(TAG, "Cannot save diagnostic audio", error);
                file = null;
            }
        }
        listener.onVoiceStop(file, codec, frames, bytes.length);
        compressed = null;
    }

    /**
     * Returns the index of the first magic in the range, or -1. It stops 4 bytes before end so it
     * never reads past the count.
     */
    private static int findMagic(byte[] data, int start, int end) {
        for (int index = start; index <= end - MAGIC.length; index++) {
            if (data[index] == MAGIC[0] && data[index + 1] == MAGIC[1]
                    && data[index + 2] == MAGIC[2] && data[index + 3] == MAGIC[3]) {
                return index;
            }
        }
        return -1;
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * The top byte is not masked, so its sign bit becomes the int's sign: FF FF FF FF gives -1,
     * which lets negative result codes show.
     */
    private static int i32(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
    }

    private static void putU16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    private static void putI32(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    private static String safeMessage(Throwable error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * The fields are cleared before the socket closes, so sendCommand sees a null output from then
     * on.
     */
    private void closeSocket() {
        LocalSocket current = socket;
        socket = null;
        output = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Flags are set first, so if the pending read then fails, connectionLoop neither reports the
     * error nor reconnects.
     */
    @Override
    public void close() {
        closed = true;
        connected = false;
        closeSocket();
    }
}
