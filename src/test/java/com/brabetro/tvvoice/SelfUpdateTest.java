/*
 * Tests self-update. Download follows redirects into a fixed cache file and enforces size bounds,
 * while fileHash and trusted judge the downloaded file. Check fetches the manifest at most once
 * per boot id, which it records in the self_update preferences. OfferPending drops a pending
 * install whose file fails the trust check.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * Three bytes at the update path: enough for hash checks, but not an APK.
     */
    private static File junkApk(File cache) throws IOException {
        File apk = new File(cache, "tvvoice-update.apk");
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    @Test
    public void downloadFollowsRedirectAndRefusesTooSmallOrTooLarge() throws Exception {
        HttpServer server = Host.server();
        File cache = Host.app().getCacheDir();
        try {
            Host.reply(server, "/apk", 200, null, new byte[2048], false);
            String moved = Host.reply(server, "/latest", 302, "/apk", new byte[0], false);
            // The redirect is followed, and the body ends up under the fixed update name in the
            // cache dir.
            File apk = SelfUpdate.download(Host.app(), moved);
            assertEquals(new File(cache, "tvvoice-update.apk"), apk);
            assertEquals(2048, apk.length());
            String small = Host.reply(server, "/small", 200, null, new byte[1023], false);
            // 1023 bytes are refused as too small, while 2048 pass.
            assertEquals("APK too small", assertThrows(IOException.class, () -> SelfUpdate.download(Host.app(), small)).getMessage());
            // One byte over 64 MiB and chunked, so the limit must hold while streaming.
            String large = Host.reply(server, "/large", 200, null, new byte[64 * 1024 * 1024 + 1], true);
            assertEquals("APK too large", assertThrows(IOException.class, () -> SelfUpdate.download(Host.app(), large)).getMessage());
            // A failed download leaves no partial file behind.
            assertFalse(new File(cache, "tvvoice-update.part").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileHashAndTrustOfAFileThatIsNoApk() throws Exception {
        File apk = junkApk(Host.app().getCacheDir());
        // The same SHA-256 that RemoteAssets.hash gives for "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SelfUpdate.fileHash(apk));
        // Not an APK, so not trusted.
        assertFalse(SelfUpdate.trusted(Host.app(), apk, 2));
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("TvVoiceUpdate").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void checkRunsOncePerBootIdAndReadsRemoteAssetsManifest() throws Exception {
        final SharedPreferences prefs = Host.app().getSharedPreferences("self_update", 0);
        final String boot = SelfUpdate.bootId(Host.app(), prefs);
        // A different stored boot id leaves the current boot unchecked, so check must run.
        prefs.edit().putString("checked_boot", "an-earlier-boot").commit();
        // Every connection asks the proxy selector first, which shows the address that is fetched.
        final List<URI> fetched = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        // Records each URI that is opened; NO_PROXY keeps connections direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                fetched.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        });
        try {
            // Another check of this process may still be running: a call starts one only when none runs.
            assertNotNull(Host.await(() -> {
                // Called on every poll until the current boot id is stored.
                SelfUpdate.check(Host.app());
                return boot.equals(prefs.getString("checked_boot", ""));
            }));
            // The manifest URL is requested with a "?t=" query appended.
            assertNotNull(Host.await(() -> fetched.stream().anyMatch(uri -> uri.toString().startsWith(RemoteAssets.MANIFEST + "?t="))));
        } finally {
            // Restores the selector so other tests connect normally.
            ProxySelector.setDefault(system);
        }
        // Once the boot id is stored, a further check only logs that this boot was handled.
        assertNotNull(Host.await(() -> {
            SelfUpdate.check(Host.app());
            return logged("Already checked this boot") > 0;
        }));
        // Across all calls, the manifest check began exactly once.
        assertEquals(1, logged("Checking manifest once for this boot"));
    }

    @Test
    public void offerPendingClearsFlagForUntrustedFile() throws Exception {
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        junkApk(activity.getCacheDir());
        SharedPreferences prefs = activity.getSharedPreferences("self_update", 0);
        // Marks an install as pending for the junk file just written.
        prefs.edit().putBoolean("pending_install", true).commit();
        SelfUpdate.offerPending(activity);
        // The untrusted file clears the flag, and no install dialog is shown.
        assertFalse(prefs.getBoolean("pending_install", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
