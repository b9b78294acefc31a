/*
 * Plays a prebuilt sound clip chosen from each result message instead of speaking the text. Every
 * entry point posts to the main looper, so player, closed and audio focus are touched on one
 * thread. speak releases any current clip, picks a raw resource from the message wording, takes
 * transient audio focus and starts a MediaPlayer that releases itself when it completes or fails.
 * Losing focus, stop and close also release it, and once close has run, later speak calls do
 * nothing.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class VoiceFeedback {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AudioManager audio;
    private MediaPlayer player;
    private boolean closed;
    private final AudioManager.OnAudioFocusChangeListener focus = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int change) {
            // Every focus loss code is negative, so any loss, transient or permanent, stops the
            // clip.
            if (change < 0) stop();
        }
    };

    VoiceFeedback(Context context) {
        this.context = context;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void speak(final String message) {
        main.post(new Runnable() { public void run() {
            if (closed) return;
            // Releasing first keeps at most one clip playing and gives up the previous focus.
            release();
            int sound = soundFor(message);
            try {
                // Messages starting with 已向 skip the focus request and play regardless; for every
                // other message, refused focus means no sound at all.
                if (!message.startsWith("已向") && audio.requestAudioFocus(focus,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.w("TvVoiceFeedback", "Audio focus unavailable");
                    return;
                }
                player = MediaPlayer.create(context, sound);
                // create returns null when the clip cannot be prepared; release then abandons the
                // focus that was just taken.
                if (player == null) { release(); return; }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        Log.i("TvVoiceFeedback", "prompt completed");
                        release();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("TvVoiceFeedback", "playback error " + what + ":" + extra);
                        release();
                        // Returning true marks the error as handled, so the completion listener is
                        // not called as well.
                        return true;
                    }
                });
                player.start();
                Log.i("TvVoiceFeedback", "speaking: " + message);
            } catch (RuntimeException exception) {
                Log.e("TvVoiceFeedback", "Prompt failed", exception);
                release();
            }
        } });
    }

    /**
     * Order matters: 已打开设置 must be tested before the 已打开 prefix. Any unmatched message, including
     * 执行失败 failures, falls through to the generic failure clip.
     */
    private int soundFor(String message) {
        if (message.contains("请选择默认") || message.contains("请重新选择")) {
            return R.raw.choose_media_app;
        }
        if (message.contains("尚未适配")) return R.raw.media_unsupported;
        if (message.startsWith("已向")) return R.raw.media_sent;
        if (message.startsWith("请说出想看的")) return R.raw.media_empty;
        if (message.equals(VoiceCommandExecutor.NO_COMMAND)) return R.raw.no_command;
        if (message.equals("已打开设置")) return R.raw.opened_settings;
        if (message.startsWith("已打开")) return R.raw.opened_app;
        if (message.equals("已返回桌面")) return R.raw.returned_home;
        if (message.equals("已返回上一页")) return R.raw.went_back;
        if (message.equals("已输入文字")) return R.raw.text_entered;
        if (message.contains("先选中")) return R.raw.select_input;
        if (message.contains("请说“输入”")) return R.raw.input_empty;
        if (message.contains("输入框不支持") || message.contains("密码框")) {
            return R.raw.input_unsupported;
        }
        if (message.contains("重启机顶盒")) return R.raw.power_reboot;
        if (message.contains("关闭机顶盒")) return R.raw.power_shutdown;
        if (message.contains("控制服务未就绪")) return R.raw.control_unavailable;
        if (message.contains("启用电视语音助手辅助服务")) return R.raw.enable_accessibility;
        if (message.contains("多个同名")) return R.raw.ambiguous_app;
        return R.raw.command_failed;
    }

    void stop() {
        main.post(new Runnable() { public void run() { release(); } });
    }

    private void release() {
        if (player != null) { player.release(); player = null; }
        // Focus is abandoned even when there is no player, so a start that failed does not keep
        // holding it.
        audio.abandonAudioFocus(focus);
    }

    void close() {
        main.post(new Runnable() { public void run() {
            // closed is set inside the posted task, so a speak posted before close still plays and
            // any speak posted after it is ignored.
            closed = true;
            release();
        } });
    }
}
