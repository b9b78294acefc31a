/*
 * Robolectric tests for the settings screen and the media app picker. Each test first installs
 * apps and stores defaults through Host and MediaRouter, then builds the activity. It clicks views
 * found by their visible text or content description. It then checks the activity or service that
 * was started, the toast or dialog shown, and the default that MediaRouter has stored.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPickerTest {
    /**
     * The category buttons show "category · default label ›". LIVE has no default here, so its
     * button shows the not-set text. The picker receives the category as the enum name, "MUSIC".
     */
    @Test
    public void categoryButtonsShowDefaultsOpenPickerAndClear() {
        Host.install("com.tencent.qqmusictv", "QQ音乐");
        MediaRouter.setDefault(Host.app(), MediaRequest.Category.MUSIC, "com.tencent.qqmusictv");
        View root = Robolectric.setupActivity(SettingsActivity.class).getWindow().getDecorView();
        assertNotNull(Host.find(root, "直播  ·  未设置  ›"));
        Host.find(root, "音乐  ·  QQ音乐  ›").performClick();
        Intent picker = Host.nextActivity();
        assertEquals(MediaAppPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("MUSIC", picker.getStringExtra("category"));

        // The check after clearing uses the same root view, so the music button must relabel
        // itself without the activity being rebuilt. A cleared default reads back as an empty
        // string, not null.
        Host.find(root, "清除默认应用").performClick();
        assertEquals("", MediaRouter.getDefault(Host.app(), MediaRequest.Category.MUSIC));
        assertNotNull(Host.find(root, "音乐  ·  未设置  ›"));
        assertEquals("已清除，下次使用时重新选择", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The button starts no activity here. Instead, a dialog reports whether the app's
     * accessibility service is on.
     */
    @Test
    public void accessibilityButtonWithoutSystemPageTellsWhetherServiceIsOn() {
        View root = Robolectric.setupActivity(SettingsActivity.class).getWindow().getDecorView();
        Host.find(root, "系统辅助功能设置").performClick();
        assertNull(Host.nextActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("当前未启用本助手辅助服务"));

        // This setting is a colon-separated list of component names. The app's service is placed
        // second, so the check has to find it past the first entry.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:com.brabetro.tvvoice/.VideoSearchAccessibilityService");
        // The second click sees the enabled service only after both the list and the
        // ACCESSIBILITY_ENABLED flag are set.
        Settings.Secure.putInt(Host.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Host.find(root, "系统辅助功能设置").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("辅助服务已启用"));
    }

    /**
     * The apps are installed as B, Z, A and come out as Z, A, B. So neither install order nor
     * being the default puts B first; the adapted app leads.
     */
    @Test
    public void pickerListsRecommendedFirstMarksDefaultSavesPickAndReplaysRequest() {
        Host.install("com.b.video", "B影视");
        Host.install("com.akys.tv", "Z影视");
        Host.install("com.a.video", "A影视");
        MediaRouter.setDefault(Host.app(), MediaRequest.Category.VIDEO, "com.b.video");
        Intent intent = new Intent(Host.app(), MediaAppPickerActivity.class)
                .putExtra("category", "VIDEO").putExtra("request_text", "我想看庆余年");
        MediaAppPickerActivity activity = Robolectric.buildActivity(MediaAppPickerActivity.class, intent).setup().get();
        ArrayList<View> cards = new ArrayList<>();
        // Each card's description is "label，tags" and every label here ends in 影视, so this search
        // matches exactly the three cards.
        activity.getWindow().getDecorView().findViewsWithText(cards, "影视，", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(3, cards.size());
        assertEquals("Z影视，已适配 · 可直达内容", cards.get(0).getContentDescription());
        assertEquals("A影视，通用入口 · 内容跳转视应用支持", cards.get(1).getContentDescription());
        assertEquals("B影视，当前默认 · 通用入口 · 内容跳转视应用支持", cards.get(2).getContentDescription());

        // Picking A does three things: it stores A as the default, replays the spoken request to
        // VoiceRuntimeService as command_text, and finishes the picker.
        cards.get(1).performClick();
        assertEquals("com.a.video", MediaRouter.getDefault(Host.app(), MediaRequest.Category.VIDEO));
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(VoiceRuntimeService.class.getName(), service.getComponent().getClassName());
        assertEquals("我想看庆余年", service.getStringExtra("command_text"));
        assertTrue(activity.isFinishing());
    }

    /**
     * create() alone is enough: an unknown category finishes the picker before it is started or
     * resumed.
     */
    @Test
    public void pickerForUnknownCategoryFinishesAtOnce() {
        Intent intent = new Intent(Host.app(), MediaAppPickerActivity.class).putExtra("category", "NEWS");
        assertTrue(Robolectric.buildActivity(MediaAppPickerActivity.class, intent).create().get().isFinishing());
    }
}
