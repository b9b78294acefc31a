/*
 * Stand-in for the iFlytek cloud speech SDK (no registry serves it): only the members that
 * XfyunRecognizer calls. See stubs/iflytek/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
