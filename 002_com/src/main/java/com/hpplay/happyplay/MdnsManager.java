package com.hpplay.happyplay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.hpplay.player.NetCheckView;
import com.hpplay.player.ScreenCheckView;
import com.hpplay.player.TutorialView;
import com.hpplay.player.WelcomeView;

/**
 * Owns the mDNS browse and four overlay views. Each view and its layout params are process-wide
 * static singletons.
 */
public class MdnsManager
{
  private static NetCheckView imageView;
  private static WindowManager.LayoutParams imageParams;
  boolean found;
  private MdnsBrowser browser;
  private boolean browsing;
  // The daemon's context: MdnsBrowser reads the device name from its preferences and broadcasts on it.
  Context context;
  private static TutorialView videoView;
  private static WindowManager windowManager;
  private static WindowManager.LayoutParams videoParams;
  private static ScreenCheckView mirrorView;
  private static WindowManager.LayoutParams mirrorParams;
  private static WelcomeView slideView;
  private static WindowManager.LayoutParams slideParams;

  public MdnsManager(Context context)
  {
    this.context = context;
  }

  public final boolean isFound()
  {
    return this.found;
  }

  public final synchronized void startBrowse()
  {
    Logger.error("Device", "*****mBrowse= " + this.browser);
    // found is cleared on every call, even while a browser is already running.
    this.found = false;
    this.browsing = true;
    // The browser field is set only after BrowseDelayTask's 5000 ms plus the 200 ms sleep below,
    // about 5.2 s in all. Until then it stays null.
    if (this.browser == null)
      new Thread(new BrowseDelayTask(this)).start();
  }

  public final synchronized void stopBrowse()
  {
    // Also cancels a browse that startBrowse has not created yet. Dropping the reference lets
    // startBrowse begin again.
    this.browsing = false;
    if (this.browser != null)
    {
      this.browser.stopBrowsing();
      this.browser = null;
    }
    Logger.error("Device", "EmbededMDNS exitBrowse");
  }

  protected final synchronized void startBrowseAfterDelay()
  {
    try
    {
      Thread.sleep(200L);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Browses "_airplay._tcp", and MdnsBrowser reports back by setting found on this manager.
    // Nothing is created when stopBrowse came first or an earlier start already created it.
    if (this.browsing && this.browser == null)
      this.browser = new MdnsBrowser(this, "_airplay._tcp");
  }

  public static void showScreenCheckView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Adds the view only once. A second call while it is shown does nothing.
    if (mirrorView == null)
    {
      mirrorView = new ScreenCheckView(context);
      // Params are built on the first show and kept after removal, so later shows reuse the size
      // read from ScreenCheckView at that first show.
      if (mirrorParams == null)
      {
        mirrorParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 22)
          mirrorParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          mirrorParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mirrorParams.format = PixelFormat.RGBA_8888;
        mirrorParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mirrorParams.gravity = Gravity.CENTER;
        mirrorParams.width = ScreenCheckView.screenWidth;
        mirrorParams.height = ScreenCheckView.screenHeight;
        mirrorParams.x = 0;
        mirrorParams.y = 0;
      }
      mirrorView.setClickable(true);
      mirrorView.setWindowParams(mirrorParams);
      manager.addView(mirrorView, mirrorParams);
      mirrorView.setDuplicateParentStateEnabled(true);
      mirrorView.requestFocus();
    }
  }

  public static void showTutorialView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from TutorialView.
    if (videoView == null)
    {
      videoView = new TutorialView(context);
      if (videoParams == null)
      {
        videoParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 22)
          videoParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          videoParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        videoParams.format = PixelFormat.RGBA_8888;
        videoParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        videoParams.gravity = Gravity.CENTER;
        videoParams.width = TutorialView.screenWidth;
        videoParams.height = TutorialView.screenHeight;
        videoParams.x = 0;
        videoParams.y = 0;
      }
      videoView.setClickable(true);
      videoView.applyLayoutParams(videoParams);
      manager.addView(videoView, videoParams);
      videoView.setDuplicateParentStateEnabled(true);
      videoView.requestFocus();
    }
  }

  public static void showNetCheckView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from NetCheckView.
    if (imageView == null)
    {
      imageView = new NetCheckView(context);
      if (imageParams == null)
      {
        imageParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 22)
          imageParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          imageParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        imageParams.format = PixelFormat.RGBA_8888;
        imageParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        imageParams.gravity = Gravity.CENTER;
        imageParams.width = NetCheckView.screenWidth;
        imageParams.height = NetCheckView.screenHeight;
        imageParams.x = 0;
        imageParams.y = 0;
      }
      imageView.setClickable(true);
      imageView.applyLayoutParams(imageParams);
      manager.addView(imageView, imageParams);
      imageView.setDuplicateParentStateEnabled(true);
      imageView.requestFocus();
    }
  }

  public static void showWelcomeView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from WelcomeView.
    if (slideView == null)
    {
      slideView = new WelcomeView(context);
      if (slideParams == null)
      {
        slideParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 22)
          slideParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          slideParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        slideParams.format = PixelFormat.RGBA_8888;
        slideParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        slideParams.gravity = Gravity.CENTER;
        slideParams.width = WelcomeView.screenWidth;
        slideParams.height = WelcomeView.screenHeight;
        slideParams.x = 0;
        slideParams.y = 0;
      }
      slideView.setClickable(true);
      slideView.applyLayoutParams(slideParams);
      manager.addView(slideView, slideParams);
      slideView.setDuplicateParentStateEnabled(true);
      slideView.requestFocus();
    }
  }

  public static void removeScreenCheckView(Context context)
  {
    // Removes only a shown view and drops the reference. The next show creates a fresh view but
    // reuses the stored params.
    if (mirrorView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(mirrorView);
      mirrorView = null;
    }
  }

  public static void removeTutorialView(Context context)
  {
    if (videoView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(videoView);
      videoView = null;
    }
  }

  public static void removeNetCheckView(Context context)
  {
    if (imageView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(imageView);
      imageView = null;
    }
  }

  public static void removeWelcomeView(Context context)
  {
    if (slideView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(slideView);
      slideView = null;
    }
  }

  /**
   * After the check animation: the poor-signal result (NetCheckView) when networkLevel, the level
   * the Mirror screen's Wi-Fi icon shows, is 2 or 3, otherwise the "network fine" view.
   */
  public static void showCheckResult(Context context)
  {
    if (AirPlaySession.getInstance().networkLevel >= 2)
      showNetCheckView(context);
    else
      showWelcomeView(context);
  }

  /**
   * OK on the poor-signal result opens the tutorial over it; the tutorial's last page closes both.
   */
  public static void confirmNetCheck(Context context)
  {
    showTutorialView(context);
  }

  private static WindowManager getWindowManager(Context context)
  {
    // Caches the manager from the first context passed. Later contexts are ignored for this
    // lookup.
    if (windowManager == null)
      windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    return windowManager;
  }
}
