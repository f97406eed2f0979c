/*
 * Holds string constants shared across the package: intent action names for daemon control and
 * status, update results, playback commands and queries, service discovery, mirroring, and photo
 * and music events. It also holds two data-file paths and two username and realm pairs. Every one
 * is a static final String literal, so the compiler copies its value into each class that uses it.
 * Changing a value therefore means rebuilding every user, and a sender and a receiver match only
 * when they use the same string.
 */
package com.hpplay.happyplay;

public class mainConst {
  	/**
  	 * Daemon start, stop and restart share the com.hpplaysdk prefix, unlike daemonStatus and
  	 * daemonQuery below, which use com.hpplay.
  	 */
  	public final static String daemonStart = "com.hpplaysdk.happyplay.StartDaemon";
  	public final static String daemonStop = "com.hpplaysdk.happyplay.StopDaemon";
  	public final static String daemonRestart = "com.hpplaysdk.happyplay.RestartDaemon";
	/**
	 * DaemonQueryReceiver answers daemonQuery by broadcasting daemonStatus with a STATUS extra of
	 * true, and treats any daemonStatus it receives as a sign that the network is ready.
	 */
	public final static String daemonStatus = "com.hpplay.happyplay.daemonStatus";
	public final static String daemonQuery = "com.hpplay.happyplay.daemonQuery";
	public final static String  NEW_VERSION = "com.hpplaysdk.happyplay.NEW_VERSION";
	public final static String  NONE_NEW_VERSION = "com.hpplaysdk.happyplay.NONE_NEW_VERSION";
	public final static String  UPDATE_FAILED = "com.hpplaysdk.happyplay.UPDATE_FAILED";

	/**
	 * Playback-control actions, each a distinct string under com.hpplaysdk.happyplay.
	 */
	public final static String  NOT_SUPPORT = "com.hpplaysdk.happyplay.NOT_SUPPORT";
	public final static String  WAIT = "com.hpplaysdk.happyplay.WAIT";
	public final static String  READY = "com.hpplaysdk.happyplay.READY";
	public final static String  PLAY = "com.hpplaysdk.happyplay.PLAY";
	public final static String  PAUSE = "com.hpplaysdk.happyplay.PAUSE";
	public final static String  STOP = "com.hpplaysdk.happyplay.STOP";
	public final static String  SEEK = "com.hpplaysdk.happyplay.SEEK";
	public final static String  VOLUME = "com.hpplaysdk.happyplay.VOLUME";
	public final static String  MUTE = "com.hpplaysdk.happyplay.MUTE";
	/**
	 * The two query actions differ only in the protocol word.
	 */
	public final static String QUERY_AIRPLAY_STATUS = "com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS";
	public final static String QUERY_DLNA_STATUS = "com.hpplaysdk.happyplay.QUERY_DLNA_STATUS";
	/**
	 * These use their own com.hpplaysdk.jmdns segment, as do JMDNS_REPUBLSH and JMDNS_REMOVE
	 * further down.
	 */
	public final static String  JMDNS_START = "com.hpplaysdk.jmdns.START";
	public final static String  JMDNS_STOP = "com.hpplaysdk.jmdns.STOP";
	public final static String  JMDNS_NEW_PORT = "com.hpplaysdk.jmdns.NEWPORT";
	/**
	 * CHANGE_NAME sits under a devicename segment, while the actions after it, up to SHOW_GDINFO,
	 * sit directly under com.hpplaysdk.
	 */
	public final static String  CHANGE_NAME = "com.hpplaysdk.devicename.CHANGED";
	public final static String  DETECT_SERVER = "com.hpplaysdk.DETECT_SERVER";
	public final static String  SERVER_OFFLINE = "com.hpplaysdk.SERVER_OFFLINE";
	public final static String  WIFI_DISABLE = "com.hpplaysdk.WIFI_DISABLE";
	public final static String  LOW_MEMORY = "com.hpplaysdk.LOW_MEMORY";
	public final static String  JMDNS_REPUBLSH = "com.hpplaysdk.jmdns.REPUBLSH";
	public final static String  JMDNS_REMOVE = "com.hpplaysdk.jmdns.REOVE";
	public final static String  SYNC_TO_DEVICE = "com.hpplaysdk.SYNC_TO_DEVICE";
	public final static String  RESTART_BONJOUR = "com.hpplaysdk.RESTART_BONJOUR";
	public final static String  SHOW_GDINFO = "com.hpplaysdk.SHOW_GDINFO";
	
