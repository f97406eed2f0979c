/*
 * Handles the negative button of the download prompt by clearing checkingDownload,
 * downloadConfirmed and updatePending, which ends the worker's polling loop with no download
 * started.
 */
package com.hpplay.happyplay;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  private DaemonHandler handler;

  CancelClickListener(DaemonHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Logger.debug("Daemon", "**********取消");
    this.handler.service.checkingDownload = false;
    this.handler.service.downloadConfirmed = false;
    this.handler.service.updatePending = false;
  }
}
