/*
 * Two entry points that do the same thing: each opens MdnsManager's network check overlay and does
 * not inspect the network itself.
 */
package com.hpplay.happyplay;

import android.content.Context;

/**
 * OK key on the Mirror screen's Wi-Fi warning: both start the network check overlay, whose
 * handler then shows the result (MdnsManager.showCheckResult).
 */
public final class NetworkHelper
{
  public static void showWifiTips(Context context)
  {
    MdnsManager.showScreenCheckView(context);
  }

  public static void showOptimizeTips(Context context)
  {
    MdnsManager.showScreenCheckView(context);
  }
}
