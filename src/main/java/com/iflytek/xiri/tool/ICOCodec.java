/*
 * Loads the native icocodec library when the class is first used and exposes its encode, decode,
 * setup and frame-size calls.
 */
package com.iflytek.xiri.tool;

public final class ICOCodec {

    static {
        System.loadLibrary("icocodec");
    }

    public static native boolean decode(byte[] ico, byte[] pcm);

    public static native boolean encode(byte[] data, byte[] outName);

    public static native void initCodec(int keyLen);

    public static native void reset(int keyLen);

    public static native int getDecodeFrameSize();

    public static native int getEncodeFrameSize();
}