	/**
	 * Photo actions under com.hpplaysdk.photo; the two stop-by-user actions differ only in their
	 * AIRPLAY_ or DLNA_ prefix.
	 */
	public final static String C_IMAGE = "com.hpplaysdk.photo.C_IMAGE";
	public final static String P_IMAGE = "com.hpplaysdk.photo.P_IMAGE";
	public final static String N_IMAGE = "com.hpplaysdk.photo.N_IMAGE";
	public final static String  STOP_SLIDER = "com.hpplaysdk.photo.STOP_SLIDER";
	public final static String  AIRPLAY_STOP_SLIDER_BY_USER = "com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER";
	public final static String  DLNA_STOP_SLIDER_BY_USER = "com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER";
	/**
	 * Music actions under com.hpplaysdk.music, in two groups by constant prefix; each value ends
	 * with its own constant name.
	 */
	public final static String  AIRPLAY_STOP_MUSIC  = "com.hpplaysdk.music.AIRPLAY_STOP_MUSIC";
	public final static String  AIRPLAY_START_MUSIC = "com.hpplaysdk.music.AIRPLAY_START_MUSIC";
	public final static String AIRPLAY_MUSIC_IMAGE = "com.hpplaysdk.music.AIRPLAY_MUSIC_IMAGE";
	public final static String  AIRPLAY_MUSIC_FLUSH = "com.hpplaysdk.music.AIRPLAY_MUSIC_FLUSH";
	public final static String AIRPLAY_MUSIC_DMAP = "com.hpplaysdk.music.AIRPLAY_MUSIC_DMAP";
	public final static String AIRPLAY_MUSIC_PROGRESS = "com.hpplaysdk.music.AIRPLAY_MUSIC_PROGRESS";

	public final static String DLNA_STOP_MUSIC = "com.hpplaysdk.music.DLNA_STOP_MUSIC";
	public final static String DLNA_PAUSE_MUSIC = "com.hpplaysdk.music.DLNA_PAUSE_MUSIC";
	public final static String DLNA_PLAY_MUSIC = "com.hpplaysdk.music.DLNA_PLAY_MUSIC";
	public final static String DLNA_START_MUSIC = "com.hpplaysdk.music.DLNA_START_MUSIC";
	public final static String DLNA_MUSIC_IMAGE = "com.hpplaysdk.music.DLNA_MUSIC_IMAGE";
	public final static String DLNA_MUSIC_META = "com.hpplaysdk.music.DLNA_MUSIC_META";
	public final static String DLNA_SEEK_MUSIC = "com.hpplaysdk.music.DLNA_SEEK_MUSIC";
	public final static String DLNA_VOLUME_MUSIC = "com.hpplaysdk.music.DLNA_VOLUME_MUSIC";
	public final static String DLNA_MUTE_MUSIC = "com.hpplaysdk.music.DLNA_MUTE_MUSIC";
	/**
	 * Absolute paths, one under /mnt/sdcard and one under /mnt/private, both ending in the same
	 * file name, happyplay.dat.
	 */
	public static final String mFile = "/mnt/sdcard/allcast/happyplay.dat";
	public static final String mFile2 = "/mnt/private/mini/happyplay.dat";
	/**
	 * Two username and realm pairs, each using one string as both name and realm.
	 */
	public final static String airplayusername = "AirPlay";
	public final static String airplayrealm = "AirPlay";
	public final static String airtunesusername = "iTunes";
	public final static String airtunesrealm = "iTunes";
	
	/**
	 * REQEUST_STATUS and SCREEN_MIRROR_STATUS add an aw segment that the other happyplay actions
	 * lack.
	 */
	public final static String REQEUST_STATUS = "com.hpplaysdk.happyplay.aw.REQEUST_STATUS";
	/**
	 * DLNA render start, stop and restart follow the same naming pattern as the daemon trio.
	 */
	public final static String DLNA_RENDER_START = "com.hpplaysdk.happyplay.DLNA_RENDER_START";
	public final static String DLNA_RENDER_STOP = "com.hpplaysdk.happyplay.DLNA_RENDER_STOP";
	public final static String DLNA_RENDER_RESTART = "com.hpplaysdk.happyplay.DLNA_RENDER_RESTART";
	/**
	 * Mirroring actions; MIRROR_STOP and MIRROR_END are distinct strings, so a receiver must
	 * register for each one it handles.
	 */
	public final static String MIRROR_START = "com.hpplaysdk.happyplay.MIRROR_START";
	public final static String MIRROR_STOP = "com.hpplaysdk.happyplay.MIRROR_STOP";
	public final static String MIRROR_END = "com.hpplaysdk.happyplay.MIRROR_END";
	public final static String MIRROR_BACK_PRESSED= "com.hpplaysdk.happyplay.MIRROR_BACK_PRESSED";
	public final static String MIRROR_SIZE_CHANGED = "com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED";
	public final static String MIRROR_DISPLAYMODE_CHANGED = "com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED";
	public final static String MIRROR_SIZE_ADJUST = "com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST";
	public final static String SCREEN_MIRROR_STATUS =  "com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS";
	
	
}
