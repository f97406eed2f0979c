/*
 * Makes one HTTP request for the channel's feature switches and copies three of them into the
 * shared service config as booleans. Channel choice and request building match AdConfigFetcher,
 * but there is no retry: any network or JSON error is printed and run returns, leaving switches
 * not yet assigned unchanged.
 */
package com.hpplay.happyplay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class ChannelSwitchFetcher implements Runnable{
    private daemonService service;

    ChannelSwitchFetcher(daemonService service) {
        this.service=service;
    }

    public final void run() {
        try {
			String channel;
			String channeltype;
			if(AppConfig.channelType==0){
				channeltype="APK";
				channel=service.getChannelValue("InstallChannel");
			}else{
				channeltype="SDK";
				channel=AppConfig.channel;
			}
			service.requestUrl="http://api.castconfig.example/switchsapi/channel?channeltype=" + channeltype + "&channel=" + channel + "&version=" + AppConfig.version;
            URL requestURL =new URL(service.requestUrl);
            HttpURLConnection urlConnection =(HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestMethod("GET");
            // Only the connect timeout is set to 5 seconds; reading has no timeout here.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // The status code is not checked; for error statuses getInputStream throws an
            // IOException, which the catch below absorbs.
            InputStream is = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String str =null;
            StringBuilder sb = new StringBuilder();
            while ((str = reader.readLine()) != null) {
				sb.append(str + "\n");
            }
            reader.close();
            urlConnection.disconnect();
            JSONObject jsonObject = new JSONObject(sb.toString());
			Logger.debug("Daemon","jsonObject="+jsonObject.toString());
			Logger.info("Daemon","status="+jsonObject.getString("status"));
			Logger.info("Daemon","data="+jsonObject.getString("data"));
			JSONObject data =jsonObject.getJSONObject("data");

			// The key names are spelled "siwtch" as the response uses them; these getString calls
			// throw on a missing key, so a missing switch aborts before any config field changes.
			Logger.info("Daemon","suspendplaysiwtch="+data.getString("suspendplaysiwtch"));
			Logger.info("Daemon","networksiwtch="+data.getString("networksiwtch"));
			Logger.info("Daemon","notletousiwtch="+data.getString("notletousiwtch"));


			// Only the exact value 1 enables; 0, 2 or any other integer disables.
			if(data.getInt("suspendplaysiwtch")==1){
				service.config.floatWindowEnabled=true;
			}else{
				service.config.floatWindowEnabled=false;
			}

			if(data.getInt("notletousiwtch")==1){
				service.config.notToUseSwitch=true;
			}else{
				service.config.notToUseSwitch=false;
			}

			if(data.getInt("networksiwtch")==1){
				service.config.netAlarmEnabled=true;
			}else{
				service.config.netAlarmEnabled=false;
			}

        }catch (Exception e){
        	e.printStackTrace();
		}
    }

}
