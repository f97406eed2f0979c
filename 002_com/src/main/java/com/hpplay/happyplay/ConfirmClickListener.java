/*
 * Marks the prompt as accepted. With checkingDownload still true, downloadConfirmed lets the
 * polling worker start the download on its next one-second check, and the static confirmClicked
 * tells DialogDismissListener to skip its reset when the dialog closes.
 */
package com.hpplay.happyplay;

import android.content.DialogInterface;

final class ConfirmClickListener
  implements DialogInterface.OnClickListener
{
  private DaemonHandler handler;

  ConfirmClickListener(DaemonHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Logger.debug("Daemon", "**********确定");
    this.handler.service.checkingDownload = true;
    this.handler.service.downloadConfirmed = true;
    this.handler.service.updatePending = false;
    daemonService.confirmClicked = true;
  }
}
