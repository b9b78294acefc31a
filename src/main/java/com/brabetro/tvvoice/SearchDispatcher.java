/*
 * Turns a spoken or typed title into a search in an installed TV video app. dispatch trims the
 * query and collects at most one installed package per platform, either the requested platform or
 * three platforms in a fixed order for AUTO. For each package it tries a package-specific deep
 * link, then a public ACTION_SEARCH intent, and the first that starts wins. If none starts, it
 * launches the first app found and leaves the query in PendingSearch. Every path returns a Result
 * holding a success flag and a user-facing message.
 */
package com.brabetro.tvvoice;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

final class SearchDispatcher {
    private static final class Target {
        final VideoPlatform platform;
        final String packageName;

        Target(VideoPlatform platform, String packageName) {
            this.platform = platform;
            this.packageName = packageName;
        }
    }

    static final class Result {
        final boolean success;
        final String message;

        Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    private final Context context;
    private final PackageManager pm;

    SearchDispatcher(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
    }

    /**
     * A null or blank query fails at once, and so does finding no installed package. The message
     * names the requested platform, or lists all three when AUTO was requested.
     */
    Result dispatch(String rawQuery, VideoPlatform requested) {
        String query = rawQuery == null ? "" : rawQuery.trim();
        if (query.length() == 0) return new Result(false, "请先说出或输入片名");

        List<Target> targets = findInstalled(requested);
        if (targets.isEmpty()) {
            return new Result(
                    false,
                    requested == VideoPlatform.AUTO
                            ? "没有检测到腾讯视频、优酷或爱奇艺电视版"
                            : "没有检测到“" + requested.label + "”"
            );
        }

        // Both methods are tried for one target before moving to the next, so the first platform's
        // public search comes before any attempt on the second platform.
        for (Target target : targets) {
            if (startPlatformSearch(target, query)) {
                return new Result(true, "已在“" + target.platform.label + "”中搜索：" + query);
            }

            if (startPublicSearch(target, query)) {
                return new Result(true, "已在“" + target.platform.label + "”中搜索：" + query);
            }
        }

        // The fallback is always the first target, which is the highest in the search order.
        Target fallback = targets.get(0);
        Intent launch = pm.getLaunchIntentForPackage(fallback.packageName);
        // Nothing is saved as pending when the app has no launch entry.
        if (launch == null) return new Result(false, "已找到应用，但它没有可启动入口");

        // Open the app and leave the query pending so it can be filled in
        // once the app is in front.
        PendingSearch.save(context, fallback.packageName, query);
        // NEW_TASK is needed because the context need not be an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);

        // The result is a success either way. Only the message changes, depending on whether the
        // accessibility service appears enabled.
        if (isAccessibilityEnabled()) {
            return new Result(true, "正在打开“" + fallback.platform.label + "”并自动填写：" + query);
        }

        return new Result(
                true,
                "已打开“" + fallback.platform.label + "”。如需自动填写，请在设置中启用辅助服务"
        );
    }

    /**
     * Returns false for every other package, and also when starting fails, for example when no
     * activity handles the scheme, so dispatch falls through to the public search.
     */
    private boolean startPlatformSearch(Target target, String query) {
        // Only this package has a deep-link search.
        if (!"com.cibn.tv".equals(target.packageName)) return false;
        Uri uri = new Uri.Builder()
                .scheme("cibntv_yingshi")
                .authority("search")
                .appendQueryParameter("keyword", query)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(target.packageName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Queries only activities of that package that match with the default category. It pins the
     * first match as an explicit component before starting it.
     */
    private boolean startPublicSearch(Target target, String query) {
        Intent intent = buildSearchIntent(target.packageName, query);
        List<ResolveInfo> matches =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (matches == null || matches.isEmpty()) return false;

        ResolveInfo match = matches.get(0);
        intent.setComponent(new ComponentName(
                match.activityInfo.packageName, match.activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The query goes in the standard SearchManager.QUERY extra and again under the other keys
     * below.
     */
    private Intent buildSearchIntent(String packageName, String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage(packageName);
        intent.putExtra(SearchManager.QUERY, query);
        // Alternative keys some search activities read the query from.
        intent.putExtra("query", query);
        intent.putExtra("keyword", query);
        intent.putExtra("search_key", query);
        intent.putExtra("searchText", query);
        Bundle appData = new Bundle();
        appData.putString("source", "tv_voice_assistant");
        intent.putExtra(SearchManager.APP_DATA, appData);
        return intent;
    }

    /**
     * Keeps only the first installed package of each platform, found by getPackageInfo not
     * throwing NameNotFoundException. With AUTO and only the Youku and iQiyi packages installed,
     * the list is YOUKU then IQIYI.
     */
    private List<Target> findInstalled(VideoPlatform requested) {
        List<Target> targets = new ArrayList<>();
        VideoPlatform[] ordered = requested == VideoPlatform.AUTO
                ? new VideoPlatform[]{
                VideoPlatform.TENCENT,
                VideoPlatform.YOUKU,
                VideoPlatform.IQIYI
        }
                : new VideoPlatform[]{requested};

        for (VideoPlatform platform : ordered) {
            for (String packageName : platform.packages) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    targets.add(new Target(platform, packageName));
                    break;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Try the next known package for this platform.
                }
            }
        }
        return targets;
    }

    /**
     * Does a case-insensitive substring check on the setting's colon-separated list, so it is true
     * if any enabled entry contains this app's package name.
     */
    private boolean isAccessibilityEnabled() {
        String enabled = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        return enabled != null &&
                enabled.toLowerCase().contains(context.getPackageName().toLowerCase());
    }
}
