/*
 * Runs an Android background service that accepts casting clients on a control port and on one or
 * two screen-mirroring ports, and hands each accepted socket to a handler object on a thread pool.
 * onCreate registers a broadcast receiver, picks a video decoder from the codec list and build
 * strings, and binds the ports through startServers. Only after that does it start the listener
 * threads and the audio server thread; onDestroy tears the same pieces down. The run*Listener
 * loops, the broadcast dispatcher handleIntent and the connection handlers share state through
 * this object's fields and the AirPlaySession singleton, such as session flags, sockets and the
 * mirror codec. Replies are built by responseBuilder and written either directly by writeToSocket
 * or through sendMessage's writer thread. Each run*Listener returns at once when its server socket
 * is null, so startServers has to bind the sockets first.
 */
package com.hpplay.happyplay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.hpplay.lelink.FloatWindowSmallView;
import com.hpplay.lelink.FloatWindows;
import com.hpplay.music.RaopServerThread;
import com.hpplay.player.Launcher;
import com.tencent.stat.StatService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One service object holds the server sockets, executors, session lists and playback flags. Its
 * package-private fields are read and written by the handler objects and threads created with
 * this. The only lock taken in this class is stateLock, during onDestroy.
 */
public class mainServer extends Service{
	/**
	 * Result of jdnsService.getFun3 for the id returned by getFun1, read in startServers. A value
	 * of 0 makes startServers fail, and onCreate then stops the service.
	 */
	private int jdnsStatus = 0;
	private Thread mainThread = null;
	private Thread mirrorThread = null;
	private Thread mirrorSecondThread = null;
	private Thread timerThread = null;
	/**
	 * Fallback socket. getSocketBySession returns it when no session entry matches, and
	 * sendSlideshowOk always writes to it. sendStatus and sendStatusNew use it when no socket is
	 * given and the session id is empty. It may be null; writeToSocket and sendMessage both return
	 * early on a null socket.
	 */
	Socket twoWaySocket = null;
	List<Socket> pendingSockets = new ArrayList<Socket>();
	int connectionCount = 0;
	/**
	 * Bound by startServers with a backlog of 100. If the configured port cannot be bound, an
	 * OS-chosen port is used instead. mirror2ServerSocket is opened only when
	 * AppConfig.platformType is 0.
	 */
	ServerSocket airplayServerSocket = null;
	ServerSocket mirrorServerSocket = null;
	ServerSocket mirror2ServerSocket = null;
	private ServerSocket socketServer = null;
	private ServerSocketChannel serverChannel = null;
	private Selector selector = null;
	private static boolean serverIsRunning = false;
	/**
	 * Holds one SessionEntry per session id, appended by addEventSocket. The lookups
	 * getSocketBySession, getSessionTag, setSessionStatus and the others search it linearly by id,
	 * and the first match wins. Entries are never removed in this class; onDestroy only closes
	 * their event sockets.
	 */
	List<SessionEntry> sessionList = new ArrayList<SessionEntry>();
	/**
	 * Per-client records keyed by the client's IP address string, used only by the fixed-password
	 * branch of checkAuthorization. A record is added the first time an address is seen and keeps
	 * its authorized flag for the life of the service.
	 */
	List<AuthorizedClient> authorizedList = new ArrayList<AuthorizedClient>();
	/**
	 * Cached thread pool created together with airplayServerSocket. runAirplayListener submits one
	 * AirPlayConnection per accepted socket. onDestroy calls shutdownNow, which interrupts the
	 * running connections.
	 */
	ExecutorService airplayExecutor = null;
	/**
	 * Shared by both mirror ports. startServers creates it with whichever mirror socket it binds
	 * first and reuses it for the other, so one shutdownNow in onDestroy stops handlers from
	 * either port.
	 */
	ExecutorService mirrorExecutor = null;
	/**
	 * Filled from the SESSIONID, STATUS and REASON extras of each QUERY_AIRPLAY_STATUS broadcast.
	 * Through getSocketBySession, playerSessionId then picks the socket that later stop and status
	 * replies are written to.
	 */
	String playerSessionId = "";
	String currentSessionId = "";
	String playerStatus = "";
	String playerReason = "";
	String clientName = "";
	private RaopServerThread raopServer = null;
	/**
	 * Set by onDestroy before the server sockets are closed. Each listener loop checks it at the
	 * top of every iteration and returns.
	 */
	boolean stopping = false;
	/**
	 * Sequence number placed in every status, loading and type message built here; this class
	 * never changes it.
	 */
	int playerSeq = 0;
	HTTPResponse responseBuilder;
	/**
	 * Taken only by onDestroy, around closing the event sockets and resetting the mirror state in
	 * playbackService.
	 */
	private final Lock stateLock = new ReentrantLock();
	/**
	 * jdnsId is taken from getFun1 in startServers and passed as a decimal string to getFun3 and
	 * getFun2. It stays -1 until startServers has run.
	 */
	JDNS jdnsService;
	int jdnsId = -1;
	Handler handler;
	Runnable pendingTask;
	int slideDuration = 5;
	int slideIndex = 1;
	String playingUrl = "";
	/**
	 * AirPlaySession singleton fetched in onCreate. It holds the ports, session flags, mirror
	 * codec and sockets that this class shares with the handler objects. onCreate stops the
	 * service when it is null.
	 */
	AirPlaySession playbackService;
	SharedPreferences prefs;
	private PlaybackReceiver mPlaybackReceiver;
	private IntentFilter iFilter;
	private boolean mPlayRegisted;
	String cacheDir;
	String nonce;
	String deviceName;
	/**
	 * Key and counter IV for the mirror stream cipher. initAesCipher builds cipher and keySpec
	 * from these two fields, while initAesCipherFromPrefs uses the copies held in playbackService.
	 */
	byte[] aesKey;
	byte[] aesIv;
	private SecretKeySpec keySpec;
	private Cipher cipher;
	/**
	 * One 16-byte AES block. When aesCtrUpdate ends mid-block, the last keystreamOffset bytes of
	 * this block are keystream not yet applied, and the next call consumes them first.
	 */
	byte[] videoBuffer;
	/**
	 * Number of unused keystream bytes at the end of videoBuffer, between 0 and 15 after
	 * aesCtrUpdate. Both init methods reset it to 0, so a new stream starts on a block boundary.
	 */
	private int keystreamOffset;
	byte[] sendBuffer;
	int sendBufferSize;
	byte[] recvBuffer;
	int recvBufferSize;
	FileOutputStream dumpStream;
	happyplay happyplayDriver;
	hisivideo hisiVideoDriver;
	hisimirror hisiMirrorDriver;
	int bufferLimit;
	byte[] frameBuffer;
	private boolean wasPaused;
	/**
	 * These start at 1280x720 and are replaced by the display's pixel size in onCreate.
	 * findAvcDecoderName passes them to findDecoderForFormat in its fallback path. The decoder
	 * probe in onCreate runs before they are updated, so it sees 1280x720.
	 */
	int screenWidth;
	int screenHeight;
	private boolean mirrorPending;
	private boolean pendingStop;
	byte[] sessionBytes;
	int sessionBytesLen;
	Context appContext;
	/**
	 * Checked by both mirror listeners. When set, the local audioPlayer is reset and released and
	 * a STOPPED status is sent before the mirror handler starts.
	 */
	boolean audioActive;
	AudioManager audioManager;
	boolean audioOnly;
	aaceld aacDecoder;
	List<PendingPlay> pendingEvents;
	/**
	 * Name of the first hardware AVC decoder found by findAvcDecoderName, or an empty string when
	 * there is none. Both mirror listeners refuse every client while it is empty. Its prefix also
	 * steers which driver onCreate creates and which mirror handler class the listeners choose.
	 */
	String videoCodecName;
	public int fcupRequestId;
	public int streamWidth;
	public int streamHeight;
	int stopCount;
	int seekCount;
	int lastStatus;
	boolean queryPending;
	int queryCount;
	long lastEventTime;
	int retryCount;
	/**
	 * When set, the next VIDEO_STOP broadcast sends a forceKeyFrame command on
	 * playbackService.mirrorControlSocket and then clears this flag.
	 */
	boolean keyFrameRequested;
	int lastErrorCode;
	int sendCount;
	int playbackIndex;
	private int featureFlags;
	int errorCount;
	int statusCode;
	/**
	 * Cleared by the VIDEO_STOP broadcast. runMirror2Listener broadcasts STOP_BEFORE_MIRROR_START
	 * for a client whose address it contains, or for any client while it is empty.
	 */
	String lastVideoHost;
	public long lastPhotoTime;
	/**
	 * Released in the same steps wherever it is stopped: reset, with IllegalStateException
	 * ignored, then release, then set to null.
	 */
	MediaPlayer audioPlayer;
	boolean audioPaused;
	/**
	 * installChannel comes from the InstallChannel manifest meta-data. launchChannel,
	 * mirrorChannel and vendorName are compared with it and with AppConfig.channel, ignoring case.
	 * Those comparisons decide whether the surface broadcasts and waits in waitForMirrorAnswer,
	 * requestMirrorSurface and startLauncherAfterSignal run at all.
	 */
	String installChannel;
	String launchChannel;
	String mirrorChannel;
	/**
	 * Cleared before a createsurfaceview broadcast and set by either storage.source broadcast.
	 * requestMirrorSurface and startLauncherAfterSignal poll it every 25 ms.
	 */
	boolean mirrorRequestDone;
	boolean videoPlaybackActive;
	/**
	 * These start at 20 and 3 (2 * 10 and 6 / 2) and are overwritten by the nettest broadcast,
	 * whose extras default to 10 and 5 when absent. Both are static, so every instance in the
	 * process shares them.
	 */
	static int nettestSpace = 2 * 10;
	static int nettestTimes = 6 / 2;
	private String vendorName;
	/**
	 * Handshake for waitForMirrorAnswer. The mirroring broadcast sets answerReceived and copies
	 * its support_flag extra, default true, into mirrorSupported. waitForMirrorAnswer returns
	 * mirrorSupported.
	 */
	boolean answerReceived;
	boolean mirrorSupported;
	public OnSlideShowEventListener slideShowListener;
	public OnAirPlayEventListener airPlayListener;
	AudioManager.OnAudioFocusChangeListener audioFocusListener;
	/**
	 * Message 111 is removed on destroy and whenever the player reports STOPPED. onDestroy also
	 * posts message 2 to it 100 ms later when a mirror session was active.
	 */
	Handler stopHandler;
	/**
	 * Receives these what-codes from this class: 3 once startup finishes, 5 when the player
	 * reports STOPPED, and 6 when a connection is refused because AirPlaySession.signalBlocked is
	 * set. It also gets 7 when a mirror client arrives without a usable decoder, and 8 on the
	 * trust-list timeout broadcast.
	 */
	Handler mainHandler;
	/**
	 * Static hand-off to the SocketWriter thread. They are assigned only inside the static
	 * synchronized sendMessage, so two callers cannot assign them at the same moment.
	 */
	static OutputStream sharedOutput;
	static byte[] sharedBytes = null;

