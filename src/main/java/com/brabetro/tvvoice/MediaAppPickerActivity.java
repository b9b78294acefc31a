/*
 * Lets the user choose which installed app handles one media category, shown as a two-column grid
 * of launchable apps built in onCreate. The category arrives as an enum name in the "category"
 * extra. The list of apps comes from MediaRouter.apps and the current choice from
 * MediaRouter.getDefault. Clicking a card calls select, which stores that package as the
 * category's default. If a "request_text" extra is present, select also sends that text to
 * VoiceRuntimeService as "command_text", then closes the screen.
 */
package com.brabetro.tvvoice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public final class MediaAppPickerActivity extends Activity {
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        MediaRequest.Category category;
        try {
            // Enum.valueOf throws when the extra is missing (a null name) or holds an unknown
            // name. In either case the activity closes at once, because every later step needs a
            // valid category.
            category = MediaRequest.Category.valueOf(getIntent().getStringExtra("category"));
        } catch (Exception e) {
            finish();
            return;
        }
        List<String> apps = MediaRouter.apps(this, category);
        // This is an empty string when no default is stored, so in that case no card is marked
        // current.
        String chosen = MediaRouter.getDefault(this, category);

        LinearLayout body = Ui.column(this);
        body.setBackground(Ui.page());
        body.setPadding(Ui.dp(this, 64), Ui.dp(this, 28), Ui.dp(this, 64), Ui.dp(this, 28));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.logo(this), new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        TextView title = Ui.text(this, "选择默认" + category.label + "应用", 30, Ui.TEXT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = Ui.dp(this, 16);
        top.addView(title, titleParams);
        final Button cancel = Ui.button(this, "返回", false);
        top.addView(cancel, new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 54)));
        // Cancel only closes the screen: nothing is saved and the pending request text is dropped.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                finish();
            }
        });
        body.addView(top);
        body.addView(Ui.text(this, "选择后自动保存，今后此类语音指令将使用这个应用。", 18, Ui.MUTED),Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        LinearLayout list = Ui.column(this);
        scroll.addView(list);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = Ui.dp(this, 20);
        body.addView(scroll, scrollParams);

        View first = null;
        // With no apps the grid loop below runs zero rows, so focus later falls back to the cancel
        // button.
        if (apps.isEmpty()) {
            list.addView(Ui.text(this, "没有找到可打开的应用，请先安装应用", 24, Ui.TEXT),Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
        }

        // Two cards per row; an odd last slot is filled with an empty view.
        for (int row = 0; row < (apps.size() + 1) / 2; row++) {
            // The row count is (size + 1) / 2. For example, 5 apps give 3 rows, and index 5 is the
            // padding slot with the same weight, so the last card keeps half the width.
            LinearLayout line = new LinearLayout(this);
            for (int side = 0; side < 2; side++) {
                final int index = row * 2 + side;
                LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(0, Ui.dp(this, 94), 1);
                if (side == 1) params.leftMargin = Ui.dp(this, 16);
                if (index >= apps.size()) {
                    line.addView(new View(this), params);
                    continue;
                }
                final String pkg = apps.get(index);
                // This is an exact package match against the stored default. It decides the
                // highlighted border, the status prefix and where focus starts.
                final boolean current = pkg.equals(chosen);
                final TextView name;
                final TextView note;
                boolean adapted = MediaRouter.adapted(category, pkg);
                LinearLayout card = new LinearLayout(this);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(Ui.dp(this, 20), Ui.dp(this, 12),Ui.dp(this, 20), Ui.dp(this, 12));
                card.setFocusable(true);
                card.setClickable(true);

                ImageView imageView = new ImageView(this);
                // If the package or its icon can't be looked up, the image is left empty and the
                // card is still shown.
                try { imageView.setImageDrawable(getPackageManager().getApplicationIcon(pkg)); }
                catch (Exception ignored) {}
                // The icon is hidden from accessibility because the card's content description,
                // set below, already carries the app label and status.
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(imageView,new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

                LinearLayout text = Ui.column(this);
                name = Ui.text(this, MediaRouter.label(this, pkg), 22, Ui.TEXT);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
                text.addView(name);
                String status = (current ? "当前默认 · " : "") + (adapted ? "已适配 · 可直达内容" : "通用入口 · 内容跳转视应用支持");
                note = Ui.text(this, status, 15, current ? Ui.CYAN : Ui.MUTED);
                note.setSingleLine(true);
                note.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(note, Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
                LinearLayout.LayoutParams textParams =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                textParams.leftMargin = Ui.dp(this, 16);
                card.addView(text, textParams);
                card.setContentDescription(MediaRouter.label(this, pkg) + "，" + status);
                card.setBackground(Ui.background(Ui.PANEL, current ? Ui.CYAN : Ui.LINE, 16, this));
                // Gaining focus gives the card a filled highlight and dark text. Losing focus
                // restores the panel fill, and the border stays highlighted only when the card is
                // the current default.
                card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean focused) {
                        v.setBackground(Ui.background(focused ? Ui.CYAN : Ui.PANEL, focused || current ? Ui.CYAN : Ui.LINE, 16, MediaAppPickerActivity.this));
                        name.setTextColor(focused ? Ui.BG : Ui.TEXT);
                        note.setTextColor(focused ? Ui.BG : current ? Ui.CYAN : Ui.MUTED);
                    }
                });
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View ignored) { select(category, pkg); }
                });
                line.addView(card, params);
                // The initial focus target is the first card, replaced by the current default's
                // card when it appears, so a saved choice starts preselected.
                if (first == null || current) first = card;
            }
            list.addView(line,Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, row == 0 ? 0 : 12));
        }

        body.addView(Ui.text(this, "方向键选择 · 确认键设为默认 · 返回键取消", 16, Ui.MUTED),Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16));
        setContentView(body);
        if (first != null) first.requestFocus();
        else cancel.requestFocus();
    }

    private void select(MediaRequest.Category category, String app) {
        // The choice is written before the request is sent again, so a later getDefault for this
        // category already returns this package.
        MediaRouter.setDefault(this, category, app);
        String request = getIntent().getStringExtra("request_text");
        if (request != null && request.length() > 0) {
            Intent service = new Intent(this, VoiceRuntimeService.class).putExtra("command_text", request);
            // From Android O on, background service starts are restricted, so the foreground
            // variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
            else startService(service);
        }
        // The screen closes after any card click, whether or not a request was sent on.
        finish();
    }
}
