/*
 * Stand-in for the iFlytek cloud speech SDK (no registry serves it): only the members that
 * XfyunRecognizer calls. See stubs/iflytek/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean last);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