	/**
	 * Runs Initializer.init first and then sets the field defaults. Fields that need a Context,
	 * such as appContext, prefs and audioManager, stay null until onCreate, so nothing here may
	 * use them. The listener and handler objects built at the end receive this.
	 */
	public mainServer(){
		Initializer.init();
		mPlaybackReceiver = new PlaybackReceiver(this);
		iFilter = null;
		mPlayRegisted = false;
		nonce = "";
		deviceName = "";
		videoBuffer = new byte[16];
		keystreamOffset = 0;
		sendBuffer = new byte[128];
		sendBufferSize = 128;
		recvBuffer = new byte[128];
		recvBufferSize = 128;
		dumpStream = null;
		bufferLimit = 3145728;
		wasPaused = false;
		screenWidth = 1280;
		screenHeight = 720;
		mirrorPending = false;
		pendingStop = false;
		sessionBytesLen = 0;
		audioActive = false;
		audioOnly = false;
		aacDecoder = aaceld.getInstance();
		pendingEvents = new ArrayList<PendingPlay>();
		videoCodecName = "";
		fcupRequestId = 0;
		streamWidth = 0;
		streamHeight = 0;
		stopCount = 0;
		seekCount = 0;
		lastStatus = 0;
		queryPending = false;
		queryCount = 0;
		lastEventTime = 0;
		retryCount = 0;
		keyFrameRequested = false;
		lastErrorCode = 0;
		sendCount = 0;
		playbackIndex = 0;
		featureFlags = 0x42;
		errorCount = 0;
		statusCode = 0;
		lastVideoHost = "";
		lastPhotoTime = 0;
		audioPaused = false;
		launchChannel = "";
		mirrorChannel = "";
		mirrorRequestDone = false;
		videoPlaybackActive = false;
		vendorName = "changhong";
		answerReceived = false;
		mirrorSupported = true;
		slideShowListener = new SlideShowEventHandler(this);
		airPlayListener = new AirPlayEventHandler(this);
		audioFocusListener = new AudioFocusHandler(this);
		stopHandler = new QrTimerHandler(this);
		mainHandler = new ServerMessageHandler(this);
	}
    /**
     * After broadcasting createsurfaceview, polls answerReceived every 25 ms for at most 2000 / 25
     * = 80 sleeps, about 2 s. It then returns mirrorSupported whether or not an answer arrived.
     * This only happens when installChannel or AppConfig.channel equals vendorName, ignoring case;
     * otherwise it returns true at once. The caller's thread is blocked for the whole wait.
     */
    final boolean waitForMirrorAnswer(){
    	    int interval=25;
		    int tt=0;
			int amt=2000/interval;
			if(installChannel.equalsIgnoreCase(vendorName)
					||AppConfig.channel.equalsIgnoreCase(vendorName)){
    		answerReceived=false;
    	    Logger.debug("Server", "mg send com.hpplay.happyplay.aw.createsurfaceview");
    	    Intent loadIntent = new Intent("com.hpplay.happyplay.aw.createsurfaceview");
    	    appContext.sendBroadcast(loadIntent);
			
			while(!answerReceived){
				tt++;
				if(tt>amt){
					break;
				}
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.debug("Server", "mAnswerStatus="+mirrorSupported);
			return mirrorSupported;
			}
			else{
			    return true;
			}

		}
	/**
	 * Returns null because the service is only started, never bound.
	 */
	public IBinder onBind(Intent intent){
		return null;
		}
	
	/**
	 * Steps run in a fixed order. The receiver is registered, then the decoder is probed so
	 * videoCodecName is set before any mirror client can arrive. Next the ports are chosen and
	 * bound by startServers, and only then are the listener and audio threads started. Each early
	 * exit calls stopSelf and returns before any thread starts.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		Logger.setEnabled(false);
		Log.i("Server", "AllCast Starting");
		appContext=getApplicationContext();
		playbackService = AirPlaySession.getInstance();
		
		// Both singletons are required; without either one the service stops itself before
		// registering anything.
		if(playbackService == null){
		    stopSelf();
		    return;
		}
		
		jdnsService = JDNS.getInstance();
        
        if(jdnsService == null){
            stopSelf();
            return;
        }
		// Registers one receiver for the actions that handleIntent dispatches on. mPlayRegisted
		// lets onDestroy unregister it exactly once.
		this.iFilter = new IntentFilter();
        this.iFilter.addAction("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS");
        this.iFilter.addAction("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER");
        this.iFilter.addAction("com.hpplaysdk.music.AIRPLAY_STOP_MUSIC");
        this.iFilter.addAction("com.hpplaysdk.happyplay.MIRROR_BACK_PRESSED");
        this.iFilter.addAction("com.hpplaysdk.happyplay.MIRROR_END");
        this.iFilter.addAction("com.hpplaysdk.happyplay.MIRROR_FORCE_STOP");
        this.iFilter.addAction("com.hpplaysdk.happyplay.STOPPLAYER_FROMAUDIO");
        this.iFilter.addAction("");
        this.iFilter.addAction("");
        this.iFilter.addAction("com.hpplaysdk.TRUSTLIST_RESPONSE_TIMEOUT");
        this.iFilter.addAction("com.tcl.storage.source");
        this.iFilter.addAction("com.hpplay.happyplay.aw.tvsignal");
        this.iFilter.addAction("com.hpplay.happyplay.aw.storage.source");
        this.iFilter.addAction("MSTAR_STOP_MIRROR");
        this.iFilter.addAction("com.avit.broadcast.screen.switch.replay");
        this.iFilter.addAction("com.hpplay.happyplay.aw.nettest");
        this.iFilter.addAction("com.hpplay.happyplay.aw.VIDEO_STOP");
        this.iFilter.addAction("com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY_FOR_GAME");
        this.iFilter.addAction("com.changhong.airplay.mirroring");
        this.registerReceiver(this.mPlaybackReceiver, this.iFilter);
        this.mPlayRegisted = true;
		// getMetaDataChannel returns a fixed default name when the meta-data key is missing.
		installChannel="sdk";
		if((installChannel=getMetaDataChannel(this, "InstallChannel"))==null)
		  installChannel="sdk";
		Log.i("Server","InstallChannel="+installChannel+", Build.FINGERPRINT="+Build.FINGERPRINT);
		// When the launch channel matches, asks for the current TV signal and sets signalDelay to
		// 5000 ms. That is the upper bound startLauncherAfterSignal waits for the signal to clear.
		if(launchChannel.equalsIgnoreCase(installChannel)
				||AppConfig.channel.equalsIgnoreCase(launchChannel)){
  	    Intent loadIntent = new Intent("com.hpplay.happyplay.aw.tvsignal");
  	    appContext.sendBroadcast(loadIntent);
  	    Logger.debug("Server", "sendBroadcast com.hpplay.happyplay.aw.tvsignal");
    	playbackService.signalDelay=5000;
		}
	    // Decoder probe. When hasMediaCodec finds a hardware codec and the MediaCodec class loads,
	    // findAvcDecoderName picks the AVC decoder. An empty videoCodecName later makes both
	    // mirror listeners reject clients.
	    if(hasMediaCodec() == true){
	    	if(isMediaCodecAvailable() == true){
	    		videoCodecName = findAvcDecoderName();
	    		if(videoCodecName == null){
	    			videoCodecName = "";
	    			Logger.debug("Server", "None MediaCodec,Mirror Not Support On This Platform!");
	    		}
	    	}
	    	else{
	    		videoCodecName = "";
	    		Logger.debug("Server", "None MediaCodec,Mirror Not Support On This Platform!");
	    	}
	    }
	    else{
    		videoCodecName = findAvcDecoderName();
    		if(videoCodecName.equals("") == false){
    			Logger.debug("Server", "None MediaCodec,Mirror Not Support On This Platform!");
    		}
	    }
        // decoderType 0 uses the happyplay driver, seeded with the first byte of the MAC address
        // string. Other decoder types choose hisiMirrorDriver or hisiVideoDriver from build
        // strings, the codec name prefix and the app uid. Both mirror listeners repeat the same
        // product and fingerprint tests to pick a handler class, so these lists have to be changed
        // together.
        if(playbackService.decoderType == 0){
            happyplayDriver = happyplay.getInstance();
            byte[] macArray = DeviceUtil.getMacAddress().getBytes();
            happyplayDriver.func16(macArray[0]);
            
        }
        else{
    		Logger.warn("Server", "*******Build.FINGERPRINT*************"+Build.FINGERPRINT);
    		Logger.warn("Server", "*******Build.PRODUCT*************"+Build.PRODUCT);
        	if(playbackService.onlyHisiSemi){
                hisiMirrorDriver = hisimirror.getInstance();
            }
            else{
                if(!Build.FINGERPRINT.contains("Hi3798C") 
                    && videoCodecName.startsWith("OMX.hisi.video.decoder")){
                    if(AppConfig.channel.startsWith("hisi")){
                      hisiMirrorDriver = hisimirror.getInstance();
                      Log.i("Server","hisi normal");
                    }else{
                      if(videoCodecName.startsWith("OMX.hisi.video.decoder") && getAppUid()<=1000){
                        if(!Build.PRODUCT.startsWith("Hi3751")
                            && !Build.FINGERPRINT.contains("Hi3798M")
                            && !Build.FINGERPRINT.contains("Hi3751")
                            && !Build.PRODUCT.startsWith("soniq_v500")
                            && !Build.FINGERPRINT.contains("v500")
                            && !Build.FINGERPRINT.contains("V500")
                            && !Build.PRODUCT.startsWith("soniq_v600")
                            && !Build.FINGERPRINT.contains("v600")
                            && !Build.FINGERPRINT.contains("V600")
                            && !Build.PRODUCT.startsWith("soniq_v700")
                            && !Build.FINGERPRINT.contains("v700")
                            && !Build.FINGERPRINT.contains("V700")
                            && !Build.PRODUCT.startsWith("HG680J")
                            && !Build.PRODUCT.startsWith("Hi3796")
                          ){
                          hisiMirrorDriver = hisimirror.getInstance();
                          Log.i("Server","hisi normal");
                        }else{
                          hisiVideoDriver = hisivideo.getInstance();
                          Log.i("Server","");
                        }
                      }
                    }
                }
            }
        }
	    if(playbackService.fpsLimit!=30) {
	    	   if (Build.PRODUCT.startsWith("MagicBox2") || Build.PRODUCT.startsWith("MagicBox_M16C") || Build.PRODUCT.startsWith("")) {
	    		    playbackService.fpsLimit=30;
	    	   }
	    }
    	// The real display size replaces the 1280x720 default. prefs has to be set here because
    	// startServers and checkAuthorization read it.
    	DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
    	screenWidth = dm.widthPixels;
    	screenHeight = dm.heightPixels;
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
	
		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    // Only logs. An app uid above 1000, the Android system uid, is reported as unsupported.
	    // The same uid test is used again to decide whether the hisi mirror handlers are chosen.
	    if(getAppUid()>1000) {
	    	Log.i("Server","Not Support The App!!!");
	    }
	    
	    
	    // On platformType 1 a fixed mirror port is set before startServers binds it; the last
	    // branch uses 7100.
	    if(AppConfig.platformType==1
	    		&&AppConfig.channel.equals("")){
	    	playbackService.mirrorPort=7030;
	    	playbackService.fixedMirrorPort=true;
	    }else if(AppConfig.platformType==1
	    		&&AppConfig.channel.equals("")){
	    	playbackService.mirrorPort=7050;
	    	playbackService.fixedMirrorPort=true;
	    }else if(AppConfig.platformType==1
	    		&&AppConfig.channel.equals("")){
	    	playbackService.fixedMirrorPort=true;
	    }else if(AppConfig.platformType==1){
	    	playbackService.mirrorPort=7100;
	    	playbackService.fixedMirrorPort=true;
	    }
		// If the JDNS status check fails or binding throws, the service stops before any thread
		// starts.
		if(!startServers()){
		Logger.debug("Server", "AllCast Created Error");
		stopSelf();
		return;
		}
	    // On platformType 1 the second mirror port is given the same number as the first.
	    // startServers may have already replaced mirrorPort with an OS-chosen port by this point.
	    if(AppConfig.platformType==1
	    		&&AppConfig.channel.equals("")){
	    	playbackService.mirror2Port=playbackService.mirrorPort;
	    }else if(AppConfig.platformType==1
	    		&&AppConfig.channel.equals("")){
	    	playbackService.mirror2Port=playbackService.mirrorPort;
	    }else if(AppConfig.platformType==1){
	    	playbackService.mirror2Port=playbackService.mirrorPort;
	    }
        // Deletes every file directly under dataPath/cache at each start. Subdirectories are not
        // emptied, and File.delete does not remove a non-empty directory.
        cacheDir = getCacheDir().getAbsolutePath();
        File dirAirplay=new File(playbackService.dataPath+"/cache/");
        if(dirAirplay.isDirectory()){
        	File[] cacheFiles=dirAirplay.listFiles();
        	for(int i=0;i<cacheFiles.length;i++){
        		cacheFiles[i].delete();
        	}
        }
		responseBuilder = new HTTPResponse();
		mainThread = new AirPlayListenerThread(this);
		mainThread.start();
		// Mirror listeners run only when the happyplay_is_mirror_enabled preference is on (default
		// true) and the API level is at least 14. startServers uses the same test to bind the
		// mirror sockets. The second listener starts only on platformType 0, matching
		// mirror2ServerSocket.
		boolean mirrorEnabled=prefs.getBoolean("happyplay_is_mirror_enabled", true);
		if(mirrorEnabled&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			    mirrorThread = new MirrorListenerThread(this);
			    mirrorThread.start();
			    if(AppConfig.platformType==0){
		             mirrorSecondThread = new Mirror2ListenerThread(this);
		             mirrorSecondThread.start();
			    }
		}
		raopServer = new RaopServerThread(getApplicationContext());
		raopServer.start();
        // Message 3 and serverStarted mark the end of startup; onDestroy clears serverStarted
        // again as its last step.
        mainHandler.sendEmptyMessage(3);
		playbackService.serverStarted = true;
		Log.i("Server", "AllCast Started");
		
    	// On platformType 1, when neither companion package is installed, broadcasts
    	// CHECK_DOWN_COMPLETEAPK tagged isType=BootReceiver. handleIntent sends the same broadcast
    	// when a video ends.
    	if(AppConfig.platformType == 1
    			&&!AppConfig.channel.equals("")
    			&&hasInstalledPackage("com.hpplay.happyplay.aw")==false
    			&&hasInstalledPackage("com.hpplay.happyplay.game")==false){
    		Intent intent=new Intent("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK");
    		Bundle b=new Bundle();
    		b.putString("isType", "BootReceiver");
    		intent.putExtras(b);
    		appContext.sendBroadcast(intent);
    	}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY means that if the system kills the process, the service is not
		// recreated until something starts it again.
		return START_NOT_STICKY;
	}
	/**
	 * Teardown order: unregister the receiver, drop the timer message, set stopping, and close the
	 * event sockets and the mirror codec under stateLock. It then shuts the executors and closes
	 * the server sockets, which makes blocked accept calls throw so the listener loops end.
	 * Finally it stops the audio server thread.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mPlayRegisted){
			mPlayRegisted = false;
			unregisterReceiver(mPlaybackReceiver);
		}	
		stopHandler.removeMessages(111);
		Logger.debug("Server", "AllCast Stopped!");	
		// Set before any socket is closed, so each listener returns at its next loop check instead
		// of handling a late connection.
		stopping = true;
		// Event sockets are closed while stateLock is held. NullPointerException for a null socket
		// and IndexOutOfBoundsException for a session are swallowed, so one bad entry does not
		// stop the rest.
		stateLock.lock();
		for(int k = 0;k<sessionList.size();k++){
			try{
		    for(int i = 0;i<sessionList.get(k).eventSockets.size();i++)
			{
				try {
					sessionList.get(k).eventSockets.get(i).close();
				}catch(NullPointerException e){
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			}catch(IndexOutOfBoundsException e){
			}
		}
		if(playbackService != null){
		    if(playbackService.hasMirrorService){
		    	playbackService.stopMirrorVideo = true; 
		    	playbackService.stopMirrorAudio = true;
		    	playbackService.hasMirrorService= false;
		    	playbackService.mirrorVideoOutput = null;
		    	playbackService.mirrorAudioOutput = null;
		        // stop and release each sit in their own try, so release still runs when stop
		        // fails on a codec in the wrong state. mirrorCodecStarted is cleared first, and
		        // the codec reference is dropped even when it was never started.
		        if(playbackService.mirrorCodec != null){
			    if(playbackService.mirrorCodecStarted == true){
			    	playbackService.mirrorCodecStarted = false;
				try{
				    playbackService.mirrorCodec.stop();
				 }catch(NullPointerException e){
				 }catch(IllegalStateException e){
				 }
				 try{
				    playbackService.mirrorCodec.release();
				    }catch(NullPointerException e){
				   }catch(IllegalStateException e){
				  }
			   }
			    playbackService.mirrorCodec = null;
		    }
        	// Posts message 2 to stopHandler 100 ms later, then clears the mirror running flags
        	// and the videoSocket reference.
        	stopHandler.sendEmptyMessageDelayed(2,100);
		    playbackService.mirrorStarted = false;
		    playbackService.mirrorVideoStop = false;
		    playbackService.mirrorVideoRunning = false;
		    playbackService.videoSocket = null;
	    } 
	    // Session flags are cleared whether or not mirroring was active, so no photo, video or
	    // mirror session is left marked active.
	    playbackService.hasPhotoSession = false;
	    playbackService.mirrorVideoRunning = false;
	    playbackService.hasMirrorService = false;
	    playbackService.hasVideoSession = false;
		}
		stateLock.unlock();
		
		
		// shutdownNow interrupts running AirPlayConnection tasks. Closing the socket afterwards
		// unblocks accept in runAirplayListener, which then leaves through its IOException branch.
		if(airplayServerSocket != null){
			if(airplayServerSocket.isClosed() == false){
				try {
					if(airplayExecutor!=null)
					airplayExecutor.shutdownNow();
					airplayServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// mirrorExecutor serves both mirror ports, so shutdownNow may run more than once here; a
		// repeated call on an executor has no further effect.
		if(mirrorServerSocket != null){
			if(mirrorServerSocket.isClosed() == false){
				try {
					if(mirrorExecutor!=null)
					mirrorExecutor.shutdownNow();
					mirrorServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(mirror2ServerSocket != null){
			if(mirror2ServerSocket.isClosed() == false){
				try {
					if(mirrorExecutor!=null)
					mirrorExecutor.shutdownNow();
					mirror2ServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    	if(serverChannel != null){
	    		if(serverChannel.isOpen()){
	    			try {
	    				if(mirrorExecutor!=null)
						mirrorExecutor.shutdownNow();
						serverChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    		if(selector.isOpen()){
	    			try {
	    				selector.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
		// Asks the audio server thread to stop, interrupts it, and waits at most 1000 ms for it to
		// end.
		if(raopServer != null){
			try{
				raopServer.shutdown();
			    raopServer.interrupt();
			    raopServer.join(1000);
			    }catch(InterruptedException e){
				e.printStackTrace();
		   }catch(NullPointerException e){
			e.printStackTrace();
		  }
		}
		if(hisiMirrorDriver != null){
		    hisiMirrorDriver.destroy(0);	
		}
		raopServer = null;
		jdnsService = null;
		playbackService.serverStarted = false;
	}
	/**
	 * Gets a JDNS id and status first and fails on status 0. Each port is tried at its configured
	 * number and falls back to port 0, so the OS picks a free one. It returns true even if the
	 * control-port fallback fails and airplayServerSocket stays null. An exception from either
	 * mirror fallback, or any other exception, returns false.
	 */
	private boolean startServers(){
		   try{
	        if(jdnsService == null){
	            jdnsService = JDNS.getInstance();
	        }
	        if(jdnsService == null){
	            return false;
	        }
	        jdnsId = jdnsService.getFun1();
	        jdnsStatus = jdnsService.getFun3(String.valueOf(jdnsId));
	        if(jdnsStatus == 0){
	            return false;
	        }
	        
		try {
			airplayServerSocket = new ServerSocket(playbackService.airPlayPort, 100);
			airplayExecutor = Executors.newCachedThreadPool();
			playbackService.airPlayRunning = true;
			// Even when the requested port binds, the actual local port is compared with it. A
			// requested port of 0 gets an OS-chosen value, which is stored in playbackService and
			// written to prefs as airplay_port.
			if(playbackService.airPlayPort != airplayServerSocket.getLocalPort()){
			    playbackService.airPlayPort = airplayServerSocket.getLocalPort();
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("airplay_port", playbackService.airPlayPort);
				ed.commit();     
			}
			Log.i("Server", "airplay enabled on "+playbackService.airPlayPort);
		} catch (IOException e) {
			try{
			    airplayServerSocket = new ServerSocket(0, 100);
			    airplayExecutor = Executors.newCachedThreadPool();
			    playbackService.airPlayRunning = true;
			    Logger.debug("Server", "airplay enabled");
			    playbackService.airPlayPort = airplayServerSocket.getLocalPort();
			    SharedPreferences.Editor ed = prefs.edit();
			    ed.putInt("airplay_port",playbackService.airPlayPort );
			    ed.commit();    
			    Intent intent=new Intent("");
			    sendBroadcast(intent);
			    
			    }catch(IOException e2){
			        airplayServerSocket = null;
			   }
		}
		if(prefs.getBoolean("happyplay_is_mirror_enabled", true)
			&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			    if(AppConfig.platformType==0){
             	    try{
			            mirror2ServerSocket = new ServerSocket(playbackService.mirror2Port, 100);	
			            mirrorExecutor = Executors.newCachedThreadPool();
			        }catch(IOException e){
				        // The fallback port of the second mirror socket is saved under
				        // mirror_port. The fallback of the first mirror socket below only updates
				        // playbackService.mirrorPort.
				        mirror2ServerSocket = new ServerSocket(0, 100);	
				        mirrorExecutor = Executors.newCachedThreadPool();
				        playbackService.mirror2Port = mirror2ServerSocket.getLocalPort();
				        SharedPreferences.Editor ed1 = prefs.edit();
				        ed1.putInt("mirror_port", playbackService.mirror2Port);
					    ed1.commit();        
			        }
		    }
			try{
				mirrorServerSocket = new ServerSocket(playbackService.mirrorPort, 100);
					// mirrorExecutor may already exist from the mirror2 bind above, so it is
					// created only once.
					if(mirrorExecutor==null)
				    mirrorExecutor = Executors.newCachedThreadPool();
			}catch(IOException e){
			mirrorServerSocket = new ServerSocket(0, 100);
				if(mirrorExecutor==null)
			    mirrorExecutor = Executors.newCachedThreadPool();
			    playbackService.mirrorPort = mirrorServerSocket.getLocalPort();
			  }
			}
			return true;
		   }catch(Exception ee){
			   ee.printStackTrace();
		   }
		  return false; 
	}

	/**
	 * Returns the socket of the first entry with this session id. If none matches it returns
	 * twoWaySocket, which may be null. A null session makes equals false for every entry.
	 */
	final Socket getSocketBySession(String session){
		for(int i = 0;i<sessionList.size();i++)
		{
			if(sessionList.get(i).sessionId.equals(session)){
			    return sessionList.get(i).socket;	
		    }
		}
		return twoWaySocket;
	}
	/**
	 * Returns true exactly when the package manager knows the package; NameNotFoundException means
	 * it is not installed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) { 
	    PackageManager pm = context.getPackageManager(); 
	    boolean installed = false; 
	    try { 
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); 
	        installed = true; 
	    } catch(PackageManager.NameNotFoundException e) { 
	        installed = false; 
	    } 
	    return installed; 
	} 
	/**
	 * Parses the archive at apkPath without installing it. A null PackageInfo or any exception
	 * means it is not a readable package.
	 */
	public final boolean isApkFile(String apkPath)   
	  {   
	    boolean result = false;   
	    try   
	    {   
	      PackageManager pm = this.getPackageManager();   
	      PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);   
	      if(info == null)   
	      {   
	          result = false;   
	      }else{   
	          result = true;   
	      }   
	    }catch(Exception e){   
	      result = false;   
	      e.printStackTrace();   
	    }   
	    return result;    
	  }     
	
