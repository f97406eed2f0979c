/*
 * Holds one process-wide record of receiver state, reached through getInstance. Most members are
 * public mutable fields with defaults that other classes read and write directly. Only
 * getInstance, the two frame getters and getValue contain logic. The keys and values vectors form
 * a lookup table, and getValue pairs a key with the value at the same index, so writers must keep
 * both vectors aligned. Apart from mSession, which is volatile, no field here is synchronised, so
 * a write on one thread has no visibility guarantee for another.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.media.MediaCodec;
import android.view.Surface;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Being final, the class cannot be subclassed, and its implicit constructor is public. Fields
 * marked static are held once per class rather than once per instance.
 */
public final class AirPlaySession {
	/**
	 * volatile lets the unlocked null check in getInstance see a fully constructed object once
	 * another thread has published it.
	 */
	private static volatile AirPlaySession mSession = null;
	/**
	 * Guards only the creation step in getInstance; no other member takes it.
	 */
	private static final Lock lock = new ReentrantLock();

	/**
	 * Starts equal to defaultPort, but the two are separate fields, so changing one never changes
	 * the other.
	 */
	public int airPlayPort = 2003;
	public int serverState = 0;
	public int connectionId;
	public boolean photoMode = false;
	public boolean audioOnly = false;
	public String password = null;
	public float playbackRate = 0.0F;
	/**
	 * String fields given "" start empty, while those with no initializer, such as clientName,
	 * start null; unset numeric and boolean fields start at 0 and false.
	 */
	public String clientName;
	public int requestId = 0;
	public boolean ready = false;
	public String deviceName;
	public String userAgent = "";
	public String clientModel = "";
	public float clientVersion = 0.0F;
	public boolean streaming = false;
	public float startTime;
	public int volume = 0;
	public boolean paused = false;
	public boolean videoPaused = false;
	public boolean mirroring = false;
	public boolean stopPending = false;
	public boolean reconnecting = false;
	public boolean secure = false;
	public boolean seekPending = false;
	public long lastActivity = 0;
	public long lastKeepAlive = 0;
	public long bytesSent = 0;
	public long bytesReceived = 0;
	public int errorCount = 0;
	public boolean autoReconnect = true;
	public OnAirPlayEventListener eventListener = null;
	public int rotation = 0;
	public int orientation = 0;
	public boolean hdcp = false;
	public String hostName;
	public boolean keyReady = false;
	public boolean authorized = false;
	public String serverAddress;
	public Socket clientSocket = null;
	public boolean closed = false;
	public String pin = null;
	public String token = null;
	public byte[] sessionKey = null;
	/**
	 * Allocated at 16 bytes when the session is built, as aesIv is, so both are non-null until
	 * reassigned, whereas sessionKey starts null.
	 */
	public byte[] aesKey = new byte[16];
	public byte[] aesIv = new byte[16];
	public boolean started;
	public boolean initialized;
	public int controlPort = 7010;
	public int raopPort = 0;
	public int slideShowPort = 7020;
	public int httpPort = 7100;
	public long connectTime;
	public int frameCount = 0;
	public boolean hasAudio = false;
	public boolean hasVideo = false;
	public boolean needsRefresh = false;
	public boolean dirty = false;
	public boolean sending = false;
	public boolean inputReady = false;
	public boolean outputReady = false;
	public boolean busy;
	public boolean recording = false;
	public int maxProgress = 100;
	public Socket controlSocket = null;
	public Socket raopSocket = null;
	public DatagramSocket udpSocket = null;
	public String playbackUrl = null;
	public long mediaDuration = 0;
	public boolean looping = false;
	public String mimeType = null;
	public String label = "";
	public boolean seeking = false;
	public boolean muted = false;
	public boolean hdmiActive = false;
	public boolean displayOn = false;
	public boolean screenLocked = false;
	public boolean networkDown = false;
	public int retryCount = 0;
	public int maxRetries = 0;
	public int timeoutSeconds = 0;
	public long totalBytes = 0;
	public long elapsedMillis = 0;
	public long timeStamp = 0;
	public long lastFrameTime = 0;
	public long frameIntervalNanos;
	public long bufferedMillis = 0;
	public long minLatency = 0;
	public long maxLatency = 0;
	public long decodeTime = 0;
	public long renderTime;
	public long presentTime = 0;
	public long syncTime;
	public int width;
	public int height;
	public int colorFormat = 0;
	public int rotationDegrees = 0;
	public int channelCount = 0;
	public int sampleRate = 0;
	public int bitrate = 0;
	public MediaCodec mediaCodec = null;
	public boolean codecConfigured = false;
	public Surface surface = null;
	/**
	 * A boxed Boolean set to false here, so unboxing it before any other assignment yields false
	 * rather than a NullPointerException.
	 */
	public Boolean keepScreenOn = Boolean.valueOf(false);
	public String deviceModel;
	public String deviceId;
	public String deviceFeatures;
	public boolean pendingStop = false;
	public boolean enableAudio = true;
	public boolean enableVideo = false;
	public boolean wasPlaying = false;
	public boolean isFullscreen = false;
	public int pcmBufferCount = 0;
	public int frameBufferCount = 0;
	public int dropCount = 0;
	public boolean aesEnabled;
	public boolean sendHeartbeat;
	public boolean isTimingServer;
	public String defaultMac = "00:00:00:00:00:00";
	public String deviceMac = "";
	/**
	 * configData travels with the short configLength, as extraData does with extraLength; each
	 * length is a separate value not derived from its array, and a short holds at most 32767.
	 */
	public byte[] configData;
	public short configLength;
	public byte[] extraData;
	public short extraLength;
	public boolean localOnly = false;
	public boolean remoteControl = false;
	public boolean volumeControl = false;
	public int videoWidth;
	public int videoHeight;
	public int fps;
	public Surface previewSurface = null;
	public int scaleMode = 0;
	public String deviceType = "D";
	public int playerType = -1;
	public String playerName;
	public int decoderType = -2;
	public String decoderName;
	public String serviceName = "AirPlay";
	public int lastState = -1;
	public boolean ignoreErrors = false;
	public iControl controlChannel;
	public iRAOP raopChannel;
	public iSlideShow slideShowChannel;
	public int sessionId;
	public String sessionUrl = "";
	public long sessionTime = 0;
	public int sessionTimeout = 300000;
	public String prefix = "";
	public String suffix = "";
	public String separator = "";
	public long lastUpdate = 0;
	public boolean separated;
	public Context context;
	/**
	 * Both arrays have a fixed capacity of ten entries; slotFlags starts all false and services
	 * starts all null.
	 */
	public boolean[] slotFlags = new boolean[10];
	public ServiceRecord[] services = new ServiceRecord[10];
	public boolean serviceRunning = true;
	public boolean bindPending = false;
	public int volumeLimit = 127;
	public int volumeDefault = 127;
	public int repeatMode = 1;
	public String sessionTag;
	public String cookie = "";
	public boolean hasCookie = false;
	public int defaultPort = 2003;
	public int retryDelay;
	public int maxDelay;
	public String userId = "";
	public String accessToken = "";
	public String refreshToken = "";
	public boolean loggedIn = false;
	public boolean notifyEnabled = true;
	public boolean mirrorAllowed = false;
	public boolean streamAllowed = false;
	public long lastSync = 0;
	public long syncInterval = 3000;
	public boolean syncing;
	public boolean syncDone = false;
	/**
	 * These counters and switches are static, so one copy is shared whichever instance or class
	 * writes them.
	 */
	public static int activeCount = 0;
	public static int totalCount = 0;
	public static boolean debugMode = false;
	public static boolean verbose = false;
	public boolean logEnabled = false;
	public int fpsLimit = 15;
	public boolean adaptive = true;
	public long lastChange = 0;
	public int changeCount = 0;
	public boolean smoothing = true;
	public boolean seekable = false;
	public boolean live = false;
	public float loudness = 0.0F;
	public int bandwidth = 0;
	public String qualityLabel = null;
	public int quality = 30;
	public String qualityName;
	public int frameIndex = 0;
	public Context appContext;
	public int receivedFrames = 0;
	public int droppedFrames = 0;
	public int sentFrames = 0;
	public int skipFrames = 0;
	public int lastIndex = -1;
	public int sessionIndex;
	public String hostAddress = "";
	public String hostMac;
	public String quote = "'";
	public String displayName = "";
	public String displayModel = "";
	public String displayVersion = "";
	public boolean displayReady = false;
	public int step = 1;
	public int threshold = 110;
	public int offset = 0;
	public int pointer = 0;
	public boolean active;
	public boolean pending = false;
	public boolean cancelled = false;
	public boolean enabled = true;
	public Socket eventSocket = null;
	/**
	 * Vector synchronises each single call, but a sequence such as indexOf followed by elementAt
	 * in getValue is not atomic as a whole.
	 */
	public Vector audioQueue = new Vector<>();
	public Vector videoQueue = new Vector<>();
	public Vector eventQueue = new Vector<>();
	/**
	 * keys and values are parallel: the value for keys.elementAt(i) is expected at
	 * values.elementAt(i), which getValue relies on.
	 */
	public Vector keys = new Vector<>();
	public Vector values = new Vector<>();
	public boolean finished;
	public String lastKey;
	public String lastValue;

