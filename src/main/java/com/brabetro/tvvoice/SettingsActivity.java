/*
 * Builds a scrolling settings screen in code: a header with a back button, a 2×2 grid of cards
 * with one per media category, whose buttons show and change that category's default app through
 * MediaRouter, and buttons to clear all defaults and open accessibility settings. The button map
 * is filled while the grid is built, and refresh then reads it to relabel every button on
 * creation, after clearing, and on each resume, so a choice made elsewhere shows when the user
 * returns.
 */
package com.brabetro.tvvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsActivity extends Activity {
    /**
     * Keeps insertion order, so the first entry is the top-left card's button, which gets initial
     * focus.
     */
    private final Map<MediaRequest.Category, Button> defaults = new LinkedHashMap<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(Ui.page());
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 64), Ui.dp(this, 28), Ui.dp(this, 64), Ui.dp(this, 28));
        scroll.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.logo(this), new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        TextView title = Ui.text(this, "应用与辅助设置", 30, Ui.TEXT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = Ui.dp(this, 16);
        header.addView(title, titleParams);
        Button back = Ui.button(this, "返回", false);
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 54)));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });
        root.addView(header);
        root.addView(Ui.text(this, "选择每类内容的默认应用。按住语音键说出口令，松开后执行。", 18, Ui.MUTED),
                Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));

        // The grid reads indices 0 to 3 of the enum values, so it needs at least four constants;
        // row*2+column gives 0 and 1 in the first row and 2 and 3 in the second, and any further
        // constants get no card.
        MediaRequest.Category[] values = MediaRequest.Category.values();
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int column = 0; column < 2; column++) {
                final MediaRequest.Category category = values[row * 2 + column];
                LinearLayout card = Ui.column(this);
                card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
                card.setBackground(Ui.background(Ui.PANEL, Ui.LINE, 20, this));
                Button item = Ui.button(this, "", false);
                item.setTextSize(20);
                // The button starts with empty text; refresh fills it once all cards exist.
                defaults.put(category, item);
                card.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { MediaRouter.choose(SettingsActivity.this, category, ""); }
                });
                TextView usage = Ui.text(this, usage(category), 17, Ui.MUTED);
                usage.setLineSpacing(Ui.dp(this, 3), 1);
                card.addView(usage, Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 170), 1);
                // Only the second card in each row gets a left margin, leaving an 18 dp gap
                // between the two equal-weight cards.
                if (column == 1) cardParams.leftMargin = Ui.dp(this, 18);
                line.addView(card, cardParams);
            }
            root.addView(line, Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 18));
        }

        LinearLayout actions = new LinearLayout(this);
        Button clear = Ui.button(this, "清除默认应用", false);
        actions.addView(clear, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Clearing wipes the whole MediaRouter preference file, not one category. The
                // buttons are relabelled straight away because no resume follows.
                getSharedPreferences(MediaRouter.PREFS, MODE_PRIVATE).edit().clear().apply();
                refresh();
                Toast.makeText(SettingsActivity.this, "已清除，下次使用时重新选择", Toast.LENGTH_SHORT).show();
            }
        });
        Button accessibility = Ui.button(this, "系统辅助功能设置", false);
        LinearLayout.LayoutParams accessibilityParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1);
        accessibilityParams.leftMargin = Ui.dp(this, 18);
        actions.addView(accessibility, accessibilityParams);
        accessibility.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { openAccessibilitySettings(); }
        });
        root.addView(actions, Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
        root.addView(Ui.text(this, "辅助服务用于返回、输入文字及辅助搜索，不会读取密码或保存页面内容。",
                15, Ui.MUTED), Ui.space(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
        setContentView(scroll);
        refresh();
        // Focus goes to the first category button so key navigation has a starting point; this
        // needs the map to be non-empty.
        defaults.values().iterator().next().requestFocus();
    }

    /**
     * Returns the spoken-command help text for a category's card; any category not listed gets an
     * empty string.
     */
    private static String usage(MediaRequest.Category category) {
        switch (category) {
            case LIVE: return "直接说台名，也可说“我想看 / 打开 + 台名”\n例：中央一台、湖南卫视\n在其他界面和直播中均可换台";
            case VIDEO: return "我想看 + 影视名称，可加电影、电视剧等类型\n例：我想看庆余年\n我想看电视剧琅琊榜";
            case MUSIC: return "我想听 + 歌曲名或歌手名\n例：我想听稻香\n我想听周杰伦";
            case KARAOKE: return "我想唱 + 歌曲名，或“歌手名 + 的歌”\n例：我想唱稻香\n我想唱周杰伦的歌";
            default: return "";
        }
    }

    /**
     * Opens the system accessibility settings if an activity handles them. When none resolves or
     * the launch throws, it instead tells the user whether this app's service is already enabled.
     */
    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException e) {
            Log.w("TvVoiceSettings", "Accessibility settings disappeared", e);
        } catch (SecurityException e) {
            Log.w("TvVoiceSettings", "Accessibility settings blocked", e);
        }
        // The setting is a colon-separated list of flattened component names; each entry is parsed
        // and compared with this app's service, and a null setting counts as not listed.
        String raw = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName own = new ComponentName(this, VideoSearchAccessibilityService.class);
        boolean listed = false;
        if (raw != null) {
            for (String item : raw.split(":")) {
                // unflattenFromString returns null for a malformed entry, and equals with null is
                // false, so such entries never match.
                listed |= own.equals(ComponentName.unflattenFromString(item));
            }
        }
        // The service counts as enabled only if it is listed and the accessibility switch reads 1;
        // a missing value reads as 0.
        boolean enabled = listed && Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
        new AlertDialog.Builder(this)
                .setTitle("系统未提供辅助功能设置入口")
                .setMessage(enabled
                        ? "电视语音助手辅助服务已启用。这个盒子的系统没有可打开的辅助功能设置页面，可以返回继续使用。"
                        : "这个盒子的系统没有可打开的辅助功能设置页面。当前未启用本助手辅助服务，返回和输入文字功能需要单独配置；其他语音功能可以继续使用。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Refreshing on every resume picks up a default chosen in another screen.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * Each label joins the category label, the current default app's label from MediaRouter, and a
     * trailing arrow.
     */
    private void refresh() {
        for (Map.Entry<MediaRequest.Category, Button> entry : defaults.entrySet()) {
            entry.getValue().setText(entry.getKey().label + "  ·  "
                    + MediaRouter.label(this, MediaRouter.getDefault(this, entry.getKey())) + "  ›");
        }
    }
}
