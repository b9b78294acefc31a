/*
 * Shows a two-line text panel in a system overlay window pinned to the bottom centre of the
 * screen, above whatever app is in front. The window is built lazily on the first show, reused by
 * later shows, and removed by a timed hide or by close. Every show posts its work to a main-looper
 * handler, so callers may invoke it from any thread. Each show cancels the pending hide, updates
 * both texts, optionally schedules a new hide and can run a callback after the update.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Global, non-focusable lower-third overlay drawn above every foreground app. */
final class VoiceOverlay {
    private final Context context;
    private final WindowManager wm;
    /**
     * The show work and the timed hide both run on this handler, which is why
     * removeCallbacks(hide) can cancel a hide that an earlier show scheduled.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout panel;
    private TextView title;
    private TextView subtitle;
    /**
     * One shared instance, so each show can cancel the previously scheduled hide by identity.
     */
    private final Runnable hide = new Runnable() {
        @Override public void run() { remove(); }
    };

    VoiceOverlay(Context context) {
        this.context = context;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    void show(final String first, final String second, final long timeout) {
        show(first, second, timeout, null);
    }

    void show(final String first, final String second, final long timeout,
            final Runnable displayed) {
        main.post(new Runnable() {
            @Override public void run() {
                // Cancelling first keeps an older timeout from removing a newer message: a 45000
                // ms show followed by a 12000 ms show is hidden 12000 ms after the second one.
                main.removeCallbacks(hide);
                if (panel == null) {
                    panel = new LinearLayout(context);
                    panel.setOrientation(LinearLayout.VERTICAL);
                    panel.setPadding(dp(28), dp(18), dp(28), dp(20));
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.argb(247, 23, 34, 49));
                    background.setCornerRadius(dp(20));
                    background.setStroke(dp(1), Ui.LINE);
                    panel.setBackground(background);
                    title = new TextView(context);
                    title.setTextColor(Color.WHITE);
                    title.setTextSize(26);
                    title.setMaxLines(3);
                    subtitle = new TextView(context);
                    subtitle.setTextColor(Ui.CYAN);
                    subtitle.setTextSize(18);
                    panel.addView(title); panel.addView(subtitle);
                    // TYPE_APPLICATION_OVERLAY is used from API 26 on and TYPE_PHONE before it.
                    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    // Width is the screen width minus 96 dp, leaving 48 dp on each side. The
                    // not-focusable and not-touchable flags leave key and touch input to the app
                    // underneath.
                    WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                            context.getResources().getDisplayMetrics().widthPixels - dp(96),
                            WindowManager.LayoutParams.WRAP_CONTENT, type,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // With bottom gravity, y lifts the panel 24 dp up from the bottom edge.
                    layout.y = dp(24);
                    layout.setTitle("TvVoiceOverlay");
                    // When addView throws, panel is reset to null so the next show tries to build
                    // the window again; the texts, timeout and displayed callback are skipped for
                    // this call.
                    try { wm.addView(panel, layout); }
                    catch (RuntimeException e) {
                        Log.e("TvVoiceRuntime", "Overlay permission required", e);
                        panel = null;
                        return;
                    }
                }
                title.setText(first);
                subtitle.setText(second);
                Log.i("TvVoiceRuntime", "overlay: " + first);
                // A timeout of zero or less schedules no hide, so the panel stays until a later
                // show with a timeout or until close.
                if (timeout > 0) main.postDelayed(hide, timeout);
                // Posting through the panel runs the callback in a later main-loop pass after the
                // text update. When addView failed, the early return means it never runs.
                if (displayed != null) panel.post(displayed);
            }
        });
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel. At density 1.5, dp(28) is (int)(42 +
     * 0.5) = 42 and dp(1) is (int)(1.5 + 0.5) = 2.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void remove() {
        if (panel != null) {
            // Errors from removeView are ignored; panel is cleared either way so the next show
            // builds a fresh window.
            try { wm.removeView(panel); } catch (RuntimeException ignored) {}
            panel = null;
        }
    }

    void close() {
        // Drops every pending message on this handler, including the hide and any show not yet
        // run, before removing the window.
        main.removeCallbacksAndMessages(null);
        remove();
    }
}
