/*
 * Decides from two stored preferences whether this build should offer a download, then runs the
 * same prompt-and-poll sequence as ChannelSwitchTask. A bit in the fourth byte returned by
 * mainServer.intToBytes selects which apkType the offer targets. After posting message 5, the task
 * sleeps in one-second steps until a click clears checkingDownload, and it starts the download
 * once downloadConfirmed turns true. If no bit matches, or any exception occurs, the flags are
 * reset.
 */
package com.hpplay.happyplay;

import android.util.Log;

final class DownloadCheckTask
  implements Runnable
{
  private daemonService service;

  DownloadCheckTask(daemonService service)
  {
    this.service = service;
  }

  @Override
  public final void run()
  {
    try
    {
      int type = this.service.prefs.getInt("happyplay_downtype", -1);
      String url = this.service.prefs.getString("happyplay_downtype_url", "");
      // A missing type reads as -1 and a missing URL as "", so either absence, or a type of 0 or
      // less, ends the task with the flags untouched.
      if ((type <= 0) || (url.equals("")))
        return;
      byte[] typeBytes = mainServer.intToBytes(type);
      // Bit 0x1 pairs with apkType "Mirror", 0x2 with "AirPlay" and 0x4 with "BootReceiver". Since
      // apkType can equal only one of these, at most one branch runs even when several bits are
      // set.
      if (((typeBytes[3] & 0x1) == 1) && (this.service.apkType.equals("Mirror")))
      {
        this.service.downloadHandler.sendEmptyMessage(5);
        this.service.checkingDownload = true;
        this.service.downloadUrl = url;
        // If the named process is already running, the task returns with checkingDownload still
        // true and no polling.
        if (this.service.isProcessRunning("com.hpplay.happyplay.aw"))
          return;
        // Poll until the user confirms or cancels the download prompt
        while (this.service.checkingDownload)
        {
          Logger.debug("Daemon", "****ischeckDown *****" + this.service.checkingDownload + "***" + this.service.downloadConfirmed);
          Thread.sleep(1000L);
          if (this.service.downloadConfirmed)
          {
            this.service.checkingDownload = false;
            this.service.downloadConfirmed = false;
            this.service.startDownload(this.service.downloadUrl);
          }
        }
        return;
      }
      if (((typeBytes[3] & 0x2) == 2) && (this.service.apkType.equals("AirPlay")))
      {
        this.service.downloadHandler.sendEmptyMessage(5);
        this.service.checkingDownload = true;
        this.service.downloadUrl = url;
        if (this.service.isProcessRunning("com.hpplay.happyplay.aw"))
          return;
        Log.e("Daemon", "is bu cunzai");
        while (this.service.checkingDownload)
        {
          Logger.debug("Daemon", "****ischeckDown *****" + this.service.checkingDownload + "***" + this.service.downloadConfirmed);
          Thread.sleep(1000L);
          if (this.service.downloadConfirmed)
          {
            this.service.checkingDownload = false;
            this.service.downloadConfirmed = false;
            this.service.startDownload(this.service.downloadUrl);
          }
        }
        return;
      }
      if (((typeBytes[3] & 0x4) == 4) && (this.service.apkType.equals("BootReceiver")))
      {
        this.service.downloadHandler.sendEmptyMessage(5);
        this.service.checkingDownload = true;
        this.service.downloadUrl = url;
        if (this.service.isProcessRunning("com.hpplay.happyplay.aw"))
          return;
        Log.e("Daemon", "is bu cunzai");
        while (this.service.checkingDownload)
        {
          Logger.debug("Daemon", "****ischeckDown *****" + this.service.checkingDownload + "***" + this.service.downloadConfirmed);
          Thread.sleep(1000L);
          if (this.service.downloadConfirmed)
          {
            this.service.checkingDownload = false;
            this.service.downloadConfirmed = false;
            this.service.startDownload(this.service.downloadUrl);
          }
        }
        return;
      }
      // No bit matched this apkType, so nothing is offered and the pending state is cleared.
      this.service.checkingDownload = false;
      this.service.downloadUrl = "";
      this.service.updatePending = false;
      return;
    }
    catch (Exception e)
    {
      this.service.checkingDownload = false;
      this.service.downloadUrl = "";
    }
  }
}