	// ---- set and read through AllCast ----
	public boolean airPlayVideoEnable = true;
	public String slideShowFeatures;
	public boolean pcmDump = false;
	public boolean publishType = false;
	public boolean publishServiceEnabled = true;
	public boolean noTcpDelay = false;
	public int screenCodeTimeout = 30;
	public String surfaceType;
	public int authorizationId = -1;
	public boolean displayFrameRate = false;
	public boolean mirrorActive = false;
	public boolean airPlayRunning = false;
	public boolean raopRunning = false;
	public boolean dmrRunning = false;
	/**
	 * Each TXT record byte array has its own short length field, kept apart from the array's own
	 * length.
	 */
	public byte[] airPlayTxtRecord;
	public short airPlayTxtRecordLength;
	public byte[] raopTxtRecord;
	public short raopTxtRecordLength;
	public boolean onlyHisiSemi = false;
	public boolean photoDisplayMode = false;
	public boolean allCastType = false;
	public boolean showLogo = false;
	public int showTime = 0;
	public String videoPlayUrl;
	public String videoPlayStartTime;
	public String installChannel;
	public boolean onlyOneUser = false;
	public boolean randNum = false;
	public boolean openAd = false;
	public boolean restartUi = false;
	public int playPositionFlag = 0;
	public int playActionType = 0;

