/*
 * Runs a DLNA media renderer as an Android service: it starts the native renderer through
 * DlnaJniProxy and registers itself with DlnaReflection so that control actions arrive in
 * onActionInvoke. Each action is passed to an onRender method, and each of those drives the shared
 * iControl taken from AirPlaySession, always with the fixed session id "dlna_with_no_session_id".
 * A new media URI is parsed into a DlnaMediaModel and classified as audio, video or image, and a
 * message is posted to mHandler, which starts playback on the main looper. While issend is set,
 * positionEventHandler polls the player once a second and pushes position, transport state and
 * duration back through responseGenaEvent. A second looping handler counts seconds to show and
 * hide a floating window during video playback.
 */
package com.hpplay.dlna;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.Constants;
import com.hpplay.happyplay.OnAirPlayEventListener;
import com.hpplay.happyplay.PlaybackState;
import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.iControl;
import com.hpplay.lelink.FloatWindows;
import com.hpplay.lelink.ReportManager;
import com.hpplay.player.Photo;
import com.hpplay.premium.AdActivity;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * Playback reaches the native renderer in two directions: commands come in through onActionInvoke,
 * and state goes out through DlnaJniProxy.responseGenaEvent.
 */
public class dlnaRender extends Service implements DlnaReflection.ActionReflectionListener
{
	
	final String TAG = "DMR";
	/**
	 * Built during field initialisation with a reference to this service; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private PlaybackReceiver sReceiver=new PlaybackReceiver(this);
	private IntentFilter mFilter = null;
	/**
	 * Guards unRegisterReceivers, so unregisterReceiver runs only after a successful
	 * registerReceivers.
	 */
	private boolean mIsRegister = false;
	private SharedPreferences prefMgr;
	AirPlaySession mPlaybackService;
	/**
	 * Gates the once-a-second position loop. SetAVTransportURI sets it to true and onDestroy
	 * clears it, after which the loop stops re-posting itself.
	 */
	boolean issend=false;
	/**
	 * Holds the CUR_MEDIA_TYPE_* kind of the last URI set through SetAVTransportURI, and is -1
	 * before any.
	 */
	private int mCurMediaInfoType = -1;
	public static final int CUR_MEDIA_TYPE_MUSCI = 1;
	public static final int CUR_MEDIA_TYPE_VIDEO = 2;
	public static final int CUR_MEDIA_TYPE_PICTURE = 3;
	/**
	 * Uses the value 5 so it does not collide with the private values 1 to 4, since all five share
	 * mHandler.
	 */
	public static final int MSG_START_PLAY = 5;
	private DlnaMediaModel mMusicMediaInfo, mVideoMediaInfo, mImageMediaInfo;
	float mStartTime=0;
	/**
	 * Taken from AirPlaySession.controlChannel in onCreate. Every player command in this class
	 * goes through it.
	 */
	iControl callback;
	
	private static final int MSG_START_MUSICPLAY = 1;
	private static final int MSG_START_PICPLAY = 2;
	private static final int MSG_START_VIDOPLAY = 3;
	private static final int MSG_SEND_STOPCMD = 4;
	Context mContext;
	/**
	 * Random token drawn for each SetAVTransportURI and written into both the play report and the
	 * later stop report.
	 */
	private int tokennum = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerReceivers(){
		/*
		 * 注册广播接收器
		 */

		mFilter = new IntentFilter();
		mFilter.addAction("com.hpplaysdk.happyplay.QUERY_DLNA_STATUS");
		mFilter.addAction("com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER");
		mFilter.addAction("com.hpplaysdk.devicename.CHANGED");
		
		// PlaybackReceiver forwards every action to processAction and also restarts the engine on
		// a device-name change.
		registerReceiver(sReceiver, mFilter);
		mIsRegister = true;
	}

