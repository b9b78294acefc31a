/*
 * Shows a dimmed, title-less popup that tells the user how to get the voice feature enabled: a
 * header, a QR image, contact and website text, a button that opens the website and a close
 * button. show() starts it from any Context and only logs if that start fails. onCreate builds the
 * whole view tree in code, then wires the two buttons, then sizes the window and moves focus to
 * the close button.
 */
package com.brabetro.tvvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class VoiceAccessActivity extends Activity {
    static void show(Context context) {
        Intent intent = new Intent(context, VoiceAccessActivity.class);
        // NEW_TASK lets callers pass a non-Activity context, and SINGLE_TOP with CLEAR_TOP reuses
        // an instance already on top rather than stacking a second popup.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (RuntimeException exception) {
            Log.w("TvVoiceAccess", "Cannot show contact window", exception);
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // This must run before setContentView further down, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the root panel's own background visible, and
        // FLAG_DIM_BEHIND darkens whatever is underneath by the dimAmount set at the end of
        // onCreate.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 30), Ui.dp(this, 24), Ui.dp(this, 30), Ui.dp(this, 24));
        root.setBackground(Ui.background(Ui.PANEL, Ui.LINE, 24, this));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.logo(this), new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        header.addView(Ui.text(this, "  启用语音功能", 25, Ui.TEXT));
        root.addView(header);

        root.addView(Ui.text(this, "需要使用语音功能，请联系微信", 20, Ui.MUTED),
                Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView qr = new ImageView(this);
        qr.setContentDescription("微信 demo_contact 加好友二维码");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(qr, new LinearLayout.LayoutParams(Ui.dp(this, 216), Ui.dp(this, 216)));
        // The 216-unit square is reserved in the row before RemoteAssets.showQr fills the image
        // view, so the layout does not depend on when or whether an image arrives.
        RemoteAssets.showQr(this, qr);

        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(this, 24), 0, 0, 0);
        // A zero width with weight 1 makes the text column take whatever width the QR image leaves
        // in the row.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text.addView(Ui.text(this, "微信扫码添加", 23, Ui.TEXT));
        text.addView(Ui.text(this, "demo_contact", 30, Ui.CYAN), Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));
        text.addView(Ui.text(this, "语音助手官网", 16, Ui.MUTED), Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20));
        text.addView(Ui.text(this, "voice-assistant.example", 20, Ui.TEXT), Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        Button visit = Ui.button(this, "访问官网", false);
        visit.setTextSize(18);
        text.addView(visit, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, 50, 16));
        root.addView(row, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 18));

        Button close = Ui.button(this, "我知道了", true);
        root.addView(close, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, 56, 24));

        setContentView(root);
        visit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // If nothing on the box can handle the web link, startActivity throws, and the
                    // toast asks the user to open the site on a phone instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://voice-assistant.example")));
                } catch (Exception exception) {
                    Toast.makeText(VoiceAccessActivity.this, "请在手机浏览器访问 voice-assistant.example", Toast.LENGTH_LONG).show();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            // This only finishes the popup; nothing else is changed.
            public void onClick(View view) { finish(); }
        });

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // The width is the smaller of a fixed cap and the screen width minus a margin, so on
        // narrow screens the panel shrinks instead of running past the edges; the height follows
        // the content.
        layout.width = Math.min(Ui.dp(this, 680), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 48));
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layout.dimAmount = 0.72f;
        getWindow().setAttributes(layout);
        // Focusing the close button lets a single remote OK press dismiss the popup.
        close.requestFocus();
    }
}
