/*
 * Tests the contact panel and the RemoteAssets helpers behind it. The panel shows a bundled QR
 * image until a cached one in the files dir is loaded off the main thread, and it closes on its
 * confirm button. Its site link starts a browser intent, or shows a toast when nothing can open
 * it. RemoteAssets.get fetches over HTTP with redirect, scheme and size checks, hash gives hex
 * SHA-256, and bitmap decodes a file only when its dimensions are in range.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactPanelTest {
    /**
     * Finds the QR ImageView by its content description and reads its centre pixel, which tells
     * which image is shown without comparing bitmaps.
     */
    private static int qrColor(View root) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "加好友二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap qr = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        return qr.getPixel(qr.getWidth() / 2, qr.getHeight() / 2);
    }

    private static File png(File file, int width, int height, int color) throws IOException {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour, so any sampled pixel equals it.
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void panelShowsBundledQrOpensSiteOrToastsAndCloses() {
        // With activity checking on, an intent that no installed activity answers cannot start,
        // which drives the toast branch.
        shadowOf(Host.app()).checkActivities(true);
        VoiceAccessActivity activity = Robolectric.setupActivity(VoiceAccessActivity.class);
        View root = activity.getWindow().getDecorView();
        // The centre pixel of the bundled QR image.
        assertEquals(Color.rgb(238, 245, 250), qrColor(root));
        Host.find(root, "访问官网").performClick();
        assertEquals("请在手机浏览器访问 voice-assistant.example", ShadowToast.getTextOfLatestToast());
        // With checking off the view intent can start, so the site link is launched instead of
        // toasted.
        shadowOf(Host.app()).checkActivities(false);
        Host.find(root, "访问官网").performClick();
        assertEquals("https://voice-assistant.example", Host.nextActivity().getDataString());
        Host.find(root, "我知道了").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedQrReplacesBundledOne() throws Exception {
        // Written before the activity starts, so the panel finds the cached file when it is
        // created.
        png(new File(Host.app().getFilesDir(), "wechat-remote.png"), 80, 80, Color.RED);
        final View root = Robolectric.setupActivity(VoiceAccessActivity.class).getWindow().getDecorView();
        // Loading runs on another thread, so await polls until the centre pixel turns red, giving
        // null if 10 s pass first.
        assertNotNull(Host.await(() -> qrColor(root) == Color.RED));
    }

    @Test
    public void getFollowsRedirectsAndRefusesOtherSchemesAndLargeBodies() throws Exception {
        HttpServer server = Host.server();
        try {
            // The body is only compared byte for byte; its field value does not matter here.
            Host.reply(server, "/contact.json", 200, null, "{\"sha256\":\"\"}".getBytes(StandardCharsets.UTF_8), false);
            // A relative Location header, which get must resolve against the request URL and
            // follow.
            String moved = Host.reply(server, "/moved", 302, "/contact.json", new byte[0], false);
            assertEquals("{\"sha256\":\"\"}", new String(RemoteAssets.get(moved, 100), StandardCharsets.UTF_8));
            // A redirect to a non-http scheme is refused even though the first hop was http.
            String ftp = Host.reply(server, "/ftp", 301, "ftp://127.0.0.1/qr.png", new byte[0], false);
            assertEquals("Unsupported URL", assertThrows(IOException.class, () -> RemoteAssets.get(ftp, 100)).getMessage());
            // 101 bytes with a declared length, against a limit of 100.
            String sized = Host.reply(server, "/sized", 200, null, new byte[101], false);
            assertEquals("Too large", assertThrows(IOException.class, () -> RemoteAssets.get(sized, 100)).getMessage());
            // Same size but chunked with no length, so the limit must hold while reading, not only
            // from the headers.
            String chunked = Host.reply(server, "/chunked", 200, null, new byte[101], true);
            assertEquals("Too large", assertThrows(IOException.class, () -> RemoteAssets.get(chunked, 100)).getMessage());
            // No context is registered for this path, so the server answers 404.
            String missing = moved.replace("/moved", "/missing");
            assertEquals("HTTP 404", assertThrows(IOException.class, () -> RemoteAssets.get(missing, 100)).getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hashAndBitmapKeepToTheirBounds() throws Exception {
        // The standard SHA-256 of "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                RemoteAssets.hash("abc".getBytes(StandardCharsets.UTF_8)));
        File dir = Host.app().getCacheDir();
        // 64 by 2048 decodes, while a width of 63 or of 2049 gives null, which makes 64 and 2048
        // the accepted ends for the width.
        assertNotNull(RemoteAssets.bitmap(png(new File(dir, "ok.png"), 64, 2048, Color.BLACK)));
        assertNull(RemoteAssets.bitmap(png(new File(dir, "small.png"), 63, 200, Color.BLACK)));
        assertNull(RemoteAssets.bitmap(png(new File(dir, "wide.png"), 2049, 64, Color.BLACK)));
        File junk = new File(dir, "junk.png");
        Files.write(junk.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // Bytes that are no image give null instead of throwing.
        assertNull(RemoteAssets.bitmap(junk));
    }
}
