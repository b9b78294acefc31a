/*
 * Wraps the ICOCodec decoder. start initialises and resets it and requires 640-byte PCM output per
 * frame. When a directory is set, it also opens a mono 16-bit 16 kHz WAV file and a raw copy of
 * the input. decode turns each 40-byte frame into PCM and appends it to both files, and close
 * finalises the WAV header. All public methods lock on the instance.
 */
package com.brabetro.tvvoice;

import android.util.Log;

import com.iflytek.xiri.tool.ICOCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class IcoDecoder {
    private RandomAccessFile wav;
    private FileOutputStream raw;
    private File directory;
    private boolean started;
    private int frameSize;
    private int pcmBytes;

    synchronized void setDirectory(File directory) { this.directory = directory; }

    synchronized boolean start() { return start(0); }

    synchronized boolean start(int format) {
        close();
        try {
            ICOCodec.initCodec(2);
            ICOCodec.reset(2);
            frameSize = ICOCodec.getDecodeFrameSize();
            // 640 bytes is 320 16-bit samples per 40-byte input frame. Any other size makes start
            // close everything and return false.
            if (frameSize != 640) throw new IOException("Unexpected PCM size: " + frameSize);
            started = true;
            pcmBytes = 0;
            if (directory != null) {
                wav = new RandomAccessFile(new File(directory, "last-remote.wav"), "rw");
                wav.setLength(0);
                header();
                raw = new FileOutputStream(new File(directory, "last-remote.ico"));
            }
            Log.i("TvVoiceCodec", "Original ICO started; 40 -> 640 bytes; no Java transform");
            return true;
        } catch (Throwable error) { Log.e("TvVoiceCodec", "Cannot start ICO", error); close(); return false; }
    }

    synchronized byte[] decode(byte[] ico) {
        // Returns null when not started, on a wrong input length, on codec failure or on an I/O
        // error, so callers cannot tell these cases apart.
        if (!started || ico == null || ico.length != 40) return null;
        try {
            if (raw != null) raw.write(ico);
            byte[] pcm = new byte[frameSize];
            // The codec receives a copy, so the caller's array is left as it was.
            if (!ICOCodec.decode(ico.clone(), pcm)) return null;
            // PCM is appended after the 44-byte header, and the header is rewritten after every
            // frame so the file stays well-formed even if it is never closed. For example, after 3
            // frames pcmBytes is 1920, the RIFF size is 1956 and the data size is 1920.
            if (wav != null) { wav.seek(44L + pcmBytes); wav.write(pcm); pcmBytes += pcm.length; header(); }
            return pcm;
        } catch (Throwable error) { Log.e("TvVoiceCodec", "Decode/save failed", error); return null; }
    }

    /**
     * Writes the low width bytes of value in little-endian order, lowest byte first.
     */
    private void le(int value, int width) throws IOException {
        for (int i = 0; i < width; i++) wav.write((value >>> (8 * i)) & 0xff);
    }

    private void header() throws IOException {
        wav.seek(0);
        wav.writeBytes("RIFF");
        le(36 + pcmBytes, 4);
        wav.writeBytes("WAVEfmt ");
        le(16, 4);
        le(1, 2);
        le(1, 2);
        le(16000, 4);
        // The byte rate is 16000 Hz times 1 channel times 2 bytes, which is 32000, and the block
        // align is 2.
        le(32000, 4);
        le(2, 2);
        le(16, 2);
        wav.writeBytes("data");
        le(pcmBytes, 4);
    }

    /**
     * Also called at the top of start, so a restart finalises the previous WAV header before the
     * files are replaced.
     */
    synchronized void close() {
        started = false;
        try { if (wav != null) { header(); wav.close(); } } catch (IOException e) { Log.w("TvVoiceCodec", "WAV close", e); }
        try { if (raw != null) raw.close(); } catch (IOException e) { Log.w("TvVoiceCodec", "ICO close", e); }
        wav = null;
        raw = null;
    }
}
