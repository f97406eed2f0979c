/*
 * Dispatches server messages by their what code on the handler's thread: 1 only logs a read
 * timeout, 2 broadcasts that mirroring stopped, 4, 6, 7 and 8 show localized toasts, 5 finishes an
 * AirPlay playback item, and 9 may bring a companion app forward after a quiet period. Case 5
 * reads playerStatus, playerReason and playerSessionId from mainServer, so these must be set
 * before the message is sent. Most replies in case 5 clear statusAcked, send, then sleep in 25 ms
 * steps until the flag turns true or 21 polls pass, blocking this thread meanwhile. Other codes
 * are ignored.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.hpplay.premium.AdActivity;
import com.tencent.stat.StatService;

import java.util.Locale;
import java.util.Properties;

/*
 * 服务端消息的响应处理
 */
final class ServerMessageHandler extends Handler {
	private mainServer server;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object, so handleMessage runs on that thread.
	 */
	ServerMessageHandler(mainServer server) {
		super();
		this.server = server;
	}

	@Override
	public final void handleMessage(Message msg) {
		int i;
		switch (msg.what) {
			case 1:
				// Only logs; no state changes and no broadcasts.
				Logger.error("Server", "Mirror Session Read Data Time Out!");
				break;
			case 2:
				// Tells listeners that mirroring ended: MIRROR_STOP goes first, then
				// SCREEN_MIRROR_STATUS with STATUS set to false.
				Intent stopIntent = new Intent("com.hpplaysdk.happyplay.MIRROR_STOP");
				server.sendBroadcast(stopIntent);

				Intent statusIntent = new Intent("com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS");
				Bundle statusBundle = new Bundle();
				statusBundle.putBoolean("STATUS", false);
				statusIntent.putExtras(statusBundle);
				server.sendBroadcast(statusIntent);
				break;
			case 4:
				// The toast text is picked by the default locale's country: CN gets simplified
				// Chinese, TW traditional Chinese, and every other country, HK included, the
				// English text.
				String country = Locale.getDefault().getCountry();
				if (country.equals("CN"))
					Toast.makeText(server, "暂不支持4K显示模式...", Toast.LENGTH_LONG).show();
				else if (country.equals("TW"))
					Toast.makeText(server, "暫不支持4K顯示模式...", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(server, "4K Mode Not Support!", Toast.LENGTH_LONG).show();
				Logger.error("Server", "4K Mode Not Support!!!");
				break;
			case 5:
				// itemUrl and itemClient stay null unless the playlist branch below removes a
				// pending entry; when they are null, the ENDED reply for a non-external, non-local
				// player carries the reason.
				String itemUrl = null;
				String itemClient = null;
				// The reason code is stored as the session's status before any AirPlay reply is sent.
				if (server.playerReason != null) {
					if (server.playerReason.equalsIgnoreCase(PlaybackState.STOPPED)) {
						server.setSessionStatus(server.playerSessionId, 2);
					} else if (server.playerReason.equalsIgnoreCase(PlaybackState.ENDED)) {
						server.setSessionStatus(server.playerSessionId, 5);
					} else if (server.playerReason.equalsIgnoreCase(PlaybackState.ERROR)) {
						server.setSessionStatus(server.playerSessionId, -1);
					}
				}
				// The playlist advances only when the finished session is the current one
				// (compared case-insensitively) and playerStatus starts with "stopped"; otherwise
				// control goes straight to the replies below.
				if (!server.currentSessionId.equalsIgnoreCase(server.playerSessionId)
						|| !server.playerStatus.startsWith("stopped")) {

				} else {
					i = 0;
					int sessionListSize = server.sessionList.size();

					for (int i1 = 0; i1 < sessionListSize; i1++) {
						if (server.sessionList.get(i1).sessionId.equals(server.playerSessionId)) {
							server.sessionList.get(i1);
							break;
						}
					}
					// The removed entry's url (lowercased) and clientAddress are kept for the ENDED check
					// further down.
					int size = server.pendingEvents.size();
					for (int i1 = 0; i1 < size; i1++) {
						if (server.pendingEvents.get(i1).sessionId
								.equals(server.playerSessionId)) {
							Logger.info("Server",
									server.pendingEvents.get(i1).uuid + " removed");
							itemUrl = server.pendingEvents.get(i1).url.toLowerCase();
							itemClient = server.pendingEvents.get(i1).clientAddress;
							server.pendingEvents.remove(i1);
							break;
						}
					}
					// If entries remain after the finished one is removed, the head of the list
					// becomes the next item: its URL, start position and client address are
					// copied, and the seek position and start offset are reset to 0.
					size = server.pendingEvents.size();
					if (size > 0) {
						Logger.debug("Server", "next playlist item played");
						try {
							try {
								server.playbackService.currentUrl = server.pendingEvents.get(0).url;
								server.playbackService.startTime = server.pendingEvents.get(0).startPosition;
								server.playbackService.clientAddress = server.pendingEvents.get(0).clientAddress;
								server.playbackService.seekPosition = 0;
								server.playbackService.startOffset = 0;
								server.currentSessionId = server.pendingEvents.get(0).sessionId;

							} catch (IndexOutOfBoundsException ev) {
								server.sendStatus(server.playerStatus, PlayerConstants.videoType,
										server.playerReason,
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								return;
							}

							// Records a custom StatService event and begins the videoStart page on
							// each playlist advance.
							Properties prop=new Properties();
							prop.setProperty("start", "AirplayvideoStart");
							StatService.trackCustomKVEvent(server.appContext, "Airplayvideo", prop);
							StatService.trackBeginPage(server.appContext, "videoStart");
							// Set before both start paths below, the ad screen and the direct
							// start.
							server.playbackService.videoPlayRequested = true;
							// Byte index 3 of both flag arrays is tested. The ad screen opens only
							// if bit 0x04 is set in adFlags and bit 0x02 in adTypeFlags, and ads
							// are either not limited or explicitly allowed.
							byte[] adFlagBytes = mainServer.intToBytes(server.playbackService.adFlags);
							byte[] adTypeBytes = mainServer.intToBytes(server.playbackService.adTypeFlags);

							if (server.playbackService.openAd && (adFlagBytes[3] & 0x04) == 0x04 && (adTypeBytes[3] & 0x02) == 0x02 && (server.playbackService.adAndroidOnly == false || server.playbackService.androidClient == true)) {
								// The ad screen gets the session id, URL, start time and AIRPLAY
								// type as extras, and eventListener is pointed at airPlayListener
								// before the activity starts; FLAG_ACTIVITY_NEW_TASK lets it start
								// from a non-Activity context.
								Intent intent = new Intent();
								intent.setClass(server.appContext, AdActivity.class);
								intent.putExtra("SESSIONID", server.currentSessionId);
								intent.putExtra("playurl", server.playbackService.currentUrl);
								intent.putExtra("starttime", server.playbackService.startTime);
								intent.putExtra("TYPE", "AIRPLAY");
								intent.putExtra("ClientName", "");
								server.playbackService.eventListener = server.airPlayListener;
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								server.appContext.startActivity(intent);
							}else {
								// Without an ad, the item goes straight to the control channel
								// with the same URL and start time, and playingUrl records what is
								// now playing.
								server.playbackService.controlChannel.setVideoUrl(server.currentSessionId, server.playbackService.currentUrl, server.playbackService.startTime, "AIRPLAY", "", server.airPlayListener);
								server.playingUrl = server.playbackService.currentUrl;
								server.playbackService.controlChannel.play(server.currentSessionId);
							}
							server.appContext.sendBroadcast(new Intent(
									"com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
							// Returning here skips every reply below, so the client gets no status
							// for the finished item once the next one has started.
							return;
						} catch (NullPointerException ev) {
							ev.printStackTrace();
						}
					}
				}
				// With no reason, or with any reason except ENDED, the current status is sent
				// without a reason; ENDED is answered only by the sequence further down.
				i = 0;
				if (server.playerReason == null) {
					server.playbackService.statusAcked = false;
					server.sendStatus(server.playerStatus, PlayerConstants.videoType,
							null,
							server.getSocketBySession(server.playerSessionId),
							server.playerSessionId);
					// Each poll sleeps 25 ms and stops once i passes 20, so a missing
					// acknowledgement costs about 525 ms.
					while (!server.playbackService.statusAcked) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException ev) {
							ev.printStackTrace();
						}
						i++;
						if (i > 20)
							break;
					}
				} else {
					if (!server.playerReason.equalsIgnoreCase(PlaybackState.ENDED)) {
						server.playbackService.statusAcked = false;
						server.sendStatus(server.playerStatus, PlayerConstants.videoType,
								null,
								server.getSocketBySession(server.playerSessionId),
								server.playerSessionId);
						while (!server.playbackService.statusAcked) {
							try {
								Thread.sleep(25);
							} catch (InterruptedException ev) {
								ev.printStackTrace();
							}
							i++;
							if (i > 20)
								break;
						}
					}
				}
				// Only terminal statuses, compared case-sensitively here, clear the play flags and
				// may send a reason-specific sequence; other statuses end after the reply above.
				if (server.playerStatus.equals(PlaybackState.STOPPED)
						|| server.playerStatus.equals(PlaybackState.ENDED)
						|| server.playerStatus.equals(PlaybackState.ERROR)) {
					{
						// playerState 0 together with both cleared flags marks that no video is
						// pending, whatever the reason.
						server.playbackService.videoPlayRequested = false;
						server.playbackService.playerState = 0;
						server.playbackService.isFirstVideo = false;

						if (server.playerReason != null) {
							if (server.playerReason
									.equalsIgnoreCase(PlaybackState.ENDED)) {
								// ENDED replies in this order: loading, itemPlayedToEnd with the
								// session tag, the final status, itemRemoved, then
								// selectedMediaArrayChanged before and after currentItemChanged;
								// every message except the two selectedMediaArrayChanged waits for
								// its acknowledgement.
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendStatus(PlaybackState.LOADING, PlayerConstants.videoType,
										null,
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendTypeMessage("itemPlayedToEnd",
										server.getSessionTag(server.playerSessionId),
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								i = 0;
								server.playbackService.statusAcked = false;
								// External and local players get the status without a reason, and
								// only through sendStatus.
								if (server.playbackService.externalPlayer || server.playbackService.localPlayer) {
									server.sendStatus(server.playerStatus, PlayerConstants.videoType,
											null,
											server.getSocketBySession(server.playerSessionId),
											server.playerSessionId);
								} else {
									if (itemUrl != null) {
										if ((itemUrl.startsWith("http://"
												+ itemClient))
												&& (itemUrl.endsWith(".mp4") || itemUrl
												.endsWith("mov") || itemUrl
												.endsWith("flv"))) {
											server.sendStatus(server.playerStatus,
													PlayerConstants.videoType,
													null,
													server.getSocketBySession(server.playerSessionId),
													server.playerSessionId);
											server.sendStatusNew(server.playerStatus,
													PlayerConstants.videoType,
													null,
													server.getSocketBySession(server.playerSessionId),
													server.playerSessionId);
										} else {
											server.sendStatus(server.playerStatus,
													PlayerConstants.videoType,
													server.playerReason,
													server.getSocketBySession(server.playerSessionId),
													server.playerSessionId);
											server.sendStatusNew(server.playerStatus,
													PlayerConstants.videoType,
													server.playerReason,
													server.getSocketBySession(server.playerSessionId),
													server.playerSessionId);
										}
									} else {
										server.sendStatus(server.playerStatus,
												PlayerConstants.videoType,
												server.playerReason,
												server.getSocketBySession(server.playerSessionId),
												server.playerSessionId);
										server.sendStatusNew(server.playerStatus,
												PlayerConstants.videoType,
												server.playerReason,
												server.getSocketBySession(server.playerSessionId),
												server.playerSessionId);
									}
								}

								// One wait covers both status sends, because statusAcked was
								// cleared only once before them, so the first acknowledgement to
								// arrive ends it.
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendItemRemovedMessage("itemRemoved",
										server.getSessionTag(server.playerSessionId),
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								server.sendSelectedMediaArrayChanged(server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								i = 0;
								server.playbackService.statusAcked = false;
								// currentItemChanged carries no session tag, unlike
								// itemPlayedToEnd and itemRemoved.
								server.sendTypeMessage("currentItemChanged", null,
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								server.sendSelectedMediaArrayChanged(server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
							} else if (server.playerReason
									.equalsIgnoreCase(PlaybackState.ERROR)) {
								// An ERROR reason reports stopped to the client and then
								// itemRemoved, each awaited; no playlist-change messages follow.
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType,
										null,
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendItemRemovedMessage("itemRemoved",
										server.getSessionTag(server.playerSessionId),
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
							} else if (server.playerReason
									.equalsIgnoreCase(PlaybackState.STOPPED)) {
								// The same two-step reply as for ERROR.
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType,
										null,
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
								i = 0;
								server.playbackService.statusAcked = false;
								server.sendItemRemovedMessage("itemRemoved",
										server.getSessionTag(server.playerSessionId),
										server.getSocketBySession(server.playerSessionId),
										server.playerSessionId);
								while (!server.playbackService.statusAcked) {
									try {
										Thread.sleep(25);
									} catch (InterruptedException ev) {
										ev.printStackTrace();
									}
									i++;
									if (i > 20)
										break;
								}
							}
						}
					}
				}
				break;
			case 6:
				// Here and in cases 7 and 8, CN gets simplified Chinese and both TW and HK get
				// traditional Chinese; all other countries get English.
				String busyCountry = Locale.getDefault().getCountry();
				if (busyCountry.equals("CN"))
					Toast.makeText(server, "亲，您慢点儿...", Toast.LENGTH_LONG).show();
				else if (busyCountry.equals("TW"))
					Toast.makeText(server, "親，您慢點儿...", Toast.LENGTH_LONG).show();
				else if (busyCountry.equals("HK"))
					Toast.makeText(server, "親，您慢點儿...", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(server, "Please Retry Late!", Toast.LENGTH_LONG).show();
				Logger.error("Server", "I am tired,you know!!!");
				break;
			case 7:
				String mirrorCountry = Locale.getDefault().getCountry();
				if (mirrorCountry.equals("CN"))
					Toast.makeText(server, "此平台不支持镜像功能！", Toast.LENGTH_LONG).show();
				else if (mirrorCountry.equals("TW"))
					Toast.makeText(server, "此平臺不支持鏡像功能！", Toast.LENGTH_LONG).show();
				else if (mirrorCountry.equals("HK"))
					Toast.makeText(server, "此平臺不支持鏡像功能！", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(server, "The mirroring function is not supported on this platform!", Toast.LENGTH_LONG).show();
				Logger.error("Server", "The mirroring function is not supported on this platform！!!!");
				break;
			case 8:
				String disconnectCountry = Locale.getDefault().getCountry();
				if (disconnectCountry.equals("CN"))
					Toast.makeText(server, "连接断开，请重新连接", Toast.LENGTH_LONG).show();
				else if ((disconnectCountry.equals("TW"))
						|| (disconnectCountry.equals("HK")))
					Toast.makeText(server, "連接斷開，請重新連接", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(server, "Disconnected,Please Retry", Toast.LENGTH_LONG).show();
				break;
			case 9:
				// Acts only when more than 20 s have passed since the last mirror and more than 10
				// s since the last event; otherwise the message does nothing.
				if (System.currentTimeMillis() - server.playbackService.lastMirrorTime > 20000L
						&& System.currentTimeMillis() - server.lastEventTime > 10000L) {

					// With platformType 1 and a non-empty channel, the aw package is launched if
					// installed, otherwise the game package; failing both, a
					// CHECK_DOWN_COMPLETEAPK broadcast tagged isType Mirror is sent. Any other
					// configuration broadcasts the package name followed by startmainActivity.
					if (AppConfig.platformType == 1 && !AppConfig.channel.equals("")) {
						if (server.hasInstalledPackage("com.hpplay.happyplay.aw")) {
							Intent intent = server.appContext.getPackageManager()
									.getLaunchIntentForPackage("com.hpplay.happyplay.aw");
							if (intent != null) {
								// getLaunchIntentForPackage returns null for a package without a
								// launcher activity, hence the check; CLEAR_TOP with NEW_TASK
								// clears activities above an existing instance and allows the
								// start from the application context.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								server.getApplicationContext().startActivity(intent);
							}
						}else if (server.hasInstalledPackage("com.hpplay.happyplay.game")) {
							Intent intent = server.appContext.getPackageManager()
									.getLaunchIntentForPackage("com.hpplay.happyplay.game");
							if (intent != null) {
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								server.getApplicationContext().startActivity(intent);
							}
						}else {
							if (AppConfig.platformType == 1 && !AppConfig.channel.equals("")) {
								Intent intent = new Intent(
										"com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK");
								Bundle bundle = new Bundle();
								bundle.putString("isType", "Mirror");
								intent.putExtras(bundle);
								server.sendBroadcast(intent);
							}
						}
					}else {
						server.appContext.sendBroadcast(new Intent(server.appContext
								.getPackageName() + "startmainActivity"));
					}
				}
				break;
		}

	}
}
