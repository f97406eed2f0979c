/*
 * Sends usage statistics as HTTP GET requests. init stores the channel, device and user ids in
 * fields and preferences. reportAction builds a query URL from them, an action id and a
 * URL-encoded note, then sends it on a new thread with up to three attempts. The shared instance
 * comes from getInstance, and init should run first so that prefs is set.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class StatReporter {
	/**
	 * new Handler() binds to the calling thread's Looper, so the first getInstance call must come
	 * from a thread that has one, such as the main thread.
	 */
	Handler handler = new Handler();
	/**
	 * Unlike StatSendTask, this task reads staUrl when it runs rather than when it is made.
	 */
	Runnable retryTask = new StatSendAndCancelTask(this);

	private Context context;
	private String currentChannel = "";
	private String deviceId = "";
	private String userId = "";
	private String encodedNote = "";
	private String actionId = "";
	private SharedPreferences prefs;
	/**
	 * Set by each reportAction call; StatSendTask copies it when built, so a later call does not
	 * change a request already started.
	 */
	String staUrl = "";
	private String macAddress = "";

	private static final Lock lock = new ReentrantLock();
	private static volatile StatReporter instance = null;

	/**
	 * Double-checked locking: the volatile read skips the lock once the instance exists, and the
	 * second check under the lock stops two racing threads from each creating one.
	 */
	public static StatReporter getInstance() {
		if(null == instance) {
			lock.lock();
			
			if(null == instance) {
				instance = new StatReporter();	
			}
			
			lock.unlock();
		}
		return instance;
	}

	public final void init(final Context context, final String currentChannel,
			final String currentDeviceId, final String userId) {
		this.currentChannel = currentChannel;

		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		// loadDeviceMac reads prefs, so it must follow the line above.
		this.deviceId = loadDeviceMac();
		this.userId = userId;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mcurrentChannel", currentChannel);
		editor.putString("mcurrentDevice_id", this.deviceId);
		editor.putString("mcurrentUser_id", this.userId);
		editor.commit(); 
	}

	public final void reportAction(final String actionId, final String userNote) {
		this.actionId = actionId;
		
		// A NullPointerException in this block, such as one from prefs still being null before
		// init, is printed, and the URL is then built from the fields as they stand.
		try {
			this.encodedNote = URLEncoder.encode(userNote, "UTF-8");

			if(this.deviceId.equals("")) {
				this.deviceId = prefs.getString("mcurrentDevice_id", loadDeviceMac());
			}
			
			if(this.currentChannel.equals("")) {
				this.currentChannel = prefs.getString("mcurrentChannel", "VENDOR_SDK_3.0.0.0");
			}

		} catch(final NullPointerException e) {
			e.printStackTrace();
		} catch(final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		this.staUrl = "http://api2.vendor.example/?a=vendor_tongji&device_id=" + this.deviceId + "&user_id=" + this.userId
				+ "&action_id=" + this.actionId + "&channel=" + this.currentChannel + "&note=" + this.encodedNote;

		Logger.info("STA", "url=" + staUrl);
		Thread thread = new Thread(new StatSendTask(this));
		thread.start();
		Logger.info("STA", "sendSta  end!");
	}

	/**
	 * Returns a MAC-style device id. It is the value cached under mydevice_mac if that is
	 * non-empty, else the trimmed first line from cat on wlan0's address file, else eth0's. If
	 * neither gives text, or running cat fails, six random bytes become colon-separated hex: bytes
	 * 0a ff 00 12 34 56 give "0a:ff:00:12:34:56". The result is stored back in preferences, so
	 * later calls return the same id.
	 */
	private String loadDeviceMac() {
		try {
			this.macAddress = prefs.getString("mydevice_mac", "");
		
			if(!this.macAddress.equals("")) {
				return this.macAddress;
			}
		} catch(final NullPointerException e) {

		} catch(final Exception e) {

		}
		
		final String cmdWlan = "cat /sys/class/net/wlan0/address ";
		final String cmdEth = "cat /sys/class/net/eth0/address ";
		
		String mac = "";
		String read = "";
		
		try {
			final Process p = Runtime.getRuntime().exec(cmdWlan);
			final InputStreamReader reader = new InputStreamReader(p.getInputStream());
			final LineNumberReader input = new LineNumberReader(reader);

			while(read != null) {
				read = input.readLine();

				if(read != null) {
					mac = read.trim(); 
					break;
				}
			}
			
			if(mac.equals("")) {
				read = "";
				final Process process = Runtime.getRuntime().exec(cmdEth);
				final InputStreamReader reader2 = new InputStreamReader(process.getInputStream());
				final LineNumberReader inputReader = new LineNumberReader(reader2);

				while(read != null) {
					read = inputReader.readLine();
					if (read != null) {
						mac = read.trim(); 
						break;
					}
				}
			}
		} catch(final IOException e) {
			e.printStackTrace();
			final byte[] macBytes = new byte[6];
			Random r = new Random();
			r.nextBytes(macBytes);

			for(int i = 0; i < 6; ++i) {
				this.macAddress = this.macAddress + String.format("%02x", macBytes[i]);
				if(i < 5) {
					this.macAddress = this.macAddress + ":";
				}
			}

			mac = this.macAddress;
		}
		
		if(mac.equals("")) {
			final byte[] macBytes = new byte[6];
			Random r = new Random();
			r.nextBytes(macBytes);
			
			for(int i = 0; i < 6; ++i)                                                                               {
				this.macAddress = this.macAddress + String.format("%02x", macBytes[i]);
				if(i < 5) {
					this.macAddress = this.macAddress + ":";
				}
			}

			mac = this.macAddress;
		}

		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mydevice_mac", mac);
			editor.commit();
		} catch(final NullPointerException e) {

		} catch(final Exception e) {

		}
		
		return mac;
	}

	/**
	 * Blocks the calling thread while it makes up to three GET attempts, each with a 5-second
	 * connect timeout, and returns true on status 200 or 206. Any other status or an exception is
	 * followed by a 2-second sleep before the next attempt; after the third attempt it returns
	 * false.
	 */
	public static boolean fetchWithRetry(String url) {
		for(int i = 0; i < 3; i++) {
			try {
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
	
				conn.setUseCaches(false);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				
				if(HttpURLConnection.HTTP_OK == conn.getResponseCode()
						|| HttpURLConnection.HTTP_PARTIAL == conn.getResponseCode()) {
					conn.disconnect();
					return true;
				} else {
					if(i < 3) {
						Thread.sleep(2000);
					} else {
						return false;
					}
				}
				
			} catch(final Exception e) {
				e.printStackTrace();
	
				if(i >= 3) {
					return false;
				}
				
				try {
					Thread.sleep(2000);
				} catch (final InterruptedException e2) {
					e2.printStackTrace();	
				}
			}
		}
		
		return false;
	}
}
