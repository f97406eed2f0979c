/*
 * Fetches the ad-control settings for the current channel over HTTP and writes them into the
 * shared service config, retrying when the request or parsing fails. Run as a Runnable, it takes
 * the channel either from the service's install-channel lookup or from AppConfig, and stores the
 * built request in service.requestUrl, the same field ChannelSwitchFetcher writes. A successful
 * response fills playPositionFlag, playActionType and the parallel keys and values lists from
 * "skipad", then ends the loop.
 */
package com.hpplay.happyplay;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdConfigFetcher implements Runnable {
	private daemonService service;

	AdConfigFetcher(daemonService service) {
		this.service=service;
	}

	public final void run() {
		int count=0;
		while (count<10) {//最多尝试10次，失败后等待1秒重试
			count=count+1;
			String channel;
			String channeltype;
			try {	
				// channelType 0 takes the channel from the service's "InstallChannel" value, and
				// any other value uses AppConfig.channel.
				if(AppConfig.channelType==0){
					channeltype="APK";
					 channel=service.getChannelValue("InstallChannel");
				}else{
					channeltype="SDK";
					channel=AppConfig.channel;
				}
				service.requestUrl="http://api.castconfig.example/switchsapi/AdcontrChannel?channeltype=" + channeltype + "&channel=" + channel + "&version=" + AppConfig.version;
				URL requestURL =new URL(service.requestUrl);
				HttpURLConnection urlConnection =(HttpURLConnection) requestURL.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				// Only 200 or 206 counts as success; any other status disconnects and waits a
				// second before the next attempt.
				if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) || (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
					InputStream is = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String str =null;
					StringBuilder sb = new StringBuilder();
					while ((str = reader.readLine()) != null) {
						sb.append(str + "\n");
					}
					reader.close();
					urlConnection.disconnect();
					// A missing or mistyped field such as "data", "posflag" or "skipad" throws
					// here or below, and the catch treats it as a failed attempt.
					JSONObject jsonObject = new JSONObject(sb.toString());
					Logger.debug("Daemon","jsonObject="+jsonObject.toString());
					Logger.info("Daemon","status="+jsonObject.getString("status"));
					Logger.info("Daemon","data="+jsonObject.getString("data"));
					JSONObject data =jsonObject.getJSONObject("data");
					service.config.playPositionFlag=data.getInt("posflag");
					service.config.playActionType=data.getInt("actionflag");
					Logger.debug("Daemon","********mplaypostion="+service.config.playPositionFlag+"*******mplayactiontype="+service.config.playActionType+"*******");
					// Both lists are cleared together so index i of each comes from skipad element
					// i, e.g. {"t":"x","adt":5} adds "x" to keys and "5" to values; a failure
					// inside the loop leaves only the entries added so far.
					service.config.keys.clear();
					service.config.values.clear();
					JSONArray skip =data.getJSONArray("skipad");
					for (int i = 0; i < skip.length(); i++) {
						JSONObject temp=skip.getJSONObject(i);
						service.config.keys.add(temp.getString("t"));
						service.config.values.add(temp.getInt("adt")+"");
					}
					// Returning on the first success stops further attempts.
					return;
				}
				urlConnection.disconnect();
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				// After ten failed attempts run simply ends, and config keeps whatever was last
				// written.
				SystemClock.sleep(1000);
			}
		}
	}
}
