/*
 * Stand-in for the iFlytek cloud speech SDK (no registry serves it): only the members that
 * XfyunRecognizer calls. It registers nothing and talks to no server.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
