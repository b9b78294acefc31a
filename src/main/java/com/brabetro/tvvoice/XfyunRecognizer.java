/*
 * Runs the iFlytek cloud SpeechRecognizer on either pushed PCM audio or the microphone, and
 * reports status and final text through a Listener. initialize must run first: its InitListener
 * sets initialized, and isReady gates every start. Each session resets the text buffer and byte
 * counters and configures the SDK. writePcm then feeds audio until stopExternalPcm ends input.
 * recognizerListener appends partial word results to recognized and hands over cleaned text once,
 * on the last result, while errors close the session through the same resultDelivered flag.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;

final class XfyunRecognizer {
    interface Listener {
        void onState(String message, boolean ready);
        void onResult(String text);
    }

    private static final String TAG = "TvVoiceXfyun";
    private static final String APP_ID = "YOUR_XFYUN_APP_ID";

    private final StringBuilder recognized = new StringBuilder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final Listener listener;
    private SpeechRecognizer recognizer;
    private boolean initialized;
    /**
     * Allows one final outcome per session; an error, an empty result or delivered text sets it,
     * and only startListening clears it.
     */
    private boolean resultDelivered;
    /**
     * Per-session byte counters, reset on start and logged on stop; acceptedBytes also appears in
     * the empty-result message.
     */
    private long acceptedBytes;
    private long rejectedBytes;

    XfyunRecognizer(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void initialize() {
        if (!VoiceEligibility.allowed()) {
            return;
        }
        try {
            SpeechUtility.createUtility(context, "appid=" + APP_ID);
            recognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
                @Override public void onInit(int code) {
                    // Only code 0 counts as success; any other code keeps isReady false, so starts
                    // are refused until initialize runs again.
                    initialized = code == 0;
                    listener.onState(initialized ? "讯飞在线语音识别已就绪；等待遥控器音频解码" : "讯飞语音 SDK 初始化失败，错误码 " + code, initialized);
                }
            });
            if (recognizer == null) listener.onState("讯飞语音 SDK 创建失败", false);
        } catch (Throwable error) {
            listener.onState("讯飞语音 SDK 加载失败：" + safeMessage(error), false);
        }
    }

    boolean isReady() { return initialized && recognizer != null; }

    boolean startExternalPcm() { return startListening(true); }

    boolean startMicrophone() { return startListening(false); }

    private boolean startListening(boolean external) {
        if (!VoiceEligibility.allowed() || !isReady()) return false;
        recognized.setLength(0);
        resultDelivered = false;
        acceptedBytes = 0;
        rejectedBytes = 0;
        // Clearing "params" first drops settings left from an earlier session before the new set
        // is applied.
        recognizer.setParameter("params", null);
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin");
        recognizer.setParameter("vad_bos", "5000");
        recognizer.setParameter("vad_eos", "1200");
        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("sample_rate", "16000");
        // Audio source -1: PCM is pushed in through writePcm instead of the microphone
        if (external) recognizer.setParameter("audio_source", "-1");
        int code = recognizer.startListening(recognizerListener);
        if (code != 0) {
            listener.onState("讯飞识别启动失败，错误码 " + code, false);
            return false;
        }
        listener.onState(external ? "正在由讯飞识别遥控器语音…" : "正在通过遥控器麦克风识别…", true);
        return true;
    }

    void writePcm(byte[] data, int offset, int length) {
        if (!VoiceEligibility.allowed()) {
            // Losing eligibility mid-session cancels the recognizer and drops the chunk.
            if (recognizer != null) recognizer.cancel();
            return;
        }
        if (recognizer == null || length <= 0) return;
        int code = recognizer.writeAudio(data, offset, length);
        // A rejected chunk is counted and reported, but the session is not stopped, so later
        // chunks are still written.
        if (code == 0) acceptedBytes += length;
        else {
            rejectedBytes += length;
            Log.w(TAG, "writeAudio code=" + code + " rejectedBytes=" + rejectedBytes);
            listener.onState("音频提交失败，错误码 " + code, false);
        }
    }

    void stopExternalPcm() {
        if (recognizer == null) return;
        // Only ends audio input; the final text arrives later through onResult with last set to
        // true.
        recognizer.stopListening();
        Log.i(TAG, "audio submitted=" + acceptedBytes + " rejected=" + rejectedBytes);
    }

    void destroy() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        // After this, initialize must be called again before any start, since isReady now fails.
        initialized = false;
    }

    private final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override public void onVolumeChanged(int volume, byte[] data) { }

        @Override public void onBeginOfSpeech() { }

        @Override public void onEndOfSpeech() { }

        @Override public void onResult(RecognizerResult result, boolean last) {
            String part = parseWords(result == null ? null : result.getResultString());
            Log.i(TAG, "result last=" + last + " partLength=" + part.length());
            if (part.length() > 0) recognized.append(part);
            // Parts are appended in arrival order and delivered only on the last one, e.g. "ab"
            // then "cd" with last true gives "abcd" before cleaning.
            if (last) deliverAccumulatedResult();
        }

        @Override public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }

        @Override public void onError(SpeechError error) {
            // Setting the flag here stops a later last result from also calling onResult.
            resultDelivered = true;
            Log.w(TAG, "recognition error=" + (error == null ? "unknown" : error.getErrorCode()));
            listener.onState("讯飞识别失败：" + (error == null ? "未知错误" : error.getPlainDescription(true)), false);
        }
    };

    private void deliverAccumulatedResult() {
        if (resultDelivered) return;
        String text = SpeechText.clean(recognized.toString());
        // Cleaned text can be empty even when parts arrived, so the check runs after
        // SpeechText.clean.
        if (text.length() == 0) {
            resultDelivered = true;
            listener.onState("识别服务返回空文字；已提交 " + acceptedBytes + " 字节音频", false);
            return;
        }
        resultDelivered = true;
        listener.onResult(text);
    }

    /**
     * Reads the "ws" slots and takes the "w" of the first "cw" candidate in each, e.g. ws [{cw [{w
     * "a"},{w "b"}]},{cw [{w "c"}]}] yields "ac". If parsing throws, such as on malformed JSON or
     * a slot that is not an object, the exception is swallowed and the text gathered so far is
     * returned.
     */
    private static String parseWords(String json) {
        if (json == null || json.length() == 0) return "";
        StringBuilder text = new StringBuilder();
        try {
            JSONObject object = new JSONObject(json);
            JSONArray words = object.optJSONArray("ws");
            if (words == null) return "";
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.optJSONObject(i).optJSONArray("cw");
                if (candidates != null && candidates.length() > 0) text.append(candidates.optJSONObject(0).optString("w"));
            }
        } catch (Exception ignored) { }
        return text.toString();
    }

    private static String safeMessage(Throwable error) {
        // Falls back to the simple class name when the throwable has no message.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
