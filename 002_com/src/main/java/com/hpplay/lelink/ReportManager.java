/*
 * Collects usage records as single-line JSON objects in a private file and sends data over HTTP. A
 * singleton: init stores the identifiers, appends a login record and starts a Timer that runs
 * CacheFlushTask every intervalSeconds, while writeEvent, writeAdvertise and writeLogout each
 * append one record. Every record is written by opening the file, seeking to its end and closing
 * it again, with "\r\n" before all but the first record. postData tries a send up to three times
 * and may adopt a new interval from the reply, which ReportHandler applies on MSG_RESCHEDULE_FLUSH
 * by rebuilding the timer. init must run first; the write methods return early while no Context is
 * set.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;

/**
 * The package-private timer fields are cancelled and replaced by ReportHandler as well as by
 * scheduleTimer, so both share this state.
 */
public final class ReportManager {
	private static ReportManager instance = null;
	private static final Lock lock = new ReentrantLock();
	private Context context = null;
	private String filesDir;
	/**
	 * The task and its Timer are always cancelled and replaced together, never one without the
	 * other.
	 */
	TimerTask reportTask;
	Timer timer;

	File reportFile;

	/**
	 * Opened only for the span of a single append and reset to null afterwards; a non-null value
	 * at the start of a write means an earlier append threw before closing, so it is closed first.
	 */
	RandomAccessFile reportWriter;

	String[] buffer;
	private String channel = "";
	private String deviceId = "";
	private String userId = "";
	private SharedPreferences preferences;
	private String mac ="";
	/**
	 * Set at the end of init; writeLogout reports the seconds elapsed since then.
	 */
	private long startTime = 0;
	/**
	 * The lock is taken only while no instance exists; the second check under the lock stops a
	 * thread that waited on it from creating another object.
	 */
	public static ReportManager getInstance() {
		if (instance == null) {
			lock.lock();
			if (instance == null) {
				instance = new ReportManager();
			}
			lock.unlock();
		}
		return instance;
	}