	// ---- daemon (daemonService, its handlers and receivers) ----
	public String toastMessage = "";
	public String cpuCode;
	public String cpuAbi;
	public int initState;
	public boolean hasSkyplayMirror = false;
	public boolean hasLeboDlna = false;
	public int remotePort = 0;
	public int networkQuality = 0;
	public boolean mirrorStarted = false;
	public boolean daemonEnabled = false;
	public int featureMode = 0;
	public int subFeature = 0;

	// ---- AirPlay server (mainServer and its handlers) ----
	// TV input signal (statics, also read by Launcher)
	public static int itvsignal = 0;
	public static int itvsignalold = 0;
	public static boolean surfaceRequested = false;
	public static boolean signalBlocked = false;
	public long signalDelay = 0;
	public boolean signalRejected = false;
	// listener ports and server state
	public int mirrorPort = 7100;
	public int mirror2Port = 0;
	public boolean fixedMirrorPort = false;
	public boolean serverStarted = false;
	public int mirrorConnectionCount = 0;
	public String mirrorDevice = "";
	public boolean keepMirrorAudio = false;
	public MediaCodec mirrorCodec = null;
	public boolean mirrorCodecStarted = false;
	public Surface mirrorVideoOutput = null;
	public android.media.AudioTrack mirrorAudioOutput = null;
	// sessions and the host player
	public boolean hasAudioSession = false;
	public boolean videoPlaying = false;
	public boolean isBuffering = false;
	public boolean isFirstVideo = false;
	public float startOffset = 0.0F;
	public boolean externalPlayer = false;
	public boolean localPlayer = false;
	// the pause popup's gate (the channel switch suspendplaysiwtch, read by ChannelSwitchFetcher)
	public boolean floatWindowEnabled = false;
	public String playbackErrorLog = null;
	// client authorisation: screen code and password mode
	public String authorizedDevice = "";
	public String screenCode = "";
	public long screenCodeTime = 0;
	public boolean hasAuthorizedList = false;
	// timing client (NtpSyncThread), microseconds
	public DatagramSocket timingSocket = null;
	public long localBaseTime = 0;
	public long localSyncTime = 0;
	public long remoteBaseTime = 0;
	public long remoteSyncTime = 0;
	public long clockDrift = 0;

