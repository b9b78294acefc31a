/*
 * Runs the TV voice assistant's main screen and routes voice input from several sources to the
 * xfyun recognizer. buildUi creates the result field, buttons and status line, and setStatus
 * reports progress there. Key presses, incoming intents and the static entry points all go through
 * handlePhysicalVoiceKey, which forwards to VoiceRuntimeService. The GATT and HID raw client
 * listeners share one IcoDecoder: they start it, feed each frame's decoded PCM to xfyun, then
 * close it. Debug intents can replay a raw PCM file or a captured HID report file through the same
 * decoder and recognizer on a worker thread.
 */
package com.brabetro.tvvoice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public final class MainActivity extends Activity {
  private static final String TAG = "TvVoiceMain";

  /**
   * Set in onCreate and cleared in onDestroy only while it still points at this instance.
   * displayRecognizedText and dispatchGlobalVoiceKey read it once into a local, so a concurrent
   * clear cannot turn into a null dereference.
   */
  private static volatile MainActivity activeInstance;
  private HidRawVoiceClient hidRawVoice;
  private BleGattVoiceClient gattVoice;
  private IflyBleDaemonClient bleRemote;
  private RemotePcmCapture remotePcm;
  private final IcoDecoder icoDecoder = new IcoDecoder();
  private final Handler handler = new Handler();
  /**
   * Every use checks this for null, and most also check isReady, before starting or feeding
   * external PCM.
   */
  private XfyunRecognizer xfyun;
  private EditText queryInput;
  private TextView status;
  /**
   * The test fields are filled by handleIncoming and cleared by the runPending methods when a run
   * starts. If xfyun is not ready, a path stays stored and the test does not start.
   */
  private String pendingTestPcmPath;
  private String pendingTestHidPath;
  private int pendingDecoderMode;
  /**
   * Set from an incoming intent extra. When a remote client reports ready while this is set, GATT
   * voice capture starts at once.
   */
  private boolean physicalVoiceKeyHeld;
  private boolean pcmOnly;
  private static final int REQ_MIC = 11;
  /**
   * F12 is handled like the search, headset-hook and voice-assist keys in onKeyDown and onKeyUp.
   */
  private static final int KEYCODE_MAGICBOX_VOICE = KeyEvent.KEYCODE_F12;
  private static final String EXTRA_GLOBAL_VOICE_DOWN = "global_voice_down";
  private static final String EXTRA_TEST_PCM_PATH = "test_pcm_path";
  private static final String EXTRA_TEST_HID_PATH = "test_hid_path";
  private static final String EXTRA_DECODER_MODE = "decoder_mode";

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Assigned before anything else so the static entry points can reach this instance while the
    // UI is still being built.
    activeInstance = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // pcm_only: skip the consent prompt and don't start recognition for remote audio.
    pcmOnly = getIntent().getBooleanExtra("pcm_only", false);
    // The decoder directory must be set before any client or test can start the decoder. buildUi
    // must run before the calls below, because setStatus does nothing until the status view
    // exists.
    icoDecoder.setDirectory(getFilesDir()); buildUi(); SelfUpdate.check(this);
    if (VoiceEligibility.allowed()) SelfUpdate.offerPending(this);
    if (!pcmOnly) ensureSpeechConsent();
    // The launching intent may already carry a held-key flag or a test path.
    handleIncoming(getIntent());
  }

  @Override protected void onResume() {
    super.onResume();
    // Text stored under last_text is restored on each resume. An empty value leaves whatever is in
    // the field.
    String saved = getSharedPreferences("voice_runtime", MODE_PRIVATE)
        .getString("last_text", "");
    if (queryInput != null && saved.length() > 0)
      queryInput.setText(SpeechText.clean(saved));
  }

  /**
   * Can be called from any thread. The text is set on the UI thread, and the call does nothing
   * when no activity instance is registered.
   */
  static void displayRecognizedText(final String text) {
    final MainActivity activity = activeInstance;
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (activity.queryInput != null)
          activity.queryInput.setText(text);
      }
    });
  }

  /**
   * setIntent makes later getIntent calls return this intent. With SINGLE_TOP, from
   * globalVoiceIntent, a repeat launch arrives here instead of creating a new activity.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIncoming(intent); }

  private void buildUi() {
    LinearLayout root = Ui.column(this); root.setGravity(Gravity.CENTER_VERTICAL);
    root.setPadding(Ui.dp(this,64), Ui.dp(this,36), Ui.dp(this,64), Ui.dp(this,36));
    root.setBackground(Ui.page());
    LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
    brand.addView(Ui.logo(this), new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48)));
    TextView name = Ui.text(this, "\u7535\u89c6\u8bed\u97f3\u52a9\u624b", 22, Ui.TEXT); name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    nameLp.leftMargin = Ui.dp(this,16); brand.addView(name, nameLp); root.addView(brand);
    TextView title = Ui.text(this, "\u60f3\u770b\u4ec0\u4e48\uff0c\u76f4\u63a5\u8bf4\u3002", 38, Ui.TEXT);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 24));
    root.addView(Ui.text(this, "\u6309\u4f4f\u9065\u63a7\u5668\u8bed\u97f3\u952e\uff0c\u8bf4\u5b8c\u677e\u5f00\u3002\u5728\u684c\u9762\u6216\u5176\u4ed6\u5e94\u7528\u91cc\u4e5f\u80fd\u4f7f\u7528\u3002",
        19, Ui.MUTED), Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.TOP);
    LinearLayout left = Ui.column(this);
    // With zero width, the weights 7 and 3.4 split the row, so this column gets 7 of every 10.4
    // parts of the width.
    row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7f));
    LinearLayout recognition = Ui.column(this); recognition.setPadding(Ui.dp(this,22), Ui.dp(this,18), Ui.dp(this,22), Ui.dp(this,16));
    recognition.setBackground(Ui.background(Ui.PANEL, Ui.LINE, 22, this));
    LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(Ui.text(this, "\u8bc6\u522b\u7ed3\u679c", 16, Ui.CYAN), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    head.addView(Ui.text(this, "\u53ef\u624b\u52a8\u7f16\u8f91", 14, Ui.MUTED)); recognition.addView(head);
    queryInput = new EditText(this); queryInput.setSingleLine(true); queryInput.setTextSize(28);
    queryInput.setTextColor(Ui.TEXT); queryInput.setHintTextColor(Ui.MUTED); queryInput.setHint("\u8bf4\u53e5\u8bdd\uff0c\u6216\u8f93\u5165\u8c03\u8bd5\u6587\u5b57");
    queryInput.setInputType(InputType.TYPE_CLASS_TEXT); queryInput.setGravity(Gravity.CENTER_VERTICAL);
    queryInput.setPadding(Ui.dp(this,10), 0, Ui.dp(this,10), 0);
    queryInput.setBackground(Ui.background(Ui.PANEL, Ui.PANEL, 12, this));
    // When focused, the field's border switches to cyan; on losing focus it returns to the panel
    // color.
    queryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v,boolean f){v.setBackground(Ui.background(Ui.PANEL,f?Ui.CYAN:Ui.PANEL,12,MainActivity.this));}});
    // The remote's or keyboard's enter/search key searches the typed title; a hardware enter also
    // reports its key-up here, which is skipped so the search runs once.
    queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override public boolean onEditorAction(TextView v,int action,KeyEvent e){
      // Any event other than ACTION_DOWN is consumed without searching. This includes a hardware
      // key-up, so one key press runs one search.
      if (e != null && e.getAction() != KeyEvent.ACTION_DOWN) return true;
      // Searches the raw field text with automatic platform choice. Success is shown in cyan and
      // failure in orange.
      SearchDispatcher.Result result = new SearchDispatcher(MainActivity.this).dispatch(v.getText().toString(), VideoPlatform.AUTO);
      setStatus(result.message, result.success ? Ui.CYAN : Ui.ORANGE); return true;}});
    recognition.addView(queryInput, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, 72, 10)); left.addView(recognition);
    LinearLayout actions = new LinearLayout(this);
    Button start = Ui.button(this, "\u6309\u4f4f\u8bed\u97f3\u952e\u8bf4\u8bdd", true); start.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startVoice();}});
    Button settings = Ui.button(this, "\u5e94\u7528\u4e0e\u8f85\u52a9\u8bbe\u7f6e", false); settings.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startActivity(new Intent(MainActivity.this, SettingsActivity.class));}});
    actions.addView(start, new LinearLayout.LayoutParams(0, Ui.dp(this,62), 1));
    LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(0, Ui.dp(this,62), 1); settingsLp.leftMargin = Ui.dp(this,16);
    actions.addView(settings, settingsLp); left.addView(actions, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 18));
    LinearLayout examples = Ui.column(this); examples.setPadding(Ui.dp(this,24), Ui.dp(this,20), Ui.dp(this,24), Ui.dp(this,20));
    examples.setBackground(Ui.background(Ui.PANEL, Ui.LINE, 22, this));
    examples.addView(Ui.text(this, "\u8bd5\u7740\u8fd9\u6837\u8bf4", 17, Ui.MUTED));
    String[] items = {"\u76f4\u64ad    \u6e56\u5357\u536b\u89c6","\u70b9\u64ad    \u6211\u60f3\u770b\u5e86\u4f59\u5e74","\u97f3\u4e50    \u6211\u60f3\u542c\u7a3b\u9999","K \u6b4c    \u6211\u60f3\u5531\u5468\u6770\u4f26\u7684\u6b4c"};
    for(String item:items) examples.addView(Ui.text(this,item,18,Ui.TEXT),Ui.space(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,16));
    LinearLayout.LayoutParams exampleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f); exampleLp.leftMargin = Ui.dp(this,24);
    row.addView(examples, exampleLp); root.addView(row, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 26));
    status = Ui.text(this, "\u6309\u4f4f\u8bed\u97f3\u952e\u8bf4\u8bdd\uff0c\u677e\u5f00\u540e\u6267\u884c",16,Ui.MUTED); root.addView(status, Ui.space(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 24));
    setContentView(root); start.requestFocus();
  }

  /**
   * When voice is not allowed, the access screen opens and consent is not requested. Otherwise
   * consent handling runs again, which can start the runtime service.
   */
  private void startVoice() {
    if (!VoiceEligibility.allowed()) {
      setStatus("\u8bed\u97f3\u529f\u80fd\u6682\u672a\u542f\u7528\uff0c\u8bf7\u8054\u7cfb\u5fae\u4fe1 example_support", Ui.ORANGE);
      VoiceAccessActivity.show(this); return;
    }
    ensureSpeechConsent();
    setStatus("请按住遥控器上的语音键说话；在桌面和其他应用中也可使用", Ui.CYAN); }
  /**
   * After the microphone is granted, startVoice runs again, and through ensureSpeechConsent it
   * reaches initializeXfyun with the permission now held. A denial, or an empty result array, only
   * shows an orange status.
   */
  @Override public void onRequestPermissionsResult(int c,String[]p,int[]g){super.onRequestPermissionsResult(c,p,g);if(c==REQ_MIC&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED){startVoice();}else if(c==REQ_MIC){setStatus("未获得麦克风权限，语音输入不可用",Ui.ORANGE);}}

  private void handleIncoming(Intent intent) {
    if (intent == null) return;
    // Intents are ignored entirely while voice is not allowed, including test paths.
    if (!VoiceEligibility.allowed()) return;
    if (intent.getBooleanExtra(EXTRA_GLOBAL_VOICE_DOWN, false)) physicalVoiceKeyHeld = true;
    String path = intent.getStringExtra(EXTRA_TEST_PCM_PATH);
    if (path != null && path.length() > 0) { pendingTestPcmPath = path; runPendingPcmTest(); }
    String hidPath = intent.getStringExtra(EXTRA_TEST_HID_PATH);
    if (hidPath != null && hidPath.length() > 0) {
      pendingTestHidPath = hidPath;
      pendingDecoderMode = intent.getIntExtra(EXTRA_DECODER_MODE, 0);
      runPendingHidTest();
    }
  }

  /**
   * Streams the file in 3200-byte chunks with a 100 ms pause after each, about 32000 bytes per
   * second. If xfyun refuses external PCM, the thread returns with no status shown, and the
   * finally block still closes the file.
   */
  private void runPendingPcmTest() {
    if (pendingTestPcmPath == null || xfyun == null || !xfyun.isReady()) return;
    final String path = pendingTestPcmPath; pendingTestPcmPath = null;
    new Thread(new Runnable() { @Override public void run() {
      FileInputStream input = null;
      try { input = new FileInputStream(path);
        if (!xfyun.startExternalPcm()) return;
        byte[] chunk = new byte[3200]; int read, total = 0;
        while ((read = input.read(chunk)) > 0) {
          xfyun.writePcm(chunk, 0, read); total += read; Thread.sleep(100);
        }
        Log.i(TAG, "test PCM injected bytes=" + total + " path=" + path);
        xfyun.stopExternalPcm();
      } catch (Throwable t) {
        // On failure, stopExternalPcm is called here too, so the recognizer is not left waiting
        // for more audio. The error message is shown on the UI thread.
        Log.w(TAG, "test PCM injection failed", t); xfyun.stopExternalPcm();
        runOnUiThread(new Runnable() { @Override public void run() {
          setStatus("\u6807\u51c6\u97f3\u9891\u6d4b\u8bd5\u5931\u8d25\uff1a" + t.getMessage(), Ui.ORANGE);
        }});
      } finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} }
    }}, "xfyun-pcm-test").start();
  }

  /**
   * The file is a stream of HID reports. Each report starts with its ID byte, and its total length
   * comes from hidReportLength. Only 0xfc reports carry audio: each one holds a little-endian
   * sequence number and page number, and three pages with the same sequence number form one
   * 40-byte frame for the decoder. The other known IDs are read and skipped.
   */
  private void runPendingHidTest() {
    if (pendingTestHidPath == null || xfyun == null || !xfyun.isReady()) return;
    final String path = pendingTestHidPath; pendingTestHidPath = null;
    new Thread(new Runnable() { @Override public void run() {
      FileInputStream input = null;
      try {
        input = new FileInputStream(path);
        // The mode is read from the field on the worker thread. A second test intent that arrives
        // during a run can overwrite it.
        int mode = pendingDecoderMode;
        if (!icoDecoder.start(mode)) return;
        if (!xfyun.startExternalPcm()) { icoDecoder.close(); return; }
        HashMap<Integer, byte[][]> seqs = new HashMap<Integer, byte[][]>();
        int report, frames = 0, bytes = 0;
        while ((report = input.read()) >= 0) {
          int length = hidReportLength(report);
          // An unknown ID aborts the whole run through the catch block, because the length of the
          // next report cannot be known.
          if (length <= 0) throw new Exception("未知 HID Report ID " + report);
          byte[] packet = new byte[length]; packet[0] = (byte) report;
          // A report cut short by end of file ends the loop normally, not as an error.
          if (!readFully(input, packet, 1, length - 1)) break;
          if (report == 0xfc) {
            int seq = (packet[1] & 0xff) | ((packet[2] & 0xff) << 8);
            int page = (packet[3] & 0xff) | ((packet[4] & 0xff) << 8);
            // The page is built from unsigned bytes, so only the upper bound can reject it.
            // Reports for pages 3 and above are dropped.
            if (page >= 0 && page <= 2) {
              byte[][] pages = seqs.get(seq);
              // Pages may arrive in any order. A repeated page for the same sequence number
              // replaces the earlier copy.
              if (pages == null) { pages = new byte[3][]; seqs.put(seq, pages); }
              pages[page] = packet.clone();
              if (pages[0] != null && pages[1] != null && pages[2] != null) {
                // Payloads start at offset 5. Page 0 gives bytes 0 to 15, page 1 gives bytes 16 to
                // 31, and page 2 gives only 8 bytes, 32 to 39.
                byte[] ico = new byte[40]; System.arraycopy(pages[0], 5, ico, 0, 16);
                System.arraycopy(pages[1], 5, ico, 16, 16); System.arraycopy(pages[2], 5, ico, 32, 8);
                // The entry is removed before decoding, so the residual count in the log only
                // includes sequence numbers whose pages never all arrived.
                seqs.remove(seq); byte[] pcm = icoDecoder.decode(ico);
                // A null decode is skipped without counting. Each frame that does decode is
                // followed by a 20 ms pause.
                if (pcm != null) { xfyun.writePcm(pcm, 0, pcm.length); frames++; bytes += pcm.length; Thread.sleep(20); }
              }
            }
          }
        }
        icoDecoder.close();
        Log.i(TAG, "test HID mode=" + mode + " decoded frames=" + frames + " pcmBytes=" + bytes + " residual=" + seqs.size() + " path=" + path);
        xfyun.stopExternalPcm();
      } catch (Throwable t) {
        Log.w(TAG, "test HID injection failed", t); icoDecoder.close(); xfyun.stopExternalPcm();
        runOnUiThread(new Runnable() { @Override public void run() {
          setStatus("HID \u5f55\u97f3\u6d4b\u8bd5\u5931\u8d25\uff1a" + t.getMessage(), Ui.ORANGE);
        }});
      } finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} }
    }}, "xfyun-hid-test").start();
  }

  /**
   * Returns the total report length including the ID byte, or -1 for an unknown ID. For example,
   * 0xfc gives 21 bytes: 1 ID, 2 sequence, 2 page and 16 payload.
   */
  private static int hidReportLength(int id) {
    switch (id) { case 1: return 9; case 2: return 5; case 3: return 3;
      case 0xf8: case 0xf9: case 0xfb: case 0xfc: return 21; default: return -1; }
  }

  /**
   * A single read may return fewer bytes than asked for, so this loops until the range is filled.
   * It returns false if end of file comes first. A length of zero returns true at once.
   */
  private static boolean readFully(FileInputStream input, byte[] output, int offset, int length)
      throws Exception {
    int end = offset + length;
    while (offset < end) {
      int n = input.read(output, offset, end - offset);
      if (n < 0) return false; offset += n;
    }
    return true;
  }

  /**
   * Touches views, so it must run on the UI thread; background callbacks use postStatus. It does
   * nothing before buildUi has created the status view.
   */
  private void setStatus(String message,int color){if(status!=null){status.setText(message);status.setTextColor(color);}}
  private void postStatus(final String value, final int color) { runOnUiThread(new Runnable() { @Override public void run() { setStatus(value, color); } }); }

  /**
   * Listener callbacks can arrive off the UI thread, so each one moves its status update there
   * with runOnUiThread.
   */
  private void connectVoiceRemote() {
    bleRemote = new IflyBleDaemonClient(getCacheDir(), new IflyBleDaemonClient.Listener() {
      private long lastShown;
      // Once the daemon is ready while the physical key is held, GATT voice starts, as long as a
      // GATT client exists.
      @Override public void onState(final String message,final boolean ready){runOnUiThread(new Runnable(){@Override public void run(){setStatus(message,ready?Ui.CYAN:Ui.MUTED);if(ready&&physicalVoiceKeyHeld&&gattVoice!=null)gattVoice.startVoice();}});}
      @Override public void onRemoteKey(final int keyType,final int state){runOnUiThread(new Runnable(){@Override public void run(){if(keyType==IflyBleDaemonClient.KEY_XIRI)setStatus(state==1?"语音键已按下，正在启动遥控器麦克风…":"语音键已松开，正在结束录音…",Ui.CYAN);}});}
      @Override public void onVoiceStart(){runOnUiThread(new Runnable(){@Override public void run(){setStatus("正在接收遥控器语音…",Ui.CYAN);}});}
      // Progress is shown at most once per 500 ms. lastShown belongs to this listener instance.
      @Override public void onVoiceProgress(final String codec,final int frames,final int bytes,final int packetIndex){long now=System.currentTimeMillis();if(now-lastShown<500)return;lastShown=now;runOnUiThread(new Runnable(){@Override public void run(){setStatus("正在接收遥控器语音："+codec+"，"+frames+" 帧 / "+bytes+" 字节",Ui.CYAN);}});}
      @Override public void onVoiceStop(final File pcm,final String codec,final int frames,final int bytes){runOnUiThread(new Runnable(){@Override public void run(){
        // Zero frames means the voice command ended without any audio arriving, which is shown in
        // orange.
        if(frames==0)setStatus("录音命令已结束，但没有收到遥控器音频帧",Ui.ORANGE);
        else setStatus("遥控器链路验证成功："+codec+"，"+frames+" 帧 / "+bytes+" 字节。下一步接讯飞识别。",Ui.CYAN);
      }});}
    });
    bleRemote.connect();
  }

  private void connectGattVoiceRemote() {
    gattVoice=new BleGattVoiceClient(this,new BleGattVoiceClient.Listener(){
      // These counters belong to this listener and are reset at each onIcoStart.
      private long lastShown; private long decodedBytes; private int decodedPeak;
      @Override public void onState(final String message,final boolean ready){runOnUiThread(new Runnable(){@Override public void run(){setStatus(message,ready?Ui.CYAN:Ui.MUTED);if(ready&&physicalVoiceKeyHeld&&gattVoice!=null)gattVoice.startVoice();}});}
      // Updates are limited to one per 300 ms. The status shows the report ID, the running totals
      // and how many bytes of this packet are non-zero.
      @Override public void onPacket(final int id,byte[] p,final int packets,final int bytes){long now=System.currentTimeMillis();if(now-lastShown<300)return;lastShown=now;int nz=0;for(byte b:p)if(b!=0)nz++;final int k=nz;runOnUiThread(new Runnable(){@Override public void run(){setStatus("GATT \u539f\u59cb\u62a5\u544a\uff1aID "+id+"\uff0c"+packets+" \u5305 / "+bytes+" \u5b57\u8282\uff0c\u672c\u5305\u975e\u96f6 "+k,Ui.CYAN);}});}
      // Does nothing while the HID raw client is ready, because that client owns the shared
      // decoder then. The decoder starts in its default mode, and xfyun starts unless in pcm-only
      // mode. A status is shown only when the decoder fails to start.
      @Override public void onIcoStart(){if(hidRawVoice!=null&&hidRawVoice.isReady())return;decodedBytes=0;decodedPeak=0;final boolean started=icoDecoder.start();if(!pcmOnly&&xfyun!=null&&xfyun.isReady())xfyun.startExternalPcm();runOnUiThread(new Runnable(){@Override public void run(){if(!started)setStatus("\u5df2\u6536\u5230\u9065\u63a7\u5668\u8bed\u97f3\uff0c\u4f46\u8baf\u98de\u8bc6\u522b\u5c1a\u672a\u5c31\u7eea",Ui.ORANGE);}});}
      // Frames are ignored while the HID raw client is ready, so the shared decoder is not fed
      // from two sources. Samples are read as signed 16-bit little-endian. The i+1 bound skips an
      // odd trailing byte. Math.abs widens the short to int, so -32768 counts as 32768.
      @Override public void onIcoFrame(byte[] ico,final int sequence,final int frames){if(hidRawVoice!=null&&hidRawVoice.isReady())return;byte[] pcm=icoDecoder.decode(ico);if(pcm!=null){decodedBytes+=pcm.length;for(int i=0;i+1<pcm.length;i+=2){short s=(short)((pcm[i]&255)|(pcm[i+1]<<8));decodedPeak=Math.max(decodedPeak,Math.abs(s));}if(xfyun!=null)xfyun.writePcm(pcm,0,pcm.length);}long now=System.currentTimeMillis();if(now-lastShown<300)return;lastShown=now;runOnUiThread(new Runnable(){@Override public void run(){setStatus("正在识别遥控器语音："+frames+" 帧，序号 "+sequence,Ui.CYAN);}});}
      // The decoder is closed before xfyun is stopped. The final status is orange when no PCM
      // bytes were decoded, and the residual is mentioned only when it is non-zero.
      @Override public void onIcoStop(final int frames,final int residual){if(hidRawVoice!=null&&hidRawVoice.isReady())return;icoDecoder.close();if(xfyun!=null&&xfyun.isReady())xfyun.stopExternalPcm();final long bytes=decodedBytes;final int peak=decodedPeak;Log.i(TAG,"decoded PCM frames="+frames+" bytes="+bytes+" peak="+peak+" residual="+residual);runOnUiThread(new Runnable(){@Override public void run(){setStatus("已解码并送讯飞："+frames+" 帧 / "+bytes+" PCM 字节，峰值 "+peak+(residual==0?"":"（末尾残帧 "+residual+"）")+"；正在等待文字…",bytes>0?Ui.CYAN:Ui.ORANGE);}});}
    });
    gattVoice.connect();
  }

  private void connectHidRawVoice() {
    hidRawVoice = new HidRawVoiceClient(new HidRawVoiceClient.Listener() {
      private long decodedBytes; private int decodedPeak;
      // postStatus moves the update to the UI thread, because this client's callbacks can come
      // from a background thread.
      @Override public void onState(final String message, final boolean ready) { postStatus(message, ready ? Ui.CYAN : Ui.MUTED); }
      // The start of recording is treated as a voice-key press, posted through handler because
      // handlePhysicalVoiceKey shows UI. The counters are then reset and the decoder is started.
      @Override public void onIcoStart() { handler.post(new Runnable() { @Override public void run() { handlePhysicalVoiceKey(true); }}); decodedBytes = 0; decodedPeak = 0; final boolean started = icoDecoder.start(); if (!pcmOnly && xfyun != null && xfyun.isReady()) xfyun.startExternalPcm(); postStatus(started ? "正在录制遥控器语音…" : "音频解码器启动失败", started ? Ui.CYAN : Ui.ORANGE); }
      @Override public void onIcoFrame(byte[] ico, final int sequence, final int frames) {
        byte[] pcm = icoDecoder.decode(ico);
        if (pcm != null) { decodedBytes += pcm.length; for (int i=0;i+1<pcm.length;i+=2){short s=(short)((pcm[i]&255)|(pcm[i+1]<<8));decodedPeak=Math.max(decodedPeak,Math.abs(s));}
          if (xfyun != null) xfyun.writePcm(pcm, 0, pcm.length);
          // Progress is posted only when the frame count is a multiple of 15, which cuts UI
          // traffic.
          if (frames % 15 == 0) postStatus("正在录音：" + frames + " 帧", Ui.CYAN); }
      }
      // The end of recording is treated as a voice-key release, and the order of steps mirrors
      // onIcoStart. In pcm-only mode, the final message wording changes.
      @Override public void onIcoStop(final int frames, final int residual) { handler.post(new Runnable() { @Override public void run() { handlePhysicalVoiceKey(false); }}); icoDecoder.close(); if (xfyun != null && xfyun.isReady()) xfyun.stopExternalPcm(); Log.i(TAG, "HID raw PCM frames=" + frames + " bytes=" + decodedBytes + " peak=" + decodedPeak + " residual=" + residual); postStatus((pcmOnly ? "录音已保存：" : "录音结束：") + frames + " 帧 / " + decodedBytes + " 字节，峰值 " + decodedPeak, decodedBytes > 0 ? Ui.CYAN : Ui.ORANGE); }
    });
    hidRawVoice.connect();
  }

  /**
   * Consent is stored as xfyun_consent in the privacy preferences. The dialog cannot be dismissed
   * by back or by tapping outside. Declining stores nothing, so the prompt shows again the next
   * time consent is checked.
   */
  private void ensureSpeechConsent() {
    if (!VoiceEligibility.allowed()) {
      setStatus("语音功能暂未启用，请联系微信 example_support", Ui.ORANGE);
      VoiceAccessActivity.show(this);
      return;
    }
    SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
    if (prefs.getBoolean("xfyun_consent", false)) { initializeXfyun(); return; }
    new AlertDialog.Builder(this).setTitle("语音识别隐私提示")
        .setMessage("启用后，只有在您按下语音键时，语音音频才会发送至科大讯飞在线语音识别服务，用于转换成搜索文字。是否同意并启用？")
        .setCancelable(false).setNegativeButton("暂不启用", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { setStatus("未启用在线语音识别；仍可使用键盘搜索", Ui.MUTED); }
        }).setPositiveButton("同意并启用", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            // The consent flag is written before initializeXfyun, so re-entry after the permission
            // prompt skips the dialog.
            getSharedPreferences("privacy", MODE_PRIVATE).edit().putBoolean("xfyun_consent", true).apply();
            initializeXfyun(); }
        }).show();
  }

  /**
   * Without the microphone permission, this asks for it and returns. The result re-enters through
   * onRequestPermissionsResult and startVoice. Once the permission is held, it starts the runtime
   * service, then asks for overlay permission if that is missing.
   */
  private void initializeXfyun() {
    if (!VoiceEligibility.allowed()) {
      setStatus("语音功能暂未启用，请联系微信 example_support", Ui.ORANGE);
      VoiceAccessActivity.show(this);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC); return;
    }
    VoiceRuntimeService.ensureStarted(this);
    setStatus("全局语音服务已启用；返回桌面或其他应用后仍可按遥控器语音键", Ui.CYAN);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      // Opens the system overlay-permission page for this package. If no activity can handle that
      // request, a status line asks the user to allow it manually.
      try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()))); }
      catch (Exception e) { setStatus("请在系统设置中允许电视语音助手显示悬浮窗", Ui.ORANGE); }
    }
  }

  /**
   * xfyun starts before remotePcm so the first captured audio has somewhere to go. If remotePcm
   * fails to start, xfyun is stopped again so no half-started session is left.
   */
  private boolean startRemoteRecognition() {
    if (xfyun == null || !xfyun.isReady()) { setStatus("讯飞语音识别尚未就绪", Ui.ORANGE); return false; }
    if (remotePcm == null) { setStatus("遥控器音频通道尚未就绪", Ui.ORANGE); return false; }
    if (!xfyun.startExternalPcm()) return false;
    if (!remotePcm.start()) { xfyun.stopExternalPcm(); return false; }
    return true;
  }
  /**
   * Stops the capture source first and then the recognizer. The null and readiness checks make it
   * safe to call when nothing was started.
   */
  private void stopRemoteRecognition() { if (remotePcm != null) remotePcm.stop(); if (xfyun != null && xfyun.isReady()) xfyun.stopExternalPcm(); }


  @Override
  protected void onDestroy() {
    // Pending handler posts are removed first, so HID key callbacks do not run after teardown.
    handler.removeCallbacksAndMessages(null);
    if (remotePcm != null) remotePcm.close();
    // Each audio client is closed before the shared decoder, so no client is still feeding it when
    // it closes.
    if (gattVoice != null) gattVoice.close(); if(hidRawVoice != null) hidRawVoice.close(); if (bleRemote != null) bleRemote.close();
    if (xfyun != null) xfyun.destroy();
    icoDecoder.close();
    // A newer instance may already have registered itself. Clearing the field only when it still
    // points here keeps that newer instance reachable.
    if (activeInstance == this) activeInstance = null;
    super.onDestroy();
  }

  /**
   * Returns false when no instance is registered, so the caller knows the key was not delivered.
   * Otherwise the key is handled later on the UI thread.
   */
  static boolean dispatchGlobalVoiceKey(final boolean down) {
    final MainActivity activity = activeInstance;
    if (activity == null) return false;
    activity.runOnUiThread(new Runnable() { @Override public void run() {
      activity.handlePhysicalVoiceKey(down); }});
    return true;
  }

  static Intent globalVoiceIntent(Context context) {
    // NEW_TASK is needed when the context is not an activity. SINGLE_TOP sends the intent to
    // onNewIntent when this activity is already on top.
    return new Intent(context, MainActivity.class).putExtra(EXTRA_GLOBAL_VOICE_DOWN, true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private void handlePhysicalVoiceKey(boolean down) {
    if (!VoiceEligibility.allowed()) {
      // The access screen opens only on key-down, so the release of the same press does not open
      // it a second time.
      if (down) VoiceAccessActivity.show(this);
      return;
    }
    VoiceRuntimeService.sendKey(this, down);
  }

  @Override public boolean onKeyUp(int code, KeyEvent event) {
    if (code == KeyEvent.KEYCODE_SEARCH || code == KEYCODE_MAGICBOX_VOICE
        || code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_VOICE_ASSIST) { handlePhysicalVoiceKey(false); return true; }
    return super.onKeyUp(code, event);
  }

  @Override public boolean onKeyDown(int code, KeyEvent event) {
    if (code == KeyEvent.KEYCODE_SEARCH || code == KEYCODE_MAGICBOX_VOICE
        || code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_VOICE_ASSIST) {
      // Holding a key produces repeated down events, so only the first down is forwarded. The
      // repeats are still consumed.
      if (event.getRepeatCount() == 0) handlePhysicalVoiceKey(true);
      return true;
    }
    return super.onKeyDown(code, event);
  }
}
