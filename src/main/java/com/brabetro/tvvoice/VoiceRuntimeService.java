/*
 * Runs as a foreground service that turns a held remote voice key into recognized text and then
 * into an executed command. Key events come from the BLE bridge, from intents sent through
 * sendKey, and from HID ICO audio callbacks. Each of them is posted to one worker thread, which
 * updates the held, capturing, accepting and resultDone flags. A press starts capture with a 45 s
 * limit, ICO frames are decoded to PCM and streamed to the recognizer, and a release ends the
 * stream and arms a 12 s result timeout. A result is shown and executed about one second later;
 * commandGeneration is bumped on each press, on loss of access and on destroy, so stale delayed
 * work drops itself.
 */
package com.brabetro.tvvoice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/** Headless owner of the IFLY BLE bridge, recorder and recognizer. */
public final class VoiceRuntimeService extends Service {
    private static final String TAG = "TvVoiceRuntime";
    private IflyBleDaemonClient bridge;
    private XfyunRecognizer speech;
    private HidRawVoiceClient hid;
    private VoiceOverlay overlay;
    private VoiceFeedback feedback;
    private HandlerThread thread;
    private Handler worker;
    private final IcoDecoder decoder = new IcoDecoder();
    /**
     * True while the voice key counts as pressed. key() acts only when this changes, so repeated
     * presses or releases are ignored.
     */
    private boolean held;
    /**
     * True while a decoder session for HID audio is open.
     */
    private boolean capturing;
    private boolean speechReady;
    /**
     * True while the recognizer is taking external PCM for the current session.
     */
    private boolean accepting;
    /**
     * Set once a result or a not-ready state arrives for the current press. It suppresses the
     * recognizing overlay and the result timeout.
     */
    private boolean resultDone;
    private int frames;
    /**
     * Volatile so the executor's callback and gate see the latest values on whatever thread calls
     * them.
     */
    private volatile boolean closed;
    private volatile int commandGeneration;
    /**
     * elapsedRealtime of the last access prompt; 0 means no prompt has been shown yet.
     */
    private long lastAccessPrompt;

    /**
     * When VoiceEligibility refuses, tears down the session in progress. It bumps the generation
     * to cancel pending command work, stops capture, closes the decoder, and destroys the
     * recognizer with speechReady cleared so the next press initializes it again. It also cancels
     * the limit and the result timeout. Prompts are throttled to one per 1500 ms: with a prompt at
     * t=1000, a prompt at t=2000 is skipped and one at t=2600 is shown.
     */
    private boolean checkAccess(boolean promptAssistant) {
        if (VoiceEligibility.allowed()) return true;
        commandGeneration++;
        held = false;
        accepting = false;
        resultDone = true;
        if (bridge != null) bridge.stopCapture();
        if (capturing) {
            capturing = false;
            decoder.close();
        }
        if (speech != null) {
            speech.destroy();
            speechReady = false;
        }
        // Uses worker, so this must only run after onCreate has created the handler.
        worker.removeCallbacks(limit);
        worker.removeCallbacks(resultTimeout);
        if (promptAssistant && (lastAccessPrompt == 0 || SystemClock.elapsedRealtime()
                - lastAccessPrompt > 1500)) {
            lastAccessPrompt = SystemClock.elapsedRealtime();
            VoiceAccessActivity.show(this);
        }
        return false;
    }

    static void ensureStarted(Context ctx) {
        Intent intent = new Intent(ctx, VoiceRuntimeService.class);
        startSafely(ctx, intent);
    }

    /**
     * Checks eligibility before starting the service. A refused press opens the access screen
     * directly, and a refused release is dropped.
     */
    static void sendKey(Context ctx, boolean down) {
        if (!VoiceEligibility.allowed()) {
            if (down) VoiceAccessActivity.show(ctx);
            return;
        }
        Intent intent = new Intent(ctx, VoiceRuntimeService.class)
                .putExtra("key_down", down);
        startSafely(ctx, intent);
    }

