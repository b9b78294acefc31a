/*
 * Fetches small remote files over HTTP(S), following redirects by hand and capping their size,
 * hashes data with SHA-256 and keeps a checked QR image on disk. showQr shows the bundled drawable
 * at once. A background thread then shows any valid cached file and reads a JSON manifest. It
 * downloads the image only when the manifest hash differs from the stored one or no valid cache
 * exists. The download must match that hash and decode within size bounds before it replaces the
 * cached file and the stored hash. Any failure leaves the image already shown.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class RemoteAssets {
    static final String BASE = "https://updates.example";
    static final String MANIFEST = BASE + "/update/tvvoice.json";

    /**
     * Follows at most 6 redirect hops itself, so every hop's scheme is checked against http and
     * https. If 6 responses in a row are 3xx, the loop ends and the method throws.
     */
    static byte[] get(String address, int limit) throws Exception {
        URL url = new URL(address);
        for (int redirects = 0; redirects < 6; redirects++) {
            String protocol = url.getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                throw new IOException("Unsupported URL");
            }
            HttpURLConnection connection =
                    CompatHttps.open(url);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            // With automatic redirects off, a 3xx comes back here and its Location goes through
            // the scheme check above.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                // The redirect branch lies outside the try, so its connection has to be closed
                // here before the next hop.
                connection.disconnect();
                if (location == null) throw new IOException("Missing redirect");
                // Resolving against the current URL lets a relative Location such as "/a.png" keep
                // the host of the previous hop.
                url = new URL(url, location);
                continue;
            }
            try {
                if (code != 200) throw new IOException("HTTP " + code);
                // Rejects early on a declared length. An unknown length (-1) passes, and the read
                // loop still enforces the cap.
                if (connection.getContentLength() > limit) {
                    throw new IOException("Too large");
                }
                try (
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream()
                ) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checks before writing, so the buffer never holds more than limit bytes.
                        // With limit 32768, a read that would take the total from 32000 to 33000
                        // throws.
                        if (output.size() + read > limit) {
                            throw new IOException("Too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Returns 64 lowercase hex characters. The & 255 makes each byte unsigned, so byte -1 prints
     * as "ff" rather than "ffffffff".
     */
    static String hash(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder text = new StringBuilder();
        for (byte item : digest) {
            text.append(String.format(Locale.US, "%02x", item & 255));
        }
        return text.toString();
    }

    /**
     * Reads only the header first, to reject images smaller than 64 or larger than 2048 pixels on
     * a side without decoding them. Returns null on any exception, on a failed decode and for a
     * missing file, whose header leaves a negative size.
     */
    static Bitmap bitmap(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth < 64 || bounds.outHeight < 64 ||
                    bounds.outWidth > 2048 || bounds.outHeight > 2048) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception ignored) {
            return null;
        }
    }

    static void showQr(final Context context, final ImageView image) {
        // Set on the calling thread, so this method belongs on the thread that owns the view.
        // Later updates from the worker go through image.post.
        image.setImageResource(R.drawable.wechat_qr);
        new Thread(new Runnable() {
            public void run() {
                File target = new File(context.getFilesDir(), "wechat-remote.png");
                final Bitmap cached = bitmap(target);
                if (cached != null) {
                    image.post(new Runnable() { public void run() { image.setImageBitmap(cached); } });
                }
                try {
                    // The time parameter gives every manifest request a distinct URL.
                    byte[] manifestBytes = get(BASE + "/update/contact.json?t=" +
                            System.currentTimeMillis(), 32768);
                    JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
                    String sha = manifest.optString("sha256");
                    // A manifest without a 64-digit hex hash stops here and leaves the cached or
                    // bundled image in place.
                    if (!sha.matches("(?i)[0-9a-f]{64}")) return;
                    SharedPreferences store =
                            context.getSharedPreferences("remote_assets", Context.MODE_PRIVATE);
                    // Skips the download only when the hash matches and the cached file also
                    // decoded. A stored hash with an unreadable file therefore forces a new
                    // download.
                    if (sha.equalsIgnoreCase(store.getString("sha", "")) && cached != null) return;
                    byte[] data = get(manifest.getString("qrUrl"), 2 * 1024 * 1024);
                    if (!sha.equalsIgnoreCase(hash(data))) return;
                    // Writes to a temporary file in the same directory, so the target is only
                    // replaced by a file that has already decoded. After a successful rename, the
                    // delete in finally finds nothing at the temporary path.
                    File temporary = File.createTempFile("qr-", ".png", context.getFilesDir());
                    try {
                        try (FileOutputStream output = new FileOutputStream(temporary)) {
                            output.write(data);
                        }
                        final Bitmap decoded = bitmap(temporary);
                        if (decoded == null) return;
                        // Locking the class makes the rename and the hash write a single step for
                        // concurrent showQr threads, keeping the file and the stored hash paired.
                        // commit writes synchronously before the lock is released.
                        synchronized (RemoteAssets.class) {
                            if (!temporary.renameTo(target)) throw new IOException("QR replace failed");
                            store.edit().putString("sha", sha).commit();
                        }
                        image.post(new Runnable() { public void run() { image.setImageBitmap(decoded); } });
                    } finally {
                        temporary.delete();
                    }
                } catch (Exception exception) {
                    Log.i("TvVoiceUpdate", "Keep cached/local QR: " +
                            exception.getClass().getSimpleName());
                }
            }
        }, "contact-qr").start();
    }
}
