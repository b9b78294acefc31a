/*
 * Runs a parsed voice command on the main thread and reports one user-facing message through a
 * callback. execute posts the work to the main looper and, if a Gate is given, asks it when the
 * task runs. It then parses the input and dispatches by kind: media goes to MediaRouter, settings
 * and home start system intents, back and text input go through the accessibility service, power
 * actions become a request file, and app names are matched against installed launcher labels.
 * Exceptions become a failure message. VoiceFeedback picks its sounds from these exact strings, so
 * changing their wording changes which clip plays.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

final class VoiceCommandExecutor {
    static final String NO_COMMAND = "没找到对应指令，请重新说";
    interface Callback { void done(String message); }
    interface Gate { boolean allowed(); }
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    VoiceCommandExecutor(Context context) { this.context = context; }

    void execute(String input, Callback callback) { execute(input, callback, null); }

    void execute(final String input, final Callback callback, final Gate gate) {
        main.post(new Runnable() { public void run() {
            // The gate is asked when the posted task runs, not when execute is called; if it
            // refuses, the callback is never invoked.
            if (gate != null && !gate.allowed()) return;
            try {
                callback.done(VoiceCommandExecutor.this.run(VoiceCommand.parse(input)));
            } catch (Exception exception) {
                Log.e("TvVoiceCommand", "Command failed", exception);
                // The callback still receives a message on failure, prefixed with the exception
                // text.
                callback.done("执行失败：" + exception.getMessage());
            }
        } });
    }

    private String run(VoiceCommand command) throws Exception {
        switch (command.kind) {
            case MEDIA:
                // MEDIA carries the raw utterance, so it is parsed a second time here.
                return MediaRouter.route(context, MediaRequest.parse(command.value));
            case SETTINGS:
                context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return "已打开设置";
            case HOME:
                context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return "已返回桌面";
            case BACK:
                // voiceBack returning false is reported as the accessibility service not being
                // enabled.
                return VideoSearchAccessibilityService.voiceBack() ? "已返回上一页" : "请启用电视语音助手辅助服务";
            case INPUT:
                return VideoSearchAccessibilityService.voiceInput(context, command.value);
            case OPEN_APP:
                return openApp(command.value);
            case REBOOT:
                return requestPower("reboot");
            case SHUTDOWN:
                return requestPower("shutdown");
            default:
                return NO_COMMAND;
        }
    }

    // Hands the power action to the system helper through a request file, only while its ready marker is fresh.
    private String requestPower(String action) throws IOException {
        File helperReady = new File("/dev/tvvoice-helper-ready");
        // A marker modified more than 10000 ms ago counts as stale; for example, one touched 12
        // seconds earlier returns the not-ready message and no file is written.
        if (!helperReady.exists()
                || System.currentTimeMillis() - helperReady.lastModified() > 10000) {
            return "系统控制服务未就绪，请检查盒子适配配置";
        }
        File temporary = new File(context.getFilesDir(), "power-request.tmp");
        FileOutputStream stream = new FileOutputStream(temporary);
        try {
            // The request body is epoch seconds, a colon and the action, for example
            // "<seconds>:reboot".
            stream.write((System.currentTimeMillis() / 1000 + ":" + action).getBytes("UTF-8"));
            // Syncing before the rename means the helper never sees a partly written request under
            // the final name.
            stream.getFD().sync();
        } finally { stream.close(); }
        // A failed rename throws, and execute turns that into a failure message.
        if (!temporary.renameTo(new File(context.getFilesDir(), "power-request"))) {
            throw new IOException("无法提交电源请求");
        }
        return action.equals("reboot") ? "已请求重启机顶盒" : "已请求关闭机顶盒";
    }

    /**
     * For example, "Video-Player (TV版)" becomes "video-player (tv版)", then "videoplayertv版" after
     * the symbol strip, then "videoplayer"; the tv版 removal works because it comes after
     * lowercasing.
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[\\s·•（）()_-]", "")
                .replace("电视版", "").replace("tv版", "");
    }

    private String openApp(String requested) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap<String, String> matches = new LinkedHashMap<>();
        String target = normalize(requested);
        List<ResolveInfo> resolved = new ArrayList<>();
        resolved.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        // An app listed under both launcher categories appears twice, but matches is keyed by
        // package, so it still counts as one match.
        resolved.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0));
        for (ResolveInfo app : resolved) {
            String label = app.loadLabel(pm).toString();
            if (normalize(label).equals(target)) matches.put(app.activityInfo.packageName, label);
        }
        if (matches.isEmpty()) {
            // The fallback compares the requested text exactly, without normalizing, and adds
            // every package of that platform that has a launch intent.
            for (VideoPlatform platform : VideoPlatform.values()) {
                if (!platform.label.equals(requested)) continue;
                for (String packageName : platform.packages) {
                    if (pm.getLaunchIntentForPackage(packageName) != null) matches.put(packageName, platform.label);
                }
            }
        }
        if (matches.size() == 0) return NO_COMMAND;
        // Two or more distinct packages produce an ambiguity message instead of a guess.
        if (matches.size() > 1) return "找到多个同名应用，请用更完整的名称：" + requested;

        String packageName = matches.keySet().iterator().next();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // TV-only apps may expose only a leanback entry, which can be looked up only from API 21.
        if (intent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) return "该应用没有可打开的主界面";
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "已打开" + matches.get(packageName);
    }
}
