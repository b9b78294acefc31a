package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    private static String run(String input) {
        // Passes no gate, so the command runs without that check.
        return run(input, null);
    }

    private static String run(String input, VoiceCommandExecutor.Gate gate) {
        // A one-element array lets the anonymous callback store the reply, since a captured local
        // can't be reassigned. It stays null if done is never called.
        final String[] reply = new String[1];
        new VoiceCommandExecutor(Host.app()).execute(input, new VoiceCommandExecutor.Callback() {
            @Override public void done(String message) { reply[0] = message; }
        }, gate);
        // Draining the main looper runs anything the executor posted before the reply is read.
        // Without this, a reply delivered through the looper would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private static Intent nextService() {
        // Each call removes the service intent it returns. Repeated calls give the started
        // services in order, then null.
        return shadowOf(Host.app()).getNextStartedService();
    }

    /**
     * The actions go to Host.install along with the package and label.
     * otherAppsGetActionSearchOrPlainLaunch passes ACTION_SEARCH this way.
     */
    private static void byDefault(MediaRequest.Category category, String packageName, String label, String... actions) {
        Host.install(packageName, label, actions);
        MediaRouter.setDefault(Host.app(), category, packageName);
    }

    @Test
    public void liveChannelChangesByNumberAndByName() {
        // "中央五套" becomes CCTV5 and is sent by number as channelnumber 5. "湖南台" becomes 湖南卫视 and is
        // sent by name. In both cases the app is opened as an activity and a service intent
        // carries the channel change.
        byDefault(MediaRequest.Category.LIVE, "com.newdianshijia.nlive", "电视家");
        assertEquals("已向电视家发送换台请求：CCTV5", run("我想看中央五套"));
        assertEquals("com.newdianshijia.nlive", Host.nextActivity().getComponent().getPackageName());
        Intent channel = nextService();
        assertEquals("com.smart.comprehensive.service.XiriCommandService", channel.getComponent().getClassName());
        assertEquals("CHANGECHANNELBYNUMBER", channel.getStringExtra("_action"));
        assertEquals(5, channel.getIntExtra("channelnumber", 0));

        assertEquals("已向电视家发送换台请求：湖南卫视", run("湖南台"));
        channel = nextService();
        assertEquals("CHANGECHANNELBYNAME", channel.getStringExtra("_action"));
        assertEquals("湖南卫视", channel.getStringExtra("channelname"));
    }

    @Test
    public void videoMusicAndKaraokeHandOffsToRecommendedApps() throws Exception {
        // The genre word 电视剧 is dropped from the query, so the service's keyword is only the
        // title.
        byDefault(MediaRequest.Category.VIDEO, "com.akys.tv", "影视仓");
        assertEquals("已向影视仓发送搜索：庆余年", run("我想看电视剧庆余年"));
        Intent video = nextService();
        assertEquals("com.shenma.tvlauncher.view.AIOpenService", video.getComponent().getClassName());
        assertEquals("庆余年", video.getStringExtra("keyword"));
        assertEquals("com.akys.tv", Host.nextActivity().getComponent().getPackageName());

        byDefault(MediaRequest.Category.MUSIC, "com.tencent.qqmusictv", "QQ音乐");
        // The polite prefix, the doubled 我 and the final full stop are all removed before the song
        // name. QQ Music expects search_key percent-encoded rather than as raw text.
        assertEquals("已向QQ音乐发送点歌请求：稻香", run("请帮我我想听稻香。"));
        Intent music = Host.nextActivity();
        assertEquals("com.tencent.qqmusictv.app.activity.DispacherActivityForThird", music.getComponent().getClassName());
        assertEquals("%E7%A8%BB%E9%A6%99", music.getStringExtra("search_key"));

        byDefault(MediaRequest.Category.KARAOKE, "cn.jmake.karaoke.box.ott", "K歌");
        // "周杰伦的歌" is sent as a search by singer and "歌曲稻香" as a search by song name. The last two
        // broadcasts hold the JSON for these two runs, in the order they were sent.
        assertEquals("已向K歌发送点唱搜索：周杰伦", run("我想唱周杰伦的歌"));
        assertEquals("已向K歌发送点唱搜索：稻香", run("我想唱歌曲稻香"));
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        JSONObject singer = new JSONObject(sent.get(sent.size() - 2).getStringExtra("voiceResult"));
        assertEquals("song_by_singer", singer.getString("cmd"));
        assertEquals("周杰伦", singer.getString("singer_name"));
        JSONObject song = new JSONObject(sent.get(sent.size() - 1).getStringExtra("voiceResult"));
        assertEquals("song_by_name", song.getString("cmd"));
        assertEquals("稻香", song.getString("song_name"));
        assertEquals("cn.jmake.karaoke.box.voice.jhz.JingHeZhiVoiceReceiver", sent.get(sent.size() - 1).getComponent().getClassName());
    }

    @Test
    public void otherAppsGetActionSearchOrPlainLaunch() {
        // An app with no dedicated handler that declares ACTION_SEARCH gets that action, with the
        // query under SearchManager.QUERY.
        byDefault(MediaRequest.Category.VIDEO, "com.other.video", "其他影视", Intent.ACTION_SEARCH);
        assertEquals("已向其他影视发送搜索：琅琊榜", run("我想看琅琊榜"));
        Intent search = Host.nextActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("琅琊榜", search.getStringExtra(SearchManager.QUERY));

        byDefault(MediaRequest.Category.MUSIC, "com.plain.music", "随心听");
        // An app that declares nothing is only launched, and the reply says its content jump is
        // not adapted.
        assertEquals("已打开应用；这个应用的内容跳转接口尚未适配", run("我想听晴天"));
        assertEquals("com.plain.music", Host.nextActivity().getComponent().getPackageName());
        // With nothing after 我想听, the reply asks the user to name some content.
        assertEquals("请说出想看的内容、歌曲或歌手名称", run("我想听"));
    }

    @Test
    public void missingOrUnusableDefaultOpensPicker() {
        // With no default for the category, the picker opens and carries the original sentence, so
        // the request can be replayed once an app is chosen.
        assertEquals("请选择默认音乐应用", run("我想听稻香"));
        Intent picker = Host.nextActivity();
        assertEquals(MediaAppPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("MUSIC", picker.getStringExtra("category"));
        assertEquals("我想听稻香", picker.getStringExtra("request_text"));

        // A default that names an uninstalled package is reset to an empty string, and the picker
        // reopens for that category.
        MediaRouter.setDefault(Host.app(), MediaRequest.Category.VIDEO, "com.removed.video");
        assertEquals("默认应用不可用，请重新选择", run("我想看琅琊榜"));
        assertEquals("", MediaRouter.getDefault(Host.app(), MediaRequest.Category.VIDEO));
        assertEquals("VIDEO", Host.nextActivity().getStringExtra("category"));
    }

    @Test
    public void openAppByLabelRefusesAmbiguousAndUnknownNames() {
        // "打开腾讯视频" finds the label "腾讯视频 (TV版)", so a label that only begins with the spoken name
        // still matches.
        Host.install("com.ktcp.video", "腾讯视频 (TV版)");
        assertEquals("已打开腾讯视频 (TV版)", run("打开腾讯视频"));
        assertEquals("com.ktcp.video", Host.nextActivity().getComponent().getPackageName());
        Host.install("com.player.one", "播放器");
        Host.install("com.player.two", "播放器");
        // Two apps share this label, so the executor refuses to guess. Neither this run nor the
        // unknown name starts anything, as the null after them shows.
        assertEquals("找到多个同名应用，请用更完整的名称：播放器", run("启动播放器"));
        assertEquals(VoiceCommandExecutor.NO_COMMAND, run("打开不存在的应用"));
        assertNull(Host.nextActivity());
    }

    @Test
    public void powerRequestIsWrittenOnlyWhileHelperMarkerIsFresh() throws Exception {
        // A power request is written only while this marker exists and is recent; a marker 12
        // seconds old already counts as stale. The finally block removes the marker so other tests
        // don't see it.
        File marker = new File("/dev/tvvoice-helper-ready");
        File request = new File(Host.app().getFilesDir(), "power-request");
        try {
            assertEquals("系统控制服务未就绪，请检查盒子适配配置", run("重启"));
            assertTrue(marker.createNewFile());
            assertEquals("已请求重启机顶盒", run("重启盒子"));
            // The request file holds digits, a colon and the action name.
            assertTrue(new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8).matches("[0-9]+:reboot"));
            // Deleting the file here lets the exists check below prove that the stale-marker run
            // wrote nothing.
            assertTrue(request.delete());
            assertTrue(marker.setLastModified(System.currentTimeMillis() - 12000));
            assertEquals("系统控制服务未就绪，请检查盒子适配配置", run("关机"));
            assertFalse(request.exists());
        } finally {
            marker.delete();
        }
    }

    @Test
    public void fixedCommandsUnknownTextAndClosedGate() {
        assertEquals("已打开设置", run("请打开设置。"));
        assertEquals(Settings.ACTION_SETTINGS, Host.nextActivity().getAction());
        assertEquals("已返回桌面", run("返回桌面"));
        assertTrue(Host.nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // Going back needs the app's accessibility service, which is not enabled here, so the
        // reply asks for it to be turned on.
        assertEquals("请启用电视语音助手辅助服务", run("返回"));
        // The input prefix with no text after it gives a prompt rather than an empty input.
        assertEquals("请说“输入”加上要填写的文字", run("输入文字"));
        assertEquals(VoiceCommandExecutor.NO_COMMAND, run("今天天气怎么样"));

        // A closed gate means done is never called, so the reply stays null and no activity
        // starts.
        assertNull(run("打开设置", new VoiceCommandExecutor.Gate() {
            @Override public boolean allowed() { return false; }
        }));
        assertNull(Host.nextActivity());
    }

    /**
     * Passing the spoken text as the assertion message makes a failure name the phrase that broke.
     */
    private static void assertCommand(VoiceCommand.Kind kind, String value, String spoken) {
        VoiceCommand command = VoiceCommand.parse(spoken);
        assertEquals(spoken, kind, command.kind);
        assertEquals(spoken, value, command.value);
    }

    @Test
    public void voiceCommandPrecedenceAndPrefixes() {
        // A channel name after 打开 is read as MEDIA, not OPEN_APP, so channel matching takes
        // precedence.
        assertCommand(VoiceCommand.Kind.MEDIA, "打开湖南卫视", "打开湖南卫视");
        assertCommand(VoiceCommand.Kind.INPUT, "你好", "输入文字：你好");
        assertCommand(VoiceCommand.Kind.INPUT, "文本", "请输入 文本");
        assertCommand(VoiceCommand.Kind.SETTINGS, "", "请帮我打开系统设置。");
        assertCommand(VoiceCommand.Kind.HOME, "", "回到 主页");
        assertCommand(VoiceCommand.Kind.HOME, "", "退出应用");
        assertCommand(VoiceCommand.Kind.BACK, "", "返回上一级");
        assertCommand(VoiceCommand.Kind.REBOOT, "", "重新启动机顶盒");
        assertCommand(VoiceCommand.Kind.SHUTDOWN, "", "关闭电源！");
        // The space after 打开 is dropped, but spaces inside the app name are kept.
        assertCommand(VoiceCommand.Kind.OPEN_APP, "爱 奇艺", "打开 爱 奇艺");
        // The 语音 prefix is stripped even when the rest matches no command.
        assertCommand(VoiceCommand.Kind.UNKNOWN, "你好", "语音你好");
    }

    private static void assertMedia(MediaRequest.Category category, String query, String spoken) {
        MediaRequest request = MediaRequest.parse(spoken);
        assertEquals(spoken, category, request.category);
        assertEquals(spoken, query, request.query);
        // original keeps the spoken text unchanged, including its prefixes and punctuation.
        assertEquals(spoken, request.original);
    }

    @Test
    public void mediaRequestChannelsGenresAndSingers() {
        // Chinese numerals, separators, "plus" and mixed forms such as "CCTV十" are normalised to
        // CCTVn. 十八 gives null, so an unlisted CCTV number is rejected.
        assertEquals("CCTV13", MediaRequest.channel("中央十三台"));
        assertEquals("CCTV5", MediaRequest.channel("央视-五套"));
        assertEquals("CCTV5+", MediaRequest.channel("cctv 5 plus"));
        assertEquals("CCTV10", MediaRequest.channel("CCTV十"));
        assertNull(MediaRequest.channel("中央十八台"));
        // A name with no number passes through channel() unchanged, but directChannel() gives null
        // for it.
        assertEquals("北京电视台", MediaRequest.channel("北京电视台"));
        assertNull(MediaRequest.directChannel("北京电视台"));

        assertMedia(MediaRequest.Category.LIVE, "CCTV5+", "打开CCTV5+");
        assertMedia(MediaRequest.Category.LIVE, "湖南卫视", "湖南台");
        assertMedia(MediaRequest.Category.LIVE, "北京电视台", "我想看北京电视台");
        // The genre word 电影 makes this VIDEO even though the rest names a channel. The colon after
        // 综艺节目 is also stripped.
        assertMedia(MediaRequest.Category.VIDEO, "中央五套", "我想看电影中央五套");
        assertMedia(MediaRequest.Category.VIDEO, "奔跑吧", "我想看综艺节目：奔跑吧");
        assertMedia(MediaRequest.Category.MUSIC, "晴天", "请帮我我想听晴天。");
        assertMedia(MediaRequest.Category.KARAOKE, "稻香", "我想唱稻香");
        // With no verb, a name parses only if it is a recognised channel alias such as 湖南台;
        // "北京电视台" alone gives null, as does null input.
        assertNull(MediaRequest.parse("北京电视台"));
        assertNull(MediaRequest.parse(null));

        // A bare known singer name or a 歌手 prefix counts as a singer query, and a song title does
        // not. singerName strips both the 歌手 prefix and the trailing 的歌曲.
        assertTrue(MediaRequest.singerQuery("周杰伦"));
        assertTrue(MediaRequest.singerQuery("歌手王菲"));
        assertFalse(MediaRequest.singerQuery("稻香"));
        assertEquals("林俊杰", MediaRequest.singerName("歌手林俊杰的歌曲"));
    }
}
