package com.hpplay.happyplay;

import android.content.Context;
import android.media.MediaCodec;
import android.view.Surface;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AirPlaySession {
	private static AirPlaySession mSession = null;
	private static final Lock lock = new ReentrantLock();

	public int airPlayPort = 2003;
	public int serverState = 0;
	public int connectionId;
	public boolean photoMode = false;
	public boolean audioOnly = false;
	public String password = null;
	public float playbackRate = 0.0F;
	public String clientName;
	public int requestId = 0;
	public boolean ready = false;
	public String deviceName;
	public String userAgent = "";
	public String clientModel = "";
	public String clientVersion = "";
	public boolean streaming = false;
	public long startTime;
	public float volume = 0.0F;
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
	public String sessionId;
	public String sessionUrl = "";
	public long sessionTime = 0;
	public int sessionTimeout = 300000;
	public String prefix = "";
	public String suffix = "";
	public String separator = "";
	public long lastUpdate = 0;
	public boolean separated;
	public Context context;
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
	public Vector audioQueue = new Vector<>();
	public Vector videoQueue = new Vector<>();
	public Vector eventQueue = new Vector<>();
	public Vector keys = new Vector<>();
	public Vector values = new Vector<>();
	public boolean finished;
	public String lastKey;
	public String lastValue;

	public final int getReceivedFrames() {
		return this.receivedFrames;
	}

	public final int getDroppedFrames() {
		return this.droppedFrames;
	}

	// Value stored at the same position as the key, or null if the key is absent
	public final String getValue(String key) {
		int index;
		if ((index = keys.indexOf(key)) == -1) {
			return null;
		}
		return (String) values.elementAt(index);
	}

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
