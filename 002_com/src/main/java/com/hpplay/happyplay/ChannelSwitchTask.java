/*
 * Asks a remote endpoint whether a download should be offered for the configured channel and
 * version, and if so drives the prompt-and-download sequence through flags shared on
 * daemonService. It posts message 5 so DaemonHandler shows the dialog, then sleeps in one-second
 * steps while checkingDownload stays true. ConfirmClickListener sets downloadConfirmed, which
 * makes this thread call startDownload, while a cancel or dismiss clears checkingDownload and ends
 * the loop. Any exception, including a missing JSON key, resets checkingDownload and downloadUrl.
 */
package com.hpplay.happyplay;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class ChannelSwitchTask
  implements Runnable
{
  private daemonService service;

  ChannelSwitchTask(daemonService service)
  {
    this.service = service;
  }

  @Override
  public final void run()
  {
    try
    {
      // A channelType of 0 skips the request entirely and hands over to getChannelValue.
      if (AppConfig.channelType == 0)
      {
        this.service.getChannelValue("InstallChannel");
        return;
      }
      String channel = AppConfig.channel;
      this.service.channelUrl = "http://api.example/switchsapi/miniApkchannelDown?channel=" + channel + "&version=" + AppConfig.version;
      URL url = new URL(this.service.channelUrl);
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Charset", "UTF-8");
      InputStream inputStream = connection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null)
        builder.append(line + "\n");
      reader.close();
      connection.disconnect();
      // The body is read whole, with a newline after each line, then parsed as one JSON object.
      // getString and getJSONObject throw JSONException for a missing key, which the catch below
      // turns into a reset.
      JSONObject response = new JSONObject(builder.toString());
      Log.i("Daemon", "jsonObject=" + response.toString());
      Logger.info("Daemon", "status=" + response.getString("status"));
      Logger.info("Daemon", "data=" + response.getString("data"));
      JSONObject data = response.getJSONObject("data");
      Log.i("Daemon", "channel=" + data.getString("channel"));
      Log.i("Daemon", "switch=" + data.getString("switch"));
      // Only a switch value of exactly 1 starts the prompt; any other number takes the reset
      // branch.
      if (data.getInt("switch") == 1)
      {
        this.service.downloadHandler.sendEmptyMessage(5);
        this.service.checkingDownload = true;
        this.service.downloadUrl = data.getString("apkdown");
        // If the named process is already running, the prompt is still posted but this thread
        // neither polls nor downloads.
        if (!this.service.isProcessRunning("com.hpplay.happyplay.aw"))
        {
          // Poll until the user confirms or cancels the download prompt
          while (this.service.checkingDownload)
          {
            Thread.sleep(1000L);
            if (this.service.downloadConfirmed)
            {
              this.service.checkingDownload = false;
              this.service.downloadConfirmed = false;
              this.service.startDownload(this.service.downloadUrl);
            }
          }
        }
      }
      else
      {
        this.service.checkingDownload = false;
        this.service.downloadUrl = "";
        this.service.updatePending = false;
      }
      Logger.info("Daemon", "url=" + data.getString("url"));
      return;
    }
    catch (Exception e)
    {
      this.service.checkingDownload = false;
      this.service.downloadUrl = "";
    }
  }
}
