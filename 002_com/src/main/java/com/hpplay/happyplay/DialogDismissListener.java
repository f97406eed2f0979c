/*
 * Runs whenever the download prompt closes. After a confirm it only consumes the static
 * confirmClicked flag, so the worker still sees downloadConfirmed. Any other close clears the
 * three flags as a cancel does.
 */
package com.hpplay.happyplay;

import android.content.DialogInterface;

final class DialogDismissListener
  implements DialogInterface.OnDismissListener
{
  private DaemonHandler handler;

  DialogDismissListener(DaemonHandler handler)
  {
    this.handler = handler;
  }

  public final void onDismiss(DialogInterface dialog)
  {
    Logger.debug("Daemon", "**********fanhui");
    if (daemonService.confirmClicked)
    {
      daemonService.confirmClicked = false;
      return;
    }
    this.handler.service.checkingDownload = false;
    this.handler.service.downloadConfirmed = false;
    this.handler.service.updatePending = false;
  }
}
