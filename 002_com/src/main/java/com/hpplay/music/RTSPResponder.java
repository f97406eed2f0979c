/*
 * Serves one RAOP control connection on its own thread. run reads each header block with readHead,
 * then exactly Content-Length body bytes, checks the optional Digest password and writes the reply
 * built by handleRequest. Per-connection state lives in fields: the stream keys, the UDP player,
 * the nonce and the authorized flag. stopSession is the one place that tears the UDP side down and
 * reports the session end, reached from ANNOUNCE, SETUP, TEARDOWN and the end of the connection.
 * close, called from the stop broadcasts, ends the loop by closing the socket.
 */
package com.hpplay.music;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Base64;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AuthUtil;
import com.hpplay.happyplay.JDNS;
import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.iRAOP;
import com.hpplay.happyplay.mainConst;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Map;

/**
 * One RAOP client connection: reads RTSP requests with RtspMessage and answers each with an
 * RtspResponseBuilder. ANNOUNCE fills an AesKeyProvider from the SDP, SETUP opens the UDP side
 * (an AudioSession, or the MediaCodec AacAudioPlayer for AAC-ELD), SET_PARAMETER carries volume,
 * progress, DMAP metadata and artwork to the host's iRAOP, and TEARDOWN or the end of the
 * connection ends the session.
 */
public final class RTSPResponder extends Thread {
	Context context;
	AirPlaySession sharedState;
	private Socket socket;
	private OutputStream out;
	/**
	 * One message object is reused for every request; run clears its body before each parse.
	 */
	private RtspMessage request = new RtspMessage();
	/**
	 * Stays null until an ANNOUNCE; a SETUP before that gets a 455.
	 */
	private AesKeyProvider keys = null;
	private boolean aacEld = false;
	private AudioSession audioSession = null;
	private AacAudioPlayer aacPlayer = null;
	private DatagramSocket aacSocket = null;
	private RaopStopReceiver receiver;
	/**
	 * Replaced with each 401, so a digest computed for an earlier challenge no longer matches.
	 */
	private String nonce = null;
	/**
	 * Once set it stays true for the rest of the connection, so later requests skip the password
	 * check.
	 */
	private boolean authorized = false;
	/**
	 * Set by SETUP and cleared by stopSession, so DestroySession and the stop broadcast go out
	 * once per set-up session.
	 */
	private boolean sessionStarted = false;
	private boolean playing = false;
	private float volume = 0.0F;
	/**
	 * Volatile because close runs on the broadcast receiver's thread while run polls the flag.
	 */
	private volatile boolean closed = false;

	public RTSPResponder(Context context, Socket socket) {
		this.context = context;
		this.socket = socket;
		this.sharedState = AirPlaySession.getInstance();
		this.receiver = new RaopStopReceiver(this);
	}

	public final void run() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("stopmusic");
		filter.addAction("com.hpplay.happyplay.aw.disconectairplay");
		// Registered per connection and unregistered in finally; an IllegalArgumentException
		// there, raised when the receiver is no longer registered, is ignored.
		this.context.registerReceiver(this.receiver, filter);
		try {
			InputStream in = new BufferedInputStream(this.socket.getInputStream());
			this.out = this.socket.getOutputStream();
			while (!this.closed) {
				String head = readHead(in);
				if (head == null) {
					break;
				}
				this.request.parse(head, null, 0);
				// The body is cleared after parsing, so a request without Content-Length never
				// sees the previous request's body.
				this.request.clearBodyBytes();
				String length = this.request.getHeader("Content-Length");
				if (length != null && Integer.parseInt(length.trim()) > 0) {
					byte[] body = new byte[Integer.parseInt(length.trim())];
					int read = 0;
					// read may return fewer bytes than asked, so the loop runs until the body is
					// full; an end of stream midway ends the connection through the IOException.
					while (read < body.length) {
						int n = in.read(body, read, body.length - read);
						if (n < 0) {
							throw new IOException("connection closed in a body");
						}
						read += n;
					}
					this.request.setBody(body, 0, body.length);
				}
				Logger.debug("Music", this.request.getMethod() + " " + this.request.getUri());
				// A failed check has already written a 401, so the request is dropped and the next
				// one is read.
				if (!checkPassword()) {
					continue;
				}
				RtspResponseBuilder reply = handleRequest();
				// Header and body are written under the same lock as checkPassword's 401, so each
				// reply leaves as one block.
				synchronized (this) {
					this.out.write(reply.build().getBytes("UTF-8"));
					if (reply.getBody() != null) {
						this.out.write(reply.getBody());
					}
					this.out.flush();
				}
			}
		} catch (IOException e) {
			Logger.debug("Music", "raop connection ended: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// stopSession runs before close, so the UDP side is stopped and the host is told even
			// when the client vanishes.
			stopSession();
			try {
				this.context.unregisterReceiver(this.receiver);
			} catch (IllegalArgumentException e) {
			}
			close();
		}
	}

