/*
 * Turns one recognized utterance into a kind plus an argument string. parse first checks for a
 * media request, then strips trailing punctuation and polite prefixes. It then tests input,
 * settings, home, back, reboot, shutdown and open-app patterns in that order, and UNKNOWN carries
 * the cleaned text.
 */
package com.brabetro.tvvoice;

final class VoiceCommand {
    enum Kind { MEDIA, SETTINGS, HOME, BACK, OPEN_APP, INPUT, REBOOT, SHUTDOWN, UNKNOWN }

    final Kind kind;
    final String value;

    VoiceCommand(Kind kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    static VoiceCommand parse(String raw) {
        // The media check runs on the raw text, and MEDIA keeps that raw text because the executor
        // parses it again.
        if (MediaRequest.parse(raw) != null) return new VoiceCommand(Kind.MEDIA, raw);
        // Null becomes an empty string, and only punctuation at the end is removed.
        String command = raw == null ? "" : raw.trim().replaceAll("[。！!？?，,；;]+$", "");
        command = command.replaceFirst("^(请帮我|帮我|请)", "").replaceFirst("^语音", "");
        // The longer prefix must be tested before plain 输入, or the two-character cut would leave
        // 文字 in the typed text; leading colons, commas and spaces are then dropped.
        if (command.startsWith("输入文字")) return new VoiceCommand(Kind.INPUT, command.substring(4).replaceFirst("^[：:，,\\s]+", ""));
        if (command.startsWith("输入")) return new VoiceCommand(Kind.INPUT, command.substring(2).replaceFirst("^[：:，,\\s]+", ""));
        // Whitespace is removed only for the fixed-phrase checks; app names below keep their inner
        // spaces.
        String compact = command.replaceAll("\\s+", "");
        if (compact.matches("(打开|进入)?(系统)?设置")) return new VoiceCommand(Kind.SETTINGS, "");
        if (compact.equals("退出应用")
                || compact.matches("(返回|退回|回到|打开|进入)?(桌面|主页|首页|主界面)")) return new VoiceCommand(Kind.HOME, "");
        if (compact.matches("返回|后退|返回上一页|返回上一级")) return new VoiceCommand(Kind.BACK, "");
        if (compact.matches("重启(机顶盒|盒子|设备)?|重新启动(机顶盒|盒子|设备)?")) {
            return new VoiceCommand(Kind.REBOOT, "");
        }
        if (compact.matches("关机|关闭(机顶盒|盒子)|关闭电源")) return new VoiceCommand(Kind.SHUTDOWN, "");
        // Settings and home phrases such as 打开设置 were already caught above; the length check sends
        // a bare 打开 with no name on to UNKNOWN.
        if (command.startsWith("打开") && command.length() > 2) return new VoiceCommand(Kind.OPEN_APP, command.substring(2).trim());
        if (command.startsWith("启动") && command.length() > 2) return new VoiceCommand(Kind.OPEN_APP, command.substring(2).trim());
        return new VoiceCommand(Kind.UNKNOWN, command);
    }
}