	/**
	 * Must run before any write method: it sets context, which the writes check, and preferences,
	 * which getMacAddress reads. Calling it again closes any open writer, appends another login
	 * record and restarts the timer.
	 */
	public final void init(Context c, String chan, String devid, String usrid) {		
		this.channel = chan;
		this.context = c;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// A null or empty devid falls back to the cached or probed device address.
		if (devid == null || devid.equals("")) {
			this.deviceId = getMacAddress();
		} else {
			this.deviceId = devid;
		}
		this.userId = usrid;		
		// Persists the three identifiers with a synchronous commit before the login record is
		// built.
		SharedPreferences.Editor ed = preferences.edit();
        ed.putString("mReportChannel", channel);
        ed.putString("mReportDevice_id", deviceId);
        ed.putString("mReportUser_id", userId);
        ed.commit();
		// A failed createNewFile is ignored; opening with mode rw below also creates the file.
		this.filesDir = c.getFilesDir().getAbsolutePath();
		reportFile = new File(this.filesDir + "/ReportFile");
		if (!reportFile.exists()) {
			try {
				reportFile.createNewFile();
			} catch (IOException e) {
				
			}
		}
		// Clearing read and write for everyone and then granting them back with ownerOnly true
		// leaves the file readable and writable by its owner alone.
		this.reportFile.setWritable(false,false);
		this.reportFile.setReadable(false,false);
		this.reportFile.setWritable(true,true);
		this.reportFile.setReadable(true,true);
		if (reportWriter != null) {
			try {
				reportWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reportWriter = null;
		}
		try {
			reportWriter = new RandomAccessFile(this.reportFile, "rw");
			// An empty file gets the login record with no separator; otherwise the writer seeks to
			// the end and prefixes "\r\n", keeping one record per line.
			if (reportWriter.length() == 0) {
				reportWriter.write(buildLoginJson().trim().getBytes());
				reportWriter.close();
			} else {
				reportWriter.seek(reportWriter.length());
				reportWriter.write(("\r\n" + buildLoginJson().trim()).getBytes());
				reportWriter.close();
			}
			reportWriter = null;
		} catch (Exception e) {
			e.printStackTrace();			
		}
		// startTime is taken last, so the logout duration counts from the end of init.
		scheduleTimer();
		startTime = System.currentTimeMillis();
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so the old one is cancelled and purged and a
	 * fresh Timer and task are created, leaving a single flush task running.
	 */
	final void scheduleTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (reportTask != null) {
			reportTask.cancel();
			reportTask = null;
		}
		reportTask = new CacheFlushTask(this);
		timer = new Timer();
		// With the default intervalSeconds of 60 both the first delay and the period are 60000 ms;
		// an interval adopted by postData takes effect only when this runs again.
		timer.schedule(reportTask, intervalSeconds * 1000, intervalSeconds * 1000);
	}
	
	/**
	 * 写入logout日志信息
	 */
	public final void writeLogout() {
		// Returns silently until init has supplied a Context, so records written before init are
		// dropped.
		if (this.context == null) { return; }

		if (reportWriter != null) {
			try {
				reportWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reportWriter = null;
		}
		// Reopened per record so no handle stays open between writes; the length read first
		// decides whether a separator is needed.
		try {
			reportWriter = new RandomAccessFile(reportFile, "rw");			
			long a = reportWriter.length();
			reportWriter.seek(a);
			if (a == 0) {
				reportWriter.write(buildLogoutJson().trim().getBytes());
			} else {
				reportWriter.write(("\r\n" + buildLogoutJson().trim()).getBytes());
			}
			reportWriter.close();
			reportWriter = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 生成logout json信息
	 * @return
	 */
	private String buildLogoutJson() {
		// The record carries the same identifiers as login plus the local time and the session
		// length.
		JSONObject modelc = new JSONObject();
		try {
			modelc.put("app_id", userId);//app_id
			modelc.put("uid", deviceId);//mac_id
			modelc.put("sdkchannel", channel);//sdk_id			
			modelc.put("type", "logout");//日志类型						
			// The pattern puts two spaces between date and time and uses the default locale and
			// time zone.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			modelc.put("time", format.format(new Date()));						
			// Integer division truncates: 90500 ms after init gives a duration of 90.
			modelc.put("duration", (System.currentTimeMillis() - startTime) / 1000);//退出-登录间时长,单位：秒。
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return modelc.toString();
	}
	
	/**
	 * 生成login json信息
	 * @return
	 */
	private String buildLoginJson() {
		// Build fields go into a nested deviceinfo object; a JSONException here still leaves the
		// outer record buildable.
		JSONObject deviceinfoc = new JSONObject();
		try {
			deviceinfoc.put("MODEL", android.os.Build.MODEL);
			deviceinfoc.put("MAC", getMacAddress());
			deviceinfoc.put("SDK", android.os.Build.VERSION.SDK);//SDK版本
			deviceinfoc.put("Product", android.os.Build.PRODUCT);//手机产品名
			deviceinfoc.put("CPU_ABI", android.os.Build.CPU_ABI);//CPU指令集合
			deviceinfoc.put("VERSION_CODES.BASE", android.os.Build.VERSION_CODES.BASE);
			deviceinfoc.put("VERSION.RELEASE", android.os.Build.VERSION.RELEASE);//Android版本
			deviceinfoc.put("DEVICE", android.os.Build.DEVICE);//硬件设备
			deviceinfoc.put("DISPLAY", android.os.Build.DISPLAY);//修正版本信息
			deviceinfoc.put("BRAND", android.os.Build.BRAND);//品牌
			deviceinfoc.put("BOARD", android.os.Build.BOARD);
			deviceinfoc.put("FINGERPRINT", android.os.Build.FINGERPRINT);
			deviceinfoc.put("ID", android.os.Build.ID);
			deviceinfoc.put("MANUFACTURER", android.os.Build.MANUFACTURER);//硬件厂商
			deviceinfoc.put("USER", android.os.Build.USER);//用户名			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		JSONObject modelc = new JSONObject();
		try {
			modelc.put("app_id", userId);//app_id
			modelc.put("uid", deviceId);//mac_id
			modelc.put("sdkchannel", channel);//sdk_id
			modelc.put("sdkversion", AppConfig.version);//sdk 版本
			modelc.put("type", "login");//日志类型
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			modelc.put("time", format.format(new Date()));			
			// A missing package info yields an empty APK_VER instead of dropping the record.
			try {
				modelc.put("APK_VER", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.toString());//apk 版本号
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				modelc.put("APK_VER", "");//apk 版本号
			}
			// getMetaData supplies "allcast" when the package or key is missing.
			String installChannel = getMetaData("InstallChannel");
			modelc.put("CHANNEL", installChannel == null ? "" : installChannel); //渠道
			modelc.put("deviceinfo", deviceinfoc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return modelc.toString();
	}
	/**
	 * 生成advertise json信息
	 * @param adName
	 * @param ad_from
	 * @param adDuration
	 * @param adPosition
	 * @param eventCode
	 * @param eventInfo
	 * @param adStatus
	 * @param playTime
	 * @return
	 */
	private String buildAdvertiseJson(String adName, int ad_from, int adDuration, int adPosition, String eventCode,
			String eventInfo, int adStatus, int playTime) {
		// ad_from is stored under ad_type and adStatus under end_type; language, model and network
		// type are sampled when the record is built.
		JSONObject modelc = new JSONObject();
		try {
			modelc.put("app_id", userId);//app_id
			modelc.put("uid", deviceId);//mac_id
			modelc.put("sdkchannel", channel);//sdk_id
			modelc.put("type", "advertise");//类型
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			modelc.put("time", format.format(new Date()));			
			modelc.put("ad_name", adName);//广告名称
			modelc.put("ad_type", ad_from);
			modelc.put("ad_duration", adDuration);//广告长度
			modelc.put("ad_pos", adPosition);//广告位置
			modelc.put("ad_event", eventCode);//广告事件码
			modelc.put("event_info", eventInfo);//广告事件描述
			modelc.put("end_type", adStatus);
			modelc.put("language", getLanguage());//语言
			modelc.put("model", android.os.Build.MODEL);//设备
			modelc.put("net", getNetworkType());//网络
			modelc.put("play_duration", playTime);//播放时间		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return modelc.toString();
	}
	
	/**
	 * 生成event json信息
	 * @param evId
	 * @param evDec
	 * @param info
	 * @param rmac
	 * @param rname
	 * @param duration
	 * @param token
	 * @param delay
	 * @param rmodel
	 * @param fps
	 * @param maxfps
	 * @param bandwidth
	 * @param maxbandwidth
	 * @return
	 */
	private String buildEventJson(String evId, String evDec, String info, String rmac, String rname, long duration,
			int token, int delay, String rmodel, int fps, int maxfps, int bandwidth, int maxbandwidth) {
		// Receiver details, video rates, delay and duration are stored as passed; language, model
		// and network type are read at build time.
		JSONObject modelc = new JSONObject();
		try {
			modelc.put("app_id", userId);//app_id
			modelc.put("uid", deviceId);//mac_id
			modelc.put("sdkchannel", channel);//sdk_id
			modelc.put("type", "event");//类型
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			modelc.put("time", format.format(new Date()));			
			modelc.put("event_id", evId);//事件ID
			modelc.put("event_dec", evDec);//事件描述
			modelc.put("client_mac", rmac);//接收端的MAC
			modelc.put("client_name", rname);//接收端的设备名称
			modelc.put("client_model", rmodel);//接收端的设备型号			
			modelc.put("language", getLanguage());//语言
			modelc.put("token", token);
			modelc.put("info", info);//事件描述
			modelc.put("model", android.os.Build.MODEL);//设备
			//Video
			modelc.put("fps", fps);//当前视频帧率
			modelc.put("maxfps", maxfps);//视频最大帧率
			modelc.put("bandwidth", bandwidth);//当前视频码率
			modelc.put("maxbandwidth", maxbandwidth);//视频最大码率
			modelc.put("net", getNetworkType());//网络
			modelc.put("delay", delay);//延迟
			modelc.put("duration", duration);//时长
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return modelc.toString();
	}	
	
	/**
	 * 写入广告事件信息
	 * @param adName
	 * @param adFrom
	 * @param adDuration
	 * @param adPosition
	 * @param eventCode
	 * @param eventInfo
	 * @param adStatus
	 * @param playTime
	 */
	public final void writeAdvertise(String adName, int adFrom, int adDuration, int adPosition, String eventCode, String eventInfo,
			int adStatus, int playTime) {
		// Like writeLogout: ignored before init, one append per call, separator only on a
		// non-empty file.
		if (this.context == null) { return; }

		if (reportWriter != null) {
			try {
				reportWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reportWriter = null;
		}

		try {
			reportWriter = new RandomAccessFile(reportFile, "rw");
			long a = reportWriter.length();
			reportWriter.seek(a);
			if (a == 0) {
				reportWriter.write(buildAdvertiseJson(adName, adFrom, adDuration, adPosition, eventCode, eventInfo, adStatus, playTime).trim()
						.getBytes());
			} else {
				reportWriter.write(("\r\n" + buildAdvertiseJson(adName, adFrom, adDuration, adPosition, eventCode, eventInfo, adStatus,
						playTime).trim()).getBytes());
			}
			reportWriter.close();
			reportWriter = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 写入事件信息
	 * @param evId
	 * @param evDec
	 * @param info
	 * @param rmac
	 * @param rname
	 * @param duration
	 * @param token
	 * @param delay
	 * @param rmodel
	 * @param fps
	 * @param maxfps
	 * @param bandwidth
	 * @param maxbandwidth
	 */
	public final void writeEvent(String evId, String evDec, String info, String rmac, String rname, long duration, int token, int delay,
			String rmodel, int fps, int maxfps, int bandwidth, int maxbandwidth) {
		// Unlike writeAdvertise, every exception is caught below, so a runtime exception while
		// building the JSON is also only printed.
		if (this.context == null) { return; }

		if (reportWriter != null) {
			try {
				reportWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reportWriter = null;
		}
		try {
			reportWriter = new RandomAccessFile(reportFile, "rw");
			long a = reportWriter.length();
			reportWriter.seek(a);
			if (a == 0) {
				reportWriter.write(buildEventJson(evId, evDec, info, rmac, rname, duration, token, delay, rmodel, fps, maxfps, bandwidth,
						maxbandwidth).trim().getBytes());
			} else {
				reportWriter.write(("\r\n" + buildEventJson(evId, evDec, info, rmac, rname, duration, token, delay, rmodel, fps, maxfps,
						bandwidth, maxbandwidth).trim()).getBytes());
			}
			reportWriter.close();
			reportWriter = null;
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	
	
	/**
	 * 获取当前设备mac
	 * @return
	 */
	private String getMacAddress() {
		// A stored address wins, keeping the value stable across runs; with no preferences the
		// NullPointerException is swallowed and probing continues.
		try {
			mac = preferences.getString("mydevice_mac","");
			if (!mac.equals("")){
				return mac;
			}
		} catch(NullPointerException e) {
			
		} catch (Exception e) {
			
		}
		String address = "";
		String str = "";
		try {
			// Reads the first line of the wlan0 address file through a cat process and trims it;
			// if that yields nothing, eth0 is tried the same way.
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					address = str.trim();// 去空格
					break;
				}
			}
			if ( address.equals("")) {
				str = "";
				pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ");
				ir = new InputStreamReader(pp.getInputStream());
				input = new LineNumberReader(ir);
				for (; null != str;) {
					str = input.readLine();
					if (str != null) {
						address = str.trim();// 去空格
						break;
					}
				}
			}
		} catch (IOException ex) {
			// If the process cannot run, six random bytes become a colon-separated lowercase hex
			// address; %02x prints a negative byte unsigned, so bytes 1, 2, 3, 4, 5, -1 give
			// 01:02:03:04:05:ff.
			ex.printStackTrace();
			byte[] macAddr = new byte[6];
			Random rand = new Random();
			rand.nextBytes(macAddr);
			for(int i = 0; i < 6; i++) {
				mac = mac + String.format("%02x", macAddr[i]);
				if (i < 5)
					mac = mac + ":";
			}
			address = mac;
		}
		// The same random fallback applies when both files gave no line or an empty one.
		if ( address.equals("")) {
			byte[] macAddr = new byte[6];
			Random rand = new Random();
			rand.nextBytes(macAddr);
			for(int i = 0; i < 6; i++) {
				mac = mac + String.format("%02x", macAddr[i]);
				if (i < 5)
					mac = mac + ":";
			}
			address = mac;
		}
		// Stores whichever address was chosen, random ones included, so later calls return it from
		// the cache.
		try {
			SharedPreferences.Editor ed = preferences.edit();	        
			ed.putString("mydevice_mac", address);
			ed.commit();	        	    
		} catch (NullPointerException e) {
			
		} catch (Exception e) {
			
		}		
		return address;
	}


	/**
	 * 获取渠道
	 * @param metaKey
	 * @return
	 */
	private String getMetaData(String metaKey) {
		// Reads one key from the application's manifest meta-data; a missing package or key yields
		// "allcast", and any other value is returned through toString.
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(metaKey);
			}

		} catch (NameNotFoundException e) {
			return "allcast";
		}
		if (value == null) { return "allcast"; }
		return value.toString();
	}

	/**
	 * Upload interval in seconds, 60 until postData parses a new one from a success reply.
	 */
	int intervalSeconds = 60;
	/**
	 * Interval the timer was last rebuilt for by ReportHandler; it starts at 0 and init does not
	 * set it, so the first reschedule message rebuilds the timer even while the interval is still
	 * 60.
	 */
	int lastInterval = 0;
	/**
	 * Built with the no-argument Handler constructor during construction, so it binds to the
	 * Looper of the thread that first calls getInstance, which must have one.
	 */
	Handler handler = new ReportHandler(this);
	String lastReport = "";
	boolean posted = false;
	int readLength = 0;
	int currentLength = 0;
	String lastData = "";
	
	/**
	 * 发送日志数据
	 * @param postUrl
	 * @param data
	 * @return
	 */
	public final boolean postData(String postUrl, String data) {
		// Each attempt opens a new connection and failed attempts sleep 2 s, so a call blocks its
		// thread for network time plus up to 6 s of sleeping.
		Logger.debug("MyDataReported", "Data=" + data);
		// Data containing MirrorStart is reported as sent without any request.
		if (data.contains("MirrorStart")) { return true; }
		int attempts = 0;
		while (attempts < 3) {
			URL url;
			HttpURLConnection myURLConnection = null;

			DataOutputStream dataout = null;
			BufferedReader br = null;
			try {
				url = new URL(postUrl);
				myURLConnection = (HttpURLConnection) url.openConnection();
				myURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				myURLConnection.setRequestProperty("Accept", "application/json");
				myURLConnection.setUseCaches(false);
				// Only the connect timeout is set; reading the response uses the default.
				myURLConnection.setConnectTimeout(5000);
				myURLConnection.setRequestMethod("POST");
				myURLConnection.setDoOutput(true);
				myURLConnection.setDoInput(true);
				dataout = new DataOutputStream(myURLConnection.getOutputStream());
				// The request body is the byte array from XorCipher.xorEncode, not the raw string.
				byte[] wb = XorCipher.xorEncode(data);
				dataout.write(wb);
				dataout.flush();
				dataout.close();

				Logger.debug("MyDataReported", "getResponseCode=" + myURLConnection.getResponseCode() + "****writeleght="
						+ dataout.size());
				// Codes 200 and 206 count as delivered; any other code sleeps 2 s and moves to the
				// next attempt.
				if (myURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK
						|| myURLConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					InputStream inStream = myURLConnection.getInputStream();
					br = new BufferedReader(new InputStreamReader(inStream));
					// Only the first response line is read: no line counts as success, a line
					// containing success must carry the interval after an ampersand, e.g.
					// success&120 sets intervalSeconds to 120, and any other line returns false
					// without retrying.
					String line = br.readLine();
					if (line != null) {

						// 判断收到的数据是否包含字符“success”
						if (line.contains("success")) {
							String[] str = line.split("\\&");
							intervalSeconds = Integer.parseInt(str[1]);
							myURLConnection.disconnect();
							return true;
						} else {
							myURLConnection.disconnect();
							return false;
						}
					} else {
						myURLConnection.disconnect();
						return true;
					}

				} else {
					if (attempts >= 3) {
						return false;
					}
					Thread.sleep(2 * 1000L);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a success line with no number after the ampersand,
				// counts as a failed attempt and sleeps 2 s.
				if (attempts < 3) {
					try {
						Thread.sleep(2 * 1000L);
					} catch (InterruptedException err) {
						err.printStackTrace();
					}
				} else {
					return false;
				}

			} finally {
				// br and dataout are closed after every attempt, including those that return.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (dataout != null) {
					try {
						dataout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Attempts 0, 1 and 2 run; after the third failure the loop ends and false is
			// returned.
			attempts++;
		}
		return false;
	}

	/**
	 * The lowercase ISO language code of the default locale, e.g. en.
	 */
	private static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * 获取网络类型
	 * @return
	 */
	private String getNetworkType() {
		// Finds the scan result for the connected access point by BSSID and by SSID with its first
		// and last characters dropped, the quotes around the connected SSID, then maps its
		// frequency to a channel number.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wifiManager.getConnectionInfo();
		List<ScanResult> lr = wifiManager.getScanResults();
		int ch = -1;
		for (ScanResult r : lr) {
			if (r.BSSID.equalsIgnoreCase(wi.getBSSID())
					&& r.SSID.equalsIgnoreCase(wi.getSSID().substring(1, wi.getSSID().length() - 1))) {
				int freq = r.frequency;
				// Maps the 2.4 GHz channels 1 to 14 and the 5 GHz channels 36 to 144 and 149 to 165
				// from their centre frequencies in MHz.
				switch (freq) {
				case 2412:
					ch = 1;
					break;
				case 2417:
					ch = 2;
					break;
				case 2422:
					ch = 3;
					break;
				case 2427:
					ch = 4;
					break;
				case 2432:
					ch = 5;
					break;
				case 2437:
					ch = 6;
					break;
				case 2442:
					ch = 7;
					break;
				case 2447:
					ch = 8;
					break;
				case 2452:
					ch = 9;
					break;
				case 2457:
					ch = 10;
					break;
				case 2462:
					ch = 11;
					break;
				case 2467:
					ch = 12;
					break;
				case 2472:
					ch = 13;
					break;
				case 2484:
					ch = 14;
					break;
				case 5745:
					ch = 149;
					break;
				case 5765:
					ch = 153;
					break;
				case 5785:
					ch = 157;
					break;
				case 5805:
					ch = 161;
					break;
				case 5825:
					ch = 165;
					break;
				default:
					// Frequencies between 5180 and 5720 MHz derive the channel arithmetically:
					// 5180 gives (5180 - 5000) / 5 = 36 and so "5G", while 2437 matched above
					// gives channel 6 and "2.4G".
					if (freq >= 5180 && freq <= 5720) {
						ch = (freq - 5000) / 5;
					}
				}
				break;
			}
		}
		// Channels 1 to 14 report "2.4G" and 36 to 165 report "5G"; no matching scan result or an
		// unlisted frequency yields "ETHERNET".
		if (ch > 0) {
			if (ch < 15) return "2.4G";
			else return "5G";
		} else
			return "ETHERNET";
	}

}
