package com.brabetro.tvvoice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class CompatHttps {
    private CompatHttps() {
    }

    /**
     * Opens an http or https URL; callers check the scheme first and set timeouts and redirects.
     */
    static HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