	private void unRegisterReceivers(){
		/*
		 * 取消注册广播接收器
		 */
		if (mIsRegister && (sReceiver != null)) {
			unregisterReceiver(sReceiver);
			mIsRegister = false;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		  super.onStartCommand(intent, flags, startId);
		  return START_NOT_STICKY;
	}
	
	/**
	 * Only the STOPPED status has an effect: it resets the floating-window second counter, cancels
	 * its tick and hides the window. The other states and the slider action do nothing.
	 */
	private void processAction(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		if (intent.getAction() == null)
		{
			return;
		}

		String action = intent.getAction();
		Logger.debug(TAG, action);
		
		String status=null;
		if (action.equals("com.hpplaysdk.happyplay.QUERY_DLNA_STATUS"))
		{
			Bundle bundle = intent.getExtras();
			status = bundle.getString("STATUS");
			Logger.info(TAG, status);
			if (status.equals(PlaybackState.STOPPED)) 
			{
				QRTime=0;
				statushandle.removeMessages(111);
				FloatWindows.hideBigWindow(this.mContext);
			}
			else if (status.equals(PlaybackState.PAUSED)) 
			{
				
			}
			else if (status.equals(PlaybackState.PLAYING)) 
			{
				
			}
			else if (status.equals(PlaybackState.LOADING)) 
			{
				
			}
		} 
		else 
			if (action.equals("com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER")) 
			{
			}
	}

	/**
	 * The steps run in this order for a reason. The action listener and callback are in place
	 * before startEngine, because incoming actions use callback. prefMgr is loaded before
	 * startEngine, because friend_name and friend_uuid read from it.
	 */
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG,"DMR Starting");
		mContext=getApplicationContext();
		registerReceivers();
		
		DlnaReflection.setActionInvokeListener(this);
		mPlaybackService=AirPlaySession.getInstance();
		callback=mPlaybackService.controlChannel;
		
		prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		
		startEngine();	
		mPlaybackService.dmrRunning=true;
	}

	/**
	 * Clears issend and removes the queued messages of all three handlers before stopping the
	 * engine, so no delayed message touches the player or the window after teardown.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		Log.e(TAG,"onDestroy");
		issend=false;
		positionEventHandler.removeMessages(0);
		statushandle.removeMessages(111);
		FloatWindows.hideBigWindow(mContext);
		mHandler.removeCallbacksAndMessages(null);
		stopEngine();
		unRegisterReceivers();
		mPlaybackService.dmrRunning=false;
		Log.e(TAG,"onDestroyed");
	}

	/**
	 * Announces the renderer under the name from friend_name and the identity from friend_uuid,
	 * and always returns true.
	 */
	public boolean startEngine()
	{

		// 启动Renderer引擎
		DlnaJniProxy.startMediaRender(friend_name(),friend_uuid(),0);
		// 关闭打印
		DlnaJniProxy.enableLogPrint(false);

		return true;
	}

	public boolean stopEngine()
	{
		DlnaJniProxy.stopMediaRender();
		return true;
	}

	/**
	 * Builds the advertised name from the custom or default name plus a "(id)" suffix, with id
	 * defaulting to 888. The style is keyValue % 1920 % 16, and any style outside 0..5 counts as
	 * 0. For example, keyValue 37 gives 37 % 16 = 5, so the result is the bare name; keyValue 8
	 * gives 8, which becomes 0, so the result is "Name(888)".
	 */
	public String friend_name()
	{
		int id = prefMgr.getInt("device_init_id", 888);
		String suffix = "(" + id + ")";
		String sysName = prefMgr.getString("happyplay_name_custom", mPlaybackService.defaultName);
		int keyValue = prefMgr.getInt("happyplay_name_preference_index", 0);	
		int type = keyValue % (16 * 120);
		int i = type % 16;
		if (i > 5 || i < 0)
			i = 0;

		// 样式 5 不加编号后缀
		if (i != 5) {
			sysName = sysName + suffix;
		}
		return sysName;
	}

	/**
	 * The first call makes a random UUID and commits it under "dlna_uuid". Later calls and later
	 * service starts return the same value, so the renderer keeps one identity.
	 */
	public String friend_uuid()
	{

		String id = prefMgr.getString("dlna_uuid", "none");
		String uuid = id;
		if (id.equals("none"))
		{

			id = UUID.randomUUID().toString();

			uuid = id;

			Editor editor = prefMgr.edit();
			editor.putString("dlna_uuid", uuid);
			editor.commit();
		}
		return uuid;
	}
	
	/**
	 * Seconds counted by statushandle since its tick was last started; every stop path resets it
	 * to 0.
	 */
	int QRTime=0;
	/**
	 * Each 111 message increments QRTime and re-posts itself after 1000 ms until someone removes
	 * it. Traced per tick: QRTime 1 to 60 hides the window, 61 shows it, 62 to 74 leave it as it
	 * is, and 75 onward hide it again.
	 */
	Handler statushandle = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 111:
					QRTime++;
					Logger.debug(TAG,"****************************dlna*showQRTime*****************************************"+QRTime);
					if(QRTime > 60 && QRTime < 75){
						if(QRTime<62){
							Log.e(TAG,"********************createSmallWindowQr*************************");
							FloatWindows.showBigWindow(mContext);
						}
					}else{
						FloatWindows.hideBigWindow(mContext);
					}
					statushandle.sendEmptyMessageDelayed(111,1000);
					break;

				default:
					break;
			}

		}
	};

	/**
	 * Overrides dispatchMessage, so messages are handled here directly. Once issend turns false,
	 * the next tick neither reports nor re-posts, which ends the loop.
	 */
	private Handler positionEventHandler=new Handler()
	{
		public void dispatchMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (issend)
				{
					if (callback.isPlaying("dlna_with_no_session_id"))
					{
						String continstring = DlnaUtils.formatTimeFromMSInt(callback.getCurrentPosition("dlna_with_no_session_id"));
						String status = "PLAYING";
						// 257: 当前播放位置, 258: 传输状态
						DlnaJniProxy.responseGenaEvent(
								257,
								continstring, null, 0);
						DlnaJniProxy.responseGenaEvent(
								258,
								status, null, 0);
					}

					else
					{
						String timeString = DlnaUtils.formatTimeFromMSInt(callback.getCurrentPosition("dlna_with_no_session_id"));
						Logger.verbose("",
								"timeString-" + "-contiontime=" + timeString
								+ " getDuration =" + callback.getDuration("dlna_with_no_session_id"));
						if (callback.getCurrentPosition("dlna_with_no_session_id") == -1
								&& callback.getDuration("dlna_with_no_session_id") == -1)
						{
							DlnaJniProxy.responseGenaEvent(257, "00:00:00", null, 0);
							DlnaJniProxy.responseGenaEvent(258, "STOPPED", null, 0);
						}
					}
					if (callback.getDuration("dlna_with_no_session_id") > 0 )  
					{
						// 256: 媒体总时长
						DlnaJniProxy.responseGenaEvent(256, DlnaUtils.formatTimeFromMSInt(callback.getDuration("dlna_with_no_session_id")), null,0);
					}
					// Re-arms the loop for one second later; this is the only place it continues.
					this.sendEmptyMessageDelayed(0, 1000);
				}
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Runs the start steps on the main looper. Any exception, such as a bad msg.obj cast, is
	 * caught and logged so the service does not crash.
	 */
	private Handler mHandler=new Handler()
	{
		public void dispatchMessage(android.os.Message msg)
		{
			Log.e("test sxj ", "*******msg.what*********"+msg.what);
			DlnaMediaModel mediaInfo;
			try
			{
			switch (msg.what)
			{
			case MSG_START_MUSICPLAY:
				// Before audio starts, these broadcasts ask the other playback sources to stop.
				mContext.sendBroadcast(new Intent("com.hpplay.happyplay.aw.RTMP_STOP"));
				mContext.sendBroadcast(new Intent("com.hpplay.happyplay.aw.disconectairplay"));
				mContext.sendBroadcast(new Intent("com.hpplay.jartest.JIMI_DLNA_PLAYAUDIO"));
				mediaInfo = (DlnaMediaModel) msg.obj;
				Log.e("test sxj ", "*******MUSIC*********"+mediaInfo.getUrl());
				// Passing dlnaevent lets the player report loading and stopped back to this
				// service.
				callback.setVideoUrl("dlna_with_no_session_id", mediaInfo.getUrl(), mStartTime, "AUDIO", "", dlnaevent);
				break;

			// Posted by delayToPlay one second after a Play action.
			case MSG_START_PLAY:
				StatService.trackBeginPage(mContext, "com.hpplay.dlna.DlnaActivity");
			    callback.play("dlna_with_no_session_id");
				break;
			case MSG_START_PICPLAY:
				mediaInfo = (DlnaMediaModel) msg.obj;
				// As for AirPlay photos: the Photo screen (its DLNA form) when the host chose it, else the host's player.
				if (mPlaybackService.photoDisplayMode) {
					Intent photo = new Intent("com.hpplaysdk.photo.C_IMAGE");
					photo.setClass(mContext, Photo.class);
					photo.putExtra("IMAGE", mediaInfo.getUrl());
					photo.putExtra("TYPE", "DLNA");
					photo.putExtra("SESSIONID", "dlna_with_no_session_id");
					photo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(photo);
				} else {
					callback.onPhotoDisplay("dlna_with_no_session_id", mediaInfo.getUrl(), "");
				}
				break;
			case MSG_START_VIDOPLAY:
				mContext.sendBroadcast(new Intent("stopmusic"));
				mContext.sendBroadcast(new Intent("com.hpplay.happyplay.aw.disconectairplay"));
				mContext.sendBroadcast(new Intent("com.hpplay.jartest.JIMI_DLNA_PLAYVIDEO"));
				mediaInfo = (DlnaMediaModel) msg.obj;
				// int2BytesArray is big-endian, so index 3 is the lowest byte. For example,
				// adFlags 0x0C gives bytes 00 00 00 0C, and 0x0C & 0x4 = 4, so the first bit test
				// passes.
				byte[] flagsExtData = int2BytesArray(mPlaybackService.adFlags);
				byte[] flagsExtDataSecondary = int2BytesArray(mPlaybackService.adTypeFlags);				
				
				if ((mPlaybackService.openAd && (flagsExtData[3] & 0x4) == 0x4) && (flagsExtDataSecondary[3] & 0x2) == 0x2) {
					Intent intent2 = new Intent();
					intent2.setClass(getApplicationContext(), AdActivity.class);
					intent2.putExtra("SESSIONID", "dlna_with_no_session_id");
					intent2.putExtra("playurl", mediaInfo.getUrl());
					intent2.putExtra("starttime", mStartTime);
					intent2.putExtra("TYPE", "DLNA");
					intent2.putExtra("ClientName", "");							
					// The ad path never calls setVideoUrl here, so the listener is placed on the
					// session instead.
					mPlaybackService.eventListener = dlnaevent;	
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_NO_HISTORY);	
					getApplicationContext().startActivity(intent2);					
				}
				else 
				{
					callback.setVideoUrl("dlna_with_no_session_id", mediaInfo.getUrl(), mStartTime, "DLNA", "", dlnaevent);
				}
				
				// Each new video restarts the window counter from zero. The tick starts again only
				// when playTimeoutEnabled is on and adAndroidOnly is off.
				QRTime=0;
				statushandle.removeMessages(111);
				FloatWindows.hideBigWindow(mContext);
				if(mPlaybackService.playTimeoutEnabled && !mPlaybackService.adAndroidOnly){
					statushandle.sendEmptyMessageDelayed(111,1000);
				}
				mContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
				
				break;
			case MSG_SEND_STOPCMD:
				break;
			default:
				break;
			}
			}catch(Exception e)
			{
				e.printStackTrace();
				Log.e("test","DMRCenter transdel msg catch Exception!!! msgID = " + msg.what);
			}
		};
	};

	/**
	 * dlnaisruning makes DLNA_START and DLNA_STOP go out once per transition, even if "loading" or
	 * "stopped" is reported several times in a row.
	 */
	public OnAirPlayEventListener dlnaevent = new OnAirPlayEventListener(){

		@Override
		public void OnPostEvent(String sessionId, String event, String message) {
			Logger.info(TAG, "DLNA Post Event:"+event+",Session Id:"+sessionId+",Reason:"+message);
			
			if (event.equals("stopped"))
			{
				
				if(dlnaisruning){
					dlnaisruning=false;
					Intent intent=new Intent("com.hpplaysdk.happyplay.DLNA_STOP");
					mContext.sendBroadcast(intent);  
				}
				QRTime=0;
				statushandle.removeMessages(111);
				FloatWindows.hideBigWindow(mContext);
			}else if (event.equals("loading")){
				
				if(!dlnaisruning){
					dlnaisruning=true;
					Intent intent=new Intent("com.hpplaysdk.happyplay.DLNA_START");
					mContext.sendBroadcast(intent);  
				}
			}
			
		}
		
	};
	/**
	 * A delay of zero still posts through the handler queue, so the start steps run later on the
	 * looper, not inside onActionInvoke.
	 */
	private static final int DELAYTIME = 0;

	@Override
	public synchronized void onActionInvoke(int actionID, String arg0, String param)
 	{
 		switch (actionID)
		{
			case 261: // SetVolume
				onRenderSetVolume(arg0, param);
				break;
			case 262: // SetMute
				onRenderSetMute(arg0, param);
				break;
			case 267: // GetPositionInfo
				onRenderGetPositionInfo(arg0, param);
				break;
			case 266: // GetMediaInfo
				onRenderGetMediaInfo(arg0, param);
				break;
			// The order matters here. The current playback is stopped first. Next, removeMessages
			// runs before the poll restarts, so two position loops never run side by side. Only
			// then is the new URI loaded.
			case 256: // SetAVTransportURI
				mContext.sendBroadcast(new Intent("com.hpplay.happyplay.aw.RTMP_STOP"));		
				onRenderStop(null, null);
				issend=true;
				positionEventHandler.removeMessages(0);
				positionEventHandler.sendEmptyMessage(0);
				onRenderAvTransport(arg0, param);
				break;
			case 258: // Play
				onRenderPlay(arg0, param);
				break;
			case 257: // Stop
				// The STOPPED state is pushed right away instead of waiting for the next poll.
				onRenderStop(arg0, param);
				DlnaJniProxy.responseGenaEvent(
						258, "STOPPED",
						null, 0);
			    break;
			case 259: // Pause
				onRenderPause(arg0, param);
			    break;
			case 260: // Seek
				onRenderSeek(arg0, param);
				break;
			default: 
				Log.e("unrognized cmd!!!", "********default*********");
				break;
		}
	}

	private void onRenderGetPositionInfo(String arg0, String param) {
		// TODO: Implement getting playing position information
	}

	private void onRenderGetMediaInfo(String arg0, String param) {
		// TODO: Implement getting playing video information
	}

	/**
	 * Null or empty values are ignored, and a non-numeric value is caught, leaving the volume
	 * unchanged.
	 */
	private void onRenderSetVolume(String arg0, String param) {
		if(arg0 == null || arg0.equals(""))
			return;
		int vol = 0;
		try{
			vol = Integer.parseInt(arg0);
			callback.setVolume("dlna_with_no_session_id", vol);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onRenderSetMute(String arg0, String param) {
		// Only the exact strings "1" and "0" change the mute state; anything else, including null,
		// is ignored.
		if("1".equals(arg0))
		{
			callback.setMute("dlna_with_no_session_id", true);
		}
		else if("0".equals(arg0))
		{
			callback.setMute("dlna_with_no_session_id", false);
		}
		
	}

	private void onRenderSeek(String arg0, String param) {
		int positionMs = 0;
		try{
			positionMs = DlnaUtils.parseSeekTime(arg0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// If parsing throws, positionMs stays 0 and the seek goes to the start.
		callback.seekTo("dlna_with_no_session_id", positionMs);
	}

	/**
	 * This is also called with null arguments from SetAVTransportURI before each new load. The
	 * reported duration is in whole seconds since playStartTime; for example, a start at 1000 and
	 * a stop at 1090 give 90.
	 */
	private void onRenderStop(String arg0, String param) {
		Properties dlna = new Properties();
		dlna.setProperty("stop", "DlnaStop");
		StatService.trackCustomKVEvent(mContext, "dlna", dlna);		
		StatService.trackEndPage(mContext, "DlnaStop");
		callback.stop("dlna_with_no_session_id");
		QRTime=0;
		statushandle.removeMessages(111);
		FloatWindows.hideBigWindow(mContext);
		// The MobclickAgent event is skipped when the OEM_LETV constant equals "letv".
		if(!Constants.OEM_LETV.equals("letv")) {
			Map<String, String> stopDlnaGroupMap = new HashMap<String, String>();
			long newlongtime = System.currentTimeMillis()/1000 - mPlaybackService.playStartTime;
			stopDlnaGroupMap.put("DLNA_TIME", newlongtime+"");
			MobclickAgent.onEvent(getApplicationContext(), "DLNA_Stop", stopDlnaGroupMap);
		}
	
		ReportManager.getInstance().writeEvent("DLNA", "onStop","", "", "", (System.currentTimeMillis()/1000 - mPlaybackService.playStartTime),tokennum,0,"",0,0,0,0);

	}

	private void onRenderPause(String arg0, String param) {
		StatService.trackEndPage(mContext, "DlnaPause");
		callback.pause("dlna_with_no_session_id");
		// The paused state is pushed at once, because the poll loop does not report it.
		DlnaJniProxy.responseGenaEvent(258,"PAUSED_PLAYBACK", null, 0);
	}

	private void onRenderPlay(String arg0, String param) {
		Properties dlna = new Properties();
		dlna.setProperty("play", "Dlnaplay");
		StatService.trackCustomKVEvent(mContext, "dlna", dlna);		
		StatService.trackBeginPage(mContext, "DlnaPlay");
		delayToPlay();
	}

	/**
	 * Play waits 1000 ms, while the load message from SetAVTransportURI is posted with DELAYTIME
	 * 0. A Play sent right after a load therefore reaches the player after the URI is set.
	 */
	private void delayToPlay() {
		Message msg = mHandler.obtainMessage(MSG_START_PLAY, null);
		mHandler.sendMessageDelayed(msg,1000);		
	}

	/**
	 * Returns early for null metadata or a URL shorter than 2 characters. The model is built from
	 * the raw metadata, and its URL is then replaced by the XML-unescaped argument.
	 */
	private void onRenderAvTransport(String arg0, String param) {
		String url = arg0;
		String metaData = param;
		if (metaData == null) {
			Log.e(TAG, "meteData = null!!!");
			return;
		}
		if (url == null || url.length() < 2) {
			Log.e(TAG, "url = " + url + ", it's invalid...");
			return;
		}
		Properties dlna = new Properties();
		dlna.setProperty("start", "ServiceLinkStart");
		StatService.trackCustomKVEvent(mContext, "ServiceLink", dlna);		
		StatService.trackBeginPage(mContext, "dlnastart");
		DlnaMediaModel mediaInfo = DlnaMediaModelFactory.createFromMetaData(metaData);
		url = DlnaUtils.unescapeXml(arg0);
		mediaInfo.setUrl(url);		
		// Types are checked in the order audio, video, image. Anything unrecognised is treated as
		// video.
		if (DlnaUtils.isAudioItem(mediaInfo)) 
		{
			mCurMediaInfoType = CUR_MEDIA_TYPE_MUSCI;
			mMusicMediaInfo = mediaInfo;
			delayToPlayMusic(mMusicMediaInfo);
		} 
		else 
			if (DlnaUtils.isVideoItem(mediaInfo)) 
			{
				mCurMediaInfoType = CUR_MEDIA_TYPE_VIDEO;
				mVideoMediaInfo = mediaInfo;
				delayToPlayVideo(mVideoMediaInfo);
			} 
			else 
				if (DlnaUtils.isImageItem(mediaInfo)) 
				{
					mCurMediaInfoType = CUR_MEDIA_TYPE_PICTURE;
					mImageMediaInfo = mediaInfo;
					delayToPlayImage(mImageMediaInfo);
				} 
				else 
				{
					mCurMediaInfoType = CUR_MEDIA_TYPE_VIDEO;
					mVideoMediaInfo = mediaInfo;
					delayToPlayVideo(mVideoMediaInfo);			
				}
		if(!Constants.OEM_LETV.equals("letv")) {
			Map<String, String> dlnaGroupMap = new HashMap<String, String>();
			dlnaGroupMap.put("DLNA_URL", mediaInfo.getUrl());
			MobclickAgent.onEvent(getApplicationContext(), "DLNA_Play", dlnaGroupMap);
		}
		// A value from 0 to 999999998, which onRenderStop later reuses in its report.
		tokennum = new Random().nextInt(999999999);
		ReportManager.getInstance().writeEvent("DLNA", "play",mediaInfo.getUrl(), "", "", 0,tokennum,0,"",0,0,0,0);
		// Marks the start time used by onRenderStop to compute the played duration.
		mPlaybackService.playStartTime=System.currentTimeMillis()/1000;
		//用于判断 AVTransport 状态 
		DlnaJniProxy.responseGenaEvent(258,"TRANSITIONING", null, 0);
		
	}

private void clearState() {
		mMusicMediaInfo = null;
		mVideoMediaInfo = null;
		mImageMediaInfo = null;
	}

	/**
	 * clearDelayMsg first cancels any pending start or stop, so only the latest loaded item is
	 * started. A null model posts nothing.
	 */
	private void delayToPlayMusic(DlnaMediaModel mediaInfo) {
		if (mediaInfo == null)
			return;
		clearDelayMsg();
		Message msg = mHandler.obtainMessage(MSG_START_MUSICPLAY,
				mediaInfo);
		mHandler.sendMessageDelayed(msg, DELAYTIME);
	}

	private void delayToPlayVideo(DlnaMediaModel mediaInfo) {
		if (mediaInfo == null)
			return;
		clearDelayMsg();
		Message msg = mHandler.obtainMessage(MSG_START_VIDOPLAY,
				mediaInfo);
		mHandler.sendMessageDelayed(msg, DELAYTIME);
	}

	private void delayToPlayImage(DlnaMediaModel mediaInfo) {
		if (mediaInfo == null)
			return;
		clearDelayMsg();
		Message msg = mHandler.obtainMessage(MSG_START_PICPLAY,
				mediaInfo);
		mHandler.sendMessageDelayed(msg, DELAYTIME);
	}

	/**
	 * Cancels pending start messages. The MSG_SEND_STOPCMD case it posts has no body in mHandler.
	 */
	private void delayToStop() {
		clearDelayMsg();
		Message msg = mHandler.obtainMessage(MSG_SEND_STOPCMD);
		mHandler.sendMessageDelayed(msg, DELAYTIME);
	}

	/**
	 * MSG_START_PLAY is not in this list, so a pending Play survives a new load.
	 */
	private void clearDelayMsg() {
		clearDelayMsg(MSG_START_MUSICPLAY);
		clearDelayMsg(MSG_START_PICPLAY);
		clearDelayMsg(MSG_START_VIDOPLAY);
		clearDelayMsg(MSG_SEND_STOPCMD);
	}
	
	private void clearDelayMsg(int what) {
		mHandler.removeMessages(what);
	}
	/**
	 * Big-endian split: 0x01020304 gives {1, 2, 3, 4}, and each shift keeps only the low 8 bits
	 * through the byte cast.
	 */
	public static byte[] int2BytesArray(int intV) {
		byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++) {
			ret[i] = (byte) (intV >> (24 - (i << 3)));
		}
		return ret;
	}
	/**
	 * Tracks whether DLNA_START was sent without a matching DLNA_STOP yet.
	 */
	boolean dlnaisruning=false;
	
	/**
	 * A static nested class that holds an explicit reference to the service instead of an implicit
	 * outer one.
	 */
	public static class PlaybackReceiver extends BroadcastReceiver
	{
		 final dlnaRender render;

		    public PlaybackReceiver(dlnaRender playbackservice)
		    {
		        super();
		        this.render = playbackservice;
		    }
		    

		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		        final String action = intent.getAction();
		        render.processAction(intent);
		        // 设备名称变化后重启渲染引擎
		        if (action.equals("com.hpplaysdk.devicename.CHANGED"))
		        {
		        	// The engine is stopped and started again so that startEngine re-reads
		        	// friend_name and advertises the new device name.
		        	render.stopEngine();
		        	render.startEngine();
		       }
		    }
	}
}
