/*
 * Runs a full-screen activity that shows mirrored video. onCreate builds the whole view tree in
 * code: a TextureView or SurfaceView chosen by the intent action, a stats overlay, a black option
 * overlay, and optional tips, logo, loading bar and Wi-Fi hint panels. It then registers a
 * MirrorReceiver, which changes these views directly. The surface callbacks publish the drawing
 * surface through the shared AirPlaySession singleton, and also to the happyplay player when
 * playerType is 0. onResume and onPause bracket a wake lock, per-session statistics and queued
 * MirrorHandler messages. Decoder teardown happens in onPause, except for one platform/channel
 * combination that tears down in onStop and onDestroy instead.
 */
package com.hpplay.player;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.DeviceUtil;
import com.hpplay.happyplay.JDNS;
import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.NetworkHelper;
import com.hpplay.happyplay.StatReporter;
import com.hpplay.happyplay.happyplay;
import com.hpplay.images.ImageData;
import com.hpplay.lelink.ReportManager;
import com.hpplay.resource.ZhLogoText;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Mirror
  extends Activity
  implements TextureView.SurfaceTextureListener
{
  /**
   * Process-wide session state shared with the decoder and network side; this activity writes
   * surface, size, lifecycle and stop flags into it.
   */
  AirPlaySession config = AirPlaySession.getInstance();
  boolean finishing = false;
  int screenWidth;
  int screenHeight;
  private JDNS mJDnsUtil;
  private FrameLayout layout;
  TextureView textureView;
  SurfaceView surfaceView;
  private AlphaAnimation mAlphaAnimation;
  private AlphaAnimation mAlphaAnimation1;
  private long mLastBackKeyDownTime = 0L;
  String surfaceType = "";
  ProgressBar loadingBar;
  TextView hintText;
  boolean enabledFlag = true;
  /**
   * True once a surface has been handed out, so a repeated surface callback never hands out a
   * second Surface and teardown only runs once.
   */
  boolean surfaceReady;
  boolean keyHandlingEnabled = false;
  int blinkTicks = 0;
  int levelBlinkTicks = 0;
  /**
   * Selects what the confirm key opens in dispatchKeyEvent: 1 opens the Wi-Fi tips, 2 or 3 opens
   * the optimisation tips. MirrorReceiver sets it to 3 on a network alarm.
   */
  int netAlertMode = 0;
  ImageView tipsImage;
  private LinearLayout wifiBar;
  ImageView wifiIcon;
  TextView wifiTipText;
  RelativeLayout wifiPanel;
  /**
   * Receives the numbered messages (1, 3, 5, 6, 7, 8, 10, 31) that the lifecycle methods queue and
   * cancel.
   */
  public Handler messageHandler = new MirrorHandler(this);
  private IntentFilter intentFilter = null;
  private MirrorReceiver receiver = new MirrorReceiver(this);
  private boolean receiverRegistered = false;
  /**
   * Counter snapshots from the previous onResume; the matching *Delta fields hold the growth since
   * then, clamped at zero.
   */
  int lastReceivedBytes = 0;
  int lastRenderedFrames = 0;
  int receivedBytesDelta = 0;
  int renderedFramesDelta = 0;
  TextView statsText;
  /**
   * 0 fits the video's aspect ratio to the screen, 1 uses the video's own size, 2 stretches to the
   * full screen; see the sizing code in MirrorReceiver.
   */
  int displayMode;
  int currentWidth = 0;
  int currentHeight = 0;
  long lastReceivedFrames = 0L;
  long receivedFramesDelta = 0L;
  /**
   * Set in onCreate when config.playerType is 0; it selects the happyplay path for every surface
   * handoff and teardown.
   */
  boolean usesHappyPlayer = false;
  private String brandTcl = "tcl";
  private String brandHualu = "hualu";
  ImageView logoImage = null;
  ImageView optionOverlay;
  happyplay happyPlayer;
  SharedPreferences prefs;
  private boolean hasPendingFlag = false;
  private int sessionId = 0;
  private PowerManager.WakeLock wakeLock;
  Handler uiHandler = new Handler();
  Timer netTimer = new Timer();
  TimerTask netCheckTask = new WifiPollTask(this);
  private SurfaceHolder.Callback cb = new MirrorSurfaceCallback(this);
  /**
   * Per-resume statistics: sums and maxima that onPause divides by statIntervals, plus byte and
   * frame baselines. onResume resets all of them.
   */
  int maxBandwidth = 0;
  int bandwidthSum = 0;
  int statBytesBase = 0;
  int maxFps = 0;
  int fpsSum = 0;
  int statFramesBase = 0;
  int statIntervals = 0;
  Thread fetchThread = new Thread(new GameStartRunnable(this));
  /**
   * Posted after config.showTime milliseconds to hide the logo; MirrorReceiver re-posts it
   * whenever the logo is shown again.
   */
  Runnable hideLogoTask = new MirrorHideTask(this);
  private boolean firstResume = true;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps the display on for as long as this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    String channel = readMetaOrDefault("InstallChannel", "sdk");
    // A channel match on either the manifest meta-data or AppConfig.channel broadcasts a request
    // to create a surface view elsewhere.
    if ((channel.equalsIgnoreCase(this.brandTcl)) || (AppConfig.channel.contains(this.brandTcl)))
    {
      Logger.info("MirrorPlayer", "send com.hpplay.happyplay.aw.createsurfaceview");
      sendBroadcast(new Intent("com.hpplay.happyplay.aw.createsurfaceview"));
    }
    Log.e("MirrorPlayer", "creat mirror");
    // Announces a link stop to other listeners as soon as mirroring starts.
    sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_STOP"));
    // requestWindowFeature must run before setContentView below; the framework throws if a feature
    // is requested after the content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (AppConfig.channel.equals("letv")) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    this.layout = new FrameLayout(this);
    // -1 is MATCH_PARENT and 48 is Gravity.TOP; the 17 used for the video view is Gravity.CENTER,
    // so a resized video view stays centred.
    FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(-1, -1, 48);
    this.layout.setLayoutParams(localLayoutParams);
    this.layout.setBackgroundColor(Color.BLACK);
    FrameLayout.LayoutParams surfaceLayout = new FrameLayout.LayoutParams(-1, -1, 17);
    Intent intentPlay = getIntent();
    if (intentPlay != null) {
      // An intent action of "textureView" selects a TextureView; any other action, or no intent at
      // all, selects a SurfaceView. Only one of the two fields is ever non-null.
      if (intentPlay.getAction().equals("textureView"))
      {
        this.textureView = new TextureView(this);
        this.surfaceType = "textureView";
        this.textureView.setLayoutParams(surfaceLayout);
        this.layout.addView(this.textureView);
      }
      else
      {
        this.surfaceView = new SurfaceView(this);
        this.surfaceType = "surfaceView";
        this.surfaceView.setLayoutParams(surfaceLayout);
        this.layout.addView(this.surfaceView);
      }
    }
    else
    {
      this.surfaceView = new SurfaceView(this);
      this.surfaceType = "surfaceView";
      this.surfaceView.setLayoutParams(surfaceLayout);
      this.layout.addView(this.surfaceView);
    }
    // The listener wiring repeats the same test, so it always attaches to whichever view was
    // created above.
    if (intentPlay != null) {
      if (intentPlay.getAction().equals("textureView"))
      {
        this.textureView.setSurfaceTextureListener(this);
      }
      else
      {
        this.surfaceView.getHolder().addCallback(this.cb);
        this.surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
      }
    }
    else
    {
      this.surfaceView.getHolder().addCallback(this.cb);
      this.surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    this.statsText = new TextView(this);
    // -2 is WRAP_CONTENT and 85 is Gravity.BOTTOM|RIGHT (80|5), which places the stats text in the
    // lower-right corner.
    FrameLayout.LayoutParams statsLayout = new FrameLayout.LayoutParams(-2, -2, 85);
    this.statsText.setLayoutParams(statsLayout);
    this.statsText.setTextColor(Color.WHITE);
    this.statsText.setTextSize(24.0F);
    this.layout.addView(this.statsText);

    // A black full-screen cover that starts hidden. MirrorReceiver shows it on
    // MIRROR_OPTION_CHANGED and hides it again on the next size change.
    this.optionOverlay = new ImageView(this);

    this.optionOverlay.setBackgroundColor(Color.BLACK);

    this.optionOverlay.setVisibility(View.INVISIBLE);

    this.layout.addView(this.optionOverlay);

    String installChannel = readMetaOrDefault("InstallChannel", "sdk");
    // A scale of 1.0 on both axes leaves the content at its own size, whatever the pivot.
    if ((installChannel.equalsIgnoreCase(this.brandHualu)) && (this.surfaceType.equals("textureView")))
    {
      Matrix matrix = new Matrix();
      matrix.setScale(1.0F, 1.0F, 540.0F, 0.0F);
      this.textureView.setTransform(matrix);
    }
    // The tips image bytes come in two halves that are joined into one buffer before decoding. The
    // result is a 145 px square centred over the video at 0.618 opacity.
    if ((!(this.config.tipsDisabled)) && ((readMetaOrDefault("InstallChannel", "sdk").equalsIgnoreCase(this.brandTcl)) || (AppConfig.channel.equalsIgnoreCase(this.brandTcl))))
    {
      byte[] buffer = new byte[ImageData.tipsImageHead().length + ImageData.tipsImageTail().length];
      System.arraycopy(ImageData.tipsImageHead(), 0, buffer, 0, ImageData.tipsImageHead().length);
      System.arraycopy(ImageData.tipsImageTail(), 0, buffer, ImageData.tipsImageHead().length, ImageData.tipsImageTail().length);

      this.tipsImage = new ImageView(this);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(145, 145, 17);
      this.tipsImage.setLayoutParams(params);

      this.tipsImage.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));

      this.tipsImage.setAlpha(0.618F);

      this.layout.addView(this.tipsImage);

      this.tipsImage.bringToFront();
    }

    if (this.config.showLogo)
    {
      this.logoImage = new ImageView(this);
      // A 118x56 logo with gravity 53, which is TOP|RIGHT (48|5), inset 10 px from the top and 30
      // px from the right.
      FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(118, 56, 53);
      logoLayout.topMargin = 10;
      logoLayout.rightMargin = 30;
      this.logoImage.setLayoutParams(logoLayout);
      String logoTxt = null;
      boolean lang_zh = false;
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      // The language selects the source of the logo text: Chinese locales join three ZhLogoText
      // parts and an inline byte array, and other locales join four DeviceUtil parts. Either
      // result is Base64 text decoded further down.
      if ("zh".equals(language)) {
        lang_zh = true;
      }
      if (lang_zh)
      {
        try
        {
          logoTxt = new String(ZhLogoText.logoPart1(), "UTF-8");

          logoTxt = logoTxt + new String(ZhLogoText.logoPart2(), "UTF-8");

          logoTxt = logoTxt + new String(ZhLogoText.logoPart3(), "UTF-8");

          byte[] logoEnc = { 105, 73, 88, 79, 56, 118, 107, 72, 85, 66, 115, 101, 100, 47, 10, 81, 71, 109, 80, 121, 97, 43, 72, 113, 83, 86, 67, 57, 77, 99, 81, 115, 110, 87, 81, 90, 102, 109, 98, 121, 67, 43, 43, 52, 119, 71, 110, 109, 52, 118, 111, 67, 57, 55, 77, 65, 68, 121, 78, 100, 116, 111, 115, 87, 50, 80, 71, 73, 106, 86, 118, 72, 74, 49, 56, 49, 122, 76, 99, 51, 81, 88, 101, 71, 90, 111, 73, 113, 68, 55, 112, 10, 121, 54, 98, 84, 67, 113, 102, 89, 105, 110, 82, 51, 85, 84, 82, 119, 101, 87, 76, 109, 48, 77, 74, 71, 80, 56, 101, 65, 115, 86, 97, 70, 113, 111, 118, 103, 111, 86, 120, 70, 97, 110, 83, 47, 121, 101, 49, 102, 73, 106, 109, 112, 54, 70, 67, 102, 81, 56, 87, 120, 78, 122, 86, 105, 72, 47, 79, 85, 109, 88, 50, 79, 69, 71, 73, 81, 10, 73, 99, 111, 116, 104, 71, 121, 80, 113, 109, 84, 109, 117, 121, 108, 105, 50, 115, 122, 117, 73, 73, 112, 52, 67, 49, 72, 80, 71, 84, 81, 110, 113, 51, 55, 102, 79, 113, 114, 70, 47, 68, 110, 97, 119, 80, 51, 101, 122, 109, 98, 101, 114, 116, 116, 79, 80, 48, 80, 122, 109, 99, 106, 53, 70, 108, 88, 84, 76, 77, 77, 117, 116, 43, 122, 106, 10, 87, 97, 78, 70, 82, 116, 113, 117, 79, 74, 67, 117, 88, 88, 65, 102, 98, 82, 120, 75, 68, 73, 55, 99, 55, 105, 117, 116, 43, 111, 54, 111, 122, 120, 76, 119, 54, 67, 109, 121, 119, 99, 114, 118, 51, 106, 121, 56, 76, 117, 107, 89, 48, 74, 49, 52, 90, 122, 102, 81, 48, 83, 103, 119, 49, 113, 43, 110, 101, 103, 113, 66, 53, 81, 80, 108, 10, 49, 110, 90, 83, 89, 87, 103, 69, 47, 119, 47, 115, 116, 55, 106, 83, 76, 107, 121, 90, 49, 65, 65, 65, 65, 65, 66, 74, 82, 85, 53, 69, 114, 107, 74, 103, 103, 103, 61, 61, 10 };
          logoTxt = logoTxt + new String(logoEnc, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }

      }
      else
      {
        try
        {
          logoTxt = new String(DeviceUtil.logoPart1(), "UTF-8");

          logoTxt = logoTxt + new String(DeviceUtil.logoPart2(), "UTF-8");

          logoTxt = logoTxt + new String(DeviceUtil.logoPart3(), "UTF-8");

          logoTxt = logoTxt + new String(DeviceUtil.logoPart4(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }

      }

      // logoTxt stays null only when the very first UTF-8 conversion throws; the built-in default
      // logo image is then used.
      if (logoTxt == null)
      {
        Bitmap yuanLogo = BitmapFactory.decodeByteArray(ImageData.defaultLogo(), 0, ImageData.defaultLogo().length);

        this.logoImage.setImageBitmap(yuanLogo);
      }
      else
      {
        Bitmap logoBit = decodeBase64Image(logoTxt);

        // Compresses the decoded logo to PNG at quality 100 and decodes it again, so the view gets
        // a freshly decoded bitmap.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

        logoBit.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);

        byte[] bytelogo = bytearrayoutputstream.toByteArray();

        Bitmap bitphone = BitmapFactory.decodeByteArray(bytelogo, 0, bytelogo.length);

        this.logoImage.setImageBitmap(bitphone);
      }

      this.logoImage.setAlpha(0.618F);

      this.layout.addView(this.logoImage);

      this.logoImage.bringToFront();
    }

    // The loading bar exists only under this platform/channel condition, and onResume touches it
    // only under the same condition. Message 7 is queued at once.
    if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("tcl")))
    {
      this.loadingBar = new ProgressBar(this);
      FrameLayout.LayoutParams loadingLayout = new FrameLayout.LayoutParams(145, 145, 17);
      this.loadingBar.setLayoutParams(loadingLayout);
      this.layout.addView(this.loadingBar);
      this.loadingBar.setVisibility(View.VISIBLE);
      this.messageHandler.sendEmptyMessageDelayed(7, 0L);
    }
    // The numeric ids (1, 2, 3) let the RIGHT_OF rule place the tip text next to the icon, which
    // has id 3.
    this.wifiPanel = new RelativeLayout(this);
    this.wifiTipText = new TextView(this);
    this.wifiTipText.setId(1);
    this.wifiBar = new LinearLayout(this);
    this.wifiBar.setId(2);
    this.wifiIcon = new ImageView(this);
    this.wifiIcon.setId(3);
    Bitmap wifiBitmap = loadAssetBitmap("wifi1.png");
    this.wifiIcon.setImageBitmap(wifiBitmap);
    RelativeLayout.LayoutParams wifiIconLayout = new RelativeLayout.LayoutParams(160, 160);
    wifiIconLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    RelativeLayout.LayoutParams wifiBarLayout = new RelativeLayout.LayoutParams(-2, 120);
    wifiBarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    RelativeLayout.LayoutParams wifiTipTextLayout = new RelativeLayout.LayoutParams(-2, 100);
    wifiTipTextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    wifiTipTextLayout.addRule(RelativeLayout.RIGHT_OF, 3);
    wifiTipTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    wifiTipTextLayout.leftMargin = 10;
    // Scales a 15 px margin to the screen height, using 1080 as the reference. For example, a
    // height of 720 gives 15*720/1080 = 10 px. A height of zero or less keeps 15.
    int tipBottomMargin = 15;
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    int scr_h = wm.getDefaultDisplay().getHeight();
    if (scr_h <= 0) {
      tipBottomMargin = 15;
    } else {
      tipBottomMargin = (int)(15 * scr_h / 1080.0F);
    }
    wifiTipTextLayout.bottomMargin = tipBottomMargin;
    this.wifiTipText.setTextColor(Color.WHITE);
    String tip = "图标闪,表示路由信号差,按“确认键”看优化方案      ";
    SpannableStringBuilder stylebuilder = new SpannableStringBuilder(tip);
    // Characters 13 to 17 are the quoted key name, including its quote marks; they are coloured
    // opaque amber (0xFFCC9900).
    stylebuilder.setSpan(new ForegroundColorSpan(0xFFCC9900), 13, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    this.wifiTipText.setMaxLines(1);
    this.wifiTipText.setText(stylebuilder);
    this.wifiTipText.setTextSize(28.0F);
    this.wifiTipText.setPadding(0, 0, 0, 15);
    this.wifiTipText.getPaint().setFakeBoldText(true);
    this.wifiIcon.bringToFront();
    Drawable drawable = new BitmapDrawable(loadAssetBitmap("wifiback.png"));

    this.wifiPanel.setBackground(drawable);
    this.wifiPanel.addView(this.wifiBar, wifiBarLayout);
    this.wifiPanel.addView(this.wifiTipText, wifiTipTextLayout);
    this.wifiPanel.addView(this.wifiIcon, wifiIconLayout);
    // The panel is 150 px high with gravity 83, which is BOTTOM|LEFT (80|3). It stays hidden until
    // a CHECK_NET_ALARM broadcast.
    FrameLayout.LayoutParams wifiPanelLayout = new FrameLayout.LayoutParams(-2, 150, 83);
    this.layout.addView(this.wifiPanel, wifiPanelLayout);

    this.wifiPanel.setVisibility(View.INVISIBLE);

    setContentView(this.layout);
    // Without a JDNS instance the activity finishes before the receiver is registered, so
    // onDestroy's receiverRegistered check skips unregistering.
    this.mJDnsUtil = JDNS.getInstance();
    if (this.mJDnsUtil == null)
    {
      finish();
      return;
    }

    // Fade-in over 500 ms and fade-out over 300 ms.
    this.mAlphaAnimation = new AlphaAnimation(0.0F, 1.0F);
    this.mAlphaAnimation.setDuration(500L);
    this.mAlphaAnimation1 = new AlphaAnimation(1.0F, 0.0F);
    this.mAlphaAnimation1.setDuration(300L);

    // -2 marks "not yet recorded". Because config is a singleton, the orientation is captured once
    // and later instances keep the first value.
    if (this.config.originalOrientation == -2)
    {
      this.config.originalOrientation = getRequestedOrientation();
    }

    this.config.mirrorActive = true;

    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Normalises the stored mode. For example, 17 % 1920 = 17 and 17 % 16 = 1, which gives mode 1;
    // 5 reduces to 5, which is above 2 and resets to 0. A negative stored value stays negative,
    // and the size code treats it like mode 0.
    this.displayMode = this.prefs.getInt("mirror_display_mode_index", 0);
    this.displayMode %= 1920;
    this.displayMode %= 16;
    if (this.displayMode > 2) {
      this.displayMode = 0;
    }
    this.config.displayFrameRate = this.prefs.getBoolean("happyplay_is_show_fps", false);

    // No surface exists yet; the surface callbacks set this flag.
    this.surfaceReady = false;

    if (this.config.playerType == 0)
    {
      this.usesHappyPlayer = true;
      this.happyPlayer = happyplay.getInstance();
    }
    // MirrorReceiver handles these actions. receiverRegistered makes onDestroy unregister exactly
    // once.
    this.intentFilter = new IntentFilter();
    this.intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_STOP");
    this.intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
    this.intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED");
    this.intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_TIPS_DISABLED");
    this.intentFilter.addAction("com.hpplay.happyplay.MIRROR_OPTION_CHANGED");
    this.intentFilter.addAction("com.hpplaysdk.happyplay.aw.CHECK_NET_ALARM");
    registerReceiver(this.receiver, this.intentFilter);
    this.receiverRegistered = true;

    Properties prop = new Properties();
    prop.setProperty("start", "MirrorActivitystart");
    StatService.trackCustomKVEvent(this, "mirror", prop);

    Properties linkProperties = new Properties();
    linkProperties.setProperty("start", "ServiceLinkStart");
    StatService.trackCustomKVEvent(this, "ServiceLink", linkProperties);
    // A showTime of 0 keeps the logo on screen indefinitely.
    if (this.config.showTime != 0) {
      this.uiHandler.postDelayed(this.hideLogoTask, this.config.showTime);
    }
    Logger.info("MirrorPlayer", "created");
    this.blinkTicks = 0;
  }

  /**
   * Returns null if the asset cannot be opened, or if its bytes are not a decodable image.
   */
  final Bitmap loadAssetBitmap(String bitName)
  {
    AssetManager am = getAssets();

    Bitmap back = null;
    try
    {
      InputStream is = am.open(bitName);

      back = BitmapFactory.decodeStream(is);

      is.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return back;
  }

  protected void onPause()
  {
    super.onPause();
    // Releases the wake lock that onResume acquires, so each resume/pause pair holds it once.
    this.wakeLock.release();
    // On every build except the one platform/channel pair, teardown happens here. That pair defers
    // teardown to onStop and onDestroy.
    if ((AppConfig.platformType != 1) || (!AppConfig.channel.equals("fengxing")))
    {
      Logger.info("MirrorPlayer", "onPause");
      this.config.mirrorActive = false;
      this.config.mirrorResumed = false;
      if (this.messageHandler.hasMessages(1)) {
        this.messageHandler.removeMessages(1);
      }
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      if (this.messageHandler.hasMessages(8)) {
        this.messageHandler.removeMessages(8);
      }
      if (this.messageHandler.hasMessages(10)) {
        this.messageHandler.removeMessages(10);
      }
      if (this.usesHappyPlayer)
      {
        if (this.surfaceReady)
        {
          this.surfaceReady = false;
          // Passing null detaches the happyplay player from the surface before the shared
          // reference is cleared.
          this.happyPlayer.func15(null);
          this.config.surface = null;
        }
      }
      else
      {
        // On this platform/channel pair only the started flag is cleared; the codec is not stopped
        // or released here.
        if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("letv")))
        {
          Logger.info("MirrorPlayer", "** stop");
          this.config.mirrorCodecStarted = false;
        }
        else if ((this.config.mirrorCodec != null) && (this.config.mirrorCodecStarted))
        {
          Logger.info("MirrorPlayer", "stop");
          this.config.mirrorCodecStarted = false;
          try
          {
            this.config.mirrorCodec.stop();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "release");
          try
          {
            this.config.mirrorCodec.release();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "released");
        }
        // When no video, photo or audio session is active but the mirror service is, the mirror
        // video and audio are marked stopped, and only once.
        if ((!this.config.videoPlaying) && (!this.config.hasPhotoSession) && (!this.config.hasAudioSession) && (this.config.hasMirrorService) && (!this.config.mirrorVideoStop))
        {
          Logger.warn("MirrorPlayer", "Wow,The Third Apk Run or Actived, Mirror Session Ended!!!");
          this.config.mirrorVideoStop = true;
          this.config.mirrorAudioStop = true;
        }
      }
      // The pending flag is set before message 5 is queued. Removing any queued copy first leaves
      // exactly one in the queue.
      this.config.stopNotifyPending = true;
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      this.messageHandler.sendEmptyMessage(5);
      if (this.messageHandler.hasMessages(31)) {
        this.messageHandler.removeMessages(31);
      }
      StatService.onPause(this);

      Logger.info("MirrorPlayer", "onPaused");
    }
    if (!AppConfig.channel.equals("letv"))
    {
      MobclickAgent.onPause(this);
      MobclickAgent.onEvent(getApplicationContext(), "MIRROR_STOP");
    }
    // The cast applies to bitrateSum before the division, so the long sum is narrowed to int
    // first.
    int avgBitrate = 0;
    if ((this.config.bitrateSum > 0L) && (this.config.bitrateCount > 0)) {
      avgBitrate = (int)this.config.bitrateSum / this.config.bitrateCount;
    }
    int avgBandwidth = 0;
    int avgFps = 0;
    // Averages over the statistics intervals since onResume. For example, bandwidthSum 3000 over 6
    // intervals gives 500. A zero sum or zero intervals reports 0.
    if ((this.bandwidthSum > 0) && (this.statIntervals > 0)) {
      avgBandwidth = this.bandwidthSum / this.statIntervals;
    }
    if ((this.fpsSum > 0) && (this.statIntervals > 0)) {
      avgFps = this.fpsSum / this.statIntervals;
    }
    ReportManager reportManager = ReportManager.getInstance();
    // The duration is the time in seconds since onResume set mirrorStartTime. sessionId pairs this
    // report with the onResumed report.
    reportManager.writeEvent("Mirror", "onStop", "", this.config.clientName, this.config.clientModel, System.currentTimeMillis() / 1000L - this.config.mirrorStartTime, this.sessionId, avgBitrate, String.valueOf(this.config.clientVersion), avgFps, this.maxFps, avgBandwidth, this.maxBandwidth);
  }

  protected void onStop()
  {
    super.onStop();
    // Cancels the Wi-Fi polling timer that MirrorReceiver schedules on a network alarm.
    if (this.netTimer != null) {
      this.netTimer.cancel();
    }
    Properties prop = new Properties();
    prop.setProperty("stop", "MirrorActivitystop");
    StatService.trackCustomKVEvent(this, "mirror", prop);
    StatService.onStop(this);
    // Here the activity broadcasts MIRROR_STOP, which its own receiver also gets. It then runs the
    // same teardown as onPause and finishes.
    if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("fengxing")))
    {
      sendBroadcast(new Intent("com.hpplaysdk.happyplay.MIRROR_STOP"));
      this.config.mirrorActive = false;
      this.config.mirrorResumed = false;
      if (this.messageHandler.hasMessages(1)) {
        this.messageHandler.removeMessages(1);
      }
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      if (this.usesHappyPlayer)
      {
        if (this.surfaceReady)
        {
          this.surfaceReady = false;
          this.happyPlayer.func15(null);
          this.config.surface = null;
        }
      }
      else
      {
        if ((this.config.mirrorCodec != null) && (this.config.mirrorCodecStarted))
        {
          Logger.info("MirrorPlayer", "stop");
          this.config.mirrorCodecStarted = false;
          try
          {
            this.config.mirrorCodec.stop();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "release");
          try
          {
            this.config.mirrorCodec.release();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "released");
        }
        if ((!this.config.videoPlaying) && (!this.config.hasPhotoSession) && (!this.config.hasAudioSession) && (this.config.hasMirrorService) && (!this.config.mirrorVideoStop))
        {
          Logger.warn("MirrorPlayer", "Wow,The Third Apk Run or Actived, Mirror Session Ended!!!");
          this.config.mirrorVideoStop = true;
          this.config.mirrorAudioStop = true;
        }
      }
      this.config.stopNotifyPending = true;
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      this.messageHandler.sendEmptyMessage(5);
      finish();
    }
    Logger.info("MirrorPlayer", "onStop");
  }

  protected void onResume()
  {
    super.onResume();

    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired, not
    // only keeps it on.
    this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "123");
    this.wakeLock.acquire();
    this.config.mirrorDestroyed = false;
    Logger.info("MirrorPlayer", "onResume");
    Point outSize = new Point();
    // getRealSize includes the system bars, so the video can be sized against the whole panel.
    getWindowManager().getDefaultDisplay().getRealSize(outSize);
    this.screenWidth = outSize.x;
    this.screenHeight = outSize.y;
    this.currentWidth = this.screenWidth;
    this.currentHeight = this.screenHeight;
    // Each delta is clamped to 0 because a shared counter can be lower than the last snapshot, for
    // example when it restarts with a new session.
    this.renderedFramesDelta = this.config.frameCount - this.lastRenderedFrames;
    if (this.renderedFramesDelta < 0) {
      this.renderedFramesDelta = 0;
    }
    this.lastRenderedFrames = this.config.frameCount;
    this.receivedBytesDelta = this.config.receivedBytes - this.lastReceivedBytes;
    if (this.receivedBytesDelta < 0) {
      this.receivedBytesDelta = 0;
    }
    this.lastReceivedBytes = this.config.receivedBytes;
    this.receivedFramesDelta = this.config.receivedFrames - this.lastReceivedFrames;
    if (this.receivedFramesDelta < 0L) {
      this.receivedFramesDelta = 0L;
    }
    this.lastReceivedFrames = this.config.receivedFrames;
    if ((this.config.hasMirrorService) && (this.config.videoWidth != 0) && (this.config.videoHeight != 0)) {
      if (this.config.displayFrameRate)
      {
        // The overlay shows received frames / half the rendered frames / received bytes in
        // 2048-byte units. For example, a delta of 4,096,000 bytes prints as 2000K.
        String osdtxt = "" + this.receivedFramesDelta + "/" + this.renderedFramesDelta / 2 + "/" + this.receivedBytesDelta / 2048 + "K";

        this.statsText.setText(osdtxt);
      }
      else
      {
        this.statsText.setVisibility(View.INVISIBLE);
      }
      this.messageHandler.sendEmptyMessage(3);
      // Only on the first resume, with a 2.4 GHz link, the hint stays up for 10 s before message 1
      // runs. Otherwise message 1 runs after 100 ms.
      if (this.firstResume)
      {
        // Wi-Fi channels 1-14 are 2.4 GHz, so suggest a 5 GHz router
        if (this.config.wifiChannel <= 14)
        {
          if (this.statsText.getVisibility() == View.INVISIBLE) {
            this.statsText.setVisibility(View.VISIBLE);
          }
          String country = Locale.getDefault().getCountry();
          if (country.equals("CN")) {
            this.statsText.setText("建议使用5G路由器/接入5G频段");
          } else if ((country.equals("TW")) || (country.equals("HK"))) {
            this.statsText.setText("建議使用5G路由器/接入5G頻段");
          } else {
            this.statsText.setText("5G Router/Band Recommend");
          }
          this.messageHandler.sendEmptyMessageDelayed(1, 10000L);
        }
        else
        {
          this.messageHandler.sendEmptyMessageDelayed(1, 100L);
        }
        this.firstResume = false;
      }
      else
      {
        this.messageHandler.sendEmptyMessageDelayed(1, 100L);
      }
    }
    this.messageHandler.sendEmptyMessageDelayed(6, 1000L);
    this.messageHandler.sendEmptyMessageDelayed(8, 1000L);

    this.blinkTicks = 0;
    this.config.mirrorActive = true;
    this.config.mirrorResumed = true;
    // Replaces any queued message 5 with one immediate copy, as onPause does.
    if (this.messageHandler.hasMessages(5)) {
      this.messageHandler.removeMessages(5);
    }
    this.messageHandler.sendEmptyMessage(5);
    StatService.onResume(this);
    // loadingBar exists only under this same condition in onCreate, so the check must match it.
    if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("tcl")))
    {
      this.loadingBar.setVisibility(View.VISIBLE);
      this.messageHandler.sendEmptyMessageDelayed(7, 0L);
    }
    if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("letv"))) {
      sendBroadcast(new Intent("android.intent.action.LETVMESSAGE.TRIGGER"));
    }
    StatReporter.getInstance().reportAction("7", "");
    if (!AppConfig.channel.equals("letv"))
    {
      MobclickAgent.onResume(this);
      HashMap<String, String> value = new HashMap<>();
      long time = System.currentTimeMillis() / 1000L - this.config.mirrorStartTime;
      value.put("LELINK_TIME", "" + time);
      MobclickAgent.onEvent(getApplicationContext(), "MIRROR_START", value);
    }
    // Restarts the per-resume statistics. The baselines take the current counters, so later
    // intervals measure only growth after this point.
    this.bandwidthSum = 0;
    this.maxBandwidth = 0;
    this.fpsSum = 0;
    this.maxFps = 0;
    this.statFramesBase = 0;
    this.statBytesBase = 0;
    this.statIntervals = 0;
    this.statBytesBase = this.config.receivedBytes;
    this.statFramesBase = this.config.receivedFrames;
    // Message 31 starts 2 s later; onPause removes it.
    this.messageHandler.sendEmptyMessageDelayed(31, 2000L);
    Random rand = new Random();
    // A random id between 0 and 999,999,998 that tags this resume's report and the matching onStop
    // report from onPause.
    this.sessionId = rand.nextInt(999999999);

    ReportManager reportManager = ReportManager.getInstance();
    reportManager.writeEvent("Mirror", "onResumed", "", this.config.clientName, this.config.clientModel, 0L, this.sessionId, 0, String.valueOf(this.config.clientVersion), 0, 0, 0, 0);
    // Set after the onResumed report, which therefore reports a duration of 0; onPause measures
    // elapsed time from here.
    this.config.mirrorStartTime = (System.currentTimeMillis() / 1000L);
    Logger.info("MirrorPlayer", "onResumed");
  }

  protected void onDestroy()
  {
    super.onDestroy();

    if (this.receiverRegistered)
    {
      this.receiverRegistered = false;
      unregisterReceiver(this.receiver);
    }
    Logger.info("MirrorPlayer", "destroyed");
    this.config.mirrorDestroyed = true;
    this.config.mirrorDestroyTime = System.currentTimeMillis();
    if (this.messageHandler.hasMessages(5)) {
      this.messageHandler.removeMessages(5);
    }
    // lastDisconnectTime is zeroed unless keepConnection and reconnectEnabled are both true.
    if ((!this.config.keepConnection) || (!this.config.reconnectEnabled))
    {
      this.config.lastDisconnectTime = 0L;
      Logger.info("MirrorPlayer", "LastDisconnectTime=" + this.config.lastDisconnectTime);
    }

    sendBroadcast(new Intent("com.hpplay.happyplay.aw.destorysurfaceview"));
    Logger.info("MirrorPlayer", "send com.hpplay.happyplay.aw.destorysurfaceview");
    StatReporter.getInstance().reportAction("8", "");
    // On this platform/channel pair destroy repeats the teardown and returns early, so finishing
    // is never set on this path.
    if ((AppConfig.platformType == 1) && (AppConfig.channel.equals("fengxing")))
    {
      this.config.mirrorActive = false;
      this.config.mirrorResumed = false;
      if (this.messageHandler.hasMessages(1)) {
        this.messageHandler.removeMessages(1);
      }
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      if (this.usesHappyPlayer)
      {
        if (this.surfaceReady)
        {
          this.surfaceReady = false;
          this.happyPlayer.func15(null);
          this.config.surface = null;
        }
      }
      else
      {
        if ((this.config.mirrorCodec != null) && (this.config.mirrorCodecStarted))
        {
          Logger.info("MirrorPlayer", "stop");
          this.config.mirrorCodecStarted = false;
          try
          {
            this.config.mirrorCodec.stop();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "release");
          try
          {
            this.config.mirrorCodec.release();
          }
          catch (NullPointerException e) {}catch (IllegalStateException e) {}
          Logger.info("MirrorPlayer", "released");
        }
        if ((!this.config.videoPlaying) && (!this.config.hasPhotoSession) && (!this.config.hasAudioSession) && (this.config.hasMirrorService) && (!this.config.mirrorVideoStop))
        {
          Logger.warn("MirrorPlayer", "Wow,The Third Apk Run or Actived, Mirror Session Ended!!!");
          this.config.mirrorVideoStop = true;
          this.config.mirrorAudioStop = true;
        }
      }
      this.config.stopNotifyPending = true;
      if (this.messageHandler.hasMessages(5)) {
        this.messageHandler.removeMessages(5);
      }
      this.messageHandler.sendEmptyMessage(5);
      return;
    }
    // Without the mirror service, leftover stop flags are cleared. With it, both flags are set if
    // video was not already stopped, which signals the session to end.
    if (!this.config.hasMirrorService)
    {
      if (this.config.mirrorVideoStop) {
        this.config.mirrorVideoStop = false;
      }
      if (this.config.mirrorAudioStop) {
        this.config.mirrorAudioStop = false;
      }
    }
    if ((this.config.hasMirrorService) && (!this.config.mirrorVideoStop))
    {
      this.config.mirrorVideoStop = true;
      this.config.mirrorAudioStop = true;
    }
    // Makes later back presses return immediately.
    this.finishing = true;
  }

  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
  {
    // Resizes the TextureView to the size the framework reports, centred.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 17);
    this.textureView.setLayoutParams(params);
    Logger.info("MirrorPlayer", "onSurfaceTextureAvailable Created");

    // Wraps the SurfaceTexture in a Surface only once per surface. config receives the Surface and
    // the full-screen size either way; the happyplay player also gets it when it is in use.
    if (!this.surfaceReady)
    {
      Surface surface = new Surface(surfaceTexture);
      if (this.usesHappyPlayer)
      {
        this.surfaceReady = true;
        this.happyPlayer.func15(surface);
        this.config.surface = surface;
      }
      else
      {
        this.surfaceReady = true;
      }
      this.config.surfaceWidth = this.screenWidth;
      this.config.surfaceHeight = this.screenHeight;
      this.config.surface = surface;
    }
    // The availability flags are raised on every callback, even when the surface was already
    // handed out.
    this.config.surfaceCreated = true;
    this.config.surfaceAvailable = true;
    this.config.surfaceSizeChanged = true;
  }

  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
  {
    Logger.info("MirrorPlayer", "onSurfaceTextureDestroyed Destroyed");
    // Detaches the happyplay player and drops every stored surface reference before the texture
    // goes away.
    if (this.surfaceReady)
    {
      if (this.usesHappyPlayer)
      {
        this.surfaceReady = false;
        this.happyPlayer.func15(null);
        this.config.surface = null;
        this.textureView = null;
      }
      else
      {
        this.surfaceReady = false;
      }
      this.config.surface = null;
    }
    this.config.surfaceCreated = false;
    this.config.surfaceAvailable = false;
    this.config.surfaceSizeChanged = false;
    // Returning true tells TextureView that nothing will render to the SurfaceTexture anymore, so
    // the view releases it.
    return true;
  }

  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
  {
    Logger.info("MirrorPlayer", "onSurfaceTextureSizeChanged " + width + "," + height);
  }

  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

  public void onBackPressed()
  {
    // Back presses are ignored once a stop path has set finishing.
    if (this.finishing) {
      return;
    }
    Logger.info("MirrorPlayer", "onBackPressed");
    Toast toast;
    // Exiting needs two presses within 2000 ms. A first press, or a press more than 2 s after the
    // last toast, shows a toast and restarts the window. A second press inside the window runs the
    // same stop-flag logic as onDestroy and finishes.
    if (System.currentTimeMillis() - this.mLastBackKeyDownTime > 2000L)
    {
      String country = Locale.getDefault().getCountry();
      if (country.equals("CN")) {
        toast = Toast.makeText(getApplicationContext(), "快速按两次返回键将退出!", Toast.LENGTH_LONG);
      } else if (country.equals("TW")) {
        toast = Toast.makeText(getApplicationContext(), "快速按兩次返回鍵將退出!", Toast.LENGTH_LONG);
      } else {
        toast = Toast.makeText(getApplicationContext(), "Press the two time to return key to exit!", Toast.LENGTH_LONG);
      }
      toast.setGravity(Gravity.BOTTOM, 0, 0);
      toast.show();
      this.mLastBackKeyDownTime = System.currentTimeMillis();
    }
    else
    {
      if (!this.config.hasMirrorService)
      {
        if (this.config.mirrorVideoStop) {
          this.config.mirrorVideoStop = false;
        }
        if (this.config.mirrorAudioStop) {
          this.config.mirrorAudioStop = false;
        }
      }
      if ((this.config.hasMirrorService) && (!this.config.mirrorVideoStop))
      {
        this.config.mirrorVideoStop = true;
        this.config.mirrorAudioStop = true;
      }
      this.finishing = true;
      finish();
    }
  }

  /**
   * defaultValue is used only when readMetaData returns null.
   */
  private String readMetaOrDefault(String key, String defaultValue)
  {
    String outst = readMetaData(key);
    return outst == null ? defaultValue : outst;
  }

  /**
   * Returns the manifest <meta-data> value for key as a string. It returns "allcast" when the
   * package info cannot be read or the key is absent.
   */
  private String readMetaData(String key)
  {
    Object value = null;
    PackageManager pm = getPackageManager();
    try
    {
      ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

      if ((info != null) && (info.metaData != null)) {
        value = info.metaData.get(key);
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "allcast";
    }
    if (value == null) {
      return "allcast";
    }
    return value.toString();
  }

  /**
   * Returns null when the text is not valid Base64 (the exception is caught) or when the decoded
   * bytes are not an image.
   */
  private static Bitmap decodeBase64Image(String imgStr)
  {
    Bitmap bitmap = null;
    try
    {
      byte[] bitmapArray = Base64.decode(imgStr, Base64.DEFAULT);
      bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Performs a blocking GET, so it must not run on the main thread. The connect timeout is 5 s,
   * and the body is read only when the status is 200 and the final URL is the requested one, so a
   * redirected response yields "".
   */
  public static String fetchTvNetwork()
  {
    String str_result = "";

    // The body is capped at 1 MiB (1048576 bytes). Once the buffer is full, the read length drops
    // to 0 and the loop ends, so the copy never overruns.
    byte[] buf = new byte[1048576];
    try
    {
      URL url = new URL("http://api.tvcast.example/?c=tv&a=tv_network&type=1");

      HttpURLConnection hc = (HttpURLConnection)url.openConnection();

      hc.setRequestMethod("GET");
      hc.setConnectTimeout(5000);

      hc.connect();
      if ((hc.getResponseCode() == 200) && 
        (hc.getURL().toString().equals("http://api.tvcast.example/?c=tv&a=tv_network&type=1")))
      {
        InputStream is = hc.getInputStream();

        int len = 0;
        byte[] temp = new byte[4096];
        int sum = 0;
        while ((len = is.read(temp, 0, Math.min(temp.length, buf.length - sum))) > 0)
        {
          System.arraycopy(temp, 0, buf, sum, len);
          sum += len;
        }
        byte[] subbyte = new byte[sum];
        System.arraycopy(buf, 0, subbyte, 0, sum);
        // Decodes with the platform default charset and returns the text trimmed. Any error
        // returns the empty string.
        str_result = new String(subbyte);

        is.close();
      }
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return str_result.trim();
  }

  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Reacts to key-down and repeat events of the centre or Enter key only after key handling is
    // enabled. The event always continues to super, so normal key handling still happens.
    if (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && 
      (event.getAction() != KeyEvent.ACTION_UP) && 
      (this.keyHandlingEnabled)) {
      if (this.netAlertMode == 1) {
        NetworkHelper.showWifiTips(getApplicationContext());
      } else if ((this.netAlertMode == 2) || (this.netAlertMode == 3)) {
        NetworkHelper.showOptimizeTips(getApplicationContext());
      }
    }
    return super.dispatchKeyEvent(event);
  }

  static boolean isPendingFlagSet(Mirror mirror)
  {
    return false;
  }

  static void enableKeyHandling(Mirror mirror, boolean enabled)
  {
    mirror.keyHandlingEnabled = true;
  }

  // Shrinks the wifi panel from its full width down to the icon's width.
  static void shrinkWifiPanel(Mirror mirror)
  {
    // Widths are read when this is called, so the panel must already be laid out; before layout
    // getWidth returns 0.
    ValueAnimator animator = ValueAnimator.ofInt(mirror.wifiPanel.getWidth(), mirror.wifiIcon.getWidth());
    animator.setDuration(1000L);
    animator.addListener(new MirrorBackgroundListener(mirror));
    animator.addUpdateListener(new MirrorWidthListener(mirror));
    animator.start();
  }
}
