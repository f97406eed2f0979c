/*
 * Serves one accepted client socket on its own thread. It reads raw bytes, joins partial requests
 * using Content-Length, and splits a read that holds several GET/POST requests. Each request is
 * parsed into an HttpRequest and routed by method and path substring in handleRequest, and the
 * HttpRequestBuilder text is written back. Most routes turn a request into a broadcast Intent or
 * into field updates on the shared AirPlaySession singleton. The constructor opens the streams,
 * registers the ControlActionReceiver and starts the thread itself, so callers must not call
 * start() again. When the peer closes or a read fails, run closes the sockets and streams, sends
 * stop and destroy broadcasts, and clears the session's connection flags.
 */
package com.hpplay.lelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;
import com.hpplay.premium.AdActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpResponder extends Thread {
	/**
	 * Socket streams obtained in the constructor; run closes and nulls them once the connection
	 * has ended.
	 */
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Body of the request being dispatched. It is reset to null before every parse and set only
	 * when the request has a non-zero Content-Length header and a blank line, so handlers that
	 * need a body return null without it.
	 */
	private String body = null;
	private SharedPreferences prefs;
	/**
	 * The process-wide AirPlaySession singleton; handlers here write playback and connection
	 * fields that other components read.
	 */
	AirPlaySession playState;
	/**
	 * Set true when run starts and cleared on a read failure; the read loop continues only while
	 * it is true and the stream has not ended.
	 */
	boolean running;
	Context context;
	Socket socket;
	/**
	 * Text of a request whose declared total size is larger than the bytes one read returned;
	 * later reads are appended until it is complete.
	 */
	private String pendingData;
	/**
	 * Expected total length of the pending request: the index of the blank line, plus 4 for
	 * "\r\n\r\n", plus the declared body length. It is 0 when nothing is pending.
	 */
	private int contentLength;
	private IntentFilter filter = null;
	private boolean receiverRegistered;
	/**
	 * Static, so it is shared by every responder: the last Mobile-Devices-Name header seen on
	 * /server-info, which may be null.
	 */
	static String deviceName = "";
	/**
	 * Heartbeat schedule created by POST /reverse; a new /reverse cancels and replaces both the
	 * timer and its task.
	 */
	Timer timer;
	private TimerTask timerTask;
	/**
	 * Static millisecond timestamp of the latest sign of activity, refreshed by "200 OK" reads,
	 * pieces containing "200" and /reverse.
	 */
	static long lastActiveTime = 0;
	boolean pending;

	/**
	 * Fields are reset before the session is fetched. The receiver is registered and the thread is
	 * started only after both streams exist, so run never reads from a null stream.
	 */
	public HttpResponder(Context context, Socket socket) {
		this.pendingData = "";
		this.contentLength = 0;
		this.playState = null;
		this.running = false;
		this.receiverRegistered = false;
		this.context = context;
		this.socket = socket;
		this.pending = false;
		this.playState = AirPlaySession.getInstance();
		// Drops any reverse socket left by an earlier connection; it is set again only when this
		// client posts /reverse.
		this.playState.clientSocket = null;
		try {
			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
			this.prefs = PreferenceManager
					.getDefaultSharedPreferences(this.context);
			if (!receiverRegistered) {
				filter = new IntentFilter();
				filter.addAction("com.hpplay.happypaly.stoptcpsocket");
				filter.addAction("com.hpplay.happyplay.airplayurl");
				// stopReceiver listens for the two control actions until run ends and unregisters
				// it.
				context.registerReceiver(stopReceiver, filter);
				receiverRegistered = true;
			}
			// Starting here means run can already be executing before the constructor returns to
			// its caller.
			this.start();
		} catch (Throwable t) {
			// Any failure, including the IOException from getInputStream, leaves the constructor
			// unchecked; the returned value is never produced and only lets this line use throw.
			throw HttpResponder.<RuntimeException>rethrow(t);
		}

	}

	// Passes a checked exception on to the caller without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original Throwable is thrown unchanged and no
		// wrapping takes place.
		throw (T) thrown;
	}

	/**
	 * Loop shape: read a chunk, reassemble it with pendingData and contentLength, split it into
	 * single requests, then parse, dispatch and reply to each one. The connection is torn down
	 * only when the stream ends or a read fails.
	 */
	public final void run() {
		Logger.info("HTTPResponder", "*********RTSPResponder **run*********");
		int len = 0;
		// One read returns at most this 1 MiB buffer; anything longer is completed through
		// pendingData.
		byte[] buffer = new byte[1048576];
		Arrays.fill(buffer, (byte) 0);
		HttpRequest request = new HttpRequest();
		this.running = true;
		HttpRequestBuilder response = null;
		do {
			try {
				// A return of -1 means the peer closed the stream; breaking with len == -1 selects
				// the cleanup block after the loop.
				if ((len = this.inputStream.read(buffer)) == -1)
					break;
			} catch (SocketTimeoutException e) {
				Logger.info("HTTPResponder", "socket SocketTimeoutException!" + len);
				// In a do-while, continue jumps to the condition; len keeps its previous value (0
				// on the first pass), so a timeout simply retries the read.
				continue;
			} catch (IOException e) {
				Logger.debug("HTTPResponder", "socket IOException!" + len);
				if (this.running)
					this.running = false;
				// Forces the cleanup block to run even though no byte count was returned.
				len = -1;
				break;
			}

			// Bytes are decoded with the platform default charset; all later length checks compare
			// character counts of this string.
			String data = new String(buffer, 0, len);
			// Only a read that is exactly "200 OK" counts here; partial matches are handled per
			// piece further down.
			if (data.equals("200 OK")) {
				lastActiveTime = System.currentTimeMillis();
			}
			if (data.contains("Content-Length:")) {
				try {
					// Example: if "\r\n\r\n" starts at index 80 and the header says 20, the result
					// is 80 + 4 + 20 = 104. A 90-character read is then held back whole. The text
					// after the first "Content-Length:" up to its line end is trimmed and parsed.
					this.contentLength = data.indexOf("\r\n\r\n") + 4 + Integer.parseInt(data.split("Content-Length:")[1]
							.split("\r\n")[0].trim());
				} catch (NumberFormatException e) {
					// An unparsable length becomes 0, which makes the read count as complete and
					// passes it on at once.
					this.contentLength = 0;
				}
				if (contentLength > len) {
					// Holding the read and clearing data means nothing is dispatched this pass;
					// later reads without a Content-Length header are appended below.
					this.pendingData = data;
					data = "";
				} else {
					this.contentLength = 0;
					this.pendingData = "";
				}
			} else {
				// With nothing pending, contentLength is 0 and pendingData is empty, so an
				// ordinary read passes through unchanged. Otherwise reads accumulate until the
				// length reaches the 104 of the example above.
				this.pendingData += data;
				Logger.debug("", "tmpNetString.length() =" + pendingData.length()
						+ "len=" + this.contentLength);
				if (this.pendingData.length() >= this.contentLength) {
					data = this.pendingData;
					this.pendingData = "";
					this.contentLength = 0;
				} else {
					data = "";
				}
			}
			this.body = null;
			try {
				// Splitting on "GET /" separates pipelined requests, and each piece gets its
				// prefix back. A leading piece that starts with "POST /" is kept as is, and the
				// empty piece before a leading "GET /" is skipped. A piece shorter than six
				// characters makes substring throw, and the outer catch then drops the rest of
				// this read.
				String[] getParts = data.split("GET \\/");
				for (int j = 0; j < getParts.length; j++) {
					if ((getParts[j] == null)
							|| (getParts[j].equals(""))) {
						continue;
					}
					if (getParts[j].substring(0, 6).contains("POST /")) {
						data = getParts[j];

					} else {
						data = "GET /" + getParts[j];
					}
					// Each GET-split piece is split again on "POST /". Example: "POST /a...GET
					// /b..." yields "POST /a..." and "GET /b...", and each is parsed on its own.
					String[] postParts = data.split("POST \\/");
					for (int j2 = 0; j2 < postParts.length; j2++) {
						if ((postParts[j2] == null)
								|| (postParts[j2].equals(""))) {
							continue;
						}
						if (postParts[j2].substring(0, 6).contains(
								"GET /")) {
							data = postParts[j2];

						} else {
							data = "POST /" + postParts[j2];
						}

						this.body = null;
						StringBuffer requestBuffer = new StringBuffer();
						requestBuffer.append(data);
						// The same HttpRequest instance is reused for every piece of every read.
						request.parse(requestBuffer.toString(),
								null, requestBuffer.length());
						// Any piece that contains "200" anywhere, not only in a status line,
						// refreshes the activity time.
						if (requestBuffer.toString().contains("200")) {
							lastActiveTime = System.currentTimeMillis();
						}
						String contentLengthHeader = request
								.getHeader("Content-Length");
						if (request.getMethod() != null) {
							// A non-numeric header throws NumberFormatException, and the outer
							// catch drops the rest of this read. The body is the text between the
							// first and second blank line of the piece.
							if (contentLengthHeader != null && Integer.parseInt(contentLengthHeader.trim()) != 0) {
								boolean hasBody = requestBuffer.toString()
										.contains("\r\n\r\n");
								Logger.debug("", "sll: isbord =" + hasBody);
								if (hasBody) {
									this.body = data.split("\r\n\r\n")[1];
								}

							}
							// A null result means no reply at all for this piece; handlers return
							// null when a required body is missing.
							response = handleRequest(request);
							if (response != null) {
								Logger.debug("HTTPResponder", "reponse ===== "
										+ response.getContent());
								try {
									// A failed write is only logged; the loop keeps reading, and a
									// closed stream is detected by the next read.
									this.outputStream
											.write(response
													.getContent().getBytes());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
					}

				}

			} catch (Exception e) {
			}
		} while ((len != -1) && (this.running));
		// Cleanup runs only when the connection itself ended, not when the loop stopped for
		// another reason.
		if (len == -1) {
			try {
				if (this.socket != null) {
					this.socket.close();
					this.socket = null;
				}
				// The reverse socket may be this same socket if /reverse arrived on this
				// connection; closing an already closed Socket has no effect.
				if (this.playState.clientSocket != null) {
					this.playState.clientSocket.close();
					this.playState.clientSocket = null;
				}
				if (this.inputStream != null) {
					this.inputStream.close();
					this.inputStream = null;
				}
				if (this.outputStream != null) {
					this.outputStream.close();
					this.outputStream = null;
				}
				// backgroundPlay is set by POST /BackgroundPlay; only when it is false does a
				// disconnect stop video and stream playback.
				if (!this.playState.backgroundPlay) {
					Intent intent = new Intent(
							"com.hpplay.happyplay.aw.STOP_MOLIVIDEO");
					this.context.sendBroadcast(intent);
					this.context
							.sendBroadcast(new Intent(
									"com.hpplay.happyplay.aw.RTMP_STOP"));
				}
				// The destroy broadcast is sent on every disconnect, whatever the backgroundPlay
				// setting.
				Intent destroyIntent = new Intent(
						"com.hpplay.happyplay.aw.DEVICE_ONDESTROY");
				this.context.sendBroadcast(destroyIntent);
				this.playState.connected = false;
				this.playState.deviceNameSent = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unregistration happens on both normal and error exits, matching the registration made in
		// the constructor.
		if (this.receiverRegistered) {
			this.receiverRegistered = true;
			this.context.unregisterReceiver(this.stopReceiver);
		}
		Logger.info("HTTPResponder", "destroy!");
	}

	/**
	 * Dispatch uses substring tests on the method and path, so the first matching branch wins and
	 * order matters. "/FpsShow" excludes "/FpsShow_status", "/app_yaokong_info" is tested before
	 * "/app_yaokong", and the "/scrub?..." forms come before the bare "/scrub". Empty branches and
	 * unknown paths fall through to null, so no reply is written.
	 */
	private HttpRequestBuilder handleRequest(HttpRequest request) {
		String method = request.getMethod();
		Logger.info("HTTPResponder", "REQ=" + method);
		if (method == null) {
			Logger.info("HTTPResponder", "Error With Null Pointer");
			return null;
		}
		String content;
		if (method.contains("GET")) {
			if (request.getPath().contains("/server-info")) {
				this.playState.newClientVersion = false;
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				// A fixed capability plist; its values are returned as written and are not taken
				// from the request.
				content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
						+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n"
						+ "<plist version=\"1.0\">\r\n"
						+ "<dict>\r\n"
						+ "	<key>deviceid</key>\r\n"
						+ "	<string>58:55:CA:1A:E2:88</string>\r\n"
						+ "	<key>feature</key>\r\n"
						+ "	<integer>0x4A7FFFF7,0xE</integer>\r\n"
						+ "	<key>model</key>\r\n"
						+ "	<string>HappyCast3,1</string>\r\n"
						+ "	<key>protovers</key>\r\n"
						+ "	<string>1.0</string>\r\n"
						+ "	<key>srcvers</key>\r\n"
						+ "	<string>220.68</string>\r\n"
						+ "</dict>\r\n" + "</plist>\r\n";
				response
						.appendHeader("ResponseEvent", "server-info");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Type",
						"text/x-apple-plist+xml");
				// content is plain ASCII, so its character count equals the byte count written.
				response.appendHeader("Content-Length", ""
						+ content.length());
				response.endHeaders();
				response.appendRaw(content);
				String name = request
						.getHeader("Mobile-Devices-Name");
				// Overwritten on every server-info call, including with null when the header is
				// absent.
				deviceName = name;
				// Both branches broadcast DEVICE_NAME; a missing header sends an empty name, so
				// listeners always get the extra.
				if (name != null) {
					Intent intent = new Intent(
							"com.hpplay.happyplay.aw.DEVICE_NAME");
					Bundle bundle = new Bundle();
					bundle.putString("DEVICE_NAME", deviceName + "");
					intent.putExtras(bundle);
					this.context.sendBroadcast(intent);
					this.playState.deviceNameSent = true;
				} else {
					Intent intent = new Intent(
							"com.hpplay.happyplay.aw.DEVICE_NAME");
					Bundle bundle = new Bundle();
					bundle.putString("DEVICE_NAME", "");
					intent.putExtras(bundle);
					this.context.sendBroadcast(intent);
					this.playState.deviceNameSent = true;
				}
				// Marks the session connected; run clears this flag, along with deviceNameSent,
				// when the socket closes.
				this.playState.connected = true;
				return response;

			} else if (request.getPath().contains("/preemptionconnection")) {

			} else if (request.getPath().contains("/scrub")) {
				// Reports the session's received-frame and dropped-frame counters, each divided by
				// 1000, as "duration" and "position" lines.
				content = "duration: " + this.playState.getReceivedFrames()
						/ 1000 + "\r\n" + "position: "
						+ this.playState.getDroppedFrames() / 1000
						+ "\r\n";
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response
						.appendHeader("ResponseEvent", "scrub");

				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Type",
						"text/x-apple-plist+xml");
				response.appendHeader("Content-Length", content
						.length() + "");
				response.endHeaders();
				response.appendRaw(content);
				return response;
			} else if (request.getPath().contains("/app_scrub")) {
			}
		} else if (method.contains("POST")) {
			if (request.getPath().contains("/reverse")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 101 Switching Protocaols");
				response.appendHeader("ResponseEvent",
						"reverse");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Upgrade", "PTTH/1.0");
				response.appendHeader("Connection", "Upgrade");
				// This socket becomes the session's clientSocket, which run closes on disconnect.
				this.playState.clientSocket = this.socket;
				lastActiveTime = System.currentTimeMillis();
				// Cancelling the old task and timer first keeps a single heartbeat running per
				// responder even if /reverse is repeated.
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				timerTask = new HeartbeatTask(this);
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				timer = new Timer();
				// The HeartbeatTask gets this responder; it first runs after 100 ms and then every
				// 2000 ms until the timer is cancelled.
				timer.schedule(timerTask, 100, 2000);
				return response;

			} else if (request.getPath().contains("/sendAppVersion")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"sendAppVersion");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");

				String path = request.getPath();
				// The version is the text after the first "=". Example: "1.3.3" gives 1*100 + 3*10
				// + 3 = 133, so newClientVersion becomes true; "1.2.9" gives 129 and false. Fewer
				// than three numeric parts throw, which run catches, and no reply is sent.
				String versionStr = path.split("=")[1];

				String[] versionParts =versionStr.split("\\.");
				int mversion=Integer.parseInt(versionParts[0])*100+Integer.parseInt(versionParts[1])*10+Integer.parseInt(versionParts[2]);
				Logger.info("HTTPResponder","****mversion="+mversion);
				if(mversion>=133){
					this.playState.newClientVersion=true;
				}else{
					this.playState.newClientVersion=false;
				}

				return response;

			} else if (request.getPath().contains("/disconnectAirPlay?systemVersion=")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"disconnectAirPlay");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");

				Logger.info("HTTPResponder","/disconnectAirPlay?systemVersion="+request.getPath());
				// Only the major part counts. Example: "systemVersion=10.2" gives 10 and a forced
				// mirror stop. "9.3" gives 9 and instead restarts the service discovery
				// broadcasts, which are prefixed with this package name.
				int mversion=Integer.parseInt(request.getPath().split("=")[1].split("\\.")[0]);
				Logger.info("HTTPResponder","****mversion="+mversion);
				if(mversion>=10){
					context.sendBroadcast(new Intent("com.hpplaysdk.happyplay.MIRROR_FORCE_STOP"));
				}else{
					this.context.sendBroadcast(new Intent(this.context.getPackageName()+ "com.hpplaysdk.jmdns.STOP"));
					try {
						// This sleep blocks the connection's read thread for two seconds before
						// the START broadcast and before the reply is sent.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.context.sendBroadcast(new Intent(this.context.getPackageName()+ "com.hpplaysdk.jmdns.START"));
				}

				return response;

			} else if (request.getPath().contains("/add_volume")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"system_volume_add");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				Intent intent = new Intent(
						"com.hpplay.happyplay.aw.VOLUME_ADD");
				this.context.sendBroadcast(intent);
				return response;
			} else if (request.getPath().contains("/sub_volume")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"system_volume_sub");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				Intent intent = new Intent(
						"com.hpplay.happyplay.aw.VOLUME_SUB");
				this.context.sendBroadcast(intent);
				return response;
			} else if (request.getPath()
					.contains("/system_volume")) {
				// Reports the maximum and current volume of STREAM_MUSIC in "name: value" lines.
				AudioManager audioManager = (AudioManager) this.context
						.getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				content = "volumemax: " + maxVolume + "\r\n" + "currentvolume: " + currentVolume
						+ "\r\n";
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"system_volume");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Type",
						"text/parameters");
				response.appendHeader("Content-Length", content
						.length() + "");
				response.endHeaders();
				response.appendRaw(content);
				return response;
			} else if (request.getPath()
					.contains("/BackgroundPlay")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 101 Switching Protocaols");
				response.appendHeader("ResponseEvent",
						"BackgroundPlay");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Upgrade", "PTTH/1.0");
				response.appendHeader("Connection", "Upgrade");
				Logger.info("HTTPResponder","**************="+request.getHeader("BackgroundPlay"));
				// A missing BackgroundPlay header throws here, so no reply is sent. Any value
				// other than exactly "No" enables background play.
				if (request.getHeader("BackgroundPlay").equals("No")) {
					this.playState.backgroundPlay=false;
				} else {
					this.playState.backgroundPlay=true;
				}
				return response;
			} else if (request.getPath()
					.contains("/FpsShow") && !request.getPath().contains("/FpsShow_status")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 101 Switching Protocaols");
				response.appendHeader("ResponseEvent",
						"FpsShow");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Upgrade", "PTTH/1.0");
				response.appendHeader("Connection", "Upgrade");
				Logger.info("HTTPResponder","**************="+request.getHeader("FpsShow"));
				// A header value of exactly "1" shows the rate overlay; anything else hides it,
				// while a missing header throws and no reply is sent.
				if (request.getHeader("FpsShow").equals("1")) {
					this.context.sendBroadcast(new Intent("com.hpplay.jartest.setshowrate"));
				} else {
					this.context.sendBroadcast(new Intent("com.hpplay.jartest.sethiderate"));
				}
				return response;
			} else if (request.getPath()
					.contains("/FpsShow_status")) {
				// Reads the stored overlay setting, default false, and returns it in the
				// ResponseFpsEvent header rather than in a body.
				Boolean isshow = this.prefs.getBoolean("happyplay_is_show_fps", false);
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 101 Switching Protocaols");
				response.appendHeader("ResponseFpsEvent",isshow?"true":"false" );
				response.appendHeader("Date", httpDate());
				response.appendHeader("Upgrade", "PTTH/1.0");
				response.appendHeader("Connection", "Upgrade");
				Logger.info("HTTPResponder","******getBoolean(Constant.RATESTATUS********="+isshow);
				return response;
			} else if (request.getPath().contains("/play")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent", "play");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				Logger.info("HTTPResponder","/play="+this.body);
				// Without a body nothing is played and no reply is sent; playVideo sleeps for a
				// second before this reply is written.
				if (this.body != null) {
					playVideo(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains("/stop")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent", "stop");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.RTMP_STOP"));
				// Analytics and the report are skipped only when AppConfig.channel matches the
				// excluded channel name.
				if (!AppConfig.channel.equals("letv")) {
					HashMap params = new HashMap();
					params.put(
							"LELINK_TIME",
							(System.currentTimeMillis() / 1000L - this.playState.playStartTime)
									+ "");
					MobclickAgent.onEvent(this.context, "LELINK_Stop",
							params);
					ReportManager reportManager = ReportManager
							.getInstance();
					long duration = System.currentTimeMillis() / 1000L
							- this.playState.playStartTime;
					reportManager.writeEvent("lelink",
							"Stop", "", "", "", duration, this.playState.sessionId, 0,
							this.playState.reportFlag, 0, 0, 0, 0);
				}
				return response;
			} else if (request.getPath().contains(
					"/app_play_url")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_play_url");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				if (this.body != null) {
					handleJsonPacket(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_yaokong_info")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				// The ResponseEvent value itself carries the yes/no answer and the device model;
				// there is no body.
				if (isAppInstalled("com.hpplay.remotecontal")) {
					response.appendHeader(
							"ResponseEvent",
							"app_yaokong?value=yes&model=" + Build.MODEL);
				} else {
					response.appendHeader(
							"ResponseEvent",
							"app_yaokong?value=no&model=" + Build.MODEL);
				}
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_yaokong")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_yaokong_2.0");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				if (this.body != null) {
					try {
						// The keycode string is forwarded unchanged; bad JSON only skips the
						// broadcast, and the reply is still sent.
						JSONObject json = new JSONObject(this.body);
						String keycode = json.getString("keycode");

						Intent intent = new Intent("com.hpplay.keyevent");
						intent.putExtra("keycode", keycode);
						this.context.sendBroadcast(intent);
					} catch (Exception e) {
					}
				} else {
					return null;
				}
				return response;
			} else if (request.getPath()
					.contains("/app_danmu_hide")) {
				this.context
						.sendBroadcast(new Intent(
								"com.hpplay.happyplay.aw.DANMU_HIDE"));
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_hide");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath()
					.contains("/app_danmu_show")) {
				this.context
						.sendBroadcast(new Intent(
								"com.hpplay.happyplay.aw.DANMU_SHOW"));
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_show");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath()
					.contains("/app_danmu_pause")) {
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.DANMU_PAUSE"));
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_pause");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_resume")) {
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.DANMU_RESUME"));
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_resume");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_speed")) {
				if (this.body != null) {
					try {
						JSONObject json = new JSONObject(this.body);
						// The integer speed is widened to float, so receivers get a float extra.
						float f = json.getInt("speed");
						Intent intent = new Intent(
								"com.hpplay.happyplay.aw.DANMU_SPEED");
						intent.putExtra("speed", f);
						this.context.sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_speed");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_overtext")) {
				if (this.body != null) {
					try {
						JSONObject json = new JSONObject(this.body);
						boolean overtext = json.getBoolean("overtext");
						Intent intent = new Intent(
								"com.hpplay.happyplay.aw.DANMU_OVERTEXT");
						intent.putExtra("overtext", overtext);
						this.context.sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"valuapp_danmu_overtext");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_maxlines")) {
				if (this.body != null) {
					try {
						JSONObject json = new JSONObject(
								this.body);
						int maxlines = json
								.getInt("maxlines");

						Intent intent = new Intent(
								"com.hpplay.happyplay.aw.DANMU_MAXLINES");
						intent.putExtra("maxlines", maxlines);
						this.context.sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_maxlines");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_isbottom")) {
				if (this.body != null) {
					try {
						JSONObject json = new JSONObject(this.body);
						boolean isbottom = json.getBoolean("isbottom");
						Intent intent = new Intent(
								"com.hpplay.happyplay.aw.DANMU_ISBOTTOM");
						intent.putExtra("isbottom", isbottom);
						this.context.sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_isbottom");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_sendtext")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_sendtext");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				if (this.body != null) {
					// The raw body is stored on the singleton and the broadcast carries no extras,
					// so receivers read the text from danmuText.
					AirPlaySession.getInstance().danmuText = this.body;
					Intent intent = new Intent(
							"com.hpplay.happyplay.aw.DANMU_SENDTEXT");
					this.context.sendBroadcast(intent);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_sendusermsg")) {
				// All twelve keys are required; one missing or non-integer key throws
				// JSONException, nothing is broadcast, and the reply is still sent.
				if (this.body != null) {
					try {
						JSONObject json = new JSONObject(this.body);
						String text = json.getString("content");
						int type = json.getInt("type");
						int padding = json.getInt("padding");
						int delaytime = json.getInt("delaytime");
						int textsize = json.getInt("fontsize");
						int color = json.getInt("fontcolor");
						int ShadowColor = json
								.getInt("shadowcolor");
						int underlineColor = json
								.getInt("underlincolor");
						int borderColor = json
								.getInt("bordercolor");
						int userid = json.getInt("userid");
						int danmakuid = json.getInt("danmukuid");
						int aplha = json.getInt("aplha");
						Intent intent = new Intent(
								"com.hpplay.happyplay.aw.DANMU_SENDTEXTLIVE");
						intent.putExtra("text", text);
						intent.putExtra("type", type);
						intent.putExtra("padding", padding);
						intent.putExtra("delaytime", delaytime);
						intent.putExtra("textsize", textsize);
						intent.putExtra("color", color);
						intent.putExtra("ShadowColor", ShadowColor);
						intent.putExtra("underlineColor", underlineColor);
						intent.putExtra("borderColor", borderColor);
						intent.putExtra("userid", userid);
						intent.putExtra("danmakuid", danmakuid);
						intent.putExtra("aplha", aplha);
						this.context.sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_sendtextlive");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_sendpic_text")) {
				Intent intent = new Intent(
						"com.hpplay.happyplay.aw.DANMU_SENDPIC_TEXT");
				// The extras are constant strings, not request data.
				String text = "value";
				String pic = "pic";
				intent.putExtra("text", text);
				intent.putExtra("pic", pic);
				this.context.sendBroadcast(intent);
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_sendpic_text");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_danmu_send_timer")) {
				Intent intent = new Intent(
						"com.hpplay.happyplay.aw.DANMU_SENDTIMER");
				String text = "value";
				intent.putExtra("timer", text);
				this.context.sendBroadcast(intent);
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_danmu_send_timer");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains(
					"/app_rate?value=1.000000")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_rate?value=1.000000");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				// The broadcast goes out before the body check, so a request without a body still
				// triggers playback but gets no reply; the same order applies to the pause, stop,
				// next and previous branches.
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.LINK_PLAY"));
				if (this.body != null) {
					handleRateControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_rate?value=0.000000")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_rate?value=0.000000");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.LINK_PASUE"));
				if (this.body != null) {
					handleRateControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_stop")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_stop");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.LINK_STOP"));
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_next")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_next");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.LINK_NEXT"));
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_prev")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"app_prev");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent(
						"com.hpplay.happyplay.aw.LINK_PREV"));
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_scrub?switchvd=")) {
				Logger.info("HTTPResponder", "/app_switchvd=" + request.getPath());
				String switchStr = request.getPath();
				String para_value_str = switchStr.split("=")[1];
				// The integer after the first "=" is stored; for example "switchvd=2" gives 2. A
				// non-numeric value throws before the broadcast, and no reply is sent.
				this.playState.switchVd = Integer.parseInt(para_value_str);
				Logger.info("HTTPResponder","****mPlaybackValue.mSwitchVd="+this.playState.switchVd);
				HttpRequestBuilder response = new HttpRequestBuilder("HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent","app_switchvd=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_SWITCHVD"));
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;

			} else if (request.getPath().contains(
					"/rate?value=1.000000")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"rate?value=1.000000");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context
						.sendBroadcast(new Intent("com.hpplay.happyplay.aw.RTMP_PLAY"));
				return response;
			} else if (request.getPath().contains(
					"/rate?value=0.000000")) {
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"rate?value=0.000000");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				this.context
						.sendBroadcast(new Intent("com.hpplay.happyplay.aw.RTMP_PASUE"));
				return response;
			} else if (request.getPath().contains(
					"/app_scrub?volume=")) {
				Logger.info("HTTPResponder",
						"/scrub?position=" + request.getPath());
				String positionStr = request.getPath();
				String para_value_str = positionStr.split("=")[1];
				// The stored volume is what the LINK_VOLUME broadcast refers to, since that Intent
				// has no extras.
				this.playState.volume = Integer.parseInt(para_value_str);
				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_VOLUME"));
				HttpRequestBuilder response = new HttpRequestBuilder("HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent","app_volume=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains(
					"/app_scrub?playindex=")) {
				Logger.info("HTTPResponder","/app_scrub?playIndex=" + request.getPath());
				String playindexStr = request.getPath();
				String para_value_str = playindexStr.split("=")[1];
				// The play index is parsed and stored before the broadcast, so receivers read it
				// from the session.
				this.playState.playIndex = Integer.parseInt(para_value_str);
				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_PLAYINDEX"));
				HttpRequestBuilder response = new HttpRequestBuilder("HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent","app_playindex=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains("/scrub?volume=")) {
				String volumeStr = request.getPath();
				String para_value_str = volumeStr.split("=")[1];
				this.playState.volume = Integer.parseInt(para_value_str);
				Logger.info("HTTPResponder","mPlaybackValue.mVolume="+ this.playState.volume);
				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.VIDEO_VOLUME"));
				Intent intent = new Intent("com.hpplay.happyplay.aw.RTMP_VOLUME");
				this.context.sendBroadcast(intent);
				SharedPreferences.Editor editor = this.prefs.edit();
				// The volume is persisted synchronously with commit, so it is saved before the
				// reply is written.
				editor.putInt("happycast_videomvolume",
						this.playState.volume);
				editor.commit();
				editor.clear();
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"scrub?volume=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains("/app_scrub?position=")) {
				String positionStr = request.getPath();
				String para_value_str = positionStr.split("=")[1];
				// The position goes on the session for LINK_SEEK receivers; unlike
				// /scrub?position= below, it is not persisted.
				this.playState.position = Integer.parseInt(para_value_str);
				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_SEEK"));
				HttpRequestBuilder response = new HttpRequestBuilder("HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent","app_position=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length","0");
				if (this.body != null) {
					handleAppControl(this.body);
				} else {
					return null;
				}
				return response;
			} else if (request.getPath().contains("/scrub?position=")) {
				String path = request.getPath();
				String positionStr = path.split("=")[1];
				this.playState.position = Integer.parseInt(positionStr);

				this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.RTMP_SEEK"));

				SharedPreferences.Editor editor = this.prefs.edit();
				// The seek position is stored in preferences as well as on the session, so it
				// survives this connection.
				editor.putInt("happycast_videoseek",
						this.playState.position);
				editor.commit();
				editor.clear();
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response.appendHeader("ResponseEvent",
						"scrub?position=");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Length", "0");
				return response;
			} else if (request.getPath().contains("/scrub")) {
				// Same report as the GET /scrub branch, but with Content-Type text/parameters.
				content = "duration: " + this.playState.getReceivedFrames()
						/ 1000 + "\r\n" + "position: "
						+ this.playState.getDroppedFrames() / 1000
						+ "\r\n";
				HttpRequestBuilder response = new HttpRequestBuilder(
						"HTTP/1.1 200 OK");
				response
						.appendHeader("ResponseEvent", "scrub");
				response.appendHeader("Date", httpDate());
				response.appendHeader("Content-Type",
						"text/parameters");
				response.appendHeader("Content-Length", content
						.length() + "");
				response.endHeaders();
				response.appendRaw(content);
				return response;
			}
		}
		return null;

	}

	/**
	 * source is stored before the logging; getString throws when a key is missing, so a body with
	 * only "source" still updates the session.
	 */
	private void handleAppControl(String data) {
		try {
			JSONObject json = new JSONObject(data);
			this.playState.source = json.getString("source");
			Logger.info("HTTPResponder","***"+ json.getString("source"));
			Logger.info("HTTPResponder","***"+ json.getString("para"));
			Logger.info("HTTPResponder","***"+ json.getString("para_value"));
			Logger.info("HTTPResponder","***"+ json.getString("para_type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as handleAppControl except that "para_type" is not read, so rate bodies do not need
	 * that key.
	 */
	private void handleRateControl(String data) {
		try {
			JSONObject json = new JSONObject(data);
			this.playState.source = json.getString("source");
			Logger.info("HTTPResponder","***"+ json.getString("source"));
			Logger.info("HTTPResponder","***"+ json.getString("para"));
			Logger.info("HTTPResponder","***"+ json.getString("para_value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects "Name: value" lines from the body; the first two matches are taken as the play URL
	 * and the start time. Example: "Content-Location: <url>\r\nStart-Position: 0.0\r\n" gives the
	 * URL and "0.0". Fewer than two matches throw in elementAt after playRequested is already set,
	 * and no reply is sent.
	 */
	private void playVideo(String data) {
		Matcher matcher = Pattern.compile(
				"^([\\w-]+):\\W(.+)\r\n", Pattern.MULTILINE).matcher(data);
		Vector names = new Vector();
		Vector values = new Vector();
		while (matcher.find()) {
			names.add(matcher.group(1));
			values.add(matcher.group(2));
			Logger.info("HTTPResponder", matcher.group(1)+ "="+ matcher.group(2));
		}
		this.playState.playRequested = true;
		Logger.info("HTTPResponder", "**start VideoPlayerActivity");
		this.context
				.sendBroadcast(new Intent("com.hpplay.happyplay.aw.STOP_VDIEOVIEW"));
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.playState.videoStarted = true;
		this.playState.videoPlayUrl = ((String) values
				.elementAt(0));
		this.playState.videoPlayStartTime = ((String) values
				.elementAt(1));
		this.playState.playRequestTime = System.currentTimeMillis();
		byte[] adConfigBytes = intToBytes(this.playState.adFlags);
		byte[] adSwitchBytes = intToBytes(this.playState.adTypeFlags);
		// Byte 3 of the big-endian array is the lowest byte. Example: adFlags 0x0C gives byte
		// 0x0C, and 0x0C & 0x4 == 4, so with openAd set and bit 0x1 set in adTypeFlags the ad
		// screen opens instead of the player.
		if ((this.playState.openAd) && ((adConfigBytes[3] & 0x4) == 4)
				&& ((adSwitchBytes[3] & 0x1) == 1)) {
			Intent intent = new Intent();
			intent.setClass(this.context,
					AdActivity.class);
			intent.putExtra("SESSIONID", "");
			intent.putExtra("playurl", "");
			intent.putExtra("starttime", "");
			intent.putExtra("TYPE", "LELINK");
			intent.putExtra("ClientName", "");
			intent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.context
					.startActivity(intent);
		} else {
			Intent intent = new Intent(
					"com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY");
			this.context.sendBroadcast(intent);
		}
		if (!AppConfig.channel.equals("letv")) {
			HashMap params = new HashMap();
			params.put("LELINK_URL", this.playState.videoPlayUrl);
			MobclickAgent.onEvent(this.context, "LELINK_Play",
					params);
		}
		Random random = new Random();
		// A random id from 0 to 999999998 that links this play report with the stop report sent
		// later by /stop.
		this.playState.sessionId = random
				.nextInt(999999999);
		ReportManager reportManager = ReportManager.getInstance();
		reportManager.writeEvent("lelink",
				"play", this.playState.videoPlayUrl, "", "", 0L,
				this.playState.sessionId, 0, this.playState.reportFlag, 0, 0, 0, 0);

		// Stored in seconds, which is the unit /stop subtracts from.
		this.playState.playStartTime =System.currentTimeMillis() / 1000L;
	}

	/**
	 * source, type and action are set first, then the three parallel lists are cleared and
	 * refilled so that index i of each describes the same parameter. The LINK_THREE broadcast and
	 * linkPacketReceived happen only after every item has parsed; an error partway leaves partial
	 * lists and sends no broadcast.
	 */
	private void handleJsonPacket(String data) {
		Logger.info("HTTPResponder", "***JsonPacket");
		try {
			JSONObject json = new JSONObject(data);
			this.playState.source = json
					.getString("source");
			this.playState.linkType = json.getString("type");
			this.playState.linkAction = json.getString("action");
			JSONArray list = json.getJSONArray("list");
			this.playState.paraNames.clear();
			this.playState.paraTypes.clear();
			this.playState.paraValues.clear();
			for (int i = 0;; i++) {
				if (i >= list.length()) {
					this.playState.linkPacketReceived = true;
					this.context.sendBroadcast(new Intent("com.hpplay.happyplay.aw.LINK_THREE"));
					break;
				}
				JSONObject item = list.getJSONObject(i);
				this.playState.paraNames.add(item.getString("para_name"));
				this.playState.paraTypes.add(item.getString("para_type"));
				this.playState.paraValues.add(item.getString("para_value"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The field initializer runs before the constructor body, so the receiver exists when the
	 * constructor registers it.
	 */
	private BroadcastReceiver stopReceiver = new ControlActionReceiver(this);

	/**
	 * Formats the current time as an HTTP date header in GMT with English day and month names; a
	 * new formatter is built on each call, so responder threads never share one.
	 */
	static String httpDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(new Date());
	}

	/**
	 * 检测某个应用是否安装
	 */
	private boolean isAppInstalled(String packageName) {
		// Linear, case-insensitive scan of every installed package; it returns false when nothing
		// matches.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); ++i) {
			if (packages.get(i).packageName.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将int转为高字节在前，低字节在后的byte数组
	 */
	private static byte[] intToBytes(int n) {
		// Example: 0x01020304 gives {1, 2, 3, 4}; the cast keeps only the low 8 bits of each
		// shift.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (n >> (24 - i * 8));
		}
		return b;
	}
}