	/**
	 * Opens the system package-install screen for the file. FLAG_ACTIVITY_NEW_TASK is needed
	 * because a Service has no activity task to start into.
	 */
	public final void installApk(File apkfile) {
		Uri uri = Uri.fromFile(apkfile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		this.startActivity(intent);
		return; 
	}

  /**
   * Returns the uuid of the first entry whose id matches and whose uuid is set. A null session or
   * no match gives an empty string. The value becomes the tag in status messages.
   */
  final String getSessionTag(String session){
		if(session == null){
			return "";
		}
		String ret = "";
		for(int i = 0;i<sessionList.size();i++)
		{
			if(sessionList.get(i).sessionId.equals(session)
					&& sessionList.get(i).uuid != null){
		        ret = sessionList.get(i).uuid;
		        break;
		    }
		}
		return ret;
	}
	// Base64 of 27 random bytes whose first 10 bytes are the current unix time in seconds.
	static String generateNonce(){
		SecureRandom random = new SecureRandom();
		byte[] nonce = new byte[27];
		random.nextBytes(nonce);
		String ts = ((System.currentTimeMillis()/1000))+"";
		Logger.debug("Server", "getTimestampsRandom plaintext="+ts);
		// Copies exactly 10 bytes of the decimal seconds string. The current seconds count has 10
		// digits; a shorter string would make arraycopy throw. The other 17 bytes stay random, and
		// 27 bytes encode to 36 Base64 characters.
		System.arraycopy(ts.getBytes(), 0, nonce, 0, 10);
		return Base64.encodeToString(nonce, Base64.NO_WRAP);
	}
	/**
	 * Writes the whole message in the platform default charset and flushes on the caller's thread.
	 * A null socket and any IOException are ignored, so callers get no failure signal.
	 */
	public static void writeToSocket(Socket s1, String message){
		if(s1 == null){
			return;
		}
		byte[] out = message.getBytes();
		try {
			OutputStream so = s1.getOutputStream();
			so.write(out);
			so.flush();
		} catch (IOException e) {
			return;
		} 
	}
	/**
	 * Writes head and then body and flushes once, on the caller's thread. A null socket and
	 * IOException are ignored, as in writeToSocket.
	 */
	public static void writeBytesToSocket(Socket s1, byte[] head, byte[] body){
		if(s1 == null){
			return;
		}
		try {
			OutputStream so = s1.getOutputStream();
			so.write(head);
			so.write(body);
			so.flush();
		} catch (IOException e) {
			return;
		} 
	}
	// The write itself runs on a SocketWriter thread using sharedOutput and sharedBytes.
	private static synchronized boolean sendMessage(Socket s, String message){
		if(s == null){
			return false;
		}
		Logger.verbose("Server", "message="+message);
		sharedBytes = message.getBytes();
		try {
			sharedOutput = s.getOutputStream();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Logger.warn("Server", "IOException");
			e.printStackTrace();
			return false;
		} 
		Thread rd = new Thread(new SocketWriter());
		rd.start();
		if(sharedBytes == null){
			Logger.warn("Server", "Write End return false!");
			return false;
		}
		Logger.warn("Server", "Write End return true!!");
		return true;

	}
	/**
	 * Position and duration are divided by 1000 to give seconds, so 65000 becomes 65. When the
	 * controller reports a negative duration, 0 and 0 are sent instead.
	 */
	void sendPausedStatus(String state, String category, String reason, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		String message;
		if(playbackService.controlChannel.getDuration(session) < 0){
			message = responseBuilder.getPausedStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session), 0.0f, 0.0f, playbackService.playbackRate);			
		}else{
		    message = responseBuilder.getPausedStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session), playbackService.controlChannel.getCurrentPosition(session) / 1000, playbackService.controlChannel.getDuration(session) / 1000, playbackService.playbackRate);			
		}
		sendMessage(s, message);
	}
	/**
	 * Same steps as sendPausedStatus, but builds the play-status message.
	 */
	final void sendPlayStatus(String state, String category, String reason, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		String message;
		if(playbackService.controlChannel.getDuration(session) < 0){
			message = responseBuilder.getPlayStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session), 0.0f, 0.0f, playbackService.playbackRate);			
		}else{
		    message = responseBuilder.getPlayStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session), playbackService.controlChannel.getCurrentPosition(session) / 1000, playbackService.controlChannel.getDuration(session) / 1000, playbackService.playbackRate);			
		}
		sendMessage(s, message);
	}
	/**
	 * With a socket, builds the status message and sends it. Without one, only an empty session id
	 * falls back to twoWaySocket; other sessions are just logged. A false result from sendMessage
	 * is only logged.
	 */
	final void sendStatus(String state, String category, String reason, Socket s, String session){
		if(s == null){
			if((session != null) && (session.equals(""))){
				if(twoWaySocket != null){
				    String message = responseBuilder.getStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session));
				    if(sendMessage(twoWaySocket, message) == false){
				    	Logger.warn("Server", "twoway Socket Closed With port ="+twoWaySocket.getPort());
				    }
				}
		    }
		    else{
		    	Logger.verbose("Server", "NULL TwoWay Socket With Session "+session);
		    }
			return;
		}
		String message = responseBuilder.getStatusMessage(state, category, reason, playerSeq, session, getSessionTag(session));
		if(sendMessage(s, message) == false){
			Logger.warn("Server", "Socket Closed With port ="+s.getPort());
		}
	}
	/**
	 * VIDEO clears videoPlaying, records an analytics event, stops the controller and clears
	 * hasVideoSession. PHOTO disposes the viewer only while a photo session is active. SLIDESHOW
	 * sends a STOPPED slideshow reply on twoWaySocket before stopping the channel. Unknown types
	 * do nothing.
	 */
	void stopPlayerByType(int type, String session){
		if(type == SessionType.VIDEO){
			Logger.verbose("Server", "STOP VIDEO PLAYER");
		    playbackService.videoPlaying = false;
		    Properties pp = new Properties();
		    pp.setProperty("stop", "AirplayvideoStop");
		    StatService.trackCustomKVEvent(appContext, "Airplayvideo", pp);
		    StatService.trackEndPage(appContext, "videoStop");
			playbackService.controlChannel.stop(session);
			playbackService.hasVideoSession = false;
		}else if(type == SessionType.PHOTO){
			Logger.verbose("Server", "STOP PHOTO PLAYER");
			StatService.trackEndPage(appContext, "com.hpplay.photoActivity");

			if(playbackService.hasPhotoSession == true){
			    disposePhotoPlayer();
			}
			playbackService.hasPhotoSession = false;
			
		}else if(type == SessionType.SLIDESHOW){
			Logger.verbose("Server", "STOP PHOTO SLIDESHOW");
			this.sendSlideshowOk(PlaybackState.STOPPED, session);
			if(playbackService.hasSlideshowSession == true){
				if(playbackService.slideShowChannel != null)
				playbackService.slideShowChannel.stop(session);
				disposePhotoPlayer();				
			}
			playbackService.hasPhotoSession = false;
			playbackService.hasSlideshowSession = false;
		}
	}
	/**
	 * In photoDisplayMode the slider is closed by the STOP_SLIDER broadcast; otherwise the
	 * controller is told, if it exists.
	 */
	final void disposePhotoPlayer(){
	    if(playbackService.photoDisplayMode){
            Intent intent=new Intent("com.hpplaysdk.photo.STOP_SLIDER");
            sendBroadcast(intent);			
	    }else{
	    if(playbackService.controlChannel != null)
	    playbackService.controlChannel.onPhotoDispose();
	    }
	}
	/**
	 * Sends a STOPPED photo status on the session's socket, or on twoWaySocket when the session is
	 * unknown; type is passed as the reason.
	 */
	void sendPhotoStopped(String type, String session){
        sendStatus(PlaybackState.STOPPED, "photo", type, getSocketBySession(session), session);	
	}
	/**
	 * Always written to twoWaySocket with the current slideIndex, whichever socket the session
	 * uses.
	 */
	void sendSlideshowOk(String state, String session){
		String message = responseBuilder.getSlideshowOKMessage(slideIndex, playerSeq, state, session);
		writeToSocket(twoWaySocket, message);
	}
	/**
	 * Returns the IP text for the URL's host, or null for a malformed URL or a failed lookup.
	 * InetAddress.getByName may block on a DNS query, and Android forbids network calls on the
	 * main thread.
	 */
	static String resolveHostAddress(String urlText){
		URL url;
		try {
			url = new URL(urlText);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		String host = url.getHost();
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e5) {
			e5.printStackTrace();
			return null;
		}
		String ip = inetAddress.getHostAddress();
		return ip;
	}
	/**
	 * Must run before aesCtrUpdate. It builds a fresh AES/CTR cipher from aesKey and aesIv and
	 * resets keystreamOffset and videoBuffer, so decryption restarts at the IV's first block.
	 * ENCRYPT_MODE serves for decryption as well, since CTR applies the same keystream XOR both
	 * ways. On an exception only the stack trace is printed.
	 */
	public final void initAesCipher(){
	    try{
		    keySpec = new SecretKeySpec(aesKey,"AES");
		    cipher = Cipher.getInstance("AES/CTR/NoPadding");
		    cipher.init(Cipher.ENCRYPT_MODE,keySpec, new IvParameterSpec(aesIv));
		    keystreamOffset = 0;
            Arrays.fill(videoBuffer, (byte)0x0);
        }catch(Exception e){
        e.printStackTrace();
        }
	}
	/**
	 * Same steps as initAesCipher, but keyed from playbackService.aesKey and
	 * playbackService.aesIv.
	 */
	public final void initAesCipherFromPrefs(){
	    try {
            keySpec = new SecretKeySpec(playbackService.aesKey,"AES");
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,keySpec, new IvParameterSpec(playbackService.aesIv));
            keystreamOffset = 0;
            Arrays.fill(videoBuffer, (byte)0x0);
        } catch (Exception e) {
        e.printStackTrace();
        }
	    
	}
	// AES-CTR over a stream split into chunks: unused keystream bytes of the last block are kept in videoBuffer.
	int aesCtrUpdate(byte[] encryptedVideo, int encryptionOffset, int totalEncryptedLen, byte[] decryptedVideo, int outputOffset){
		int remain = 0;
		if(keystreamOffset>0){
			   for(int i1 = 0; i1<keystreamOffset;i1++){
		           decryptedVideo[outputOffset+i1] = (byte) ((encryptedVideo[encryptionOffset+i1])^videoBuffer[16-keystreamOffset+i1]);
		           }
		  }
		int ret = 0;
		try {
			// The length given to the cipher is rounded down to whole 16-byte blocks by dividing
			// by 16 and shifting left by 4.
			ret = keystreamOffset+cipher.update(encryptedVideo, encryptionOffset+keystreamOffset, (((totalEncryptedLen - keystreamOffset)/16)<<4), decryptedVideo, outputOffset+keystreamOffset);
		} catch(Exception e) {
		e.printStackTrace();
		return -1;
	   }
		remain = (totalEncryptedLen - keystreamOffset) % 16;
		int offset = totalEncryptedLen - remain;
		keystreamOffset = 0;
		if(remain > 0){
			Arrays.fill(videoBuffer, (byte) 0x0);
		    System.arraycopy(encryptedVideo, encryptionOffset+offset, videoBuffer, 0, remain);
		    try {
				// The tail bytes are copied into a zeroed block, and the whole block runs through
				// the cipher in place. The first remain bytes come out decrypted, and the rest,
				// XORed with zeros, hold pure keystream for the next call. This step advances the
				// counter by exactly one block.
				cipher.update(videoBuffer, 0, 16, videoBuffer, 0);
				for(int i = 0; i<remain;i++){
				    decryptedVideo[outputOffset+offset+i] = videoBuffer[i];
				}
				ret += remain;
				keystreamOffset = (16-remain);
			} catch (ShortBufferException e) {
				e.printStackTrace();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Above API 18 it returns true at once. On older versions it reads
	 * /system/etc/media_codecs.xml and returns true when some MediaCodec element's first attribute
	 * starts with OMX. but not OMX.google.. A missing file or any parse error gives false.
	 */
	private static boolean hasMediaCodec(){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			return true;
		}
		else{
			File f = new File("/system/etc/media_codecs.xml");
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
			}catch(Exception e){
			}
			if(fis == null){
				return false;
			}
			String valu = null;
			try{
                XmlPullParserFactory parserFactory;
				parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(fis , "UTF-8");
                boolean foundHardwareCodec = false;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT)
                {
                	valu = parser.getName();
                    switch (eventType)
                    {
                    case XmlPullParser.START_TAG:
                    	if("MediaCodec".equals(valu)){
                    		valu = parser.getAttributeValue(0);
                    		if(valu.startsWith("OMX.") && (valu.startsWith("OMX.google.") == false)){
                    			foundHardwareCodec = true;
                    		}
                    	}
                        break;
                    default :
                    }
                    eventType = parser.next();
                }
                return foundHardwareCodec;
            }catch(Exception e){
            }
		}
		return false;
	}

	/**
	 * Returns true when the request may proceed; on false, a WWW-Authenticate reply with a fresh
	 * nonce has already been written to s. There are two modes. With the screen-password setting
	 * on, a 4-digit code is shown on screen and checked. Otherwise a fixed password from
	 * JDNS.getPassword is checked per client address, and a missing password lets every request
	 * through.
	 */
	boolean checkAuthorization(Socket s, HTTPPacket req){
		Logger.debug("Server", "wwwAuthorization begin");
		boolean usePassword=false;
		usePassword=prefs.getBoolean("happyplay_use_screenpassword", false);
		// On platformType 1 with the channel named here, the system setting
		// airplay_service_protected replaces the preference, and a value of 1 turns the check on.
		if(AppConfig.platformType==1
   		&&AppConfig.channel.equals("mi")){
			int airplaySetByUser=0;
			airplaySetByUser=Settings.System.getInt(appContext.getContentResolver(), "airplay_service_protected", 0);
			usePassword=airplaySetByUser==1;
		}
		if(usePassword){
		String deviceId = ""+s.getInetAddress().getHostAddress();
		Logger.debug("Server", deviceId+"");
		// Once a client is authorized, later requests from the same IP pass without a header
		// check; authorization is keyed by address only.
		if(playbackService.authorized){
			if(playbackService.authorizedDevice.equals(deviceId)){
			    return true;	
			}
		}
		String authstr = req.valueOfHeader("Authorization");
		if(authstr == null){
			Logger.debug("Server", "Authorization=null");
			// A new client address gets a new code at once. The same address keeps its code until
			// screenCodeTimeout seconds have passed. Each nextInt(10) gives one digit and the
			// digits are joined as text, so codes run from 0000 to 9999 with leading zeros kept.
			if(!playbackService.authorizedDevice.equals(deviceId)){
				Logger.debug("Server", playbackService.authorizedDevice+"");
				Logger.debug("Server", deviceId+"");
				playbackService.authorizedDevice = deviceId;
				SecureRandom rnd = new SecureRandom();
				playbackService.screenCode = rnd.nextInt(10)+""+rnd.nextInt(10)+""+rnd.nextInt(10)+""+rnd.nextInt(10);
				playbackService.screenCodeTime = System.currentTimeMillis();
			}else{
			    if((System.currentTimeMillis()-playbackService.screenCodeTime)>playbackService.screenCodeTimeout*1000L){
				    SecureRandom rnd = new SecureRandom();
				    playbackService.screenCode = rnd.nextInt(10)+""+rnd.nextInt(10)+""+rnd.nextInt(10)+""+rnd.nextInt(10);
				    playbackService.screenCodeTime = System.currentTimeMillis();
			    }
			}
		    String nonce = generateNonce();
            String message = responseBuilder.getWWWAuthenticateMessage("AirPlay", nonce);
            playbackService.authorized = false;
            Logger.debug("Server", "111111"+message);
    	    writeToSocket(s, message);
    	    // Shows the current code on screen for 30 * 1000 = 30000 ms.
    	    playbackService.controlChannel.onScreenCodeShow(playbackService.screenCode,30*1000);
		    return false;
		}else{
			Logger.debug("Server", "Authorization!=null");
			Map dictAuthorize = AuthUtil.parseDigestHeader(req.valueOfHeader("Authorization"));
		    String digestHeader = req.getHeaders();
		    // Parses the request line. For POST /play HTTP/1.1 followed by CRLF, group 1 is POST,
		    // stored in response, and group 2 is /play, stored in nonce_. Both stay empty if the
		    // line does not match. makeAuthorization combines them with the digest fields and the
		    // code, and the result must equal the received header exactly.
		    Pattern pattern = Pattern.compile("^(\\w+)\\W(.+)\\WHTTP/(.+)\r\n");
	        Matcher matcher = pattern.matcher(digestHeader);
	        String response = "";
	        String nonce_ = "";
	        if(matcher.find()){
	        	response = matcher.group(1);
	        	nonce_ = matcher.group(2);
	        }
		String calculatedAuthorization = AuthUtil.makeAuthorization(dictAuthorize, playbackService.screenCode, response, nonce_);
		Logger.debug("Server", "dg authorization="+calculatedAuthorization);
		Logger.debug("Server", "my authorization="+req.valueOfHeader("Authorization"));
		if(calculatedAuthorization.equals(req.valueOfHeader("Authorization"))==false){
		    Logger.debug("Server", "Authorize failed,reauth");
		    String nonce = generateNonce();
		    playbackService.authorized = false;
		    String message = responseBuilder.getWWWAuthenticateMessage("AirPlay", nonce);
		    Logger.debug("Server", "222222"+message);
        	writeToSocket(s, message);
	        return false;
		}
		else{
        	Logger.debug("Server", "Authorized");
        	// On success the device address is stored, so the shortcut at the top lets its later
        	// requests through, and the code is removed from the screen.
        	playbackService.authorized = true;
        	playbackService.authorizedDevice = deviceId;
        	playbackService.controlChannel.onScreenCodeDispose(playbackService.screenCode);
    		return true; 
		}
		}
    }else{
	 Logger.debug("Server", "usescreencode="+usePassword);
	 // Fixed-password mode; a null or empty JDNS password turns the check off.
	 String screencode=JDNS.getPassword();
		 if(screencode==null){
          return true;
		 }
		 if(screencode.equals("")){
          return true;
		 }
        Logger.debug("Server", "pass=******");
		String deviceId = ""+s.getInetAddress().getHostAddress();
		if(playbackService.authorized){
			if(playbackService.authorizedDevice.equals(deviceId)){
			    return true;	
			}
		}
    Logger.debug("Server", "deviceid="+deviceId);
		int userId=0;
		boolean exisit=false;
		boolean authed=false;
		AuthorizedClient t =null;
		int i;
		// Looks up the client's record by IP. Records are added only when absent, so at most one
		// matches. When none matches, the loop leaves i equal to the list size, which is the index
		// the new record gets; with 2 records the new one is at index 2.
		for(i=0;i<authorizedList.size();i++){
			t  = authorizedList.get(i);
		    if(deviceId.equals(t.deviceId)){
		    	 authed=t.authorized;
		    	 exisit=true;
		    	 userId=i;
		    }
		}
		if(authed){
			return true;
		}
		if(!exisit){
					t   = new AuthorizedClient();
					t.deviceId=deviceId;
					authorizedList.add(t);
					userId=i;
		}
		// Without a header, the client is challenged and its record marked unauthorized. With one,
		// the header is compared with makeAuthorization's result, as in screen-code mode.
		// playbackService.authorizedDevice is set to the address in every outcome.
		if(!screencode.equals("")&&authed==false){
			String authstr = req.valueOfHeader("Authorization");
			if(authstr == null){
			    String nonce = generateNonce();
	            String message = responseBuilder.getWWWAuthenticateMessage("AirPlay", nonce);
	            Logger.debug("Server", message);
        	    writeToSocket(s, message);
        	    authorizedList.get(userId).authorized=false;
        	    playbackService.authorized = false;
        	    playbackService.authorizedDevice = deviceId;
			}else{
				Map dictAuthorize = AuthUtil.parseDigestHeader(req.valueOfHeader("Authorization"));
			    String digestHeader = req.getHeaders();
			    Pattern pattern = Pattern.compile("^(\\w+)\\W(.+)\\WHTTP/(.+)\r\n");
		        Matcher matcher = pattern.matcher(digestHeader);
		        String response = "";
		        String nonce_ = "";
		        if(matcher.find()){
		        	response = matcher.group(1);
		        	nonce_ = matcher.group(2);
		        }
			String calculatedAuthorization = AuthUtil.makeAuthorization(dictAuthorize, screencode, response, nonce_);
			if(calculatedAuthorization.equals(req.valueOfHeader("Authorization"))==false){
			    Logger.debug("Server", "Authorize failed,reauth");
			    String nonce = generateNonce();
	            String message = responseBuilder.getWWWAuthenticateMessage("AirPlay", nonce);
	            Logger.debug("Server", message);
	    	    writeToSocket(s, message);
	    	    authorizedList.get(userId).authorized=false;
        	    playbackService.authorized = false;
        	    playbackService.authorizedDevice = deviceId;
		}
		else{
        	Logger.debug("Server", "Authorized");
        	authorizedList.get(userId);
        	req.valueOfHeader("Authorization");
        	authorizedList.get(userId).authorized=true;
        	playbackService.authorizedDevice = deviceId;
        	playbackService.authorized = true;
		}
			}
		} 
		// Returns the record's flag. Only a record that was not yet authorized reaches this point,
		// so the flag is true only after a matching header in this call.
		return authorizedList.get(userId).authorized; 
    }
	}
	/**
	 * Below KitKat it checks that the MediaCodec class can be loaded; from KitKat on it returns
	 * true without checking.
	 */
	static boolean isMediaCodecAvailable(){
		boolean availabel = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
		try{
			Class.forName("android.media.MediaCodec");
		}catch(Exception e){
		availabel = false;
		e.printStackTrace();
		}
		}
		return availabel;
	}
	/**
	 * Returns the name of the first decoder in list order that is not an encoder, does not start
	 * with OMX.google. and supports video/avc, or an empty string if none does. API 21 and up use
	 * a MediaCodecList instance. If that throws IllegalArgumentException, findDecoderForFormat is
	 * asked for a decoder at screenWidth x screenHeight, and an OMX.google. answer is rejected.
	 * API 16 to 20 use the static index API, and older versions get an empty string.
	 */
	private String findAvcDecoderName() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    try{
		    	MediaCodecList l = new MediaCodecList(MediaCodecList.ALL_CODECS);
		        MediaCodecInfo[] codecInfos = l.getCodecInfos();
		        boolean decoder = false;
		        int codecIndex = 0;
			    int numCodecs = codecInfos.length;
			    int i = 0;
			    while (i < numCodecs) {
				if (!codecInfos[i].isEncoder() && !codecInfos[i].getName().startsWith("OMX.google.")) {
					String[] types = codecInfos[i].getSupportedTypes();
					for (int j = 0; j < types.length; j++) {
						if (types[j].equals("video/avc")) {
							decoder = true;
							codecIndex = i;
							break;
						}
					}
					if (decoder) {
						break;
					}
				}
				i++;
			    }
			    if (decoder == true) {
				return codecInfos[codecIndex].getName();
			    } else {
				return "";
			    }
			
		    }catch (IllegalArgumentException e){
		    	String codec=new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight));
		    	if(codec == null){
		    		return "";
		    	}else{
		    		if(codec.startsWith("OMX.google.")){
		    			return "";
		    		}else{
		    			return codec;
		    		}
		    	}
		    }catch (java.lang.NoClassDefFoundError e3){
			e3.printStackTrace();
			return "";
		    }
		  }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			try{
			boolean decoder = false;
			int codecIndex = 0;
			int numCodecs = MediaCodecList.getCodecCount();
			int i = 0;
			while(i < numCodecs){
				if(!MediaCodecList.getCodecInfoAt(i).isEncoder() && !MediaCodecList.getCodecInfoAt(i).getName().startsWith("OMX.google.")){
					String[] types = MediaCodecList.getCodecInfoAt(i).getSupportedTypes();
					for (int j = 0; j < types.length; j++) {
						if(types[j].equals("video/avc")){
							decoder = true;
							codecIndex = i;
							break;
						}
					}
					if (decoder) {
						break;
					}
				}
				i++;
			}
			if(decoder == true){
			return MediaCodecList.getCodecInfoAt(codecIndex).getName();
			}else {
				return "";
			}
			}catch(java.lang.NoClassDefFoundError e3){
				e3.printStackTrace();
			}
		}
		return ""; 
	}
	
	
	
	/**
	 * Returns 1 without running anything when path is null, empty, missing, not a regular file or
	 * zero bytes long. Otherwise it runs a process with path as the last argument, reads all of
	 * its standard output and then its error output, and destroys it. It returns 0 if the output
	 * contains Success or success, else 2. It blocks until the process closes its output.
	 */
	public static int runShellInstall(String path) {
		File f = path == null ? null : new File(path);
		if (path == null || path.length() == 0  
				|| f == null || f.length()<=0||!f.exists()||!f.isFile()) {  
			return 1;  
		} else {  
			String command[] = new String[] { "", "", "", path };
			ProcessBuilder builder = new ProcessBuilder(command);  
			Process process = null;  
			BufferedReader successResult = null;  
			BufferedReader errorResult = null;  
			StringBuilder successMsg = new StringBuilder();  
			StringBuilder errorMsg = new StringBuilder();
			try {  
				process = builder.start();  
				successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));  
				errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));  
				String s;  
				while ((s = successResult.readLine()) != null) {  
				    successMsg.append(s);  
				}  
				while ((s = errorResult.readLine()) != null) {  
				    errorMsg.append(s);   
				}  
			} catch (IOException e) { 
				e.printStackTrace();  
			} catch (Exception e) { 
				e.printStackTrace();  
			} finally {  
				try {  
					if(successResult != null){
						successResult.close();
					}
					if(errorResult != null){
						errorResult.close();
					}
				} catch (IOException e) {  
				    e.printStackTrace();  
				}  
				if (process != null) {  
				    process.destroy();  
				}  
			}  
			int ret2=(successMsg.toString().contains("Success")  
			    || successMsg.toString().contains("success"))?0:2;  
			Logger.verbose("Server", "successMsg:" + successMsg + ", ErrorMsg:"  
			      + errorMsg);  
			return ret2;  
		}  
	 
	} 
	/**
	 * Returns the uid of this app's package, or -1 if the package cannot be found. onCreate and
	 * the mirror listeners compare it with 1000 to choose the mirror path.
	 */
	public final int getAppUid() {
        try {
        	PackageManager p=getPackageManager();
            ApplicationInfo info = p.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            return info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
	}
	/**
	 * Formats the current time in HTTP date style with a GMT suffix. Locale.US keeps day and month
	 * names in English whatever the device language. Because a new formatter is built per call, no
	 * SimpleDateFormat instance is shared between threads.
	 */
	public static String getHttpDate(){
		SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return formatter.format(new Date());
	}
	/**
	 * Reads a manifest meta-data value for this package, returning a fixed default name when the
	 * package info or the key is missing. toString also covers values the manifest stores as
	 * numbers or booleans.
	 */
	static String getMetaDataChannel(Context context, String key) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo=null;
		Object value = null;
		try {
			appInfo = pm.getApplicationInfo( 
					    context.getPackageName(), PackageManager.GET_META_DATA); 
			if(null != appInfo && null != appInfo.metaData){ 
				   value = appInfo.metaData.get(key); 
			}
		} catch (PackageManager.NameNotFoundException e) {
			return "allcast";
		}
		if (null == value) {
			return "allcast";
		}
	    return value.toString();
	}
	/**
	 * Returns the MD5 of the UTF-8 bytes with each of the 16 digest bytes XORed with 0x78; for
	 * example 0x00 becomes 0x78 and 0x78 becomes 0x00. Returns null if MD5 or UTF-8 is
	 * unavailable.
	 */
	public static byte[] md5XorDigest(String text){
		byte[] digest;
		MessageDigest instance;
		try {
			instance = MessageDigest.getInstance("MD5");
			digest = instance.digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		for(int index=0;index<16;++index)digest[index]^=0x78;
		return digest;
	}
	/**
	 * Applies the same transform as md5XorDigest and returns it as 32 lower-case hex digits. Bytes
	 * below 0x10 get a leading zero, so 0x0a becomes 0a.
	 */
	public static String md5XorHex(String text){
		byte[] digest;
		MessageDigest instance;
		try {
			instance = MessageDigest.getInstance("MD5");
			digest = instance.digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		for(int index=0;index<16;++index)digest[index]^=0x78;
		 final StringBuilder hex = new StringBuilder(digest.length * 2);
		 for (byte b : digest) {
			 if ((b & 0xFF) < 0x10) hex.append("0");
			 hex.append(Integer.toHexString(b & 0xFF));  
		 }
		return hex.toString();
	}
	/**
	 * For the mirror channel only: broadcasts createsurfaceview, sets
	 * AirPlaySession.surfaceRequested, and waits for mirrorRequestDone. It checks every 25 ms for
	 * at most 1000 / 25 = 40 sleeps, about 1 s. It returns nothing, so callers cannot tell an
	 * answer from a timeout.
	 */
	final void requestMirrorSurface(){
		
		int interval=25;
		int tt=0;
		int amt=1000/interval;
		if(installChannel.equalsIgnoreCase(mirrorChannel)
			||AppConfig.channel.equalsIgnoreCase(mirrorChannel)){
		mirrorRequestDone=false;
	    Logger.debug("Server", "mg send com.hpplay.happyplay.aw.createsurfaceview");
	    Intent loadIntent = new Intent("com.hpplay.happyplay.aw.createsurfaceview");
	    appContext.sendBroadcast(loadIntent);
	    AirPlaySession.surfaceRequested=true;
		while(true){
			tt++;
			if(mirrorRequestDone){
				break;
			}
			if(tt>amt){
				break;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		}
	}
	/**
	 * Blocks the caller and then opens the Launcher activity. With a non-zero
	 * AirPlaySession.itvsignal on the launch channel, it requests a surface and waits up to about
	 * 1 s, as requestMirrorSurface does. It then sleeps in 20 ms steps while itvsignal stays
	 * non-zero, up to signalDelay ms; 5000 ms gives 250 steps. The Launcher is started only if it
	 * is neither showing nor active.
	 */
	final void startLauncherAfterSignal(){
		int interval=25;
		int tt=0;
		int amt=1000/interval; 
		mirrorRequestDone=false;
		 Logger.debug("Server", "11 mPlaybackService.itvsignal="+AirPlaySession.itvsignal
				 +",mPlaybackService.itvsignalold="+AirPlaySession.itvsignalold);
		if(AirPlaySession.itvsignal!=0){
		if(installChannel.equalsIgnoreCase(launchChannel)||AppConfig.channel.equalsIgnoreCase(launchChannel)){
	    Logger.debug("Server", "acme send com.hpplay.happyplay.aw.createsurfaceview");
	    Intent loadIntent = new Intent("com.hpplay.happyplay.aw.createsurfaceview");
	    this.sendBroadcast(loadIntent);
	    AirPlaySession.surfaceRequested=true;
		while(true){
			if(mirrorRequestDone){
				break;
			}
			tt++;
			if(tt>amt){
				break;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	      }
		 Logger.debug("Server", "22 mPlaybackService.itvsignal="+AirPlaySession.itvsignal
				 +",mPlaybackService.itvsignalold="+AirPlaySession.itvsignalold);
	       } }else{
			if(AirPlaySession.itvsignalold==0){
			// With itvsignal 0 the wait loops below end at once; mirrorRequestDone is set only
			// when itvsignalold is 0 as well.
			mirrorRequestDone=true;
			}
		}
		Logger.debug("Server", "startLauncher mPlaybackService.itvsignal="+AirPlaySession.itvsignal);
		if(!mirrorRequestDone){
		   int num=0;
		   while(AirPlaySession.itvsignal!=0 && num*20<playbackService.signalDelay){
			Logger.debug("Server", "icount="+num);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}  
			num++;
		   }
		}else{
		   int num=0;
	        while(AirPlaySession.itvsignal!=0 && num*20<playbackService.signalDelay){
				Logger.debug("Server", "icount="+num);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
				num++;
		  }
		}
		    Logger.debug("Server", "startLauncher mPlaybackService.itvsignal="+AirPlaySession.itvsignal);
			if(!playbackService.launcherShowing&&!playbackService.launcherActive){
			Intent intent = new Intent();
			intent.setClass(appContext, Launcher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
			Logger.debug("Server", "Started Launcher Activity...");
		    }else{
			Logger.debug("Server", "Launcher Has Activity...");
		    }

	}
	public final void sendAction(String action){
		Intent intent=new Intent(action);
		appContext.sendBroadcast(intent);
	}
	/**
	 * Returns true only when the client's user agent equals one of the two strings tested here
	 * exactly.
	 */
	public final boolean isAndroidPlatform(){
		boolean ret=false;
		if(playbackService!=null){
			if(playbackService.userAgent!=null){
				if(playbackService.userAgent.equals("Happycast/1.0")||playbackService.userAgent.equals("Android")){
						ret=true;
				}
			}
		}
		Log.i("Server", "isAndroidPlatform="+ret);
	    return ret;
	}


	/**
	 * Queries the full installed-package list on every call; handleIntent calls it several times
	 * for a single broadcast.
	 */
	public final boolean hasInstalledPackage(String packageName){ 
		   List<PackageInfo> packages = appContext.getPackageManager().getInstalledPackages(0); 
		   for(int i=0;i<packages.size();i++) { 
		    if(packages.get(i).packageName.equals(packageName)){
		    		return true;
		    }
		   } 
		   return false; 
    }

	/**
	 * Big-endian, most significant byte first: 258 gives {0, 0, 1, 2}, and -1 gives four 0xFF
	 * bytes.
	 */
	public static byte[] intToBytes(int value)   {   
		byte[] src=new byte[4];
	    src[0] =  (byte) ((value >> 24) & 0xFF);   
	    src[1] =  (byte) ((value >> 16) & 0xFF);   
	    src[2] =  (byte) ((value>> 8) & 0xFF);     
	    src[3] =  (byte) (value & 0xFF);        
	    return src;   
	} 

	/**
	 * Sends the slideshow request for a given index through sendMessage; the overload below uses
	 * the current slideIndex.
	 */
	boolean sendSlideShowRequest(Socket s, String session, int index){
		return sendMessage(s, responseBuilder.getSlideShowRequest(session, index));
	}

	boolean sendSlideShowRequest(Socket s, String session){
		return sendMessage(s, responseBuilder.getSlideShowRequest(session, slideIndex));
	}

	/**
	 * Updates the first entry with this id; an unknown session is ignored.
	 */
	void setSessionStatus(String session, int status){
		for(int i = 0;i<sessionList.size();i++){
			if(sessionList.get(i).sessionId.equals(session)){
				sessionList.get(i).status = status;
				return;
			}
		}
	}

	/**
	 * Returns the player type of the first matching session, or -1 when none matches.
	 */
	int getSessionPlayerType(String session){
		int ret = -1;
		for(int i = 0;i<sessionList.size();i++){
			if(sessionList.get(i).sessionId.equals(session)){
				ret = sessionList.get(i).playerType;
				break;
			}
		}
		return ret;
	}

	void sendLoadingStatus(String state, String category, String reason, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		sendMessage(s, responseBuilder.getLoadingStatusMessage(state, category, null, playerSeq, session, getSessionTag(session)));
	}

	void sendTypeMessage(String type, String value, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		sendMessage(s, responseBuilder.getTypeMessage(type, value, playerSeq, session));
	}

	/**
	 * Same routing as sendStatus, but builds getStatusMessageNew, which carries no session tag.
	 */
	void sendStatusNew(String state, String category, String reason, Socket s, String session){
		if(s == null){
			if(session.equals("")){
				if(twoWaySocket != null){
					String message = responseBuilder.getStatusMessageNew(state, category, reason, playerSeq, session);
					if(sendMessage(twoWaySocket, message) == false){
						Logger.warn("Server", "twoway Socket Closed With port ="+twoWaySocket.getPort());
					}
				}
			}
			else{
				Logger.verbose("Server", "NULL TwoWay Socket With Session "+session);
			}
			return;
		}
		if(sendMessage(s, responseBuilder.getStatusMessageNew(state, category, reason, playerSeq, session)) == false){
			Logger.warn("Server", "Socket Closed With port ="+s.getPort());
		}
	}

	void sendItemRemovedMessage(String type, String value, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		sendMessage(s, responseBuilder.getTypeitemRemovedMessage(type, value, playerSeq, session));
	}

	void sendSelectedMediaArrayChanged(Socket s, String value){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		sendMessage(s, responseBuilder.getselectedMediaArrayChangedMessage(value));
	}

	/**
	 * Dispatches broadcasts by exact action string, with one branch per action that ends in
	 * return. The whole body sits in a try that catches Exception, so a missing extra or a null
	 * controller only prints a stack trace. Branches mostly set flags, in playbackService or in
	 * this object, that the listener loops and wait methods poll. Others reply to the client
	 * socket found for playerSessionId.
	 */
	void handleIntent(Intent intent){
		if(intent.getAction() == null){
			return;
		}
		try{
			String action = intent.getAction();
			Logger.debug("Server", action);
			if(action.equals("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS")){
				// Player state report. STOPPED resets the counters and windows and posts message
				// 5; PAUSED and PLAYING are forwarded to the client with position and duration.
				queryCount++;
				Bundle extras = intent.getExtras();
				playerStatus = extras.getString("STATUS");
				playerReason = extras.getString("REASON");
				playerSessionId = extras.getString("SESSIONID");
				Logger.verbose("Server", "mPlayerSessionId="+playerSessionId+"\nmCurrentSessionId="+currentSessionId+"\n"+playerStatus+"\n"+playerReason);
				if(playerStatus.equalsIgnoreCase(PlaybackState.STOPPED)){
					// The floating window is touched only when neither companion package is
					// installed and floatWindowEnabled is set.
					if(!hasInstalledPackage("com.hpplay.happyplay.aw") && !hasInstalledPackage("com.hpplay.happyplay.game")
							&& playbackService.floatWindowEnabled){
						FloatWindows.hideSmallWindow(appContext);
					}
					queryCount = 0;
					retryCount = 0;
					stopHandler.removeMessages(111);
					FloatWindows.hideBigWindow(appContext);
					Log.e("Server", "****INTENT_STOP****");
					mainHandler.sendEmptyMessage(5);
					// When playback stops with reason ended on platformType 1 and neither
					// companion package is installed, asks for the APK download check, as onCreate
					// does at startup.
					if(AppConfig.platformType == 1 && !AppConfig.channel.equals("") && playerReason.equals("ended")
							&& !hasInstalledPackage("com.hpplay.happyplay.aw") && !hasInstalledPackage("com.hpplay.happyplay.game")){
						Intent checkIntent = new Intent("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK");
						Bundle b = new Bundle();
						b.putString("isType", "");
						checkIntent.putExtras(b);
						appContext.sendBroadcast(checkIntent);
					}
					return;
				}
				if(playerStatus.equalsIgnoreCase(PlaybackState.PAUSED)){
					sendPausedStatus(playerStatus, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					Log.e("Server", "****************MyWindowManager.getsmallwindowstatus()"+FloatWindowSmallView.userStatus+"****************PAUSED");
					if(!hasInstalledPackage("com.hpplay.happyplay.aw") && !hasInstalledPackage("com.hpplay.happyplay.game")
							&& playbackService.floatWindowEnabled){
						// FloatWindowSmallView.userStatus 1 or 2 hides the small window, -1 shows
						// it, and any other value shows it too.
						if(FloatWindowSmallView.userStatus == 1){
							FloatWindows.hideSmallWindow(appContext);
							return;
						}
						if(FloatWindowSmallView.userStatus == -1){
							FloatWindows.showSmallWindow(appContext);
							return;
						}
						if(FloatWindowSmallView.userStatus == 2){
							FloatWindows.hideSmallWindow(appContext);
							return;
						}
						FloatWindows.showSmallWindow(appContext);
					}
					return;
				}
				if(playerStatus.equalsIgnoreCase(PlaybackState.PLAYING)){
					sendPlayStatus(playerStatus, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					if(!hasInstalledPackage("com.hpplay.happyplay.aw") && !hasInstalledPackage("com.hpplay.happyplay.game")
							&& playbackService.floatWindowEnabled){
						FloatWindows.hideSmallWindow(appContext);
						// While playing, userStatus is reset to 0 after the window is hidden.
						FloatWindowSmallView.userStatus = 0;
						return;
					}
				}
				return;
			}
			if(action.equals("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER")){
				Bundle extras = intent.getExtras();
				playbackService.hasPhotoSession = false;
				String status = extras.getString("STATUS", "");
				String reason = extras.getString("REASON", "");
				String session = extras.getString("SESSIONID", "");
				if(status.equals(PlaybackState.STOPPED)){
					Logger.verbose("Server", "Photo slidder stopped by press backend");
					sendPhotoStopped(reason, session);
				}
				return;
			}
			if(action.equals("")){
				mainHandler.sendEmptyMessage(6);
				return;
			}
			if(action.equals("com.hpplaysdk.music.AIRPLAY_STOP_MUSIC")){
				Logger.verbose("Server", "Got music stopped signal");
				return;
			}
			if(action.equals("com.hpplaysdk.happyplay.MIRROR_END")){
				// Only sets mirrorVideoStop. While it is set, each mirror listener closes the next
				// mirror connection and clears the flag.
				if(playbackService.hasMirrorService && !playbackService.mirrorVideoStop){
					playbackService.mirrorVideoStop = true;
				}
				return;
			}
			if(action.equals("com.hpplaysdk.happyplay.MIRROR_FORCE_STOP")){
				Logger.debug("Server", "mHasMirrorService="+playbackService.hasMirrorService);
				Logger.debug("Server", "mMirrorVideoStop="+playbackService.mirrorVideoStop);
				Logger.debug("Server", "mMirrorAudioRunning="+playbackService.mirrorAudioRunning);
				Logger.debug("Server", "mMirrorAudioStop="+playbackService.mirrorAudioStop);
				// A force stop is ignored while a photo or slideshow is shown. Running mirror
				// audio makes it stop both audio and video.
				if(!playbackService.hasPhotoSession && !playbackService.hasSlideshowSession){
					if(playbackService.hasMirrorService && !playbackService.mirrorVideoStop){
						playbackService.mirrorVideoStop = true;
					}
					if(playbackService.mirrorAudioRunning && !playbackService.mirrorAudioStop){
						playbackService.mirrorAudioStop = true;
						playbackService.mirrorVideoStop = true;
					}
				}
				return;
			}
			if(action.equals("")){
				Bundle extras = intent.getExtras();
				if(extras != null){
					playbackService.hasAuthorizedList = extras.getBoolean("STATUS", false);
					Logger.debug("Server", "mHasAuthrizedList="+playbackService.hasAuthorizedList);
					return;
				}
				Logger.debug("Server", "mHasAuthrizedList=null");
				return;
			}
			if(action.equals("com.hpplaysdk.TRUSTLIST_RESPONSE_TIMEOUT")){
				mainHandler.sendEmptyMessage(8);
				return;
			}
			if(action.equals("com.hpplaysdk.happyplay.STOPPLAYER_FROMAUDIO")){
				Logger.verbose("Server", "Got player stop request");
				// Ignored unless a video is playing; otherwise the STOPPED status goes out before
				// the controller is told to stop.
				if(!playbackService.videoPlaying){
					return;
				}
				try{
					Properties pp = new Properties();
					pp.setProperty("stop", "AirplayvideoStop");
					StatService.trackCustomKVEvent(appContext, "Airplayvideo", pp);
					StatService.trackEndPage(appContext, "videoStop");
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					playbackService.controlChannel.stop(playerSessionId);
					return;
				}catch(NullPointerException e){
					return;
				}
			}
			if(action.equals("com.hpplaysdk.happyplay.STOPAUDIOPLAYER_FROMAUDIO")){
				// Releases the local audioPlayer, ignoring reset errors, and reports STOPPED
				// before clearing hasAudioSession.
				if(playbackService.hasAudioSession){
					if(audioPlayer != null){
						try{
							audioPlayer.reset();
						}catch(IllegalStateException e){
						}
						audioPlayer.release();
						audioPlayer = null;
					}
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					playbackService.hasAudioSession = false;
				}
				return;
			}
			// Either storage.source action ends the surface waits in requestMirrorSurface and
			// startLauncherAfterSignal.
			if(action.equals("com.tcl.storage.source")){
				Logger.debug("Server", "acme action com.tcl.storage.source");
				mirrorRequestDone = true;
				return;
			}
			if(action.equals("com.hpplay.happyplay.aw.storage.source")){
				Logger.debug("Server", "source action com.hpplay.happyplay.aw.storage.source");
				mirrorRequestDone = true;
				return;
			}
			if(action.equals("com.changhong.airplay.mirroring")){
				Logger.debug("Server", "GLOBEX_MIRROR_ANSWER = com.changhong.airplay.mirroring");
				answerReceived = true;
				// support_flag defaults to true when the extra is absent, and waitForMirrorAnswer
				// returns this value.
				mirrorSupported = intent.getExtras().getBoolean("support_flag", true);
				Logger.debug("Server", "GLOBEX_MIRROR_ANSWER mAnswerStatus= "+mirrorSupported);
				return;
			}
			if(action.equals("com.avit.broadcast.screen.switch.replay")){
				Logger.debug("Server", "hn action com.avit.broadcast.screen.switch.replay");
				videoPlaybackActive = true;
				return;
			}
			if(action.equals("MSTAR_STOP_MIRROR")){
				Logger.debug("Server", "acme mstar stop omx!");
				// Stops and releases the mirror codec only if it was started. mirrorCodecStarted
				// is cleared first, so a second broadcast returns early.
				if(playbackService.mirrorCodec != null){
					Logger.debug("Server", "stop");
					if(!playbackService.mirrorCodecStarted){
						return;
					}
					playbackService.mirrorCodecStarted = false;
					try{
						playbackService.mirrorCodec.stop();
					}catch(NullPointerException e){
					}catch(IllegalStateException e){
					}
					Logger.debug("Server", "release");
					try{
						playbackService.mirrorCodec.release();
					}catch(NullPointerException e){
					}catch(IllegalStateException e){
					}
					Logger.debug("Server", "released");
				}
				return;
			}
			if(action.equals("com.hpplay.happyplay.aw.tvsignal")){
				Logger.debug("Server", "acme action com.hpplay.happyplay.aw.tvsignal");
				Bundle extras = intent.getExtras();
				if(extras != null){
					// previousSignal keeps the value from before this broadcast. The SignalType
					// extra sets itvsignal and signalDelay, the longest wait
					// startLauncherAfterSignal will use.
					int previousSignal = AirPlaySession.itvsignal;
					String signal = extras.getString("SignalType");
					Logger.debug("Server", "ssignal="+signal);
					if(signal != null){
						if(signal.equalsIgnoreCase("EN_TCL_STORAGE")){
							AirPlaySession.itvsignal = 0;
							playbackService.signalDelay = 1000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 1;
							playbackService.signalDelay = 3000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 2;
							playbackService.signalDelay = 5000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 3;
							playbackService.signalDelay = 3000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 4;
							playbackService.signalDelay = 3000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 5;
							playbackService.signalDelay = 3000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 6;
							playbackService.signalDelay = 3000L;
						}
						if(signal.equalsIgnoreCase("")){
							AirPlaySession.itvsignal = 7;
							playbackService.signalDelay = 3000L;
						}
					}
					Logger.debug("Server", "mHasMirrorService="+playbackService.hasMirrorService
							+",mMirrorAudioRunning="+playbackService.mirrorAudioRunning
							+",mHasVideoSession="+playbackService.hasVideoSession
							+",mHasPhotoSession="+playbackService.hasPhotoSession
							+""+AirPlaySession.surfaceRequested);
					// While nothing is playing and no surface was requested, the new signal
					// becomes itvsignalold and connections are unblocked.
					if(!playbackService.hasMirrorService && !playbackService.mirrorAudioRunning && !playbackService.hasVideoSession
							&& !playbackService.hasPhotoSession && !AirPlaySession.surfaceRequested){
						AirPlaySession.itvsignalold = AirPlaySession.itvsignal;
						AirPlaySession.signalBlocked = false;
					}
					if((playbackService.hasMirrorService || playbackService.mirrorAudioRunning || !playbackService.hasVideoSession
							|| !playbackService.hasPhotoSession) && previousSignal == 0){
						int currentSignal = AirPlaySession.itvsignal;
					}
					// A repeated non-zero signal also clears signalBlocked. surfaceRequested is
					// reset in every case, so the next broadcast is judged afresh.
					if(AirPlaySession.itvsignalold == AirPlaySession.itvsignal && AirPlaySession.itvsignalold != 0){
						AirPlaySession.signalBlocked = false;
					}
					AirPlaySession.surfaceRequested = false;
					Logger.debug("Server", ""+AirPlaySession.signalBlocked+",itvsignal="+AirPlaySession.itvsignal
							+",itvsignalold="+AirPlaySession.itvsignalold);
				}
				return;
			}
			if(action.equals("com.hpplay.happyplay.aw.VIDEO_STOP")){
				// Clearing lastVideoHost makes the next mirror2 connection send
				// STOP_BEFORE_MIRROR_START.
				lastVideoHost = "";
				if(keyFrameRequested){
					// Asks the mirroring client for a key frame. The XML plist is converted to
					// binary with the plist library and sent as a POST /command RTSP request whose
					// Content-Length is the binary body's length. Plist errors are ignored, and
					// keyFrameRequested is cleared whatever happens.
					if(playbackService.mirrorControlSocket != null){
						Socket socket = playbackService.mirrorControlSocket;
						try{
							System.gc();
							OutputStream outputStream = socket.getOutputStream();
							String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n<key>type</key>\n<string>forceKeyFrame</string>\n</dict>\n</plist>\n";
							try{
								NSObject root = XMLPropertyListParser.parse(plist.getBytes());
								byte[] body = BinaryPropertyListWriter.writeToArray(root);
								outputStream.write(("POST /command RTSP/1.0\r\nContent-Type: application/x-apple-binary-plist\r\nContent-Length: "
										+body.length+"\r\n\r\n").getBytes());
								outputStream.write(body);
								Logger.debug("Server", "Send Request I Frame!");
							}catch(Exception e){
							}
						}catch(NullPointerException e){
							e.printStackTrace();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
					keyFrameRequested = false;
				}
				return;
			}
			if(action.equals("com.hpplay.happyplay.aw.nettest")){
				nettestSpace = intent.getIntExtra("space", 10);
				nettestTimes = intent.getIntExtra("times", 5);
				Log.e("", ""+nettestSpace+"tmptimes = "+nettestTimes);
				Toast.makeText(appContext, "space= "+nettestSpace+"times ="+nettestTimes, Toast.LENGTH_LONG).show();
				return;
			}
			// Any other action ends here. Only START_VIDEOPLAYACTIVITY_FOR_GAME on platformType 1
			// goes on to setVideoUrl with the stored videoPlayUrl.
			if(!action.equals("com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY_FOR_GAME") || AppConfig.platformType != 1){
				return;
			}
			playbackService.controlChannel.setVideoUrl("netcheck", playbackService.videoPlayUrl, 0.0F, "AIRPLAY", "", null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only when the system setting ScreenRetire is 1: sends the trigger broadcast and then blocks
	 * the caller for 1000 ms.
	 */
	void triggerScreenRetire(){
		if(Settings.System.getInt(getContentResolver(), "ScreenRetire", 0) == 1){
			sendBroadcast(new Intent("android.intent.action.LETVMESSAGE.TRIGGER"));
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendStreamMessage(Socket s, int width, int height, String url, String key, boolean encrypted, int mode, boolean audio){
		writeToSocket(s, responseBuilder.getStreamMessage(width, height, url, key, encrypted, mode, audio));
	}

	void sendStreamMessage(Socket s, int width, int height, boolean audio){
		writeToSocket(s, responseBuilder.getStreamMessage(width, height, audio));
	}

	void sendHttpError(Socket s){
		writeToSocket(s, responseBuilder.getHTTPErrorMessage());
	}

	void sendHttpOk(Socket s){
		writeToSocket(s, responseBuilder.getHTTPOKMessage());
	}

	void sendHttp453(Socket s){
		writeToSocket(s, responseBuilder.getHTTP453Message());
	}

	/**
	 * Registers s as an event socket of the session and creates the entry if needed. When no entry
	 * matches, the loop leaves i equal to the old list size, which is the index of the entry just
	 * appended; with 3 entries and no match, the new one is at 3. A socket already listed is not
	 * added again.
	 */
	void addEventSocket(Socket s, String session){
		boolean found = false;
		boolean exists = false;
		int i;
		for(i = 0;i<sessionList.size();i++){
			if(sessionList.get(i).sessionId.equals(session)){
				for(int j = 0;j<sessionList.get(i).eventSockets.size();j++){
					if(sessionList.get(i).eventSockets.get(j).equals(s)){
						found = true;
						break;
					}
				}
				exists = true;
				break;
			}
		}
		if(!exists){
			SessionEntry entry = new SessionEntry();
			entry.sessionId = session;
			sessionList.add(entry);
		}
		if(!found){
			sessionList.get(i).eventSockets.add(s);
		}
	}

	/**
	 * Sends duration and position in seconds when the controller reports a positive duration; a
	 * null controller or a duration of 0 or less sends zeros.
	 */
	void sendQueryInfo(iControl control, String session, Socket s){
		if(control != null && control.getDuration(session) > 0){
			writeToSocket(s, responseBuilder.getQueryInfoMessage(control.getDuration(session) / 1000, control.getCurrentPosition(session) / 1000));
			return;
		}
		writeToSocket(s, responseBuilder.getQueryInfoMessage(0.0F, 0.0F));
	}

	/**
	 * Position is raised by one second and capped at the duration: 30500 gives 31, and 60000 in a
	 * 60000 item gives 61, capped to 60. Player state 4 forces playing to false, and the fifth
	 * argument is false while isBuffering. State 0, or position and duration both zero, sends the
	 * end message. A null controller sends zeros tagged with the session id.
	 */
	void sendPlaybackInfo(iControl control, Socket s, String session, String tag){
		String message;
		if(control != null){
			if(playbackService.playerState != 0
					&& (control.getDuration(session) / 1000 != 0 || control.getCurrentPosition(session) / 1000 != 0)){
				int position = control.getCurrentPosition(session) / 1000 + 1;
				if(position > control.getDuration(session) / 1000){
					position = control.getDuration(session) / 1000;
				}
				boolean playing = control.isPlaying(session);
				if(playing && playbackService.playerState == 4){
					playing = false;
				}
				if(playbackService.isBuffering){
					message = responseBuilder.getPlaybackinfoMessage(control.getDuration(session) / 1000, position, playbackService.playbackRate, playing, false, tag);
				}else{
					message = responseBuilder.getPlaybackinfoMessage(control.getDuration(session) / 1000, position, playbackService.playbackRate, playing, true, tag);
				}
			}else{
				message = responseBuilder.getPlaybackinfoEndMessage(tag);
			}
		}else{
			message = responseBuilder.getPlaybackinfoMessage(0.0F, 0.0F, 0.0F, false, false, session);
		}
		writeToSocket(s, message);
	}

	/**
	 * Builds server-info from the device name and jdnsService.getFun2 for the jdnsId obtained in
	 * startServers.
	 */
	void sendServerInfo(Socket s){
		writeToSocket(s, responseBuilder.getServerinfoMessage(playbackService.deviceName, jdnsService.getFun2(String.valueOf(jdnsId))));
	}

	void sendResponse(Socket s, String message){
		writeToSocket(s, message);
	}

	void sendSlideshowFeatures(Socket s){
		writeToSocket(s, responseBuilder.getSlideshow_featuresMessage_classic());
	}

	void sendHttp403(Socket s){
		writeToSocket(s, responseBuilder.getHTTP403Message());
	}

	/**
	 * The two checks are independent. A channel that matches both runs the launcher wait and then
	 * the surface wait, and blocks for each.
	 */
	void requestSurfaceForChannel(){
		if(installChannel.equalsIgnoreCase(launchChannel) || AppConfig.channel.equalsIgnoreCase(launchChannel)){
			startLauncherAfterSignal();
		}
		if(installChannel.equalsIgnoreCase(mirrorChannel) || AppConfig.channel.equalsIgnoreCase(mirrorChannel)){
			requestMirrorSurface();
		}
	}

	void sendLoadingMessage(String type, String value, Socket s, String session){
		if(s == null){
			Logger.warn("Server", "Null TwoWaySocket!");
			return;
		}
		sendMessage(s, responseBuilder.getLoadingMessage(type, value, playerSeq, session));
	}

	/**
	 * Sent only when a socket is given; the message carries streamWidth, streamHeight and
	 * fcupRequestId.
	 */
	void sendUnhandledUrlRequest(String session, String url, String uuid, int seq, Socket s){
		if(s != null){
			sendMessage(s, responseBuilder.getUnhandledURLRequestMessage(session, url, uuid, seq, streamWidth, fcupRequestId, streamHeight));
		}
	}

	/**
	 * Returns the status of the first matching session, or -1 when the session is unknown.
	 */
	int getSessionStatus(String session){
		int ret = -1;
		for(int i = 0;i<sessionList.size();i++){
			if(sessionList.get(i).sessionId.equals(session)){
				ret = sessionList.get(i).status;
				break;
			}
		}
		return ret;
	}

	void logAuthorizeRequest(){
		Logger.warn("Server", "Authorize request");
	}

	// GET /server-info has been answered; only the asking client is noted.
	void logServerInfoClient(Socket s){
		Logger.debug("Server", "server-info sent to "+s.getInetAddress().getHostAddress()+" port "+s.getPort());
	}

	// Closes the photo viewer (on /stop of a photo session and when a client's connection ends).
	void stopPhotoSession(String state, String session){
		Logger.verbose("Server", "photo "+state+" session="+session);
		if(playbackService.hasPhotoSession){
			disposePhotoPlayer();
		}
		playbackService.hasPhotoSession = false;
	}

	// Set when POST /play arrives; read by STOPPLAYER_FROMAUDIO, cleared when the video player stops.
	void setVideoPlaying(boolean playing){
		playbackService.videoPlaying = playing;
	}

	void sendSetPropertyResponse(Socket s, String value){
		writeToSocket(s, responseBuilder.getSetPropertyMessage(value));
	}

	void sendPlaybackErrorLog(Socket s, String value){
		writeToSocket(s, responseBuilder.getGetPropertyplaybackErrorLogMessage(value, playbackService.playbackErrorLog));
	}

	void sendVolumeOk(Socket s, int volume){
		writeToSocket(s, responseBuilder.getVolumeOKMessage(volume));
	}

	private void sendStreamMessageAW(Socket s, int width, int height, String url, String key, boolean encrypted, int mode, boolean audio){
		writeToSocket(s, responseBuilder.getStreamMessageAW(width, height, url, key, encrypted, mode, audio));
	}

	private void sendStreamMessageAW(Socket s, int width, int height, boolean audio){
		writeToSocket(s, responseBuilder.getStreamMessageAW(width, height, audio));
	}

	/**
	 * Accept loop for the control port. It waits 1 s before the first accept and 100 ms before
	 * each later one, and gives every client a 15 s read timeout. Clients are closed unhandled
	 * when bit 0 of mainFeatures is clear or while AirPlaySession.signalBlocked is set; every
	 * other client goes to an AirPlayConnection on airplayExecutor. Any IOException, including the
	 * one raised when onDestroy closes the socket, ends the loop.
	 */
	void runAirplayListener(){
		if(airplayServerSocket == null){
			return;
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long lastAccept = System.currentTimeMillis();
		while(true){
			if(stopping){
				return;
			}
			try{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Socket socket;
				try{
					socket = airplayServerSocket.accept();
				}catch(SocketTimeoutException e){
					e.printStackTrace();
					return;
				}
				if(socket == null){
					Logger.debug("Server", "Airplay Socket Accept Error");
					return;
				}
				try{
					socket.setSoTimeout(15000);
				}catch(SocketException e){
					e.printStackTrace();
				}
				// Throttle: a connection accepted less than 1000 ms after the previous one waits
				// another 500 ms. For example, one arriving 300 ms after the last is delayed 500
				// ms. lastAccept then records this accept.
				if(System.currentTimeMillis() - lastAccept < 1000L){
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				lastAccept = System.currentTimeMillis();
				String hostAddress = socket.getInetAddress().getHostAddress();
				if((playbackService.mainFeatures & 1) == 0){
					try{
						Log.i("Server", "mPlaybackService.mMainFeatures & 1) == 0 socket.close");
						socket.close();
					}catch(Exception e){
					}
					Intent intent = new Intent("");
					appContext.sendBroadcast(intent);
					continue;
				}
				// While signalBlocked is set, the client is closed, signalRejected is flagged and
				// message 6 is posted.
				if(AirPlaySession.signalBlocked){
					Logger.debug("Server", ""+AirPlaySession.signalBlocked+",itvsignal="+AirPlaySession.itvsignal+",itvsignalold="+AirPlaySession.itvsignalold);
					try{
						socket.close();
					}catch(Exception e){
					}
					playbackService.signalRejected = true;
					mainHandler.sendEmptyMessage(6);
					continue;
				}
				airplayExecutor.execute(new AirPlayConnection(this, socket));
				playbackService.clientAddress = hostAddress;
				Logger.debug("Server", "Client connected on "+hostAddress+" port "+socket.getPort()+",mSession size="+sessionList.size());
				if(!airplayServerSocket.isClosed()){
					continue;
				}
				return;
			}catch(IOException e){
				Logger.debug("Server", "Listener stopped");
				return;
			}catch(NullPointerException e){
				return;
			}
		}
	}

	/**
	 * Accept loop for the first mirror port. Each client gets a 10 s read timeout. It is refused
	 * when no decoder is usable, when bit 0 of mainFeatures is clear, or while signalBlocked is
	 * set. Before a handler starts, any photo, video, slideshow or audio playback is stopped and
	 * its client sent STOPPED.
	 */
	void runMirrorListener(){
		if(mirrorServerSocket == null){
			return;
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while(true){
			if(stopping){
				return;
			}
			Socket socket;
			try{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					socket = mirrorServerSocket.accept();
				}catch(SocketTimeoutException e){
					e.printStackTrace();
					return;
				}
			}catch(NullPointerException e){
				return;
			}catch(Exception e){
				break;
			}
			if(socket == null){
				return;
			}
			try{
				try{
					socket.setSoTimeout(10000);
				}catch(SocketException e){
					e.printStackTrace();
				}
				// Refuses mirroring when there is no decoder name or the MediaCodec class is
				// missing, posting message 7 for each refused client.
				if(videoCodecName.equals("") || !isMediaCodecAvailable()){
					mainHandler.sendEmptyMessage(7);
					try{
						socket.close();
					}catch(Exception e){
					}
					Logger.debug("Server", "None MediaCodec,Mirror Not Support On This Platform!");
					continue;
				}
				if((playbackService.mainFeatures & 1) == 0){
					try{
						socket.close();
					}catch(Exception e){
					}
					Intent intent = new Intent("");
					appContext.sendBroadcast(intent);
					continue;
				}
				if(AirPlaySession.signalBlocked){
					Logger.debug("Server", ""+AirPlaySession.signalBlocked+",itvsignal="+AirPlaySession.itvsignal+",itvsignalold="+AirPlaySession.itvsignalold);
					try{
						socket.close();
					}catch(Exception e){
					}
					playbackService.signalRejected = true;
					mainHandler.sendEmptyMessage(6);
					continue;
				}
				playingUrl = "";
				if(playbackService.hasPhotoSession){
					stopPlayerByType(SessionType.PHOTO, currentSessionId);
					playbackService.hasPhotoSession = false;
				}
				// A video session is reset through onStateChanged and stopped, then given 1000 ms
				// before its flags are cleared. This sleep runs on the listener thread, so the
				// next accept waits with it.
				if(playbackService.playerState != 0 || playbackService.hasVideoSession){
					playbackService.onStateChanged(0, 0, 0, false, false, currentSessionId);
					stopPlayerByType(SessionType.VIDEO, currentSessionId);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					playbackService.hasVideoSession = false;
					playbackService.playerState = 0;
				}
				if(playbackService.hasSlideshowSession){
					stopPlayerByType(SessionType.SLIDESHOW, currentSessionId);
					playbackService.hasSlideshowSession = false;
				}
				if(audioActive){
					if(audioPlayer != null){
						try{
							audioPlayer.reset();
						}catch(IllegalStateException e){
						}
						audioPlayer.release();
						audioPlayer = null;
					}
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					audioActive = false;
				}
				if(playbackService.hasAudioSession){
					if(playbackService.controlChannel != null){
						Properties pp = new Properties();
						pp.setProperty("stop", "AirplayaudioStop");
						StatService.trackCustomKVEvent(appContext, "Airplayaudio", pp);
						StatService.trackEndPage(appContext, "audioStop");
						playbackService.controlChannel.stop(playerSessionId);
					}
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					playbackService.hasAudioSession = false;
				}
				String hostAddress = socket.getInetAddress().getHostAddress();
				// A pending mirrorVideoStop consumes exactly one connection: the client is closed
				// and the flag cleared, so the next client is accepted.
				if(playbackService.mirrorVideoStop){
					Logger.debug("Server", "Skipped one time");
					try{
						socket.close();
					}catch(Exception e){
					}
					playbackService.mirrorVideoStop = false;
					continue;
				}
				// Reads the password setting the same way checkAuthorization does. Only with it
				// off, mirror audio running and keepMirrorAudio off is the previous videoSocket
				// closed, followed by a 1 s wait.
				boolean usePassword = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("happyplay_use_screenpassword", false);
				if(AppConfig.platformType == 1 && AppConfig.channel.equals("mi")){
					usePassword = Settings.System.getInt(appContext.getContentResolver(), "airplay_service_protected", 0) == 1;
				}
				if(!usePassword && !playbackService.keepMirrorAudio && playbackService.mirrorAudioRunning){
					if(playbackService.videoSocket != null){
						try{
							Logger.debug("Server", "mPlaybackService.mVideoSocket.close()");
							playbackService.videoSocket.close();
						}catch(IOException e){
							e.printStackTrace();
						}
						playbackService.videoSocket = null;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// decoderType 0 always gets HappyplayMirrorHandler. Otherwise, in this order:
				// onlyHisiSemi gives HisiMirrorHandler, and the fingerprint test gives
				// MirrorRequestHandler. For channels not starting with hisi, the hisi decoder
				// prefix with a uid up to 1000 gives HisiMirrorHandler, or HisiVideoMirrorHandler
				// on the listed builds; anything else gets MirrorRequestHandler. Hisi channels get
				// HisiMirrorHandler.
				if(playbackService.decoderType == 0){
					if(!playbackService.mirrorDevice.equals("") && !playbackService.mirrorDevice.equals("")){
						mirrorExecutor.execute(new HappyplayMirrorHandler(this, socket));
					}else{
						mirrorExecutor.execute(new HappyplayMirrorHandler(this, socket));
					}
				}else if(playbackService.onlyHisiSemi){
					mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
				}else if(Build.FINGERPRINT.contains("Hi3798C")){
					mirrorExecutor.execute(new MirrorRequestHandler(this, socket));
				}else if(!AppConfig.channel.startsWith("hisi")){
					if(videoCodecName.startsWith("OMX.hisi.video.decoder") && getAppUid() <= 1000){
						if(!Build.PRODUCT.startsWith("Hi3751")
								&& !Build.FINGERPRINT.contains("Hi3798M")
								&& !Build.FINGERPRINT.contains("Hi3751")
								&& !Build.PRODUCT.startsWith("soniq_v500")
								&& !Build.FINGERPRINT.contains("v500")
								&& !Build.FINGERPRINT.contains("V500")
								&& !Build.PRODUCT.startsWith("soniq_v600")
								&& !Build.FINGERPRINT.contains("v600")
								&& !Build.FINGERPRINT.contains("V600")
								&& !Build.PRODUCT.startsWith("soniq_v700")
								&& !Build.FINGERPRINT.contains("v700")
								&& !Build.FINGERPRINT.contains("V700")
								&& !Build.PRODUCT.startsWith("HG680J")
								&& !Build.PRODUCT.startsWith("Hi3796")){
							mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
						}else{
							mirrorExecutor.execute(new HisiVideoMirrorHandler(this, socket));
						}
					}else{
						mirrorExecutor.execute(new MirrorRequestHandler(this, socket));
					}
				}else{
					mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
				}
				Logger.debug("Server", "Mirror Client connected on "+hostAddress+" port "+socket.getPort());
				// mirrorConnectionCount counts handed-off clients only; refused ones are not
				// counted. The loop continues while the server socket is open. Any exception other
				// than NullPointerException while handling a client breaks out and ends the
				// listener.
				playbackService.mirrorConnectionCount++;
				if(!mirrorServerSocket.isClosed()){
					continue;
				}
				return;
			}catch(NullPointerException e){
				return;
			}catch(Exception e){
			}
			break;
		}
		Logger.debug("Server", "Mirror Listener stopped");
	}

	/**
	 * Accept loop for the second mirror port, which is opened only on platformType 0. It follows
	 * runMirrorListener with three differences. The mainFeatures check comes before the decoder
	 * check, and the password setting is not read before the old videoSocket is closed. After the
	 * hand-off it broadcasts STOP_BEFORE_MIRROR_START when lastVideoHost is empty or contains the
	 * client's address.
	 */
	void runMirror2Listener(){
		if(mirror2ServerSocket == null){
			return;
		}
		Logger.debug("Server", "Socket Server Block Mode");
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while(true){
			if(stopping){
				return;
			}
			Socket socket;
			try{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					socket = mirror2ServerSocket.accept();
				}catch(SocketTimeoutException e){
					e.printStackTrace();
					return;
				}
			}catch(NullPointerException e){
				return;
			}catch(Exception e){
				break;
			}
			if(socket == null){
				return;
			}
			try{
				try{
					socket.setSoTimeout(10000);
				}catch(SocketException e){
					e.printStackTrace();
				}
				if((playbackService.mainFeatures & 1) == 0){
					try{
						socket.close();
					}catch(Exception e){
					}
					Intent intent = new Intent("");
					appContext.sendBroadcast(intent);
					continue;
				}
				if(videoCodecName.equals("") || !isMediaCodecAvailable()){
					mainHandler.sendEmptyMessage(7);
					try{
						socket.close();
					}catch(Exception e){
					}
					Logger.debug("Server", "None MediaCodec,Mirror Not Support On This Platform!");
					continue;
				}
				if(AirPlaySession.signalBlocked){
					Logger.debug("Server", ""+AirPlaySession.signalBlocked+",itvsignal="+AirPlaySession.itvsignal+",itvsignalold="+AirPlaySession.itvsignalold);
					try{
						socket.close();
					}catch(Exception e){
					}
					playbackService.signalRejected = true;
					mainHandler.sendEmptyMessage(6);
					continue;
				}
				playingUrl = "";
				if(playbackService.hasPhotoSession){
					stopPlayerByType(SessionType.PHOTO, currentSessionId);
					playbackService.hasPhotoSession = false;
				}
				if(playbackService.playerState != 0 || playbackService.hasVideoSession){
					playbackService.onStateChanged(0, 0, 0, false, false, currentSessionId);
					stopPlayerByType(SessionType.VIDEO, currentSessionId);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					playbackService.hasVideoSession = false;
					playbackService.playerState = 0;
				}
				if(playbackService.hasSlideshowSession){
					stopPlayerByType(SessionType.SLIDESHOW, currentSessionId);
					playbackService.hasSlideshowSession = false;
				}
				if(audioActive){
					if(audioPlayer != null){
						try{
							audioPlayer.reset();
						}catch(IllegalStateException e){
						}
						audioPlayer.release();
						audioPlayer = null;
					}
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					audioActive = false;
				}
				if(playbackService.hasAudioSession){
					if(playbackService.controlChannel != null){
						Properties pp = new Properties();
						pp.setProperty("stop", "AirplayaudioStop");
						StatService.trackCustomKVEvent(appContext, "Airplayaudio", pp);
						StatService.trackEndPage(appContext, "audioStop");
						playbackService.controlChannel.stop(playerSessionId);
					}
					sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, null, getSocketBySession(playerSessionId), playerSessionId);
					playbackService.hasAudioSession = false;
				}
				String hostAddress = socket.getInetAddress().getHostAddress();
				if(playbackService.mirrorVideoStop){
					Logger.debug("Server", "Skipped one time");
					try{
						socket.close();
					}catch(Exception e){
					}
					playbackService.mirrorVideoStop = false;
					continue;
				}
				if(!playbackService.keepMirrorAudio && playbackService.mirrorAudioRunning){
					if(playbackService.videoSocket != null){
						try{
							playbackService.videoSocket.close();
						}catch(IOException e){
							e.printStackTrace();
						}
						playbackService.videoSocket = null;
					}
					// This sleep has no try of its own. An interrupt falls to the catch below,
					// which ends the listener.
					Thread.sleep(1000L);
				}
				if(playbackService.decoderType == 0){
					if(!playbackService.mirrorDevice.equals("") && !playbackService.mirrorDevice.equals("")){
						mirrorExecutor.execute(new HappyplayMirrorHandler(this, socket));
					}else{
						mirrorExecutor.execute(new HappyplayMirrorHandler(this, socket));
					}
				}else if(playbackService.onlyHisiSemi){
					mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
				}else if(Build.FINGERPRINT.contains("Hi3798C")){
					mirrorExecutor.execute(new MirrorRequestHandler(this, socket));
				}else if(!AppConfig.channel.startsWith("hisi")){
					if(videoCodecName.startsWith("OMX.hisi.video.decoder") && getAppUid() <= 1000){
						if(!Build.PRODUCT.startsWith("Hi3751")
								&& !Build.FINGERPRINT.contains("Hi3798M")
								&& !Build.FINGERPRINT.contains("Hi3751")
								&& !Build.PRODUCT.startsWith("soniq_v500")
								&& !Build.FINGERPRINT.contains("v500")
								&& !Build.FINGERPRINT.contains("V500")
								&& !Build.PRODUCT.startsWith("soniq_v600")
								&& !Build.FINGERPRINT.contains("v600")
								&& !Build.FINGERPRINT.contains("V600")
								&& !Build.PRODUCT.startsWith("soniq_v700")
								&& !Build.FINGERPRINT.contains("v700")
								&& !Build.FINGERPRINT.contains("V700")
								&& !Build.PRODUCT.startsWith("HG680J")
								&& !Build.PRODUCT.startsWith("Hi3796")){
							mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
						}else{
							mirrorExecutor.execute(new HisiVideoMirrorHandler(this, socket));
						}
					}else{
						mirrorExecutor.execute(new MirrorRequestHandler(this, socket));
					}
				}else{
					mirrorExecutor.execute(new HisiMirrorHandler(this, socket));
				}
				Logger.debug("Server", "Mirror2 Client connected on "+hostAddress+" port "+socket.getPort());
				// The VIDEO_STOP broadcast empties lastVideoHost, so after it every mirror2 client
				// sends this broadcast.
				if(lastVideoHost.contains(hostAddress) || lastVideoHost.equals("")){
					Logger.warn("", "STOP_BEFORE_MIRROR_START send!!!");
					Intent intent = new Intent("com.hpplay.happyplay.aw.STOP_BEFORE_MIRROR_START");
					appContext.sendBroadcast(intent);
				}
				playbackService.mirrorConnectionCount++;
				if(!mirror2ServerSocket.isClosed()){
					continue;
				}
				return;
			}catch(NullPointerException e){
				return;
			}catch(Exception e){
			}
			break;
		}
		Logger.debug("Server", "Mirror2 Listener stopped");
	}
}