	// ---- AirPlay connection (AirPlayConnection and its helpers, local HTTP server) ----
	public int playerState = 0;
	public boolean videoPlayRequested = false;
	public String currentUrl = "";
	public String clientAddress = "";
	public boolean statusAcked = false;
	public int mainFeatures = 0;
	public String dataPath;
	// session kinds and the client of the current request
	public boolean hasVideoSession = false;
	public boolean hasPhotoSession = false;
	public boolean hasSlideshowSession = false;
	public boolean audioCast = false;
	public boolean androidClient = false;
	public String lastClientAddress = null;
	public long lastPlayRequestTime = 0;
	public long playStartSeconds = 0;
	public int errorCode = 0;
	// a mirror or audio session that a new client's request asks to end
	public boolean mirrorAudioRunning = false;
	public boolean stopMirrorAudio = false;
	public boolean stopAudioSession = false;
	public boolean newDeviceConnecting = false;
	public boolean pauseMirrorForVideo = false;
	public Socket mirrorClient = null;
	public int mirrorOption = 0;
	// playback position and retries
	public float seekPosition = 0.0F;
	public int seekFromPosition = 0;
	public long playbackOffset = 0;
	public int playRetryCount = 0;
	// a photo held back while the video player is active
	public boolean photoPending = false;
	public String pendingPhotoSession = null;
	public String pendingPhotoPath = null;
	public String pendingPhotoKey = null;
	public String pendingPhotoType = null;
	// screen password (OEM "mi" mode)
	public boolean screenPasswordVerified = false;
	public String verifiedClientId = "";
	// ReportManager.writeEvent arguments
	public String reportChannel = "";
	public String reportVersion = "";
	public String reportDeviceId = "";
	// local HTTP server (FileRequestHandler): httpPort above is the bound port; temp files of request bodies
	public String tempDirectory = System.getProperty("java.io.tmpdir");

	// ---- mirroring (mirror handlers, Mirror screen) ----
	// session state: hasMirrorService while a mirror session runs; mirrorVideoStop/mirrorAudioStop and
	// stopMirrorVideo ask the running session to end
	public boolean hasMirrorService = false;
	public boolean mirrorVideoRunning = false;
	public boolean mirrorVideoStop = false;
	public boolean mirrorAudioStop = false;
	public boolean stopMirrorVideo = false;
	public Socket mirrorControlSocket = null;
	public Socket videoSocket = null;
	public long lastMirrorTime = 0;
	public long mirrorStartTime = 0;
	// stream counters shown by the Mirror screen (receivedFrames and frameCount = rendered frames above)
	public int receivedBytes = 0;
	public int latencyMicros = 0;
	public long bitrateSum = 0;
	public int bitrateCount = 0;
	// Mirror screen and its surface
	public boolean mirrorResumed = false;
	public boolean mirrorDestroyed = false;
	public long mirrorDestroyTime = 0;
	public boolean stopNotifyPending = false;
	public boolean surfaceCreated = false;
	public boolean surfaceAvailable = false;
	public boolean surfaceValid = false;
	public boolean surfaceSizeChanged = false;
	public int surfaceWidth = 0;
	public int surfaceHeight = 0;
	public int originalOrientation = -2;
	public boolean tipsDisabled = false;
	public int networkLevel = 0;
	public int wifiChannel = 0;
	// the network alarm's gate (the channel switch networksiwtch)
	public boolean netAlarmEnabled = false;
	public long lastDisconnectTime = 0;
	public boolean keepConnection = false;
	public boolean reconnectEnabled = false;

