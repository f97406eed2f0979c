/*
 * Combines two jobs. The instance side runs a delayed DNS-SD browse: startBrowse sets a browsing
 * flag and starts a BrowseDelayTask thread, which after five seconds calls startBrowseAfterDelay
 * to create an MdnsBrowser. stopBrowse clears the flag and ends any browser, and MdnsBrowser
 * writes the found flag that isFound returns. The static side shows and removes four overlays
 * (screen check, tutorial, network check, welcome) through one cached WindowManager. Each overlay
 * is held in a static field, so at most one of each kind is attached across all instances.
 */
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

public class MdnsManager
{
  private static NetCheckView netCheckView;
  private static WindowManager.LayoutParams netCheckParams;
  /**
   * Written by MdnsBrowser callbacks and reset by startBrowse; isFound reads it without holding
   * the monitor.
   */
  boolean found;
  private MdnsBrowser browser;
  private boolean browsing;
  // The daemon's context: MdnsBrowser reads the device name from its preferences and broadcasts on it.
  Context context;
  private static TutorialView tutorialView;
  private static WindowManager windowManager;
  private static WindowManager.LayoutParams tutorialParams;
  private static ScreenCheckView screenCheckView;
  private static WindowManager.LayoutParams screenCheckParams;
  private static WelcomeView welcomeView;
  private static WindowManager.LayoutParams welcomeParams;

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
    // Cleared so that isFound reports false until the browser sees the saved name again, even if a
    // browse was already running.
    this.found = false;
    this.browsing = true;
    // A second startBrowse before the delay ends starts another thread, since browser is still
    // null; the null check in startBrowseAfterDelay lets only the first thread create a browser.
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
      // This sleep runs while holding this object's monitor, so a concurrent startBrowse or
      // stopBrowse waits until it ends; the total delay from startBrowse is about 5.2 s.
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

  /**
   * Attaches the screen check overlay once; while screenCheckView is non-null, further calls do
   * nothing. Params are built on first use: TYPE_TOAST on API 22 (LOLLIPOP_MR1) and up, TYPE_PHONE
   * below, centred with no offset, and keeping the screen on while attached.
   */
  public static void showScreenCheckView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    if (screenCheckView == null)
    {
      screenCheckView = new ScreenCheckView(context);
      if (screenCheckParams == null)
      {
        screenCheckParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
          screenCheckParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          screenCheckParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        screenCheckParams.format = PixelFormat.RGBA_8888;
        screenCheckParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        screenCheckParams.gravity = Gravity.CENTER;
        // Width and height are copied from ScreenCheckView only when the params are first built;
        // later shows reuse the cached params, so later size changes are not picked up.
        screenCheckParams.width = ScreenCheckView.screenWidth;
        screenCheckParams.height = ScreenCheckView.screenHeight;
        screenCheckParams.x = 0;
        screenCheckParams.y = 0;
      }
      screenCheckView.setClickable(true);
      screenCheckView.setWindowParams(screenCheckParams);
      manager.addView(screenCheckView, screenCheckParams);
      screenCheckView.setDuplicateParentStateEnabled(true);
      // Focus is requested only after addView, so the view is already in a window when it asks for
      // focus.
      screenCheckView.requestFocus();
    }
  }

  public static void showTutorialView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from TutorialView.
    if (tutorialView == null)
    {
      tutorialView = new TutorialView(context);
      if (tutorialParams == null)
      {
        tutorialParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
          tutorialParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          tutorialParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        tutorialParams.format = PixelFormat.RGBA_8888;
        tutorialParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        tutorialParams.gravity = Gravity.CENTER;
        tutorialParams.width = TutorialView.screenWidth;
        tutorialParams.height = TutorialView.screenHeight;
        tutorialParams.x = 0;
        tutorialParams.y = 0;
      }
      tutorialView.setClickable(true);
      tutorialView.applyLayoutParams(tutorialParams);
      manager.addView(tutorialView, tutorialParams);
      tutorialView.setDuplicateParentStateEnabled(true);
      tutorialView.requestFocus();
    }
  }

  public static void showNetCheckView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from NetCheckView.
    if (netCheckView == null)
    {
      netCheckView = new NetCheckView(context);
      if (netCheckParams == null)
      {
        netCheckParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
          netCheckParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          netCheckParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        netCheckParams.format = PixelFormat.RGBA_8888;
        netCheckParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        netCheckParams.gravity = Gravity.CENTER;
        netCheckParams.width = NetCheckView.screenWidth;
        netCheckParams.height = NetCheckView.screenHeight;
        netCheckParams.x = 0;
        netCheckParams.y = 0;
      }
      netCheckView.setClickable(true);
      netCheckView.applyLayoutParams(netCheckParams);
      manager.addView(netCheckView, netCheckParams);
      netCheckView.setDuplicateParentStateEnabled(true);
      netCheckView.requestFocus();
    }
  }

  public static void showWelcomeView(Context context)
  {
    WindowManager manager = getWindowManager(context);
    // Same pattern as showScreenCheckView, sized from WelcomeView.
    if (welcomeView == null)
    {
      welcomeView = new WelcomeView(context);
      if (welcomeParams == null)
      {
        welcomeParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
          welcomeParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        else
          welcomeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        welcomeParams.format = PixelFormat.RGBA_8888;
        welcomeParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        welcomeParams.gravity = Gravity.CENTER;
        welcomeParams.width = WelcomeView.screenWidth;
        welcomeParams.height = WelcomeView.screenHeight;
        welcomeParams.x = 0;
        welcomeParams.y = 0;
      }
      welcomeView.setClickable(true);
      welcomeView.applyLayoutParams(welcomeParams);
      manager.addView(welcomeView, welcomeParams);
      welcomeView.setDuplicateParentStateEnabled(true);
      welcomeView.requestFocus();
    }
  }

  /**
   * Detaches the view and clears the field so that the matching show method can attach a new one;
   * a null field makes this a no-op. The cached params are kept.
   */
  public static void removeScreenCheckView(Context context)
  {
    if (screenCheckView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(screenCheckView);
      screenCheckView = null;
    }
  }

  public static void removeTutorialView(Context context)
  {
    if (tutorialView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(tutorialView);
      tutorialView = null;
    }
  }

  public static void removeNetCheckView(Context context)
  {
    if (netCheckView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(netCheckView);
      netCheckView = null;
    }
  }

  public static void removeWelcomeView(Context context)
  {
    if (welcomeView != null)
    {
      WindowManager manager = getWindowManager(context);
      manager.removeView(welcomeView);
      welcomeView = null;
    }
  }

  /**
   * After the check animation: the poor-signal result (NetCheckView) when networkLevel, the level
   * the Mirror screen's Wi-Fi icon shows, is 2 or 3, otherwise the "network fine" view.
   */
  public static void showCheckResult(Context context)
  {
    // networkLevel is read from the AirPlaySession singleton at call time; either branch attaches
    // its view only if that view is not already shown.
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
    // Attaches the tutorial without checking whether the network check view is shown.
    showTutorialView(context);
  }

  /**
   * Caches the WindowManager from the first context it is given; later calls return that manager
   * whatever context they pass, so views are added and removed through the same manager.
   */
  private static WindowManager getWindowManager(Context context)
  {
    if (windowManager == null)
      windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    return windowManager;
  }
}