	/** Ends the connection; run() then ends the session. */
	final void close() {
		this.closed = true;
		try {
			// Closing the socket makes the blocked read in run fail, which is how a call from
			// another thread ends the loop.
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stop broadcasts (another source starts playing) end this client's session.
	 */
	final void handlePlaybackIntent(Intent intent) {
		String action = intent.getAction();
		Logger.debug("Music", "raop got " + action);
		if ("stopmusic".equals(action) || "com.hpplay.happyplay.aw.disconectairplay".equals(action)) {
			close();
		}
	}

	/** Reads up to the blank line that ends the headers; null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// state counts the matched part of CR LF CR LF; any byte out of sequence, such as a second
		// CR or a bare LF, resets it to 0, so only a full CR LF CR LF ends the head.
		int state = 0;
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (c == '\r' && (state == 0 || state == 2)) {
				state++;
			} else if (c == '\n' && (state == 1 || state == 3)) {
				state++;
				if (state == 4) {
					return head.toString("UTF-8");
				}
			} else {
				state = 0;
			}
		}
		// The stream ended before a blank line, and any partial head is dropped.
		return null;
	}

	/**
	 * With a password set (AllCast.setAirPlayPassword), a request passes only with a Digest
	 * Authorization for the last nonce sent; otherwise a 401 with a new nonce goes out.
	 */
	private boolean checkPassword() throws IOException {
		String password = JDNS.getPassword();
		// An empty or null password turns the check off, and a connection that passed once is not
		// checked again.
		if (this.authorized || password == null || password.equals("")) {
			return true;
		}
		String authorization = this.request.getHeader("Authorization");
		if (authorization != null && this.nonce != null) {
			try {
				Map params = AuthUtil.parseDigestHeader(authorization);
				// The expected digest is built from the client's own parameters with the stored
				// password; only its response field is compared, together with the nonce.
				String expected = AuthUtil.makeRaopAuthorization(params, password, this.request.getMethod(), (String) params.get("uri"));
				if (this.nonce.equals(params.get("nonce"))
						&& AuthUtil.parseDigestHeader(expected).get("response").equals(params.get("response"))) {
					this.authorized = true;
					return true;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		this.nonce = AuthUtil.md5Hex(Base64.encodeToString(random, Base64.NO_WRAP));
		// The extra CRLF ends the header block of the 401.
		String reply = RtspMessage.buildUnauthorizedResponse(mainConst.airtunesrealm, this.nonce, this.request.getHeader("CSeq")) + "\r\n";
		synchronized (this) {
			this.out.write(reply.getBytes("UTF-8"));
			this.out.flush();
		}
		return false;
	}

	private RtspResponseBuilder handleRequest() throws IOException {
		String method = this.request.getMethod();
		RtspResponseBuilder reply = new RtspResponseBuilder("RTSP/1.0 200 OK");
		byte[] body = null;
		iRAOP callback = this.sharedState.raopChannel;
		if (method.equals("OPTIONS")) {
			reply.addHeader("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER");
		} else if (method.equals("ANNOUNCE")) {
			// A new ANNOUNCE ends any running stream before the keys are replaced.
			stopSession();
			parseAnnounce(this.request.getBodyString());
		} else if (method.equals("SETUP")) {
			if (this.keys == null) {
				reply = new RtspResponseBuilder("RTSP/1.0 455 Method Not Valid in This State");
			} else {
				stopSession();
				String transport = this.request.getHeader("Transport");
				this.keys.controlPort = transportPort(transport, "control_port");
				this.keys.timingPort = transportPort(transport, "timing_port");
				int serverPort;
				int controlPort;
				// Type 1 with AAC-ELD uses the MediaCodec player; ALAC and other AAC go through
				// AudioSession.
				if (this.keys.type == 1 && this.aacEld) {
					// The MediaCodec player takes data and resent packets on one socket.
					this.aacSocket = new DatagramSocket();
					serverPort = this.aacSocket.getLocalPort();
					controlPort = serverPort;
					this.aacPlayer = new AacAudioPlayer(this.aacSocket, this.keys, this.context);
				} else {
					this.audioSession = new AudioSession(this.keys, this.keys.type, this.socket, 0L);
					serverPort = this.audioSession.getRtpPort();
					controlPort = this.audioSession.getRtcpPort();
				}
				// The timing port is reported with the control port's value.
				reply.addHeader("Transport", "RTP/AVP/UDP;unicast;mode=record;server_port=" + serverPort
						+ ";control_port=" + controlPort + ";timing_port=" + controlPort);
				reply.addHeader("Session", "1");
				reply.addHeader("Audio-Jack-Status", "connected; type=analog");
				this.sessionStarted = true;
				if (callback != null) {
					callback.InitSession();
				}
			}
		} else if (method.equals("RECORD")) {
			this.playing = true;
			if (callback != null) {
				callback.Show();
			}
			this.context.sendBroadcast(new Intent(mainConst.AIRPLAY_START_MUSIC));
		} else if (method.equals("SET_PARAMETER")) {
			setParameter(callback);
		} else if (method.equals("GET_PARAMETER")) {
			String names = this.request.getBodyString();
			if (names != null && names.contains("volume")) {
				// Locale.US keeps a decimal point, e.g. -15 dB is sent as "volume: -15.000000".
				body = ("volume: " + String.format(java.util.Locale.US, "%f", this.volume) + "\r\n").getBytes("UTF-8");
			}
		} else if (method.equals("FLUSH")) {
			this.playing = false;
			if (this.audioSession != null) {
				this.audioSession.flushBuffers();
			}
			this.context.sendBroadcast(new Intent(mainConst.AIRPLAY_MUSIC_FLUSH));
		} else if (method.equals("TEARDOWN")) {
			stopSession();
			// The reply asks the client to close; the loop keeps reading until it does.
			reply.addHeader("Connection", "close");
		} else {
			reply = new RtspResponseBuilder("RTSP/1.0 501 Not Implemented");
		}
		reply.addHeader("Server", "AirTunes/150.33");
		reply.addHeader("CSeq", this.request.getHeader("CSeq"));
		if (body != null) {
			reply.addHeader("Content-Type", "text/parameters");
			reply.addHeader("Content-Length", String.valueOf(body.length));
			reply.setBody(body);
		}
		reply.endHeaders();
		return reply;
	}

	/**
	 * text/parameters carries "volume: dB" or "progress: start/current/end" (RTP times);
	 * DMAP metadata and artwork go to the host as they came.
	 */
	private void setParameter(iRAOP callback) {
		String type = this.request.getHeader("Content-Type");
		byte[] data = this.request.getBodyBytes();
		if (type == null || data == null) {
			return;
		}
		if (type.startsWith("text/parameters")) {
			// E.g. "progress: 1000/2000/5000" calls SetProgress(1000, 2000, 5000, 1) while
			// playing; a malformed number throws and ends the connection in run.
			String[] lines = this.request.getBodyString().split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.startsWith("volume:")) {
					setVolume(Float.parseFloat(line.substring(7).trim()));
				} else if (line.startsWith("progress:")) {
					String[] times = line.substring(9).trim().split("/");
					if (times.length == 3 && callback != null) {
						callback.SetProgress(Long.parseLong(times[0]), Long.parseLong(times[1]), Long.parseLong(times[2]), this.playing ? 1 : 0);
					}
				}
			}
		} else if (type.startsWith("application/x-dmap-tagged")) {
			if (callback != null) {
				callback.SetDmap(data);
			}
		} else if (type.startsWith("image/")) {
			if (callback != null && data.length > 0) {
				callback.SetImage(data);
			}
		}
	}

	/**
	 * RAOP volume runs from -30 dB (silent) to 0 dB (full), -144 is mute; it sets the system
	 * music stream.
	 */
	private void setVolume(float db) {
		this.volume = db;
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = 0;
		// E.g. with a maximum of 15, -15 dB gives round(7.5) = 8 and 0 dB gives 15, while -30 dB
		// and below, including -144, give 0. Flags 0 change the volume without showing the system
		// UI.
		if (db > -30.0F) {
			index = Math.min(max, Math.round((db + 30.0F) / 30.0F * max));
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	/**
	 * SDP: "a=rtpmap:96 AppleLossless" (ALAC, fmtp "96 352 0 16 40 10 14 2 255 0 0 44100") or
	 * "a=rtpmap:96 mpeg4-generic/44100/2" (AAC, fmtp "mode=AAC-eld; constantDuration=480"), and
	 * the key material in rsaaeskey/aesiv.
	 */
	private void parseAnnounce(String sdp) {
		// A new provider resets type, sample count, rate and channels to their defaults for every
		// ANNOUNCE.
		this.keys = new AesKeyProvider();
		this.aacEld = false;
		if (sdp == null) {
			return;
		}
		String fmtp = null;
		byte[] encryptedKey = null;
		byte[] iv = null;
		String[] lines = sdp.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("a=rtpmap:")) {
				if (line.contains("AppleLossless")) {
					this.keys.type = 0;
				} else if (line.contains("mpeg4-generic")) {
					this.keys.type = 1;
					this.keys.sampleCount = 1024;
					// "mpeg4-generic/44100/2" splits into the name, rate 44100 and channels 2;
					// missing parts keep the defaults.
					String[] format = line.substring(line.indexOf("mpeg4-generic")).split("/");
					if (format.length > 1) {
						this.keys.sampleRate = Integer.parseInt(format[1].trim());
					}
					if (format.length > 2) {
						this.keys.channels = Integer.parseInt(format[2].trim());
					}
				}
			} else if (line.startsWith("a=fmtp:")) {
				// Only the last fmtp line is kept, and it is read by the type decided after all
				// lines are seen.
				fmtp = line.substring(7);
			} else if (line.startsWith("a=rsaaeskey:")) {
				encryptedKey = Base64.decode(line.substring(12).trim(), Base64.DEFAULT);
			} else if (line.startsWith("a=aesiv:")) {
				iv = Base64.decode(line.substring(8).trim(), Base64.DEFAULT);
			}
		}
		if (fmtp != null) {
			if (this.keys.type == 0) {
				String[] f = fmtp.trim().split("\\s+");
				// In the ALAC fmtp, field 1 is frames per packet, field 7 is channels and field 11
				// is the sample rate; shorter lines keep the defaults.
				if (f.length >= 12) {
					this.keys.sampleCount = Integer.parseInt(f[1]);
					this.keys.channels = Integer.parseInt(f[7]);
					this.keys.sampleRate = Integer.parseInt(f[11]);
				}
			} else {
				String[] f = fmtp.split(";");
				for (int i = 0; i < f.length; i++) {
					String p = f[i].trim();
					// Parameters are applied in order, so a constantDuration listed after the mode
					// overrides the 480 it sets, and one listed before is overwritten by it.
					if (p.toLowerCase().contains("mode=aac-eld")) {
						this.aacEld = true;
						this.keys.sampleCount = 480;
					} else if (p.startsWith("constantDuration=")) {
						this.keys.sampleCount = Integer.parseInt(p.substring(17).trim());
					}
				}
			}
		}
		// Called even when the SDP lacks key material, which clears any key and marks the stream
		// unencrypted.
		this.keys.setKeyMaterial(encryptedKey, iv);
	}

	/** A port from a Transport header, e.g. control_port=6001; 0 if it is absent. */
	private static int transportPort(String transport, String name) {
		if (transport == null) {
			return 0;
		}
		String[] parts = transport.split(";");
		for (int i = 0; i < parts.length; i++) {
			// E.g. "...;control_port=6001;timing_port=6002" with control_port gives 6001; a
			// non-numeric value throws.
			if (parts[i].trim().startsWith(name + "=")) {
				return Integer.parseInt(parts[i].trim().substring(name.length() + 1));
			}
		}
		return 0;
	}

	/** Stops the UDP side and, once per session, tells the host it ended. */
	private synchronized void stopSession() {
		// Each player is stopped and its field nulled, so a second call with nothing running only
		// resets playing.
		if (this.audioSession != null) {
			this.audioSession.stop();
			this.audioSession = null;
		}
		if (this.aacPlayer != null) {
			this.aacPlayer.stopPlayback();
			// interrupt does not end a blocked receive; closing the socket does
			this.aacSocket.close();
			this.aacPlayer = null;
			this.aacSocket = null;
		}
		this.playing = false;
		if (this.sessionStarted) {
			this.sessionStarted = false;
			iRAOP callback = this.sharedState.raopChannel;
			if (callback != null) {
				callback.DestroySession();
			}
			this.context.sendBroadcast(new Intent(mainConst.AIRPLAY_STOP_MUSIC));
		}
	}
}