	// ---- music (RAOP) ----
	public int apiLevel = android.os.Build.VERSION.SDK_INT;
	public int audioDataPort;
	public int audioControlPort;
	public String firstNoticeText;
	public String secondNoticeText;
	public String thirdNoticeText;

	// ---- DLNA ----
	// the device name used when the user set none (= defaultDeviceName)
	public String defaultName = "AirPlay";

	// ---- LeLink ----
	// LeLink responder: play request, client state and app_play_url lists
	public boolean videoStarted = false;
	public boolean linkPacketReceived = false;
	public boolean backgroundPlay = false;
	public boolean connected = false;
	public boolean deviceNameSent = false;
	public boolean newClientVersion = false;
	public boolean heartbeatAlive = false;
	public boolean playRequested = false;
	public long playStartTime = 0;
	public long playRequestTime = 0;
	public String reportFlag = "";
	public String danmuText = "";
	public String source = "";
	public String linkType = "";
	public String linkAction = "";
	public String installStatus = "";
	public int switchVd = 0;
	public int playIndex = 0;
	public int position = 0;
	public Vector paraNames = new Vector<>();
	public Vector paraTypes = new Vector<>();
	public Vector paraValues = new Vector<>();

	// ---- Photo, Launcher, overlay screens, ads ----
	// ad gate: bit 0x4 of adFlags and bit 0x2 of adTypeFlags (with openAd); the QR timer runs when
	// playTimeoutEnabled && !adAndroidOnly
	public int adFlags = 0;
	public int adTypeFlags = 0;
	public boolean adAndroidOnly = false;
	public boolean playTimeoutEnabled = false;
	public long adStartTime = 0;
	public boolean suppressLoadingEvents = false;
	public boolean mixedMode = false;
	// channel configuration read by ChannelSwitchFetcher
	public boolean notToUseSwitch = false;
	// Photo screen shown (read by AirPlayConnection.showPhoto); Launcher screen state
	public boolean photoViewerActive = false;
	public boolean launcherShowing = false;
	public boolean launcherResumed = false;
	public boolean launcherActive = false;
	public long disconnectInterval = 0;
	public static boolean mirrorToTving = false;
	// network check overlay: delay shown by NetCheckView
	public int delayMs = 0;

	/**
	 * Returns the counter as written by others, with no reset or copy of any other state.
	 */
	public final int getReceivedFrames() {
		return this.receivedFrames;
	}

	public final int getDroppedFrames() {
		return this.droppedFrames;
	}

	// Value stored at the same position as the key, or null if the key is absent
	public final String getValue(String key) {
		int index;
		// indexOf compares with equals and returns the first match, so with duplicate keys the
		// earliest wins. For example, with keys ["name","model"] and values ["Living room","X1"],
		// getValue("model") finds index 1 and returns "X1", while getValue("id") gets -1 and
		// returns null.
		if ((index = keys.indexOf(key)) == -1) {
			return null;
		}
		// The matching value must be a String for the cast, and values must hold at least index+1
		// entries, otherwise elementAt throws ArrayIndexOutOfBoundsException.
		return (String) values.elementAt(index);
	}

	/**
	 * Lazily creates the shared instance with double-checked locking. The outer check skips the
	 * lock once mSession is set. The inner check, made under the lock, stops two threads that both
	 * saw null from each building an object. Every call after the first returns the same
	 * reference.
	 */
	public static AirPlaySession getInstance() {
		if (mSession == null) {
			lock.lock();
			if (mSession == null)
				mSession = new AirPlaySession();
			lock.unlock();
		}
		return mSession;
	}

	public final void onStateChanged(int play, int previousState, int errorCode, boolean finished, boolean mirroring, String message) {
	}
}
