/*
 * Turns a spoken command string into a MediaRequest holding a media category, the search text for
 * that category, and the untouched original text. parse normalizes trailing punctuation and a
 * polite prefix. It then tries fixed leading phrases and channel recognition in a set order, and
 * returns null when none applies. channel and directChannel map spoken TV channel names to a
 * canonical form. singerQuery and singerName split karaoke queries into singer or song searches.
 */
package com.brabetro.tvvoice;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaRequest {
    /**
     * Each category carries a display label used in prompts and the package that gets dedicated
     * handling in MediaRouter.route.
     */
    enum Category {
        LIVE("直播", "com.newdianshijia.nlive"),VIDEO("影视点播", "com.akys.tv"),MUSIC("音乐", "com.tencent.qqmusictv"),KARAOKE("K歌", "cn.jmake.karaoke.box.ott");

        final String label;
        final String recommended;
        Category(String label, String recommended) { this.label = label; this.recommended = recommended; }
    }

    final Category category;
    final String query;
    final String original;

    MediaRequest(Category category, String query, String original) {
        this.category = category;
        this.query = query;
        this.original = original;
    }

    static MediaRequest parse(String text) {
        // Null input becomes empty and ends in a null result. Only trailing punctuation is
        // stripped, and only one leading polite prefix is removed, with the longer alternatives
        // tried first.
        String command = text == null ? "" : text.trim().replaceAll("[。！!？?，,]+$", "").replaceFirst("^(请帮我|帮我|请)", "");

        if (command.startsWith("我想听")) return new MediaRequest(Category.MUSIC, command.substring(3).trim(), text);
        if (command.startsWith("我想唱")) return new MediaRequest(Category.KARAOKE, command.substring(3).trim(), text);

        // This check runs before the watch prefix. A bare numbered CCTV name or a listed satellite
        // station, with or without a leading open verb, is therefore taken as live TV.
        String direct = directChannel(command.replaceFirst("^打开", ""));
        if (direct != null) return new MediaRequest(Category.LIVE, direct, text);

        if (command.startsWith("我想看")) {
            String target = command.substring(3).trim();
            if (!target.matches("^(电影|电视剧|短剧|综艺|娱乐节目|动画片|纪录片).*")) {
                String channel = channel(target);
                if (channel != null) return new MediaRequest(Category.LIVE, channel, text);
            }
            // The longer genre form is listed before its own prefix so the whole word is removed,
            // together with any colon or space after it.
            target = target.replaceFirst("^(电影|电视剧|短剧|综艺节目|综艺|娱乐节目|动画片|纪录片)[：: ]*", "");
            return new MediaRequest(Category.VIDEO, target, text);
        }
        return null;
    }

    static String directChannel(String text) {
        String normalized = text.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        String channel = channel(normalized);
        // Only numbered CCTV results pass here, for example CCTV5+. Names accepted by channel's
        // generic suffix rule are not treated as direct.
        if (channel != null && channel.matches("CCTV[0-9]+\\+?")) return channel;
        if (normalized.equals("湖南台")) return "湖南卫视";
        if (normalized.matches("(?:湖南|浙江|江苏|东方|北京|安徽|山东|河南|河北|湖北|江西|广东|深圳|天津|重庆|四川|贵州|云南|辽宁|吉林|黑龙江|东南|福建|广西|海南|旅游|陕西|山西|甘肃|青海|宁夏|内蒙古|新疆|西藏|兵团|厦门)卫视")) return normalized;
        return null;
    }

    static String channel(String text) {
        String value = text.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (value.equals("湖南台")) return "湖南卫视";
        if (value.equals("中央综合频道") || value.equals("央视综合频道")) return "CCTV1";

        // The pattern runs on the whitespace-free, upper-cased text: a prefix, an optional dash,
        // Arabic or Chinese digits, an optional unit word and an optional plus suffix.
        Matcher match = Pattern.compile("^(?:中央|央视|CCTV)[-－]?([0-9一二三四五六七八九十]+)(?:台|套|频道)?(\\+|PLUS)?$").matcher(value);
        if (match.matches()) {
            String number = match.group(1);
            int channel;
            try {
                channel = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                // Chinese numerals: tens digit before '十' (implicitly one), units digit after it.
                int tenIndex = number.indexOf('十');
                if (tenIndex >= 0) {
                    // For example, 十三 has 十 at index 0, giving 10, plus 3 for the digit after it,
                    // so 13. 二十 gives 2 * 10 + 0 = 20, which then fails the range check.
                    channel = (tenIndex == 0 ? 10 : "零一二三四五六七八九".indexOf(number.charAt(0)) * 10)
                        + (tenIndex + 1 < number.length() ? "零一二三四五六七八九".indexOf(number.charAt(tenIndex + 1)) : 0);
                } else channel = "零一二三四五六七八九".indexOf(number.charAt(0));
            }
            // Numbers outside 1 to 17 fall through to the suffix rule instead of producing a CCTV
            // name.
            if (channel >= 1 && channel <= 17) return "CCTV" + channel + (match.group(2) != null ? "+" : "");
        }
        // The input is returned as given, not the normalized value, so its spacing and case are
        // kept.
        return value.matches(".{1,20}(卫视|电视台|频道)$") ? text : null;
    }

    static boolean singerQuery(String value) {
        // The fixed list is matched exactly and case-sensitively, which is why one name appears in
        // two casings.
        return value.startsWith("歌手") || value.endsWith("的歌") || value.endsWith("的歌曲")|| Arrays.asList("周杰伦", "刘德华", "张学友", "邓丽君", "陈奕迅", "王菲", "林俊杰",  "五月天", "李荣浩", "薛之谦", "张杰", "毛不易", "凤凰传奇", "许嵩","孙燕姿", "Beyond", "BEYOND").contains(value);
    }

    static String singerName(String value) {
        // For example, a query with the singer prefix and the possessive song suffix reduces to
        // the bare name.
        return value.replaceFirst("^歌手", "").replaceFirst("的歌曲?$", "").trim();
    }
}
