/*
 * Holds one process-wide set of playback, session and device settings, whose public fields other
 * classes read and write directly. getInstance creates the object lazily, checking a volatile
 * reference both outside and inside a lock, so once the object exists no lock is taken. The field
 * initializers give the starting values, and within this class only resetCounters changes any
 * field after that.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.media.MediaCodec;
import android.view.Surface;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PlayerState
{

	public static PlayerState getInstance()
	{
		// The outer check skips the lock once an instance exists; the inner check, made under the
		// lock, stops two threads from both creating one.
		if (instance == null)
		{
			instanceLock.lock();
			if (instance == null)
			{
				instance = new PlayerState();
			}

			instanceLock.unlock();
		}
		return instance;
	}


	/**
	 * All six parameters are ignored; only frameCount and droppedFrames are zeroed.
	 */
	public final void resetCounters(int frameCount, int droppedFrames, int seqNo, boolean audioEnabled, boolean videoEnabled, String sessionKey)
	{
	    this.frameCount   = 0;
	    this.droppedFrames = 0;
	}
	
	
    public        int                     state;
    /**
     * These two are the only fields resetCounters touches.
     */
    public        int                     frameCount  = 0;
    public        int                     droppedFrames = 0;
    public        int                     streamType;
    public        boolean                 muted = false;
    public        boolean                 paused = false;
	public        String                  currentUrl = null;
	public        float                   volume = 0.0f;
	public        String                  mediaTitle;
	public        int                     retryCount = 0;
	
	public        boolean                 connected = false;
	public        String                  serverAddress;
	public        String                  sessionKey = "";
	public        String                  remoteHost = "";
	public        String                  protocolVersion = "";
	public        boolean                 seeking = false;
	public        long                    startTimeMs;
	
	public        float                   positionSeconds = 0.0f;
	public        boolean                 headerSent = false;
	public        boolean                 enableAudio = false;
	public        boolean                 enableVideo = false;
	public        boolean                 enableKeepAlive = false;
	public        boolean                 reconnecting;
	public        String 		          cookie = "";
	public        String 		          appName = "";
	public        String 		          userAgent = "";
	public        String 		          authToken = "";
	public        String 		          contentType = "";
	public        long                    lastActivityMs = 0;
	public        boolean                 playbackStarted = false;
    public        int                     maxBitrate;
	public        int                     audioChannels = 0;
	public        boolean                 hasVideo = false;
	public        boolean                 hasAudio = false;
	public        boolean                 isLive = false;
	public        boolean                 isHttp = false;
	public        boolean                 enableRelay;
	public        boolean                 debugEnabled = false;
	public        boolean                 autoPlay = true;
	public        boolean                 closing;
	/**
	 * Volatile, so a thread polling it in a sleep loop sees a value written by another thread.
	 */
	public volatile boolean                 loadFinished = false;
	public        int                     volumeLevel = 100;
	/**
	 * The three socket fields start null, so a reader must expect null until one is assigned.
	 */
	public        Socket                  controlSocket = null;
	public        DatagramSocket          udpSocket = null;
	public        DatagramSocket          pendingRequest = null;
	public        String                  lastPingMs = null;
	public        long                    lastPingMsValue = 0;
	public        boolean                 waitingResponse = false;
	public        String                  requestId = null;
	public        String                  playerDeviceId = "";
	public        boolean                 encrypted = false;
	public        boolean                 mirroring = false;
	public        boolean                 airplayMode = false;
	public        boolean                 rotated = false;
	public        boolean                 overlay = false;
	public        int                     videoHeight = 0;
	public        int                     rotationAngle = 0;
	public        int                     audioBitrate = 0;
    public        long                    bytesSent = 0;
    public        long                    bytesReceived;
	public        long                    timestampOffset = 0;
    public        long                    serverTimeMs;
	public        long                    ntpOffset = 0;
	public        long                    localSyncTime = 0;
	public        long                    remoteSyncTime = 0;
	public        long                    lastSeekMs;
	public        int                     framesDecoded;
	public        int                     framesRendered;
	public        int                     seqNo = 0;
	public        int                     maxRetries = 0;
	public        int                     bufferSize = 0;
	public        int                     heartbeatCount = 0;
	public        int                     errorCode = 0;
	public        MediaCodec              videoDecoder = null;
	public        Surface                 videoSurface = null;
	/**
	 * A boxed Boolean autoboxed from false, so it starts non-null.
	 */
	public        Boolean                 hasPendingFlag = false;
	public        String subtitleUrl;
	public        String lyricsUrl;
	public        String thumbnailUrl;
	public        boolean coverLoaded = false;
	public        boolean firstRun = true;
	public        boolean scanning = false;
	public        boolean discovering = false;
	public        int scanInterval = 0;
	public        int discoveryPort = 0;
	public        boolean             supportsAirPlay;
	public        boolean             supportsMirror;
	public        boolean             supportsAudio;
	public        String              defaultMacAddress = "00:00:00:00:00:00";
	public        byte[]              sharedKey;
	public        short               codecType;
	public        byte[]              aesIv;
	public        short               payloadType;
	public        boolean             usingTls = false;
	public        boolean             usingUdp = false;
	public        boolean             usingRtp = false;
	public        int                 rtpPort;
	public        int                 controlPort;
	public        int                 dataPort;
	public        Surface             previewSurface = null;
	public        int                 httpPort = 0;
	/**
	 * "D" is also the value DeviceInfo.getCpuTier returns for two cores.
	 */
	public        String              cpuCode = "D";
	public        int                 platformLevel = -1;
	public        String              cpuAbi;
	public        int                 lastErrorCode = -2;
	public        int                 handshakeStep = 0;
	public        String              filesDir;
	public        String              protocolName = "AirPlay";
	public        int                 selectedDevice = -1;
	public        iControl            controller;
	public        String              statusText = "";
	public        long                connectTimeMs = 0;
	/**
	 * 300000 ms is five minutes.
	 */
	public        int                 idleTimeoutMs = 300000;
	public        boolean             exitRequested;
	public        Context appContext       ;
	/**
	 * Ten slots, all false at first.
	 */
	public        boolean[]           channelMask    = new boolean[ 10 ];
	/**
	 * Ten slots, each null at first; creating the array makes no DeviceInfo objects.
	 */
	public        DeviceInfo[] cpuEntries     = new DeviceInfo[ 10 ];
	public        boolean cacheEnabled    = true ;
	/**
	 * defaultVolume and minVolume both start at 127, while volumeLevel starts at 100 and volume at
	 * 0.0.
	 */
	public        int defaultVolume  = 127  ;
	public        int minVolume      = 127  ;
	public        int displayMode    = 1    ;
	public        String logPath         ;
	public        String userIdentity = "";
	public        boolean pcmDump  = false;

	
	/**
	 * Volatile, so the unlocked first check in getInstance never sees a partly built object.
	 */
	private static volatile PlayerState instance    = null;
    private static final Lock        instanceLock = new ReentrantLock();
}