    /**
     * Returns without starting anything when the consent preference is unset, or when RECORD_AUDIO
     * is not granted on API 23 and later. Start failures from background restrictions or
     * permissions are logged, not thrown.
     */
    private static void startSafely(Context ctx, Intent intent) {
        if (!ctx.getSharedPreferences("privacy", MODE_PRIVATE)
                .getBoolean("xfyun_consent", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Recording permission missing; open assistant to grant it");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
            else ctx.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Background start restricted; open assistant to resume", e);
        } catch (SecurityException e) {
            Log.w(TAG, "Service start permission unavailable", e);
        }
    }

    /**
     * Work posted after onDestroy sets closed is dropped. The callbacks route their state changes
     * through here so they run on the worker thread.
     */
    private void queue(Runnable action) { if (!closed) worker.post(action); }

    @Override public void onCreate() {
        super.onCreate();
        SelfUpdate.check(this);
        NotificationManager notices = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notices.createNotificationChannel(new NotificationChannel("voice",
                    "遥控器语音", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder notice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "voice")
                : new Notification.Builder(this);
        notice.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("电视语音助手已就绪")
                .setContentText("在任意界面按住遥控器语音键")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        // Runs before the consent check, so the service is already in the foreground even when it
        // stops itself just below.
        startForeground(1001, notice.build());
        overlay = new VoiceOverlay(this);
        feedback = new VoiceFeedback(this);
        thread = new HandlerThread("voice-runtime");
        thread.start();
        // One looper thread handles all session state changes, so the flags need no locking.
        worker = new Handler(thread.getLooper());
        decoder.setDirectory(getFilesDir());
        // Without consent the service stops after the foreground setup, and no recognizer or
        // clients are created.
        if (!getSharedPreferences("privacy", MODE_PRIVATE)
                .getBoolean("xfyun_consent", false)) { stopSelf(); return; }
        speech = new XfyunRecognizer(this, new XfyunRecognizer.Listener() {
            @Override public void onState(String message, boolean ready) {
                Log.i(TAG, "recognizer: " + message);
                // A not-ready state ends the current attempt. Marking the result done keeps a
                // later release from showing the recognizing overlay, and the timeout is
                // cancelled.
                if (!ready) queue(new Runnable() {
                    @Override public void run() {
                        accepting = false; resultDone = true;
                        worker.removeCallbacks(resultTimeout);
                        overlay.show("语音识别提示", message, 7000);
                    }
                });
            }
            // Stores the text as last_text in the voice_runtime preferences and cancels the
            // timeout before presenting the command.
            @Override public void onResult(final String text) {
                queue(new Runnable() {
                    @Override public void run() {
                        resultDone = true;
                        worker.removeCallbacks(resultTimeout);
                        getSharedPreferences("voice_runtime", MODE_PRIVATE).edit()
                                .putString("last_text", text).apply();
                        presentCommand(text);
                    }
                });
            }
        });
        // Initialized only when eligible. Otherwise key(true) initializes it on the next press
        // through the speechReady flag.
        if (VoiceEligibility.allowed()) { speech.initialize(); speechReady = true; }
        bridge = new IflyBleDaemonClient(getCacheDir(), new IflyBleDaemonClient.Listener() {
            @Override public void onState(String message, boolean ready) {
                Log.i(TAG, "bridge: " + message);
                // Only bridge messages containing one of these two phrases are shown, for 5 s;
                // every other bridge state is only logged.
                if (message.contains("错误码") || message.contains("发送遥控器命令失败"))
                    queue(new Runnable() {
                        @Override public void run() {
                            overlay.show("遥控器暂未就绪", message, 5000);
                        }
                    });
            }
            @Override public void onRemoteKey(final int key, final int value) {
                // Only the voice key is handled. A non-zero value counts as pressed.
                if (key == IflyBleDaemonClient.KEY_XIRI) queue(new Runnable() {
                    @Override public void run() { key(value != 0); }
                });
            }
            // The bridge's voice callbacks do nothing here; audio reaches the recognizer only
            // through the HID ICO callbacks.
            @Override public void onVoiceStart() {}
            @Override public void onVoiceProgress(String codec, int frames, int bytes, int packetIndex) {}
            @Override public void onVoiceStop(File file, String codec, int frames, int bytes) {}
        });
        bridge.connect();
        hid = new HidRawVoiceClient(new HidRawVoiceClient.Listener() {
            @Override public void onState(String message, boolean ready) {
                Log.i(TAG, "HID: " + message);
            }
            // An ICO start acts as a key press and opens the decoder once per session. accepting
            // needs the decoder to start, the recognizer to be ready and the external PCM stream
            // to open. Otherwise a warning is shown, and frames are still decoded and counted but
            // not forwarded.
            @Override public void onIcoStart() {
                queue(new Runnable() { @Override public void run() {
                    if (!checkAccess(true)) return;
                    key(true);
                    if (!capturing) {
                        capturing = decoder.start();
                        frames = 0;
                        accepting = capturing && speech.isReady() && speech.startExternalPcm();
                        if (!accepting) overlay.show("语音尚未就绪", "请稍后再按语音键", 5000);
                    }
                } });
            }
            @Override public void onIcoFrame(final byte[] payload, final int sequence,
                    final int frameCount) {
                queue(new Runnable() { @Override public void run() {
                    // Frames are counted even when decode returns null or the recognizer is not
                    // accepting, so the final count reflects the packets received.
                    if (!capturing || !checkAccess(true)) return;
                    byte[] pcm = decoder.decode(payload);
                    frames++;
                    if (accepting && pcm != null) speech.writePcm(pcm, 0, pcm.length);
                } });
            }
            // The callback's counts are not used; the stop releases the key and closes the
            // session.
            @Override public void onIcoStop(int frames, int missing) {
                queue(new Runnable() { @Override public void run() {
                    key(false);
                    finish();
                } });
            }
        });
        hid.connect();
        Log.i(TAG, "background runtime created");
    }

    /**
     * Handles key presses and releases. A press starts a new generation, which cancels pending
     * command execution. It stops spoken feedback, clears resultDone and restarts the 45 s limit.
     * It then shows the listening overlay and starts BLE capture, or replaces that overlay with a
     * connecting notice. A release stops capture and shows the recognizing overlay for 12 s,
     * unless a result has already arrived.
     */
    private void key(boolean down) {
        // Only a press may open the access prompt; a release while ineligible just tears down.
        if (!checkAccess(down)) return;
        // Re-initializes a recognizer that checkAccess destroyed, or that onCreate skipped.
        if (down && !speechReady) { speech.initialize(); speechReady = true; }
        if (held != down) {
            held = down;
            if (down) {
                commandGeneration++;
                feedback.stop();
                resultDone = false;
                worker.removeCallbacks(resultTimeout);
                worker.removeCallbacks(limit);
                worker.postDelayed(limit, 45000);
                overlay.show("正在聆听…", "请按住语音键说话，松开后识别", 45000);
                if (bridge != null && bridge.isReady()) {
                    bridge.startCapture();
                } else {
                    overlay.show("遥控器正在连接", "请稍后再试", 5000);
                }
            } else {
                if (bridge != null) bridge.stopCapture();
                if (!resultDone) overlay.show("正在识别…", "正在将语音转换成文字", 12000);
            }
        }
    }

    /**
     * Forces a release and ends the session 45 s after a press, so a stuck key or missing stop
     * cannot keep capture running.
     */
    private final Runnable limit = new Runnable() {
        @Override public void run() { key(false); finish(); }
    };
    /**
     * Armed by finish for 12 s after the stream ends. A result or a not-ready state cancels it.
     */
    private final Runnable resultTimeout = new Runnable() {
        @Override public void run() {
            overlay.show("未收到识别结果", "请检查网络后重试", 5000);
        }
    };

    /**
     * Safe to call twice, as the limit followed by onIcoStop does: the second call only cancels
     * the limit and returns. The log assumes 640 bytes per frame, so 50 frames log as 32000 bytes.
     */
    private void finish() {
        worker.removeCallbacks(limit);
        if (!capturing) return;
        capturing = false; decoder.close();
        if (accepting) {
            speech.stopExternalPcm();
            if (!resultDone) worker.postDelayed(resultTimeout, 12000);
        }
        accepting = false;
        Log.i(TAG, "recording complete frames=" + frames
                + " bytes=" + frames * 640);
        if (frames == 0)
            overlay.show("没有收到遥控器音频", "请按住语音键再试", 5000);
    }

    /**
     * Shows the cleaned text with no timeout. Once the panel has updated, it waits 1000 ms on the
     * worker and checks again that the generation and access still hold. For example, a new press
     * 500 ms after the result bumps the generation and cancels execution. The reply is shown for 6
     * s and spoken only if the generation is still current when the executor reports back.
     */
    private void presentCommand(String text) {
        if (!checkAccess(true)) return;
        final String command = SpeechText.clean(text);
        // Captured by the delayed task, callback and gate so each can tell whether a newer press,
        // command or shutdown has replaced this command.
        final int generation = ++commandGeneration;
        feedback.stop();
        overlay.show(command, "识别完成", 0, new Runnable() {
            @Override public void run() {
                queue(new Runnable() { @Override public void run() {
                    worker.postDelayed(new Runnable() { @Override public void run() {
                        if (closed || generation != commandGeneration || !checkAccess(true)) return;
                        // this is the anonymous runnable itself, so it polls every 200 ms until
                        // the key is released and capture has ended.
                        if (held || capturing) { worker.postDelayed(this, 200); return; }
                        Log.i(TAG, "execute after display: " + command);
                        new VoiceCommandExecutor(VoiceRuntimeService.this)
                            .execute(command, new VoiceCommandExecutor.Callback() {
                                @Override public void done(String reply) {
                                    if (closed || generation != commandGeneration
                                            || !checkAccess(true)) return;
                                    MainActivity.displayRecognizedText(command);
                                    overlay.show(command, reply, 6000);
                                    feedback.speak(reply);
                                    Log.i(TAG, "command: " + reply);
                                }
                            }, new VoiceCommandExecutor.Gate() {
                                @Override public boolean allowed() {
                                    return !closed && generation == commandGeneration
                                            && VoiceEligibility.allowed();
                                }
                            });
                    } }, 1000);
                } });
            }
        });
    }

    /**
     * A key_down extra is queued as a key event. command_text either logs the parsed kind when
     * preview is true or is presented as a command. With START_STICKY the system may restart the
     * service with a null intent, which the null checks skip.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("key_down"))
            queue(new Runnable() { @Override public void run() {
                key(intent.getBooleanExtra("key_down", false));
            } });
        if (intent != null && intent.hasExtra("command_text")) {
            final String text = intent.getStringExtra("command_text");
            if (intent.getBooleanExtra("preview", false)) {
                Log.i(TAG, "preview: " + VoiceCommand.parse(text).kind);
            } else {
                queue(new Runnable() { @Override public void run() {
                    presentCommand(text);
                } });
            }
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Setting closed first stops queue from posting new work, and the generation bump makes
        // pending command tasks and executor callbacks return.
        closed = true;
        commandGeneration++;
        if (feedback != null) feedback.close();
        if (hid != null) hid.close();
        if (bridge != null) { bridge.stopCapture(); bridge.close(); }
        if (worker != null) {
            // Clearing the queue first makes the teardown task the next one to run. It runs after
            // any task already executing, so the decoder and recognizer are released on the worker
            // thread before it quits.
            worker.removeCallbacksAndMessages(null);
            worker.post(new Runnable() { @Override public void run() {
                decoder.close();
                if (speech != null) speech.destroy();
                thread.quit();
            } });
        }
        if (overlay != null) overlay.close();
        stopForeground(true);
        super.onDestroy();
    }
}
