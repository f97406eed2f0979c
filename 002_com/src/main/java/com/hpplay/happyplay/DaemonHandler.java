/*
 * Applies download progress and prompt messages to daemonService's dialog, keyed by msg.what.
 * Codes 0 to 4 update or close progressDialog and set downloadComplete, and code 3 also calls
 * onDownloadComplete. Code 5 builds the prompt whose listeners set the flags the polling workers
 * wait on. Each branch checks progressDialog for null and nulls it after dismiss, so a repeated or
 * late message leaves an already closed dialog alone.
 */
package com.hpplay.happyplay;

import android.os.Handler;
import android.os.Message;

final class DaemonHandler extends Handler
{
  daemonService service;

  DaemonHandler(daemonService service)
  {
    this.service = service;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 0:
    {
      // The float division gives the percentage: 2500 of 10000 bytes yields 0.25 * 100 = 25. A
      // totalBytes of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE, or NaN if
      // nothing has been downloaded either, which becomes 0.
      int i = (int)(100.0F * ((float)this.service.downloadedBytes / this.service.totalBytes));
      if (this.service.progressDialog != null)
      {
        this.service.progressBar.setProgress(i);
        // The dialog closes itself once the bar reports 100, so a following code 1 or 3 finds it
        // null and skips the dismiss.
        if (this.service.progressBar.getProgress() >= 100)
        {
          this.service.progressDialog.dismiss();
          this.service.progressDialog = null;
        }
      }
      break;
    }
    case 1:
      if (this.service.progressDialog != null)
      {
        this.service.progressBar.setProgress(100);
        this.service.progressDialog.dismiss();
        this.service.progressDialog = null;
      }
      this.service.downloadComplete = false;
      break;
    case 2:
      if (this.service.progressDialog != null)
      {
        this.service.progressBar.setProgress(0);
        this.service.progressDialog.dismiss();
        this.service.progressDialog = null;
      }
      this.service.downloadComplete = false;
      break;
    case 3:
      if (this.service.progressDialog != null)
      {
        this.service.progressDialog.dismiss();
        this.service.progressDialog = null;
      }
      this.service.onDownloadComplete();
      this.service.downloadComplete = true;
      break;
    case 4:
      if (this.service.progressDialog != null)
      {
        this.service.progressText.setText(this.service.progressLabel + daemonService.getProgressInfo());
      }
      this.service.downloadComplete = false;
      break;
    case 5:
      Logger.info("Daemon", "ischeckDown=" + this.service.checkingDownload);
      try
      {
        CustomDialog dialog = new DialogBuilder(this.service.dialogContext).setNegativeButton("取消", new CancelClickListener(this)).setPositiveButton("确定", new ConfirmClickListener(this)).create();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        dialog.show();
      }
      catch (Exception e)
      {
        // No prompt to answer: the worker's poll must end as on cancel.
        e.printStackTrace();
        this.service.checkingDownload = false;
      }
      break;
    default:
      break;
    }
    super.handleMessage(msg);
  }
}
