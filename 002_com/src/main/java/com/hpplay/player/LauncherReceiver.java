/*
 * Calls finish on the constructor's Launcher when a received broadcast's action starts with the
 * force-stop string.
 */
package com.hpplay.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LauncherReceiver extends BroadcastReceiver
{
  private Launcher launcher;

  public LauncherReceiver(Launcher launcher)
  {
    this.launcher = launcher;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Prefix match, so longer actions sharing this string also finish; null intents or actions are
    // ignored.
    if ((intent != null) && (intent.getAction() != null) && (intent.getAction().startsWith("com.hpplaysdk.happyplay.LAUNCHER_FORCE_STOP")))
      this.launcher.finish();
  }
}
