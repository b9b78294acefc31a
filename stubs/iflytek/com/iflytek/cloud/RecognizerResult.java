/*
 * Stand-in for the iFlytek cloud speech SDK (no registry serves it): only the members that
 * XfyunRecognizer calls. The stand-in recognizer never produces a result.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
