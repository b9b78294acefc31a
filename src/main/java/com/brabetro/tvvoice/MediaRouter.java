/*
 * Stores one default app per media category and dispatches parsed MediaRequests to it. Defaults
 * live in a private SharedPreferences file keyed by category name, where an empty string means
 * unset. route checks the query and looks up the default, and reopens MediaAppPickerActivity
 * through choose when no usable default exists. Otherwise it uses a dedicated hand-off for the
 * category's adapted app, a generic search intent, or a plain app launch. Each path returns a
 * status message for the user.
 */
package com.brabetro.tvvoice;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class MediaRouter {
    static final String PREFS = "media_defaults";

    static String getDefault(Context context, MediaRequest.Category category) {
        // This returns "" when nothing is stored, which route treats as unset.
        return context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString(category.name(), "");
    }

    static void setDefault(Context context, MediaRequest.Category category, String packageName) {
        context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString(category.name(), packageName).apply();
    }

    static String label(Context context, String packageName) {
        try {
            // Any lookup failure, such as an uninstalled package, yields the fallback label
            // instead of an exception.
            return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return "未设置";
        }
    }

    static void choose(Context context, MediaRequest.Category category, String request) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be a service rather
        // than an activity.
        context.startActivity(new Intent(context, MediaAppPickerActivity.class).putExtra("category", category.name()).putExtra("request_text", request).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static List<String> apps(final Context context, final MediaRequest.Category category) {
        PackageManager packages = context.getPackageManager();
        // A set is used because an app with both a regular and a leanback launcher entry must
        // appear only once. This app's own package is left out.
        Set<String> found = new HashSet<String>();
        for (String launcher : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            for (ResolveInfo app : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(launcher), 0)) {
                if (!app.activityInfo.packageName.equals(context.getPackageName())) found.add(app.activityInfo.packageName);
            }
        }
        List<String> sorted = new ArrayList<String>(found);
        // Recommended app first, then adapted apps, then the rest by label.
        Collections.sort(sorted, new Comparator<String>() {
            // For example, a recommended app R, an adapted app A and two plain apps sort as R, A,
            // then the plain apps by label. Labels compare with String.compareTo, not locale
            // collation, and are looked up again on every comparison.
            public int compare(String left, String right) {
                if (left.equals(right)) return 0;
                if (left.equals(category.recommended)) return -1;
                if (right.equals(category.recommended)) return 1;
                boolean leftAdapted = adapted(category, left);
                boolean rightAdapted = adapted(category, right);
                if (leftAdapted != rightAdapted) return leftAdapted ? -1 : 1;
                return label(context, left).compareTo(label(context, right));
            }
        });
        return sorted;
    }

    static boolean adapted(MediaRequest.Category category, String packageName) {
        // && binds tighter than ||, so the extra package counts as adapted only for LIVE.
        return category.recommended.equals(packageName) || category == MediaRequest.Category.LIVE && "com.tv.qx".equals(packageName);
    }

    /**
     * Declares Exception because URLEncoder.encode and JSONObject.put throw checked exceptions.
     * These, and any failed start, pass to the caller.
     */
    static String route(Context context, MediaRequest request) throws Exception {
        // An empty query stops here, before any app or picker is opened.
        if (request.query.length() == 0) return "请说出想看的内容、歌曲或歌手名称";
        String packageName = getDefault(context, request.category);
        if (packageName.length() == 0) {
            choose(context, request.category, request.original);
            return "请选择默认" + request.category.label + "应用";
        }

        // The regular launch intent is tried first, then the leanback one on API 21 and later. An
        // app with neither is treated as unusable.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) launch = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launch == null) {
            // The stale default is cleared before the picker opens, so a later request won't try
            // the missing app again.
            setDefault(context, request.category, "");
            choose(context, request.category, request.original);
            return "默认应用不可用，请重新选择";
        }

        String query = request.query;
        if (request.category == MediaRequest.Category.LIVE && adapted(request.category, packageName)) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Intent channel = new Intent("com.iflytek.xiri2.app.NOTIFY").setClassName(packageName, "com.tv.qx".equals(packageName) ? "com.tv.core.boot.VoiceService" : "com.smart.comprehensive.service.XiriCommandService").putExtra("_command", "_tv_live");
            // A channel goes by number only for the other package and a query that is exactly CCTV
            // plus digits; for example, CCTV13 yields 13. CCTV5+ and named stations are sent by
            // name.
            if ("com.tv.qx".equals(packageName) || !query.matches("CCTV[0-9]+")) channel.putExtra("_action", "CHANGECHANNELBYNAME").putExtra("channelname", query);
            else channel.putExtra("_action", "CHANGECHANNELBYNUMBER").putExtra("channelnumber", Integer.parseInt(query.substring(4)));
            context.startService(channel);
            return "已向" + label(context, packageName) + "发送换台请求：" + query;
        }

        if (request.category == MediaRequest.Category.VIDEO && packageName.equals(request.category.recommended)) {
            // The search service is started before the app itself is brought up.
            context.startService(new Intent("com.peasun.aispeech.action.video").setClassName(packageName, "com.shenma.tvlauncher.view.AIOpenService").putExtra("common", "search").putExtra("keyword", query));
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "已向" + label(context, packageName) + "发送搜索：" + query;
        }

        if (request.category == MediaRequest.Category.MUSIC && packageName.equals(request.category.recommended)) {
            context.startActivity(new Intent("com.ktcp.music.MusicTV").setClassName(packageName, "com.tencent.qqmusictv.app.activity.DispacherActivityForThird").putExtra("action", 8).putExtra("search_key", URLEncoder.encode(query, "UTF-8")).putExtra("m1", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "已向" + label(context, packageName) + "发送点歌请求：" + query;
        }

        if (request.category == MediaRequest.Category.KARAOKE && packageName.equals(request.category.recommended)) {
            boolean singer = MediaRequest.singerQuery(query);
            String keyword = singer ? MediaRequest.singerName(query) : query.replaceFirst("^歌曲", "");
            // A singer-style query gives cmd song_by_singer, with the name in singer_name and an
            // empty song_name. Otherwise a leading song word is dropped and the rest goes in
            // song_name.
            JSONObject result = new JSONObject().put("cmd", singer ? "song_by_singer" : "song_by_name").put("song_name", singer ? "" : keyword).put("singer_name", singer ? keyword : "");
            context.sendBroadcast(new Intent("cn.jmake.karaoke.voiceservice.jhz").setClassName(packageName, "cn.jmake.karaoke.box.voice.jhz.JingHeZhiVoiceReceiver").putExtra("voiceResult", result.toString()));
            return "已向" + label(context, packageName) + "发送点唱搜索：" + keyword;
        }

        // Live TV skips the generic search. Other categories use it only when an activity in that
        // package resolves ACTION_SEARCH.
        if (request.category != MediaRequest.Category.LIVE) {
            Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(packageName).putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context.getPackageManager().resolveActivity(search, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(search);
                return "已向" + label(context, packageName) + "发送搜索：" + query;
            }
        }

        // Last resort: the app opens without any content hand-off.
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "已打开应用；这个应用的内容跳转接口尚未适配";
    }
}
