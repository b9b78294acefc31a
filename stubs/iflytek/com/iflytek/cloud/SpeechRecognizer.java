/*
 * Stand-in for the iFlytek cloud speech SDK's recognizer. The real one streams audio to iFlytek's
 * cloud, which can't be had here. This one initializes, takes parameters and audio, and ends each
 * session with an error that says no recognition service is available; it never invents text.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    public static final int NO_SERVICE = 10001;

    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;
    private long audioBytes;

    /** Reports onInit(0) on the main looper, as the SDK does once it is ready. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener init) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { if (init != null) init.onInit(0); }
        });
        return new SpeechRecognizer();
    }

    /** A "params" key with a null value clears every parameter. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) parameters.clear();
        else parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        audioBytes = 0;
        return 0;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        if (listener != null) audioBytes += length;
        return 0;
    }

    public void stopListening() {
        RecognizerListener ended = listener;
        listener = null;
        if (ended != null) ended.onError(new SpeechError(NO_SERVICE,
                "此处没有可用的语音识别服务（已收到 " + audioBytes + " 字节音频）"));
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
