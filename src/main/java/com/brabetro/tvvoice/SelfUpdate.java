/*
 * Runs a once-per-boot background update check: it fetches a JSON manifest, compares its
 * versionCode with the installed one, downloads the APK it names, and keeps it only if its SHA-256
 * matches the manifest and its package, version and signing certificates match the running app. A
 * verified APK is installed silently with pm, directly when INSTALL_PACKAGES is granted or through
 * su. When that fails, a pending_install flag in the self_update preferences marks the cached
 * file. offerPending, called later from an activity, re-verifies that file and opens the system
 * installer. check and offerPending share the fixed cache file name and that preference file.
 */
package com.brabetro.tvvoice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class SelfUpdate {
    private static final String TAG = "TvVoiceUpdate";
    /**
     * Stops checks from overlapping within the process; it is set and cleared only under the class
     * lock, and the finally block resets it so a failed check does not block later ones.
     */
    private static boolean running;

    static void check(Context c) {
        Context app = c.getApplicationContext();
        // The flag is tested and set in one synchronized step, so two concurrent callers cannot
        // both start a thread.
        synchronized (SelfUpdate.class) { if (running) return; running = true; }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    SharedPreferences p = app.getSharedPreferences("self_update", Context.MODE_PRIVATE);
                    String boot = bootId(app, p);
                    // The stored boot ID is compared before any network work, so each boot is
                    // checked at most once.
                    if (boot.equals(p.getString("checked_boot", ""))) { Log.i(TAG, "Already checked this boot"); return; }
                    // The boot ID is recorded before the fetch, so a failing network or manifest
                    // still counts as this boot's check; if the write fails, the check is
                    // abandoned rather than retried on every call.
                    if (!p.edit().putString("checked_boot", boot).commit()) return;
                    Log.i(TAG, "Checking manifest once for this boot");
                    // The timestamp query parameter makes each request URL unique, so a cached
                    // copy of the manifest is not reused.
                    JSONObject manifest = new JSONObject(new String(RemoteAssets.get(
                            RemoteAssets.MANIFEST + "?t=" + System.currentTimeMillis(), 65536), "UTF-8"));
                    // A missing versionCode yields 0, which never exceeds the installed version,
                    // so the check ends as already latest.
                    int remote = manifest.optInt("versionCode", 0);
                    String hash = manifest.optString("sha256", "");
                    int local = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                    if (remote <= local) { Log.i(TAG, "Already latest"); return; }
                    // The manifest hash must be exactly 64 hex digits in either case before
                    // anything is downloaded; an empty or malformed value ends the check without
                    // logging.
                    if (!hash.matches("(?i)[0-9a-f]{64}")) return;
                    File apk = download(app, manifest.getString("apkUrl"));
                    // Both checks must pass: the file digest must equal the manifest value, and
                    // trusted must confirm package, version and signatures; a rejected file is
                    // deleted.
                    if (!hash.equalsIgnoreCase(fileHash(apk)) || !trusted(app, apk, remote)) {
                        apk.delete();
                        Log.w(TAG, "Rejected update integrity/identity");
                        return;
                    }
                    Log.i(TAG, "Verified update " + remote);
                    // When silent installation fails, the verified file stays in the cache and the
                    // flag lets offerPending offer it later.
                    if (!install(app, apk)) {
                        p.edit().putBoolean("pending_install", true).commit();
                        Log.i(TAG, "Update ready for user installation");
                    }
                } catch (Exception e) {
                    // Any failure, whether network, JSON or package lookup, is logged by exception
                    // class only and ends the check for this boot.
                    Log.w(TAG, "Update skipped: " + e.getClass().getSimpleName());
                } finally {
                    synchronized (SelfUpdate.class) { running = false; }
                }
            }
        }, "self-update").start();
    }

    /**
     * Returns a string that stays the same for the whole boot and changes after a reboot, trying
     * the kernel boot_id file first, then the global BOOT_COUNT setting as count-N, then an
     * estimated boot time.
     */
    static String bootId(Context c, SharedPreferences p) {
        try (BufferedReader b = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String id = b.readLine();
            if (id != null && !id.trim().isEmpty()) return id.trim();
        } catch (Exception ignored) {}
        int count = Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (count >= 0) return "count-" + count;
        // Wall-clock time minus time since boot estimates the boot moment, e.g. 1,000,000 ms now
        // minus 400,000 ms uptime gives 600,000.
        long epoch = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long older = p.getLong("boot_epoch", 0);
        // A stored estimate is reused unless it differs from the new one by more than 90 seconds,
        // so small clock shifts within a boot keep the same ID; e.g. stored 600,000 and new
        // 650,000 differ by 50,000 ms and the old ID is kept.
        if (older == 0 || Math.abs(epoch - older) > 90_000) {
            p.edit().putLong("boot_epoch", epoch).commit();
            older = epoch;
        }
        return "epoch-" + older;
    }

    /**
     * Downloads into a temporary cache file and renames it to the fixed APK name only after a
     * complete, size-checked read, so a partial download never sits under the final name.
     */
    static File download(Context c, String text) throws Exception {
        File out = new File(c.getCacheDir(), "tvvoice-update.apk");
        File tmp = new File(c.getCacheDir(), "tvvoice-update.part");
        URL url = new URL(text);
        HttpURLConnection connection = null;
        try {
            // Up to six requests are made, so at most five redirects are followed; each target
            // must be http or https, and relative Location values are resolved against the current
            // URL.
            for (int hop = 0; hop < 6; hop++) {
                if (!url.getProtocol().matches("https?")) throw new IOException("URL");
                connection = CompatHttps.open(url);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect(); connection = null;
                    if (location == null) throw new IOException("redirect");
                    url = new URL(url, location); continue;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                long total = 0;
                try (InputStream in = connection.getInputStream(); FileOutputStream output = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[32768];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        total += n;
                        // The 64 MiB cap is checked as bytes arrive, so an oversized body is
                        // stopped before it is fully written.
                        if (total > 64L * 1024 * 1024) throw new IOException("APK too large");
                        output.write(buf, 0, n);
                    }
                    // Bodies under 1 KiB are rejected.
                    if (total < 1024) throw new IOException("APK too small");
                    // The data is synced to disk before the rename, so the renamed file holds the
                    // full contents.
                    output.getFD().sync();
                }
                if (!tmp.renameTo(out)) throw new IOException("APK rename");
                return out;
            }
            throw new IOException("Redirect limit");
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temporary file no longer exists, so this delete only
            // cleans up after failures.
            tmp.delete();
        }
    }

    /**
     * Streams the file through SHA-256 and returns the digest as 64 lowercase hex characters,
     * which check compares case-insensitively with the manifest value.
     */
    static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[32768]; for (int n; (n = in.read(buf)) != -1; ) digest.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff instead of a
        // sign-extended value.
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Accepts the archive only if it parses, has this app's package name, carries exactly the
     * expected versionCode, is newer than the installed version, and has as many signing
     * certificates as the installed app, each equal to one of the installed certificates.
     */
    static boolean trusted(Context c, File apk, int expected) throws Exception {
        PackageManager pm = c.getPackageManager();
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !c.getPackageName().equals(downloaded.packageName)
                || downloaded.versionCode != expected || expected <= current.versionCode
                || downloaded.signatures == null || current.signatures == null
                || downloaded.signatures.length == 0
                || downloaded.signatures.length != current.signatures.length) return false;
        for (Signature signature : downloaded.signatures) {
            boolean same = false;
            for (Signature local : current.signatures) same |= signature.equals(local);
            if (!same) return false;
        }
        return true;
    }

    /**
     * Returns true only if the command exits with status 0 within about 60 seconds (600 polls of
     * 100 ms); a timeout or exception gives false, and the process is destroyed in every case.
     */
    static boolean run(String[] command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            final Process p = process;
            // Both output streams are drained on daemon threads, so the child cannot stall on a
            // full pipe while it is polled.
            Thread stdout = new Thread(new Runnable() {
                @Override public void run() {
                    try { byte[] b = new byte[1024]; while (p.getInputStream().read(b) != -1) {} } catch (Exception ignored) {}
                }
            });
            stdout.setDaemon(true); stdout.start();
            Thread stderr = new Thread(new Runnable() {
                @Override public void run() {
                    try { byte[] buf = new byte[1024]; while (p.getErrorStream().read(buf) != -1) {} } catch (Exception ignored) {}
                }
            });
            stderr.setDaemon(true); stderr.start();
            for (int i = 0; i < 600; i++) {
                try { return process.exitValue() == 0; }
                catch (IllegalThreadStateException still) { Thread.sleep(100); }
            }
            return false;
        } catch (Exception ignored) { return false; }
        finally { if (process != null) process.destroy(); }
    }

    /**
     * Tries a direct pm install -r when INSTALL_PACKAGES is granted, then falls back to root: the
     * APK is copied to /data/local/tmp, made world-readable, installed and removed, and the
     * install's exit code is kept as the script's result.
     */
    static boolean install(Context c, File apk) {
        boolean privileged = c.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
        if (privileged && run(new String[]{"sh", "-c", "pm install -r '" + apk.getPath() + "'"})) return true;
        String path = apk.getPath();
        String command = "cp '" + path + "' /data/local/tmp/tvvoice-update.apk && chmod 644 "
                + "/data/local/tmp/tvvoice-update.apk && pm install -r /data/local/tmp/tvvoice-update.apk; "
                + "result=$?; rm -f /data/local/tmp/tvvoice-update.apk; exit $result";
        // The second form runs the same script as user 0 through sh, and is tried only when the
        // first returns false.
        return run(new String[]{"su", "-c", command}) || run(new String[]{"su", "0", "sh", "-c", command});
    }

    /**
     * Prompts to install an update that check left behind, only when the pending flag is set and
     * the file exists; the archive is re-verified with its own versionCode as the expected one, so
     * a file that is not newer or is signed differently clears the flag instead.
     */
    static void offerPending(final Activity a) {
        final File apk = new File(a.getCacheDir(), "tvvoice-update.apk");
        if (!a.getSharedPreferences("self_update", Context.MODE_PRIVATE).getBoolean("pending_install", false)
                || !apk.isFile()) return;
        try {
            PackageInfo downloaded = a.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            if (downloaded == null || !trusted(a, apk, downloaded.versionCode)) {
                a.getSharedPreferences("self_update", Context.MODE_PRIVATE).edit().putBoolean("pending_install", false).apply();
                return;
            }
        } catch (Exception rejected) { return; }
        new AlertDialog.Builder(a).setTitle("新版本已准备好").setMessage("安装更新将保留当前设置。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            // On Android 8.0 and later, without permission to request installs or
                            // INSTALL_PACKAGES, the user is sent to this app's unknown-sources
                            // setting and must tap install again afterwards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && !a.getPackageManager().canRequestPackageInstalls()
                                    && a.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES)
                                    != PackageManager.PERMISSION_GRANTED) {
                                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + a.getPackageName())));
                                return;
                            }
                            // The APK is passed as a content URI with read permission granted, so
                            // the package installer can read a file in this app's cache.
                            Intent i = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(ApkFileProvider.uriFor(apk), "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            a.startActivity(i);
                        } catch (Exception ignored) {
                            // If either screen fails to launch, a message is shown instead.
                            Toast.makeText(a, "请到官网下载新版安装", Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
    }
}
