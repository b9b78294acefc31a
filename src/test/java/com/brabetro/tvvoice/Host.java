package com.brabetro.tvvoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What the Android host does for the tests: installed apps, started intents, the view tree. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app whose main activity also answers the given actions. */
    static ComponentName install(String packageName, String label, String... actions) {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main).applicationInfo = info.applicationInfo;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(main, filter);
        }
        return main;
    }

    static Intent nextActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The licence check's refusal: the started activity is the contact panel. */
    static void assertContactPanel(Intent started) {
        org.junit.Assert.assertEquals(VoiceAccessActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Waits up to 10 s for work on another thread, running the main looper meanwhile. */
    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        return null;
    }

    /** The first view below root whose text or hint contains the given words. */
    static TextView find(View root, String words) {
        if (root instanceof TextView && (((TextView) root).getText() + "|" + ((TextView) root).getHint()).contains(words)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A local HTTP server on 127.0.0.1, for the code that downloads. */
    static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    /** Answers path with the status, an optional Location and the body (chunked: no length). */
    static String reply(HttpServer server, String path, final int status, final String location,
            final byte[] body, final boolean chunked) {
        server.createContext(path, new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                if (location != null) exchange.getResponseHeaders().add("Location", location);
                exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
