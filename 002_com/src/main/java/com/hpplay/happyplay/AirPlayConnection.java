/*
 * Serves one accepted client socket on its own thread. run() reads requests and, when a body is
 * longer than the first read, waits until header plus Content-Length bytes are present; it latches
 * a session id from the first request that carries one and passes each packet to handleRequest,
 * which switches on the request line. Lasting state lives on the shared mainServer: sessionList
 * (per-session state, media URL, stream URL, uuid, event socket), pendingEvents (queued play
 * entries) and the playbackService flags, so the connection threads cooperate through it. A play
 * or playlistInsert request must precede rate, stop and playlistRemove for a session, and when the
 * socket ends run() releases whatever the session still holds.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.lelink.FloatWindows;
import com.hpplay.lelink.ReportManager;
import com.hpplay.player.Photo;
import com.hpplay.premium.AdActivity;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Thread, so each socket gets its own instance. handleRequest runs on this same thread, so a
 * request that blocks (a slideshow reverse stream, a photo body, the sleeps and acknowledgement
 * waits) stalls every later request on this connection.
 */
final class AirPlayConnection extends Thread
{
	/**
	 * Shared with every other connection thread. sessionList, pendingEvents, audioPlayer, handler
	 * and the playbackService flags are read and replaced directly, so a change made by one
	 * connection is what the next request on another connection sees.
	 */
	final mainServer server;
	/**
	 * Copied once from server.playbackService.controlChannel in the constructor. handleRequest
	 * logs isPlaying through it before dispatching, so it must be non-null for every request, not
	 * only for play commands.
	 */
	private iControl playbackControl;
	/**
	 * Set to true only when POST /play passes the feature-bit check. After the read loop ends,
	 * run() uses it to choose between the full teardown for the connection that started playback
	 * and the narrower cleanup for a reverse connection.
	 */
	private boolean sessionOwner;
	/**
	 * Taken from the socket at construction so the closing log line can still report it after the
	 * socket has closed.
	 */
	private int port = 0;
	private Socket socket;
	private String clientAddress;
	/**
	 * Start offset taken from the play body or plist. It is reset to 0 at the start of every play
	 * and playlistInsert and passed unchanged into setVideoUrl, the ad intent and PendingPlay.
	 */
	private float startPosition;
	/**
	 * Last media URL this connection handled. It starts as "" so that the empty-URL check in POST
	 * /play and the deferred start in actionAtItemEnd both see nothing to play until a URL
	 * arrives.
	 */
	private String url;
	/**
	 * Null until a play or action plist supplies one. Every path that assigns it falls back to
	 * sessionId when the plist has none.
	 */
	private String uuid;
	/**
	 * The four youtube* fields are filled when an unhandledURLResponse carries a master playlist.
	 * Later responses are matched against youtubeVideoUrl and youtubeAudioUrl to decide which
	 * playlist file to write, and the two Param strings are copied into the combined local
	 * playlist.
	 */
	private String youtubeVideoUrl;
	private String youtubeVideoParam;
	private String youtubeAudioUrl;
	private String youtubeAudioParam;
	/**
	 * Created once and attached to every MediaPlayer this connection builds for audio-only
	 * playback, so the same listener outlives each player replacement.
	 */
	private MediaPlayer.OnCompletionListener completionListener;

	/**
	 * Reads server.playbackService.controlChannel at once, so that service must be set up before
	 * any connection is constructed. Nothing is read from the socket until run().
	 */
	AirPlayConnection(final mainServer server, final Socket socket)
	{
		this.server = server;
		this.playbackControl = server.playbackService.controlChannel;
		this.sessionOwner = false;
		this.clientAddress = "";
		this.startPosition = 0.0f;
		this.url = "";
		this.uuid = null;
		this.youtubeVideoUrl = null;
		this.youtubeVideoParam = null;
		this.youtubeAudioUrl = null;
		this.youtubeAudioParam = null;
		this.completionListener = new CompletionListener(this);
		this.socket = socket;
		this.port = this.socket.getPort();
	}

	/**
	 * Each pass reads up to 1024 bytes, finds the blank line that ends the headers, reads more
	 * until header length plus 4 plus Content-Length bytes are present, then dispatches. However
	 * the loop ends (peer closed, socket closed by a handler, exception), the code after the try
	 * releases the session according to its state and to sessionOwner.
	 */
	@Override
	public final void run()
	{
		// Both buffers are cleared at the top of each pass and again after dispatch. myReadBuffer
		// takes the raw read and hasReadBuffer the copy handed to HTTPPacket, and the read count
		// is always passed with it so parsing stops at the bytes actually received.
		byte[] myReadBuffer = new byte[1024];
		byte[] hasReadBuffer = new byte[1024];
		// Latched from the first request carrying the session-id header and kept for the life of
		// the connection. isreverse records that a POST /reverse was handled here, which changes
		// both how 200 replies are treated and what teardown does.
		String sessionId = null;
		boolean isreverse = false;

		try
		{
			final InputStream inputStream = this.socket.getInputStream();
			this.clientAddress = this.socket.getInetAddress().getHostAddress();

			// The loop only notices an end through read returning -1 or a handler closing the
			// socket. A read timeout is caught below and retried, so an idle client keeps its
			// thread.
			while (!this.socket.isClosed())
			{
				int numberOfBytesRead;
				try
				{
					Arrays.fill(myReadBuffer, (byte) 0x0);
					Arrays.fill(hasReadBuffer, (byte) 0x0);

					// -1 means the peer closed its side. The photo session is stopped first, then
					// the break leads into the teardown after the loop.
					if ((numberOfBytesRead = inputStream.read(myReadBuffer)) == -1)
					{
						Logger.debug("Server", "-111--AirPlay Read Closed! *port=" + this.socket.getPort() + ",sessionid=" + sessionId);
						this.server.stopPhotoSession("stop", "");
						break;
					}
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}

				Logger.verbose("Server", "-11-->readstart=0" + ",numberOfBytesRead=" + numberOfBytesRead + ",myReadBuffer.length=" + myReadBuffer.length);

				HTTPPacket dp;
				// Taken only when the read filled all 1024 bytes, meaning more data may be
				// waiting. A shorter read goes to the else branch, which first checks whether the
				// body is already complete before reading again.
				if (numberOfBytesRead >= myReadBuffer.length)
				{
					Logger.verbose("Server", "-22-->readstart=0" + ",numberOfBytesRead=" + numberOfBytesRead + ",myReadBuffer.length=" + myReadBuffer.length);
					System.arraycopy(myReadBuffer, 0, hasReadBuffer, 0, numberOfBytesRead);
					int readstart = numberOfBytesRead;

					String dststring = new String(hasReadBuffer, 0, readstart);
					int index;
					// With no header terminator in the first 1024 bytes, the chunk is discarded
					// and the next read starts fresh, so headers longer than the buffer never form
					// a packet.
					if ((index = dststring.indexOf("\r\n\r\n")) < 0)
					{
						Arrays.fill(myReadBuffer, (byte) 0x0);
						Logger.debug("Server", "-------------------------index=" + index);
						continue;
					}

					HTTPPacket headerPacket = new HTTPPacket(hasReadBuffer, readstart);
					// PUT /photo is passed on with only the header chunk because its handler
					// streams the rest of the body from the socket into a file itself. Every other
					// request is completed here first.
					if (!headerPacket.getHeaders().startsWith("PUT /photo HTTP/1.1"))
					{
						// 处理不完整的包
						int content_Length = (int) headerPacket.getContent_Length();
						// The full request size is the header up to the blank line, plus 4 bytes
						// for \r\n\r\n, plus Content-Length. Example: blank line at index 300 and
						// Content-Length 2000 give 2304-byte buffers; 1024 bytes are already held,
						// so the loop below asks for the remaining 1280.
						byte[] bytearray = new byte[content_Length + index + 4];
						byte[] tmphasReadBuffer = new byte[content_Length + index + 4];

						System.arraycopy(myReadBuffer, 0, tmphasReadBuffer, 0, numberOfBytesRead);
						int tmpreadstart = numberOfBytesRead;
						int tmpnumberOfBytesRead;

						try
						{
							tmpnumberOfBytesRead = 0;
							// Each read lands at offset tmpnumberOfBytesRead in bytearray and asks
							// for at most the bytes still missing, so the total never exceeds the
							// size computed above. With the example, the reads stop once 1280
							// bytes have arrived.
							while (index + 4 + content_Length > tmpreadstart + tmpnumberOfBytesRead)
							{
								int per_forward = inputStream.read(bytearray, tmpnumberOfBytesRead, bytearray.length - tmpreadstart - tmpnumberOfBytesRead);
								if (per_forward == -1)
								{
									tmpnumberOfBytesRead = -1;
									break;
								}
								tmpnumberOfBytesRead += per_forward;
								Logger.debug("Server", "---bytesRead=" + per_forward + ",numberOfBytesRead=" + tmpnumberOfBytesRead);
							}

							// The peer closed in the middle of a body. The partial request is
							// dropped, the photo session stopped, and the outer loop left for
							// teardown.
							if (tmpnumberOfBytesRead == -1)
							{
								Logger.debug("Server", "-222--AirPlay Read Closed! *port=" + this.socket.getPort() + ",sessionid=" + sessionId);
								this.server.stopPhotoSession("stop", "");
								break;
							}
						}
						catch (SocketTimeoutException e)
						{
							// A timeout while waiting for the body abandons the partial request
							// and returns to the top of the read loop, so the bytes already
							// received are lost.
							continue;
						}

						// Appends the body bytes after the first 1024-byte chunk, so
						// tmphasReadBuffer holds the whole request in order before it is parsed
						// again.
						System.arraycopy(bytearray, 0, tmphasReadBuffer, tmpreadstart, tmpnumberOfBytesRead);
						tmpreadstart += tmpnumberOfBytesRead;
						Logger.verbose("Server", "-33-->readstart=" + tmpreadstart + ",numberOfBytesRead=" + tmpnumberOfBytesRead + ",tmphasReadBuffer.length=" + tmphasReadBuffer.length);

						dststring = new String(tmphasReadBuffer, 0, tmpreadstart);
						if (dststring.indexOf("\r\n\r\n") < 0)
						{
							Arrays.fill(bytearray, (byte) 0x0);
							Logger.debug("Server", "-----------2--------------index=" + index);
							continue;
						}
						dp = new HTTPPacket(tmphasReadBuffer, tmpreadstart);
					}
					else
					{
						dp = headerPacket;
					}
				}
				else
				{
					System.arraycopy(myReadBuffer, 0, hasReadBuffer, 0, numberOfBytesRead);
					// On a short read the whole request may already be here; readstart is the
					// number of bytes to parse.
					int readstart = numberOfBytesRead;

					String dststring = new String(hasReadBuffer, 0, readstart);

					Logger.verbose("Server", "port is " + this.socket.getPort() + ",\n" + dststring + "," + this.server.playbackService.audioCast);

					int index;
					if ((index = dststring.indexOf("\r\n\r\n")) < 0)
					{
						Arrays.fill(myReadBuffer, (byte) 0x0);
						Logger.debug("Server", "-------------3------------index=" + index);
						continue;
					}

					HTTPPacket headerPacket = new HTTPPacket(hasReadBuffer, readstart);
					if (!headerPacket.getHeaders().startsWith("PUT /photo HTTP/1.1"))
					{
						// Compares what one read delivered with header + 4 + Content-Length; only
						// a shortfall triggers extra reads. Example: 600 bytes read with the blank
						// line at 200 and Content-Length 1000 needs 1204, so 604 more are read.
						// With Content-Length 300 only 504 are needed, they are already present,
						// and headerPacket is used as is.
						int content_Length = (int) headerPacket.getContent_Length();
						// 不完整，可能中间有\r\n
						if (numberOfBytesRead < content_Length + index + 4)
						{
							// 处理不完整的包
							byte[] bytearray = new byte[content_Length + index + 4];
							// Same reassembly as in the full-buffer branch. tmphasReadBuffer is
							// exactly request-sized, so the first chunk plus the later reads fill
							// it completely.
							byte[] tmphasReadBuffer = new byte[content_Length + index + 4];

							System.arraycopy(myReadBuffer, 0, tmphasReadBuffer, 0, numberOfBytesRead);
							int tmpreadstart = numberOfBytesRead;
							int tmpnumberOfBytesRead;

							try
							{
								tmpnumberOfBytesRead = 0;
								while (index + 4 + content_Length > tmpreadstart + tmpnumberOfBytesRead)
								{
									int per_forward = inputStream.read(bytearray, tmpnumberOfBytesRead, bytearray.length - tmpreadstart - tmpnumberOfBytesRead);
									if (per_forward == -1)
									{
										tmpnumberOfBytesRead = -1;
										break;
									}
									tmpnumberOfBytesRead += per_forward;
									Logger.debug("Server", "---bytesRead=" + per_forward + ",numberOfBytesRead=" + tmpnumberOfBytesRead);
								}

								if (tmpnumberOfBytesRead == -1)
								{
									Logger.debug("Server", "-222--AirPlay Read Closed! *port=" + this.socket.getPort() + ",sessionid=" + sessionId);
									this.server.stopPhotoSession("stop", "");
									break;
								}
							}
							catch (SocketTimeoutException e)
							{
								continue;
							}

							System.arraycopy(bytearray, 0, tmphasReadBuffer, tmpreadstart, tmpnumberOfBytesRead);
							tmpreadstart += tmpnumberOfBytesRead;
							Logger.verbose("Server", "-33-->readstart=" + tmpreadstart + ",numberOfBytesRead=" + tmpnumberOfBytesRead + ",tmphasReadBuffer.length=" + tmphasReadBuffer.length);

							dststring = new String(tmphasReadBuffer, 0, tmpreadstart);
							if (dststring.indexOf("\r\n\r\n") < 0)
							{
								Arrays.fill(bytearray, (byte) 0x0);
								Logger.debug("Server", "-----------2--------------index=" + index);
								continue;
							}
							dp = new HTTPPacket(tmphasReadBuffer, tmpreadstart);
						}
						else
						{
							dp = headerPacket;
						}
					}
					else
					{
						dp = headerPacket;
					}
				}

				// Final completeness check. A packet whose declared Content-Length still exceeds
				// the body it holds is dropped and the loop reads again, except for PUT /photo,
				// whose body handleRequest reads itself.
				if (dp.getContent_Length() > dp.getRawDataLength() && !dp.getHeaders().startsWith("PUT /photo HTTP/1.1"))
				{
					Arrays.fill(myReadBuffer, (byte) 0x0);
					continue;
				}

				// Only the first session id seen is kept. Later requests on the same connection
				// are handled under it even if they carry a different value.
				if (sessionId == null)
				{
					sessionId = dp.valueOfHeader("X-Apple-Session-ID");
				}

				// A reverse request whose latched id equals the literal in this condition is
				// handled under server.playerSessionId instead, when that is set. The event socket
				// registered below is then keyed to the session stored there.
				if (sessionId != null && sessionId.equals("00000000-0000-0000-0000-000000000000")
					&& dp.getRequest().startsWith("POST /reverse HTTP/1.1") && this.server.playerSessionId != null)
				{
					sessionId = this.server.playerSessionId;
				}

				Arrays.fill(hasReadBuffer, (byte) 0x0);
				Arrays.fill(myReadBuffer, (byte) 0x0);

				// Requests that arrive before any session id is known get no reply at all; they
				// are read, logged and dropped.
				if (sessionId == null)
				{
					Logger.warn("Server", "No SessioID,Continue read");
					continue;
				}

				// handleRequest can hold this thread for a long time. The slideshow reverse branch
				// keeps reading this socket until it closes, and photo uploads read their bodies
				// here.
				this.handleRequest(this.socket, dp, sessionId);
				if (dp.getRequest().startsWith("POST /reverse HTTP/1.1"))
				{
					isreverse = true;
				}
				// Every packet that is not a 200 reply re-registers this socket as the session's
				// event socket. A 200 reply on a connection that has handled POST /reverse is
				// taken as the client's acknowledgement of an event, and statusAcked is the flag
				// that the itemRemoved and currentItemChanged waits in handleRequest poll.
				if (!dp.getRequest().startsWith("HTTP/1.1 200 OK"))
				{
					this.server.addEventSocket(this.socket, sessionId);
				}
				else if (isreverse)
				{
					this.server.playbackService.statusAcked = true;
				}
				// The photo handler closes the socket after a read error; leaving here avoids
				// another read on a closed stream.
				if (this.socket.isClosed())
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any unchecked failure in parsing or dispatch, such as a non-numeric Content-Length,
			// ends the loop the same way a close does, so the teardown below still runs.
			e.printStackTrace();
		}

		// State is read before any cleanup changes it. -1 covers both "no entry" and "already
		// stopped by /stop or playlistRemove", and in both cases nothing is left to release.
		int state = this.getSessionState(sessionId);
		Logger.warn("Server", "Client close socket with port " + this.port + "," + state);

		// Owner path: this connection started playback, so it removes its queued play entry and
		// stops the player for the session's type.
		if (this.sessionOwner)
		{
			// Removes only the first queued entry for this session. pendingEvents is the queue
			// that POST /play and playlistInsert append to and that POST /rate replays from index
			// 0.
			int size = this.server.pendingEvents.size();

			for (int index = 0; index < size; ++index)
			{
				if (this.server.pendingEvents.get(index).sessionId.equals(sessionId))
				{
					Logger.verbose("Server", this.server.pendingEvents.get(index).uuid + " removed");
					this.server.pendingEvents.remove(index);
					break;
				}
			}

			if (state == -1)
			{
				return;
			}

			// Audio-only playback bypasses playbackControl and uses the server's MediaPlayer.
			// stop() throws IllegalStateException when the player never started; that is ignored
			// so release() and the null reset still run.
			if (this.server.audioOnly)
			{
				try
				{
					this.server.audioPlayer.stop();
				}
				catch (IllegalStateException e)
				{
				}
				this.server.audioPlayer.release();
				this.server.audioPlayer = null;
				return;
			}

			// While mirroring is active, the video session is only stopped and cleared; the
			// per-type cleanup below and the sessionList state reset are skipped.
			if (this.server.playbackService.hasMirrorService)
			{
				this.server.playbackService.videoPlayRequested = false;
				if (sessionId != null && this.playbackControl != null)
				{
					this.playbackControl.stop(sessionId);
				}
				this.server.playbackService.hasVideoSession = false;
				return;
			}

			// All three video branches stop the control channel. The first two also set
			// playerState to 0. The last one, for streams not served by the client, leaves
			// playerState alone and ignores a NullPointerException from the stop path.
			if (state == SessionType.VIDEO)
			{
				// /stop and playlistRemove consult this same preference key before stopping video.
				boolean syncToDevice = this.server.prefs.getBoolean("happyplay_enable_sync_to_device", false);
				if (syncToDevice)
				{
					this.server.playbackService.videoPlayRequested = false;
					if (sessionId != null && this.playbackControl != null)
					{
						Properties properties = new Properties();
						properties.setProperty("stop", "AirplayvideoStop");
						StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", properties);
						StatService.trackEndPage(this.server.appContext, "videoStop");
						this.playbackControl.stop(sessionId);
						this.server.playbackService.playerState = 0;
					}
				}
				else if (this.getSessionStreamUrl(sessionId).startsWith("http://" + this.clientAddress))
				{
					this.server.playbackService.videoPlayRequested = false;
					if (sessionId != null && this.playbackControl != null)
					{
						Properties properties = new Properties();
						properties.setProperty("stop", "AirplayvideoStop");
						StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", properties);
						StatService.trackEndPage(this.server.appContext, "videoStop");
						this.playbackControl.stop(sessionId);
						this.server.playbackService.playerState = 0;
					}
				}
				else
				{
					this.server.playbackService.videoPlayRequested = false;
					try
					{
						if (sessionId != null && this.playbackControl != null)
						{
							Properties properties = new Properties();
							properties.setProperty("stop", "AirplayvideoStop");
							StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", properties);
							StatService.trackEndPage(this.server.appContext, "videoStop");
							this.playbackControl.stop(sessionId);
						}
					}
					catch (NullPointerException e)
					{
					}
				}
				// Marks the session stopped, so a later disconnect or /stop on another connection
				// finds -1 and does nothing.
				this.setSessionState(sessionId, -1);
				this.server.playbackService.hasVideoSession = false;
				return;
			}

			// Photo and slideshow sessions are stopped through server.stopPlayerByType with their
			// type, then marked stopped the same way as video.
			if (state == SessionType.PHOTO)
			{
				this.server.stopPlayerByType(SessionType.PHOTO, sessionId);
				this.setSessionState(sessionId, -1);
				return;
			}

			if (state == SessionType.SLIDESHOW)
			{
				this.server.stopPlayerByType(SessionType.SLIDESHOW, sessionId);
				this.setSessionState(sessionId, -1);
				return;
			}
			return;
		}

		// A reverse connection that did not start playback stops video only when a mirror service
		// and a video session are both active and the session is VIDEO. It reports and stops the
		// control channel only when playerState is not already 0.
		if (isreverse)
		{
			if (state == -1)
			{
				return;
			}

			if (this.server.audioOnly)
			{
				return;
			}

			if (this.server.playbackService.hasMirrorService && this.server.playbackService.hasVideoSession && state == SessionType.VIDEO)
			{
				this.server.playbackService.videoPlayRequested = false;
				this.server.playbackService.hasVideoSession = false;
				if (this.server.playbackService.playerState != 0)
				{
					Properties properties = new Properties();
					properties.setProperty("stop", "AirplayvideoStop");
					StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", properties);
					StatService.trackEndPage(this.server.appContext, "videoStop");
					if (sessionId != null && this.playbackControl != null)
					{
						this.playbackControl.stop(sessionId);
					}
					this.server.playbackService.playerState = 0;
				}
			}
		}
	}

	/**
	 * Linear search of server.sessionList by exact sessionId. Only the first match is changed, and
	 * an unknown or null id leaves the list untouched, so callers that need an entry must create
	 * it first (POST /reverse and POST /play do).
	 */
	private void setSessionState(String sessionId, int state)
	{
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				this.server.sessionList.get(i).state = state;
				return;
			}
		}
	}

	/**
	 * Returns the first matching entry's state, or -1 when no entry matches. Because -1 is also
	 * the value written on stop, callers cannot tell a missing session from a stopped one.
	 */
	private int getSessionState(String sessionId)
	{
		int state = -1;
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				state = this.server.sessionList.get(i).state;
				break;
			}
		}

		return state;
	}

	/**
	 * Same first-match search as setSessionState; an unknown id is ignored.
	 */
	private void setSessionUuid(String sessionId, String uuid)
	{
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				this.server.sessionList.get(i).uuid = uuid;
				return;
			}
		}
	}

	/**
	 * Never returns null: a null id, or no entry with a non-null uuid, yields "".
	 */
	private String getSessionUuid(String sessionId)
	{
		if (sessionId == null)
		{
			return "";
		}
		String uuid = "";
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId)
				&& this.server.sessionList.get(i).uuid != null)
			{
				uuid = this.server.sessionList.get(i).uuid;
				break;
			}
		}
		return uuid;
	}

	/**
	 * Stores the URL the client asked for. /rate checks it for "", and /stop writes "" here, so a
	 * later resume finds nothing to play.
	 */
	private void setSessionMediaUrl(String sessionId, String mediaUrl)
	{
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				this.server.sessionList.get(i).mediaUrl = mediaUrl;
				return;
			}
		}
	}

	/**
	 * Returns the stored field of the first match, or "" when no entry matches.
	 */
	private String getSessionMediaUrl(String sessionId)
	{
		String mediaUrl = "";
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				mediaUrl = this.server.sessionList.get(i).mediaUrl;
				break;
			}
		}

		return mediaUrl;
	}

	/**
	 * Stores the URL actually handed to the player after rewriting; teardown and /stop compare it
	 * with the client address.
	 */
	private void setSessionStreamUrl(String sessionId, String streamUrl)
	{
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				this.server.sessionList.get(i).streamUrl = streamUrl;
				return;
			}
		}
	}

	/**
	 * Returns "" for an unknown session, so the startsWith checks on the result still work for
	 * sessions that were never registered.
	 */
	private String getSessionStreamUrl(String sessionId)
	{
		String streamUrl = "";
		for (int i = 0; i < this.server.sessionList.size(); ++i)
		{
			if (this.server.sessionList.get(i).sessionId.equals(sessionId))
			{
				streamUrl = this.server.sessionList.get(i).streamUrl;
				break;
			}
		}

		return streamUrl;
	}

	/**
	 * Dispatches on the request line with startsWith, so the order of the branches decides which
	 * handler a request reaches; for example, PUT /setProperty?actionAtItemEnd must stay ahead of
	 * the generic PUT /setProperty branch. Every branch sends its own reply, or deliberately none,
	 * and returns.
	 */
	private void handleRequest(final Socket socket, final HTTPPacket packet, final String sessionId)
	{
		String request = packet.getRequest();
		String content = packet.getContent();
		// Both log lines call playbackControl.isPlaying before any branch runs, so a missing
		// control channel makes every request fail here.
		Logger.debug("Server", request + "->" + sessionId + "<->" + socket.getPort() + "," + this.playbackControl.isPlaying(sessionId));
		Logger.debug("Server", content + "->" + sessionId + "<->" + socket.getPort() + "," + this.playbackControl.isPlaying(sessionId));

		// Progress queries go straight to the server, with the control channel and this socket.
		if (request.startsWith("GET /scrub HTTP/1.1"))
		{
			this.server.sendQueryInfo(this.playbackControl, sessionId, socket);
			return;
		}
		else if (request.startsWith("GET /playback-info HTTP/1.1"))
		{
			// on failure while reading the local player, fall back to the playback control
			audioInfo:
			{
				// For audio-only playback, the local MediaPlayer answers when it reports a
				// positive duration. Milliseconds are divided by 1000 in integer arithmetic, so
				// 125400 ms becomes 125. An exception while reading the player breaks out of the
				// labelled block so the control channel answers; with no player or a zero
				// duration, a zero-filled reply is sent.
				if (this.server.audioOnly)
				{
					if (this.server.audioPlayer != null && this.server.audioPlayer.getDuration() > 0)
					{
						try
						{
							mainServer.writeToSocket(socket, this.server.responseBuilder.getPlaybackinfoMessage(this.server.audioPlayer.getDuration() / 1000, this.server.audioPlayer.getCurrentPosition() / 1000, 0.0f, this.server.audioPlayer.isPlaying(), true, this.uuid));
							return;
						}
						catch (Exception e)
						{
							break audioInfo;
						}
					}
					// The zero reply passes sessionId where the populated reply passes this.uuid.
					mainServer.writeToSocket(socket, this.server.responseBuilder.getPlaybackinfoMessage(0.0f, 0.0f, 0.0f, false, false, sessionId));
					return;
				}
			}

			// Reached for normal playback, or when reading the local player failed.
			Logger.debug("Server", "Playbackinfo,p=" + this.playbackControl.getCurrentPosition(sessionId) / 1000 + ",d=" + this.playbackControl.getDuration(sessionId) / 1000 + ",s=" + this.playbackControl.isPlaying(sessionId) + "," + this.server.playbackService.playerState);

			this.server.sendPlaybackInfo(this.playbackControl, socket, sessionId, this.server.getSessionTag(sessionId));
			return;
		}
		else if (request.startsWith("HTTP/1.1 "))
		{
			// Replies from the client get no answer here. On a reverse connection, run() still
			// sees them and sets statusAcked.
			return;
		}
		else if (request.startsWith("POST /fp-setup"))
		{
			// blks[0] receives the length the native call produced. The reply body is kept only
			// when that length equals the fixed size announced in the header.
			int[] blks = new int[1];
			String contentLength = packet.valueOfHeader("Content-Length");

			// A request without Content-Length is rejected. A non-numeric value makes parseInt
			// throw, which ends the connection through run()'s catch.
			if (contentLength == null)
			{
				this.server.sendHttpError(socket);
				return;
			}

			// Only two body sizes, 16 and 164, are accepted, each with a fixed-length octet-stream
			// reply. Any other size falls through to the error reply at the end of the branch.
			if (Integer.parseInt(contentLength) == 16)
			{
				byte[] decBuf = new byte[142];
				// decBuf becomes null when getFun1() is not positive, when the native call returns
				// a negative value, or when the produced length differs from the buffer size. The
				// 200 header is sent in every case.
				if (this.server.jdnsService.getFun1() <= 0
					|| this.server.aacDecoder.FdkDecodeAudioFun1(packet.getRawData(), 16, decBuf, blks, this.server.jdnsService.getFun132(), this.server.playbackService.dataPath) < 0
					|| blks[0] != 142)
				{
					decBuf = null;
				}

				mainServer.writeBytesToSocket(socket, ("HTTP/1.1 200 OK\r\nDate: " + mainServer.getHttpDate() + "\r\nContent-Type: application/octet-stream\r\n" + "Content-Length: 142\r\n\r\n").getBytes(), decBuf);
				return;
			}

			if (Integer.parseInt(contentLength) == 164)
			{
				byte[] decBuf = new byte[32];
				if (this.server.jdnsService.getFun1() <= 0
					|| this.server.aacDecoder.FdkDecodeAudioFun2(packet.getRawData(), 164, decBuf, blks) < 0
					|| blks[0] != 32)
				{
					decBuf = null;
				}

				mainServer.writeBytesToSocket(socket, ("HTTP/1.1 200 OK\r\nDate: " + mainServer.getHttpDate() + "\r\nContent-Type: application/octet-stream\r\n" + "Content-Length: 32\r\n\r\n").getBytes(), decBuf);
				return;
			}

			Integer.parseInt(contentLength);
			this.server.sendHttpError(socket);
			return;
		}
		else if (request.startsWith("GET /server-info HTTP/1.1"))
		{
			// Replies first, then logs the client, then records its name. clientName is reset to
			// "" when the header is absent, so a previous client's name is not reused.
			this.server.sendServerInfo(socket);
			this.server.logServerInfoClient(socket);
			if (packet.valueOfHeader("X-Apple-Client-Name") != null)
			{
				this.server.clientName = packet.valueOfHeader("X-Apple-Client-Name");
				return;
			}

			this.server.clientName = "";
			return;
		}
		else if (request.startsWith("GET /slideshow-features HTTP/1.1"))
		{
			// slideIndex restarts at 0 before either reply. With a slideshow channel, that
			// channel's features for the default locale's country are sent; otherwise the server's
			// built-in features are sent.
			if (this.server.playbackService.slideShowChannel != null)
			{
				this.server.slideIndex = 0;
				this.server.sendResponse(socket, this.server.playbackService.slideShowChannel.getFeatures(Locale.getDefault().getCountry()));
				return;
			}

			this.server.slideIndex = 0;
			this.server.sendSlideshowFeatures(socket);
			return;
		}
		else if (request.startsWith("PUT /slideshows/1 HTTP/1.1"))
		{
			// Password mode starts from the shared-preference flag. On platform type 1 with the
			// channel named in the condition, the system setting replaces it entirely: 1 means on
			// and anything else off.
			boolean usePassword = PreferenceManager.getDefaultSharedPreferences(this.server.appContext).getBoolean("happyplay_use_screenpassword", false);
			if (AppConfig.platformType == 1 && AppConfig.channel.equals("mi"))
			{
				if (Settings.System.getInt(this.server.appContext.getContentResolver(), "airplay_service_protected", 0) == 1)
				{
					usePassword = true;
				}
				else
				{
					usePassword = false;
				}
			}

			if (usePassword)
			{
				// On that platform, a client that is not the verified one is refused only while
				// another mirror, video or photo session is running. The id joins the literal
				// prefix with the client address before it is compared with verifiedClientId.
				if (AppConfig.platformType == 1 && AppConfig.channel.equals("mi"))
				{
					String id = "0x12345678" + socket.getInetAddress().getHostAddress();
					Logger.debug("Server", "id=" + id);
					if (!this.server.playbackService.screenPasswordVerified || !this.server.playbackService.verifiedClientId.equals(id))
					{
						Logger.debug("Server", "mHasMirrorService=" + this.server.playbackService.hasMirrorService + ",mMirrorAudioRunning=" + this.server.playbackService.mirrorAudioRunning + ",mHasVideoSession=" + this.server.playbackService.hasVideoSession + ",mHasPhotoSession=" + this.server.playbackService.hasPhotoSession);
						if (this.server.playbackService.hasMirrorService || this.server.playbackService.hasVideoSession || this.server.playbackService.hasPhotoSession)
						{
							Log.w("Server", "Other device is connectting , you can not connect!");
							this.server.sendHttpError(socket);
							return;
						}
					}
				}
				else
				{
					// On other setups, password mode refuses slideshows with 403 when no mirror
					// service is running and the client version is below 230.
					String id = "0x12345678" + socket.getInetAddress().getHostAddress();
					Logger.debug("Server", "id=" + id);
					if (!this.server.playbackService.hasMirrorService && this.server.playbackService.clientVersion < 230.0f)
					{
						Logger.debug("Server", "send ForbiddenMessage.");
						this.server.sendHttp403(socket);
						return;
					}
				}
			}

			Properties properties = new Properties();
			properties.setProperty("type", "Slide Show");
			StatService.trackCustomKVEvent(this.server.appContext, "airplay", properties);
			// Authorization is checked after the statistics event, so refused clients are still
			// counted.
			if (!this.server.checkAuthorization(socket, packet))
			{
				this.server.sendHttp403(socket);
				return;
			}

			// Resets connectionCount, the slot index the slideshow reverse branch uses for
			// pendingSockets. It also restores the default slide duration of 5 before the body is
			// parsed, so a body without slideDuration gets 5.
			this.server.playbackService.hasSlideshowSession = true;
			this.setSessionState(sessionId, SessionType.SLIDESHOW);
			this.server.connectionCount = 0;
			++this.server.playerSeq;
			this.server.slideDuration = 5;

			String theme = "";
			String state;
			try
			{
				// The body must be a property list with a "state" key. A parse failure or missing
				// key stops the slideshow channel and returns an error reply before the OK is
				// sent.
				final NSDictionary dict = (NSDictionary) PropertyListParser.parse(packet.getRawData());
				state = dict.objectForKey("state").toString();

				// Only a playing state reads settings. slideIndex is incremented here and again
				// for each image received on the reverse socket.
				if (state.equalsIgnoreCase("playing"))
				{
					final NSDictionary settings = (NSDictionary) dict.objectForKey("settings");
					++this.server.slideIndex;

					final NSNumber slideDuration = (NSNumber) settings.objectForKey("slideDuration");
					if (slideDuration != null)
					{
						this.server.slideDuration = slideDuration.intValue();
					}

					theme = settings.objectForKey("theme").toString();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.stop(sessionId);
				}

				this.server.sendHttpError(socket);
				return;
			}

			// The OK reply goes out before playback is started, ahead of the loading steps below.
			mainServer.writeToSocket(socket, this.server.responseBuilder.getSlideshowOKMessage());

			if (state.equalsIgnoreCase(PlaybackState.PLAYING))
			{
				// With a slideshow channel, the channel plays by features and fetches pictures
				// itself; the server only reports loading.
				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.playByFeatures(this.server.slideDuration, theme, sessionId, socket.getInetAddress().getHostAddress(), this.server.slideShowListener);
					this.server.sendSlideshowOk(PlaybackState.LOADING, sessionId);
					Logger.debug("Server", "Please Use OnSlideShowEventListener.sendRequestSlidePic to Post the reqeust slideshow pic!!!");
					return;
				}

				// Without a channel, a SlideShowTask runs on a new HandlerThread. The Handler and
				// task are stored on the server because the stop, error and reverse paths call
				// handler.removeCallbacks(pendingTask) to cancel it.
				this.server.currentSessionId = sessionId;
				this.server.pendingTask = new SlideShowTask(this, sessionId);
				final HandlerThread thread = new HandlerThread("getSlideShow");
				thread.start();
				this.server.handler = new Handler(thread.getLooper());
				this.server.handler.post(this.server.pendingTask);
				this.server.sendSlideshowOk(PlaybackState.LOADING, sessionId);
				return;
			}

			// Stopping cancels the pending task first, drops the handler, reports stopped, and
			// then stops both the server player and any channel. States other than playing and
			// stopped get only the OK already sent.
			if (state.equalsIgnoreCase(PlaybackState.STOPPED))
			{
				if (this.server.handler != null)
				{
					this.server.handler.removeCallbacks(this.server.pendingTask);
				}

				this.server.handler = null;
				this.server.sendSlideshowOk(PlaybackState.STOPPED, sessionId);
				this.server.stopPlayerByType(SessionType.SLIDESHOW, sessionId);
				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.stop(sessionId);
				}
			}
			return;
		}
		else if (request.startsWith("POST /reverse HTTP/1.1"))
		{
			// There are three kinds of reverse request. With no purpose header, or the purpose
			// "event", this socket is registered as the session's event socket. The slideshow
			// purpose turns this thread into a reader of pushed images. Any other purpose is
			// refused and the slideshow cancelled.
			final String reverseOKMessage = this.server.responseBuilder.getReverseOKMessage();
			if (packet.valueOfHeader("X-Apple-Purpose") == null)
			{
				// On a matching entry the socket is replaced in every case (null, open or closed);
				// only the closed case also rewrites sessionId, with the same value. An unknown
				// session gets a new entry with state -1, which stays -1 until a play, photo or
				// slideshow request sets a type.
				if (this.server.sessionList.size() > 0)
				{
					boolean match = false;
					for (int index = 0; index < this.server.sessionList.size(); ++index)
					{
						if (this.server.sessionList.get(index).sessionId.equals(sessionId))
						{
							match = true;
							if (this.server.sessionList.get(index).socket == null)
							{
								this.server.sessionList.get(index).socket = socket;
								break;
							}
							if (!this.server.sessionList.get(index).socket.isClosed())
							{
								this.server.sessionList.get(index).socket = socket;
								break;
							}

							if (this.server.sessionList.get(index).socket.isClosed())
							{
								this.server.sessionList.get(index).socket = socket;
								this.server.sessionList.get(index).sessionId = sessionId;
								break;
							}
						}
					}

					if (!match)
					{
						SessionEntry entry = new SessionEntry();
						entry.sessionId = sessionId;
						entry.socket = socket;
						entry.state = -1;
						this.server.sessionList.add(entry);
					}
				}
				else
				{
					SessionEntry entry = new SessionEntry();
					entry.sessionId = sessionId;
					entry.socket = socket;
					entry.state = -1;
					this.server.sessionList.add(entry);
				}

				// The most recent reverse socket is kept on the server; the feature-gate failures
				// in /play, /photo and playlistInsert close it.
				this.server.twoWaySocket = socket;
				mainServer.writeToSocket(socket, reverseOKMessage);
				return;
			}

			if (packet.valueOfHeader("X-Apple-Purpose").equalsIgnoreCase("event"))
			{
				if (this.server.sessionList.size() > 0)
				{
					boolean match = false;
					for (int index = 0; index < this.server.sessionList.size(); ++index)
					{
						if (this.server.sessionList.get(index).sessionId.equals(sessionId))
						{
							Logger.debug("Server", "session found,old session = " + sessionId);
							match = true;
							if (this.server.sessionList.get(index).socket == null)
							{
								this.server.sessionList.get(index).socket = socket;
								break;
							}
							else if (!this.server.sessionList.get(index).socket.isClosed())
							{
								this.server.sessionList.get(index).socket = socket;
								break;
							}

							if (this.server.sessionList.get(index).socket.isClosed())
							{
								this.server.sessionList.get(index).socket = socket;
								this.server.sessionList.get(index).sessionId = sessionId;
								break;
							}
						}
					}

					if (!match)
					{
						Logger.debug("Server", "no session found,new session = " + sessionId);
						SessionEntry entry = new SessionEntry();
						entry.sessionId = sessionId;
						entry.socket = socket;
						entry.state = -1;
						this.server.sessionList.add(entry);
					}
				}
				else
				{
					Logger.debug("Server", "null,new session = " + sessionId);
					SessionEntry entry = new SessionEntry();
					entry.sessionId = sessionId;
					entry.socket = socket;
					entry.state = -1;
					this.server.sessionList.add(entry);
				}

				this.server.twoWaySocket = socket;
				mainServer.writeToSocket(socket, reverseOKMessage);
				return;
			}

			if (!packet.valueOfHeader("X-Apple-Purpose").equalsIgnoreCase(PlayerConstants.slideshowType))
			{
				if (this.server.handler != null)
				{
					this.server.handler.removeCallbacks(this.server.pendingTask);
				}

				this.server.sendHttpError(socket);
				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.stop(sessionId);
				}

				return;
			}

			// pendingSockets is filled with three null slots on first use.
			if (this.server.pendingSockets.size() == 0)
			{
				this.server.pendingSockets.add(null);
				this.server.pendingSockets.add(null);
				this.server.pendingSockets.add(null);
			}

			// connectionCount walks the three slots round-robin. After storing at slot 2 it
			// becomes 3 and then 3 % 3 = 0, so a fourth slideshow socket replaces the first.
			this.server.pendingSockets.set(this.server.connectionCount, socket);
			++this.server.connectionCount;
			this.server.connectionCount %= 3;
			this.server.playbackService.hasSlideshowSession = true;
			mainServer.writeToSocket(socket, reverseOKMessage);
			this.setSessionState(sessionId, SessionType.SLIDESHOW);
			Logger.debug("Server", "Accepting..." + socket.getPort());

			// From here this thread reads the socket itself until it closes. Headers are read one
			// byte at a time into a 1448-byte buffer, so the header read consumes no byte of a
			// following body.
			byte[] buffer = new byte[1448];
			int totalReadCount = 0;
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			try
			{
				InputStream input = socket.getInputStream();
				// 不停监听
				while (!socket.isClosed())
				{
					int readCount;
					try
					{
						// Reads exactly one byte at offset totalReadCount. -1 ends the slideshow
						// stream and returns to run(), whose next read sees the same close.
						if ((readCount = input.read(buffer, totalReadCount, 1)) == -1)
						{
							Logger.debug("Server", "AirPlay Read Closed! port=" + socket.getPort());
							return;
						}
					}
					catch (SocketTimeoutException socketTimeoutException)
					{
						continue;
					}

					// 读到\r\n\r\n 的标志
					if ((totalReadCount += readCount) >= 4 && buffer[totalReadCount - 4] == 13 && buffer[totalReadCount - 3] == 10
						&& buffer[totalReadCount - 2] == 13 && buffer[totalReadCount - 1] == 10)
					{
						// 超出最大的缓存区大小
						if (totalReadCount >= 1448)
						{
							Arrays.fill(buffer, (byte) 0x0);
							return;
						}

						// The header is complete once the last four bytes are 13, 10, 13, 10
						// (\r\n\r\n). A header that filled the whole buffer ends the slideshow
						// stream instead of being parsed.
						String header = new String(buffer, 0, totalReadCount);
						if (header.indexOf("\r\n\r\n") < 0)
						{
							Arrays.fill(buffer, (byte) 0x0);
							totalReadCount = 0;
							continue;
						}

						// The buffer and count are reset before the body is read, so
						// totalReadCount counts body bytes from 0.
						final HTTPPacket response = new HTTPPacket(buffer, totalReadCount);
						Arrays.fill(buffer, (byte) 0x0);
						totalReadCount = 0;
						// Anything but a 200 response on the image stream cancels the slideshow
						// task, reports stopped, stops the channel and ends the stream.
						if (!response.getRequest().startsWith("HTTP/1.1 200 OK"))
						{
							if (this.server.handler != null)
							{
								this.server.handler.removeCallbacks(this.server.pendingTask);
							}

							this.server.sendSlideshowOk(PlaybackState.STOPPED, sessionId);
							if (this.server.playbackService.slideShowChannel != null)
							{
								this.server.playbackService.slideShowChannel.stop(sessionId);
							}

							try
							{
								imageStream.close();
								return;
							}
							catch (IOException e)
							{
								e.printStackTrace();
								return;
							}
						}

						int contentLength;
						// A zero Content-Length skips the body, and the loop waits for the next
						// header.
						if ((contentLength = Integer.valueOf(response.valueOfHeader("Content-Length"))) > 0)
						{
							imageStream.reset();

							// 接受图片
							while (!socket.isClosed())
							{
								int count;
								// A body read never asks for more than the bytes still owed, so a
								// following header stays in the socket. Example: Content-Length
								// 3000 reads at most 1448, then 1448, then 104.
								if (contentLength - totalReadCount > 1448)
								{
									count = input.read(buffer);
								}
								else
								{
									count = input.read(buffer, 0, contentLength - totalReadCount);
								}

								if (count == -1)
								{
									Logger.debug("Server", "AirPlay Read Closed! port=" + socket.getPort());
									break;
								}

								imageStream.write(buffer, 0, count);
								if ((totalReadCount += count) >= contentLength)
								{
									break;
								}
							}

							// A short body means the stream closed mid-image; the slideshow is
							// stopped and the stream left.
							if (totalReadCount != contentLength)
							{
								if (this.server.handler != null)
								{
									this.server.handler.removeCallbacks(this.server.pendingTask);
								}

								this.server.sendSlideshowOk(PlaybackState.STOPPED, sessionId);
								if (this.server.playbackService.slideShowChannel != null)
								{
									this.server.playbackService.slideShowChannel.stop(sessionId);
								}
								return;
							}

							System.gc();

							try
							{
								// The pushed body is a binary property list with "data" holding
								// the image bytes and "info" holding numeric "id" and "key". The
								// id is only parsed, while key goes to the channel.
								final NSDictionary imageDict = (NSDictionary) BinaryPropertyListParser.parse(imageStream.toByteArray());
								final NSData data = (NSData) imageDict.objectForKey("data");
								final NSDictionary info = (NSDictionary) imageDict.objectForKey("info");
								Integer.valueOf(info.objectForKey("id").toString()).intValue();
								int key = Integer.valueOf(info.objectForKey("key").toString());
								// The file name is a name-based UUID of the image bytes, so the
								// same picture always maps to the same cache file, and the channel
								// receives that UUID as its identifier.
								final UUID imageUuid = UUID.nameUUIDFromBytes(data.bytes());
								final String imageName = imageUuid.toString() + ".jpg";
								final String cachePath = this.server.playbackService.dataPath + "/cache/";
								final File imageFile = new File(cachePath + imageName);
								// mkdirs on the file's own path creates the cache folder and also
								// an empty directory with the image's name. The exists/delete pair
								// removes that directory, or an older file, so the
								// FileOutputStream can create the file.
								imageFile.mkdirs();
								if (imageFile.exists())
								{
									imageFile.delete();
								}

								final FileOutputStream fileStream = new FileOutputStream(imageFile);
								fileStream.write(data.bytes());
								fileStream.flush();
								fileStream.close();
								// With a channel, the channel is told where the image was cached;
								// otherwise showPhoto displays it as a cached image through the
								// normal photo path.
								if (this.server.playbackService.slideShowChannel != null)
								{
									this.server.playbackService.slideShowChannel.noticeCacheInfo(cachePath + imageName, key, imageUuid.toString());
								}
								else
								{
									this.showPhoto(sessionId, "com.hpplaysdk.photo.C_IMAGE", imageName, "displayCached");
								}
								this.server.sendSlideshowOk(PlaybackState.PLAYING, sessionId);

								++this.server.slideIndex;
							}
							catch (Exception e)
							{
								// A bad image is logged and skipped, and the stream continues with
								// the next header.
								e.printStackTrace();
							}

							totalReadCount = 0;
						}
					}
				}
				return;
			}
			catch (IOException e)
			{
				// An I/O failure on the image stream cancels the slideshow task and channel the
				// same way a non-200 response does, then closes the image buffer.
				e.printStackTrace();
				if (this.server.handler != null)
				{
					this.server.handler.removeCallbacks(this.server.pendingTask);
				}

				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.stop(sessionId);
				}

				try
				{
					imageStream.close();
					return;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					return;
				}
			}
			catch (NullPointerException e)
			{
				// Handled the same way as the I/O failure above.
				if (this.server.handler != null)
				{
					this.server.handler.removeCallbacks(this.server.pendingTask);
				}

				if (this.server.playbackService.slideShowChannel != null)
				{
					this.server.playbackService.slideShowChannel.stop(sessionId);
				}

				e.printStackTrace();
				try
				{
					imageStream.close();
					return;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			return;
		}
		else if (request.startsWith("POST /scrub?position="))
		{
			// The position must be digits and dots, and intValue truncates it. "12.75" seeks to 12
			// seconds, which is 12000 ms. seekFromPosition records the current position in seconds
			// before the seek.
			final String scrubPattern = "POST /scrub\\?position=([0-9\\.]+) HTTP/1.1";
			final Matcher matcher = Pattern.compile(scrubPattern).matcher(request);
			if (matcher.find())
			{
				String positionText = matcher.group(1);
				try
				{
					Float positionValue = Float.valueOf(positionText);
					int position = positionValue.intValue();
					this.server.playbackService.seekPosition = position;
					this.server.playbackService.seeking = true;
					this.server.playbackService.seekFromPosition = this.playbackControl.getCurrentPosition(sessionId) / 1000;
					int positionMs = position * 1000;
					// For audio-only playback, the local player seeks and OK is returned at once,
					// before the 100 ms pause below.
					if (this.server.audioOnly)
					{
						if (this.server.audioPlayer != null)
						{
							try
							{
								this.server.audioPlayer.seekTo(positionMs);
							}
							catch (IllegalStateException e)
							{
							}
						}

						this.server.sendHttpOk(socket);
						return;
					}

					this.playbackControl.seekTo(sessionId, positionMs);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}

			// A request whose position does not match or parse still gets the pause and an OK
			// reply. seeking stays true for the 100 ms the player is given after seekTo.
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}

			this.server.playbackService.seeking = false;
			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("POST /play"))
		{
			// /play sets up one session for playback. It applies the gates (service running,
			// password mode, feature bit 0x2, authorization), reads client flags from headers,
			// hands over from mirroring, and parses the body into url, startPosition and uuid. It
			// then upserts sessionList and starts one of three players: the control channel in
			// audio mode, the local MediaPlayer for audioOnly, or the control channel or ad
			// activity for video.
			Logger.debug("Server", "Tracer POST /play");
			this.server.setVideoPlaying(true);
			this.server.playbackService.lastPlayRequestTime = System.currentTimeMillis();
			if (!this.server.playbackService.airPlayRunning)
			{
				this.server.sendHttp403(socket);
				return;
			}

			// Message 111 is removed and the counter reset before the message is optionally
			// rescheduled for one second later; /stop removes the same message.
			this.server.stopHandler.removeMessages(111);
			this.server.stopCount = 0;

			FloatWindows.hideBigWindow(this.server.appContext);

			if (this.server.playbackService.playTimeoutEnabled && !this.server.playbackService.adAndroidOnly)
			{
				this.server.stopHandler.sendEmptyMessageDelayed(111, 1000L);
			}

			// Same password decision as the slideshow branch, except that outside the platform-1
			// channel the refusal applies when the client version is above 210, rather than below
			// 230.
			boolean usePassword = PreferenceManager.getDefaultSharedPreferences(this.server.appContext).getBoolean("happyplay_use_screenpassword", false);
			if (AppConfig.platformType == 1 && AppConfig.channel.equals("mi"))
			{
				if (Settings.System.getInt(this.server.appContext.getContentResolver(), "airplay_service_protected", 0) == 1)
				{
					usePassword = true;
				}
				else
				{
					usePassword = false;
				}
			}

			if (usePassword)
			{
				if (AppConfig.platformType == 1 && AppConfig.channel.equals("mi"))
				{
					String id = "0x12345678" + socket.getInetAddress().getHostAddress();
					Logger.debug("Server", "id=" + id);
					if (!this.server.playbackService.screenPasswordVerified || !this.server.playbackService.verifiedClientId.equals(id))
					{
						Logger.debug("Server", "mHasMirrorService=" + this.server.playbackService.hasMirrorService +
							",mMirrorAudioRunning=" + this.server.playbackService.mirrorAudioRunning +
							",mHasVideoSession=" + this.server.playbackService.hasVideoSession +
							",mHasPhotoSession=" + this.server.playbackService.hasPhotoSession);
						if (this.server.playbackService.hasMirrorService || this.server.playbackService.hasVideoSession || this.server.playbackService.hasPhotoSession)
						{
							Log.w("Server", "Other device is connectting , you can not connect!");
							this.server.sendHttpError(socket);
							return;
						}
					}
				}
				else
				{
					String id = "0x12345678" + socket.getInetAddress().getHostAddress();
					Logger.debug("Server", "id=" + id);
					if (!this.server.playbackService.hasMirrorService && this.server.playbackService.clientVersion > 210.0f)
					{
						Logger.debug("Server", "send ForbiddenMessage.");
						this.server.sendHttp403(socket);
						return;
					}
				}
			}

			this.server.playbackService.errorCode = 0;
			this.server.triggerScreenRetire();
			// androidClient comes from a DeviceType header starting with "Android"; together with
			// adAndroidOnly, it later decides whether the ad activity may be shown. audioCast
			// comes from the User-Agent prefix and routes the request to the audio path below.
			if (packet.valueOfHeader("DeviceType") != null)
			{
				if (packet.valueOfHeader("DeviceType").startsWith("Android"))
					this.server.playbackService.androidClient = true;
				else
					this.server.playbackService.androidClient = false;
			}
			else
			{
				this.server.playbackService.androidClient = false;
			}

			if (packet.valueOfHeader("User-Agent") != null)
			{
				if (packet.valueOfHeader("User-Agent").startsWith("HappyCast/Audio"))
					this.server.playbackService.audioCast = true;
				else
					this.server.playbackService.audioCast = false;
			}
			else
			{
				this.server.playbackService.audioCast = false;
			}

			// Bit 0x2 of mainFeatures gates video play, rate changes and playlistInsert. Without
			// it, a broadcast is sent, the request is refused and the latest reverse socket is
			// closed.
			if ((this.server.playbackService.mainFeatures & 0x2) == 0)
			{
				final Intent alertIt = new Intent("com.hpplaysdk.SHOW_GDINFO");
				this.server.appContext.sendBroadcast(alertIt);
				this.server.sendHttpError(socket);
				if (this.server.twoWaySocket != null)
				{
					try
					{
						this.server.twoWaySocket.close();
						return;
					}
					catch (Exception e)
					{
						return;
					}
				}
				return;
			}

			// From here on this connection owns the session, and run() tears it down on disconnect
			// even if a later step returns early.
			this.sessionOwner = true;
			if (this.server.playbackService.audioCast)
			{
				this.setSessionState(sessionId, SessionType.AUDIO);
			}
			else
			{
				this.setSessionState(sessionId, SessionType.VIDEO);
			}

			// With a mirror service, a play from a different address than the last client stops
			// mirror audio and video. It raises the stop flags, waits 1 s, then polls every 100 ms
			// and gives up after 51 polls, so the hand-over waits at most about 6.1 s before
			// clearing the flags.
			if (this.server.playbackService.hasMirrorService)
			{
				String hostAddress = socket.getInetAddress().getHostAddress();
				if (this.server.playbackService.lastClientAddress != null)
				{
					if (!this.server.playbackService.lastClientAddress.equals(hostAddress))
					{
						Logger.debug("Server", "got new device connected, with ip = " + hostAddress);
						this.server.playbackService.newDeviceConnecting = true;
						if (this.server.playbackService.mirrorAudioRunning)
						{
							this.server.playbackService.stopMirrorAudio = true;
						}

						if (this.server.playbackService.mirrorVideoRunning)
						{
							this.server.playbackService.stopMirrorVideo = true;
						}

						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e)
						{
						}

						int waitCount = 0;
						while (this.server.playbackService.mirrorAudioRunning || this.server.playbackService.mirrorVideoRunning)
						{
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
							}

							if (++waitCount > 50)
							{
								break;
							}
						}

						this.server.playbackService.stopMirrorVideo = false;
						this.server.playbackService.stopMirrorAudio = false;
						this.server.playbackService.newDeviceConnecting = false;
						this.server.playbackService.mirrorClient = null;
						Logger.debug("Server", "Current Video Session Ended");
					}
					else
					{
						// For the same client, videoPlayRequested is raised. Depending on
						// pauseMirrorForVideo, the channel and the device build strings, the
						// running mirror or video driver is then destroyed with argument 0.
						this.server.playbackService.videoPlayRequested = true;

						if (this.server.playbackService.pauseMirrorForVideo)
						{
							if (this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
							{
								Logger.debug("Server", "Current Mirror Session Paused");
								this.server.hisiMirrorDriver.destroy(0);
							}
						}
						else if (!AppConfig.channel.startsWith("hisi"))
						{
							if (this.server.videoCodecName.startsWith("OMX.hisi.video.decoder") && this.server.getAppUid() <= 1000
								&& !this.server.playbackService.audioCast && !Build.FINGERPRINT.contains("Hi3798C")
								&& this.server.videoCodecName.startsWith("OMX.hisi.video.decoder"))
							{
								if (!Build.PRODUCT.startsWith("Hi3751") && !Build.FINGERPRINT.contains("Hi3798M") && !Build.FINGERPRINT.contains("Hi3751")
									&& !Build.PRODUCT.startsWith("soniq_v500") && !Build.FINGERPRINT.contains("v500") && !Build.FINGERPRINT.contains("V500")
									&& !Build.PRODUCT.startsWith("soniq_v600") && !Build.FINGERPRINT.contains("v600") && !Build.FINGERPRINT.contains("V600")
									&& !Build.PRODUCT.startsWith("soniq_v700") && !Build.FINGERPRINT.contains("v700") && !Build.FINGERPRINT.contains("V700")
									&& !Build.PRODUCT.startsWith("HG680J") && !Build.PRODUCT.startsWith("Hi3796"))
								{
									if (this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
									{
										Logger.debug("Server", "Current Mirror Session Paused");
										this.server.hisiMirrorDriver.destroy(0);
									}
								}
								else if (this.server.hisiVideoDriver != null && this.server.hisiVideoDriver.getPlayerStatus())
								{
									Logger.debug("Server", "Current Mirror Session Paused");
									this.server.hisiVideoDriver.destroy(0);
								}
							}
						}
						else if (this.server.videoCodecName.startsWith("OMX.hisi.video.decoder") && !this.server.playbackService.audioCast
							&& this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
						{
							Logger.debug("Server", "Current Mirror Session Paused");
							this.server.hisiMirrorDriver.destroy(0);
						}
					}
				}
			}
			else
			{
				// Without mirroring, a play from a new address while mirror audio runs asks that
				// audio session to stop, once.
				String hostAddress = socket.getInetAddress().getHostAddress();
				if (this.server.playbackService.lastClientAddress != null && !this.server.playbackService.lastClientAddress.equals(hostAddress)
					&& this.server.playbackService.mirrorAudioRunning && !this.server.playbackService.stopAudioSession)
				{
					Logger.debug("Server", "Audio Session Live,Stop it...");
					this.server.playbackService.stopAudioSession = true;
				}
			}

			// Authorization is only checked on non-Android platforms. A refusal returns without
			// any reply and clears videoPlayRequested.
			if (!this.server.isAndroidPlatform() && !this.server.checkAuthorization(socket, packet))
			{
				this.server.playbackService.videoPlayRequested = false;
				return;
			}

			this.startPosition = 0.0F;
			this.server.audioOnly = false;
			final String[] locationParts;
			// For text bodies, url is the trimmed text between "Content-Location: " and
			// "Start-Position: ". The position regex can match an empty string, which makes
			// Float.valueOf throw and leaves 0. Example: "Content-Location: U\nStart-Position:
			// 0.25\n" gives url U and startPosition 0.25.
			if ((locationParts = content.split("Content-Location: ")).length > 1)
			{
				final String[] positionParts;
				if ((positionParts = locationParts[1].split("Start-Position: ")).length > 1)
				{
					this.url = positionParts[0].trim();
					String positionPattern = "(\\d*\\.?\\d*)";
					Matcher matcher;
					if ((matcher = Pattern.compile(positionPattern).matcher(positionParts[1].trim())).find())
					{
						try
						{
							this.startPosition = Float.valueOf(matcher.group(0));
						}
						catch (NumberFormatException e)
						{
							Logger.warn("get start positon error: ", e.getMessage());
							this.startPosition = 0.0f;
						}
					}
				}
			}
			else
			{
				// For binary plist bodies (either content type), the plist object fills url,
				// startPosition, uuid and the audioOnly flag.
				String contentType = packet.getContent_Type();

				if (contentType != null
					&& (contentType.toLowerCase().startsWith("application/x-apple-binary-plist") || contentType.toLowerCase().startsWith("application/octet-stream")))
				{
					plist playPlist = new plist("play", packet.getRawData());
					this.url = playPlist.cl;
					this.startPosition = playPlist.sp;
					this.uuid = playPlist.uuid;
					this.server.audioOnly = playPlist.audioonly;
				}
			}

			if (this.uuid == null)
			{
				this.uuid = sessionId;
			}

			Logger.debug("Server", "url->" + this.url);
			Logger.debug("Server", "startpostion->" + this.startPosition);
			Logger.debug("Server", "uuid->" + this.uuid);
			// playbackIndex is a random number below 999999999. Both this play report and the stop
			// report written by POST /stop carry it; playStartSeconds is the base for the stop
			// report's duration.
			Random random = new Random();
			this.server.playbackIndex = random.nextInt(999999999);
			ReportManager.getInstance().writeEvent("AirPlay", "play", this.url, this.server.playbackService.reportChannel, this.server.playbackService.reportVersion, 0L, this.server.playbackIndex, 0, this.server.playbackService.reportDeviceId, 0, 0, 0, 0);
			this.server.playbackService.playStartSeconds = System.currentTimeMillis() / 1000L;
			if (!AppConfig.channel.equals("letv"))
			{
				HashMap<String, String> eventMap = new HashMap<>();
				eventMap.put("AirPlay_url", this.url);
				MobclickAgent.onEvent(this.server.getApplicationContext(), "AirPlay_Play", eventMap);
			}

			// An empty URL still gets an OK reply; no session entry is created and nothing plays.
			if (this.url.equals(""))
			{
				this.server.playbackService.videoPlayRequested = false;
				Logger.warn("Server", "Invalid Url");
				this.server.sendHttpOk(socket);
				return;
			}

			// Upserts into sessionList. Existing entries for this session get AUDIO or VIDEO only
			// while they are still -1, and the loop does not stop at the first match. A missing
			// entry is created with that type but no socket.
			if (this.server.sessionList.size() > 0)
			{
				boolean found = false;

				for (int index = 0; index < this.server.sessionList.size(); ++index)
				{
					if (this.server.sessionList.get(index).sessionId.equals(sessionId))
					{
						if (this.server.sessionList.get(index).state == -1)
						{
							if (this.server.playbackService.audioCast)
							{
								this.server.sessionList.get(index).state = SessionType.AUDIO;
							}
							else
							{
								this.server.sessionList.get(index).state = SessionType.VIDEO;
							}
						}

						found = true;
					}
				}

				if (!found)
				{
					SessionEntry entry = new SessionEntry();
					entry.sessionId = sessionId;
					if (this.server.playbackService.audioCast)
					{
						entry.state = SessionType.AUDIO;
					}
					else
					{
						entry.state = SessionType.VIDEO;
					}

					this.server.sessionList.add(entry);
				}
			}
			else
			{
				SessionEntry entry = new SessionEntry();
				entry.sessionId = sessionId;
				if (this.server.playbackService.audioCast)
				{
					entry.state = SessionType.AUDIO;
				}
				else
				{
					entry.state = SessionType.VIDEO;
				}

				this.server.sessionList.add(entry);
			}

			this.setSessionMediaUrl(sessionId, this.url);
			this.setSessionUuid(sessionId, this.uuid);
			// Audio cast hands the URL to the control channel tagged "AUDIO". It returns before
			// any URL rewriting, pendingEvents entry or mirror bookkeeping.
			if (this.server.playbackService.audioCast)
			{
				Properties audioProperties = new Properties();
				audioProperties.setProperty("start", "AirplayaudioStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayaudio", audioProperties);
				StatService.trackBeginPage(this.server.appContext, "audioStart");
				this.server.playbackService.videoPlayRequested = false;
				this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AUDIO", this.server.clientName, this.server.airPlayListener);
				this.server.playingUrl = this.url;
				this.playbackControl.play(sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			// Audio-only playback uses one MediaPlayer stored on the server; an existing player is
			// reset and released before a fresh instance replaces it. prepare() is synchronous, so
			// this thread blocks until the stream is ready. Loading and playing status go to the
			// session's event socket around it, and any failure releases the player and answers
			// with an error.
			if (this.server.audioOnly)
			{
				this.server.playerSessionId = sessionId;

				try
				{
					if (this.server.audioPlayer == null)
					{
						this.server.audioPlayer = new MediaPlayer();
					}
					else
					{
						try
						{
							this.server.audioPlayer.reset();
						}
						catch (IllegalStateException e)
						{
						}

						this.server.audioPlayer.release();
						this.server.audioPlayer = null;
						this.server.audioPlayer = new MediaPlayer();
					}
					if (AppConfig.channel.equals("letv"))
					{
						this.server.audioManager.requestAudioFocus(this.server.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					}

					this.server.audioPlayer.setOnCompletionListener(this.completionListener);
					this.server.audioPlayer.setDisplay(null);
					this.server.audioPlayer.setLooping(false);
					this.server.audioPlayer.setDataSource(this.server.appContext, Uri.parse(this.url));
					this.server.sendStatus("loading", PlayerConstants.videoType, null, this.server.getSocketBySession(this.server.playerSessionId), this.server.playerSessionId);
					this.server.audioPlayer.prepare();
					this.server.audioPlayer.start();
					this.server.sendStatus("playing", PlayerConstants.videoType, null, this.server.getSocketBySession(this.server.playerSessionId), this.server.playerSessionId);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.server.audioPlayer.release();
					this.server.audioPlayer = null;
					this.server.sendHttpError(socket);
					return;
				}
				catch (IllegalStateException ex)
				{
					ex.printStackTrace();
					this.server.audioPlayer.release();
					this.server.audioPlayer = null;
					this.server.sendHttpError(socket);
					return;
				}

				this.server.sendHttpOk(socket);
				return;
			}

			// Only non-local URLs are checked for the literal master-playlist URL. For that URL,
			// the client is asked to fetch the playlist itself through sendUnhandledUrlRequest,
			// and its answer arrives later as a POST /action with unhandledURLResponse.
			if (!this.url.startsWith("http://localhost") && !this.url.contains("http://127.0.0.1"))
			{
				if (this.url.startsWith("mlhls://localhost/master.m3u8"))
				{
					Logger.debug("Server", "YouTube Video");
					this.server.playbackService.playbackOffset = 0L;
					this.setSessionStreamUrl(sessionId, this.url);
					++this.server.playerSeq;
					this.server.currentSessionId = sessionId;
					this.server.playbackService.videoPlayRequested = false;
					this.server.sendHttpOk(socket);
					this.server.sendLoadingMessage("loading", PlayerConstants.videoType, this.server.getSocketBySession(sessionId), sessionId);
					this.server.sendUnhandledUrlRequest(sessionId, this.url, this.uuid, this.server.playerSeq, this.server.getSocketBySession(sessionId));
					return;
				}
			}
			else if (!this.url.contains("host=cache.m.iqiyi.com") && !this.url.contains("host=metan.video.qiyi.com"))
			{
				if ((this.url.contains("/play?enc=base64&url=") && this.url.contains("&params=")) || this.url.contains("/play?enc=raw&url=http"))
				{
					Logger.debug("Server", "LeTV");
				}
				else if (this.url.contains("http://127.0.0.1") && (this.url.contains("_hd.mp4") || this.url.contains("_shd.mp4") || this.url.contains("/playclipmp4?")))
				{
					Logger.warn("Server", "Invalid Url");
					this.server.sendHttpOk(socket);
					return;
				}
			}

			this.server.playbackService.errorCode = 0;
			this.url = this.url.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
			this.url = this.url.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());

			if (this.url.startsWith("http://" + socket.getInetAddress().getHostAddress()) && this.url.contains("host=cache.m.iqiyi.com"))
			{
				int pathStart = this.url.indexOf("/", 7);
				this.url = this.url.substring(pathStart);
				this.url = "http://cache.m.iqiyi.com" + this.url;
			}
			else if (this.url.startsWith("http://" + socket.getInetAddress().getHostAddress()) && this.url.contains("host=metan.video.qiyi.com"))
			{
				int pathStart = this.url.indexOf("/", 7);
				this.url = this.url.substring(pathStart);
				this.url = "http://metan.video.qiyi.com" + this.url;
			}

			// Started but not joined; the play setup below continues without waiting for it.
			new HostResolveThread(this, this.url).start();

			if (this.server.playbackService.hasVideoSession && !sessionId.equals(this.server.playerSessionId))
			{
				Logger.debug("Server", "should stop current session " + this.server.playerSessionId);
			}

			++this.server.playerSeq;

			Integer.parseInt(this.server.prefs.getString("happyplay_enable_video_cache_select_preference", "1"));

			// Shared playback state for the new session. playerState 3 and the PendingPlay entry
			// are what POST /rate, /stop, playlistRemove and run()'s teardown read back later.
			this.server.currentSessionId = sessionId;
			Logger.debug("Server", "session->" + sessionId);
			this.server.playbackService.playbackOffset = 0L;
			this.setSessionStreamUrl(sessionId, this.url);
			this.server.playbackService.lastClientAddress = socket.getInetAddress().getHostAddress();
			this.server.playbackService.currentUrl = this.url;
			this.server.playbackService.playRetryCount = 0;
			this.server.playbackService.seekPosition = 0.0F;
			this.server.playbackService.startTime = this.startPosition;
			this.server.playbackService.clientAddress = this.clientAddress;
			this.server.playbackService.videoPlayRequested = false;
			this.server.playbackService.hasVideoSession = true;
			this.server.playbackService.seekPosition = 0.0F;
			this.server.playbackService.playerState = 3;
			final PendingPlay pendingPlay = new PendingPlay();
			pendingPlay.url = this.url;
			pendingPlay.sessionId = sessionId;
			pendingPlay.clientAddress = this.clientAddress;
			pendingPlay.startPosition = this.startPosition;
			pendingPlay.uuid = this.uuid;
			this.server.pendingEvents.add(pendingPlay);
			Logger.verbose("Server", this.uuid + " added");
			// audioActive is raised only while a mirror service runs.
			if (this.server.playbackService.hasMirrorService)
			{
				this.server.audioActive = true;
			}

			// Playback starts immediately for session ids ending in the literal suffix, for URLs
			// containing either of the two listed fragments, and for the two listed User-Agent
			// prefixes. Any other request sets playerState to -2 and waits for PUT
			// /setProperty?actionAtItemEnd, which starts playback only in that state.
			if (sessionId.endsWith("00000000-0000-0000-0000-000000000000"))
			{
				this.server.playbackService.videoPlayRequested = true;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// The ad activity replaces direct playback only when openAd is on, bit 4 of
				// adFlags[3] and bit 2 of adTypeFlags[3] are set, and either ads are not
				// Android-only or the client is Android. eventListener is set to the server's
				// listener before the activity receives session, URL, start time and client name.
				byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
				byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);

				if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
				{
					Intent intent = new Intent();
					intent.setClass(this.server.appContext, AdActivity.class);
					intent.putExtra("SESSIONID", sessionId);
					intent.putExtra("playurl", this.url);
					intent.putExtra("starttime", this.startPosition);
					intent.putExtra("TYPE", "AIRPLAY");
					intent.putExtra("ClientName", this.server.clientName);
					this.server.playbackService.eventListener = this.server.airPlayListener;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.server.appContext.startActivity(intent);
				}
				else
				{
					this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
					this.playbackControl.play(sessionId);
				}
				// playingUrl records the URL handed to the player or the ad activity; the start is
				// bracketed by 100 ms sleeps before statistics and the broadcast go out.
				this.server.playingUrl = this.url;

				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				Properties startProperties = new Properties();
				startProperties.setProperty("start", "AirplayvideoStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
				StatService.trackBeginPage(this.server.appContext, "videoStart");
				this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
			}
			else if (this.url.toLowerCase().contains(".youku.com/"))
			{
				this.server.playbackService.videoPlayRequested = true;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
				final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);

				if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
				{
					Intent intent = new Intent();
					intent.setClass(this.server.appContext, AdActivity.class);
					intent.putExtra("SESSIONID", sessionId);
					intent.putExtra("playurl", this.url);
					intent.putExtra("starttime", this.startPosition);
					intent.putExtra("TYPE", "AIRPLAY");
					intent.putExtra("ClientName", this.server.clientName);
					this.server.playbackService.eventListener = this.server.airPlayListener;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.server.appContext.startActivity(intent);
				}
				else
				{
					this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
					this.playbackControl.play(sessionId);
				}

				this.server.playingUrl = this.url;

				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				Properties startProperties = new Properties();
				startProperties.setProperty("start", "AirplayvideoStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
				StatService.trackBeginPage(this.server.appContext, "videoStart");
				this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
			}
			else if (this.url.contains("apptrailers.itunes.apple.com"))
			{
				this.server.playbackService.videoPlayRequested = true;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// The trailer URL is replaced by a filtered local copy of its playlist, or kept
				// when fetching or filtering does not produce one.
				this.url = this.fetchAndFilterPlaylist(this.url);
				Log.e("Server", "******************ad************************9");
				final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
				final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);

				if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
				{
					Intent intent = new Intent();
					intent.setClass(this.server.appContext, AdActivity.class);
					intent.putExtra("SESSIONID", sessionId);
					intent.putExtra("playurl", this.url);
					intent.putExtra("starttime", this.startPosition);
					intent.putExtra("TYPE", "AIRPLAY");
					intent.putExtra("ClientName", this.server.clientName);
					this.server.playbackService.eventListener = this.server.airPlayListener;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.server.appContext.startActivity(intent);
				}
				else
				{
					this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
					this.playbackControl.play(sessionId);
				}

				this.server.playingUrl = this.url;

				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				final Properties startProperties = new Properties();
				startProperties.setProperty("start", "AirplayvideoStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
				StatService.trackBeginPage(this.server.appContext, "videoStart");
				this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
			}
			else if (packet.valueOfHeader("User-Agent") != null)
			{
				// Only the two listed User-Agent prefixes start playback here; other agents are
				// left at -2 for actionAtItemEnd.
				if (!packet.valueOfHeader("User-Agent").startsWith("MediaControl") && !packet.valueOfHeader("User-Agent").startsWith("iTunes"))
				{
					this.server.playbackService.playerState = -2;
				}
				else
				{
					this.server.playbackService.videoPlayRequested = true;
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
					final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);

					if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
					{
						Intent intent = new Intent();
						intent.setClass(this.server.appContext, AdActivity.class);
						intent.putExtra("SESSIONID", sessionId);
						intent.putExtra("playurl", this.url);
						intent.putExtra("starttime", this.startPosition);
						intent.putExtra("TYPE", "AIRPLAY");
						intent.putExtra("ClientName", this.server.clientName);
						this.server.playbackService.eventListener = this.server.airPlayListener;
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.server.appContext.startActivity(intent);
					}
					else
					{
						this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
						this.playbackControl.play(sessionId);
					}

					this.server.playingUrl = this.url;

					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					final Properties startProperties = new Properties();
					startProperties.setProperty("start", "AirplayvideoStart");
					StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
					StatService.trackBeginPage(this.server.appContext, "videoStart");
					this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
				}
			}
			else
			{
				this.server.playbackService.playerState = -2;
			}

			// Every path that did not return earlier, whether started or deferred with -2, ends
			// with an OK reply.
			Properties typeProperties = new Properties();
			typeProperties.setProperty("type", "video");
			StatService.trackCustomKVEvent(this.server.appContext, "airplay", typeProperties);
			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("POST /rate?value=0.000000"))
		{
			// Pause is refused without feature bit 0x2. Audio cast pauses the control channel;
			// audio-only pauses the local player and releases it if the player is in a state that
			// refuses pause.
			if ((this.server.playbackService.mainFeatures & 0x2) == 0)
			{
				this.server.sendHttpError(socket);
				return;
			}
			if (this.server.playbackService.audioCast)
			{
				this.playbackControl.pause(sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			if (this.server.audioOnly)
			{
				if (this.server.audioPlayer != null)
				{
					try
					{
						this.server.audioPlayer.pause();
					}
					catch (IllegalStateException e)
					{
						this.server.audioPlayer.release();
						this.server.audioPlayer = null;
					}
				}

				this.server.sendHttpOk(socket);
				return;
			}

			// A session whose media URL was cleared by /stop, or never set, gets OK without any
			// player call. Otherwise playerState becomes 4 and the channel pauses, unless
			// playerState is already 0.
			final String mediaUrl = this.getSessionMediaUrl(sessionId);
			if (mediaUrl.equals(""))
			{
				Logger.debug("Server", "Invalid Uri With SessionID " + sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			if (this.server.playbackService.playerState != 0)
			{
				this.server.playbackService.playerState = 4;
				this.playbackControl.pause(sessionId);
			}

			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("POST /rate?value=1.000000"))
		{
			// Resume uses the same gate and audio paths as pause, then the same media-URL check
			// and the same mirror-driver hand-over as /play, and finally the labelled block that
			// decides whether a full start is needed.
			if ((this.server.playbackService.mainFeatures & 0x2) == 0)
			{
				this.server.sendHttpError(socket);
				return;
			}
			if (this.server.playbackService.audioCast)
			{
				final Properties props = new Properties();
				props.setProperty("start", "AirplayaudioStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayaudio", props);
				StatService.trackBeginPage(this.server.appContext, "audioStart");
				this.playbackControl.play(sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			if (this.server.audioOnly)
			{
				if (this.server.audioPlayer != null)
				{
					try
					{
						this.server.audioPlayer.start();
					}
					catch (IllegalStateException e)
					{
						this.server.audioPlayer.release();
						this.server.audioPlayer = null;
					}
				}

				this.server.sendHttpOk(socket);
				return;
			}

			final String uriString = this.getSessionMediaUrl(sessionId);
			Logger.debug("Server", "Try Play Uri " + uriString + "," + this.server.playbackService.videoPlayRequested);
			if (uriString.equals(""))
			{
				Logger.debug("Server", "Invalid Uri With SessionID " + sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			if (this.server.playbackService.hasMirrorService)
			{
				if (this.server.playbackService.pauseMirrorForVideo)
				{
					if (this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
					{
						Logger.debug("Server", "Current Mirror Session Paused");
						this.server.hisiMirrorDriver.destroy(0);
					}
				}
				else if (!AppConfig.channel.startsWith("hisi"))
				{
					if (this.server.videoCodecName.startsWith("OMX.hisi.video.decoder") && this.server.getAppUid() <= 1000 && !this.server.playbackService.audioCast)
					{
						if (!Build.FINGERPRINT.contains("Hi3798C") && this.server.videoCodecName.startsWith("OMX.hisi.video.decoder"))
						{
							if (!Build.PRODUCT.startsWith("Hi3751") && !Build.FINGERPRINT.contains("Hi3798M") && !Build.FINGERPRINT.contains("Hi3751")
								&& !Build.PRODUCT.startsWith("soniq_v500") && !Build.FINGERPRINT.contains("v500") && !Build.FINGERPRINT.contains("v500")
								&& !Build.PRODUCT.startsWith("soniq_v600") && !Build.FINGERPRINT.contains("v600") && !Build.FINGERPRINT.contains("v600")
								&& !Build.PRODUCT.startsWith("soniq_v700") && !Build.FINGERPRINT.contains("v700") && !Build.FINGERPRINT.contains("v700")
								&& !Build.PRODUCT.startsWith("HG680J") && !Build.PRODUCT.startsWith("Hi3796"))
							{
								if (this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
								{
									Logger.debug("Server", "Current Mirror Session Paused");
									this.server.hisiMirrorDriver.destroy(0);
								}
							}
							else if (this.server.hisiVideoDriver != null && this.server.hisiVideoDriver.getPlayerStatus())
							{
								Logger.debug("Server", "Current Mirror Session Paused");
								this.server.hisiVideoDriver.destroy(0);
							}
						}
					}
					else if (this.server.videoCodecName.startsWith("OMX.hisi.video.decoder") && !this.server.playbackService.audioCast
						&& this.server.hisiMirrorDriver != null && this.server.hisiMirrorDriver.getPlayerStatus())
					{
						Logger.debug("Server", "Current Mirror Session Paused");
						this.server.hisiMirrorDriver.destroy(0);
					}
				}
			}

			nextItem:
			{
				// When no video start is pending, the head of pendingEvents is played, and it may
				// belong to a different session than this request. Its URL, start time and address
				// become the current ones, and the request is answered at once.
				if (!this.server.playbackService.videoPlayRequested)
				{
					if (this.server.pendingEvents.size() > 0)
					{
						Logger.debug("Server", "next playlist item played");

						try
						{
							try
							{
								this.server.playbackService.currentUrl = this.server.pendingEvents.get(0).url;
								this.server.playbackService.startTime = this.server.pendingEvents.get(0).startPosition;
								this.server.playbackService.clientAddress = this.server.pendingEvents.get(0).clientAddress;
								this.server.playbackService.playRetryCount = 0;
								this.server.playbackService.seekPosition = 0.0F;
								this.server.currentSessionId = this.server.pendingEvents.get(0).sessionId;
								this.setSessionStreamUrl(this.server.currentSessionId, this.server.playbackService.currentUrl);
								this.setSessionUuid(this.server.currentSessionId, this.server.pendingEvents.get(0).uuid);
							}
							catch (IndexOutOfBoundsException e)
							{
								// Another connection can empty the queue between the size check
								// and get(0); in that case OK is returned without playing.
								this.server.sendHttpOk(socket);
								return;
							}

							this.server.playbackService.videoPlayRequested = true;
							final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
							final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);
							if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
							{
								final Intent intent = new Intent();
								intent.setClass(this.server.appContext, AdActivity.class);
								intent.putExtra("SESSIONID", this.server.currentSessionId);
								intent.putExtra("playurl", this.server.playbackService.currentUrl);
								intent.putExtra("starttime", this.server.playbackService.startTime);
								intent.putExtra("TYPE", "AIRPLAY");
								intent.putExtra("ClientName", "");
								this.server.playbackService.eventListener = this.server.airPlayListener;
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								this.server.appContext.startActivity(intent);
							}
							else
							{
								this.playbackControl.setVideoUrl(this.server.currentSessionId, this.server.playbackService.currentUrl, this.server.playbackService.startTime, "AIRPLAY", "", this.server.airPlayListener);
								this.playbackControl.play(this.server.currentSessionId);
							}

							this.server.playingUrl = this.server.playbackService.currentUrl;
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							Properties startProperties = new Properties();
							startProperties.setProperty("start", "AirplayvideoStart");
							StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
							StatService.trackBeginPage(this.server.appContext, "videoStart");
							this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));

							this.server.sendHttpOk(socket);
							return;
						}
						catch (NullPointerException e)
						{
							// A null inside the queued entry abandons the replay and falls through
							// to the plain play call after the block.
							e.printStackTrace();
							break nextItem;
						}
					}

					// Status 5 from the server replays currentUrl from position 0 under the
					// current session id.
					if (this.server.getSessionStatus(sessionId) == 5)
					{
						this.server.playbackService.playRetryCount = 0;
						this.server.playbackService.seekPosition = 0.0f;
						this.server.playbackService.startTime = 0.0f;
						Logger.debug("Server", "No VideoSession Actived = " + sessionId + ", Use Previous Url...");
						this.server.playbackService.videoPlayRequested = true;
						final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
						final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);
						if (this.server.playbackService.openAd && (adFlags[3] & 0x4) == 0x4 && (adTypeFlags[3] & 0x2) == 0x2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
						{
							final Intent intent = new Intent();
							intent.setClass(this.server.appContext, AdActivity.class);
							intent.putExtra("SESSIONID", this.server.currentSessionId);
							intent.putExtra("playurl", this.server.playbackService.currentUrl);
							intent.putExtra("starttime", this.server.playbackService.startTime);
							intent.putExtra("TYPE", "AIRPLAY");
							intent.putExtra("ClientName", "");
							this.server.playbackService.eventListener = this.server.airPlayListener;
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							this.server.appContext.startActivity(intent);
						}
						else
						{
							this.playbackControl.setVideoUrl(this.server.currentSessionId, this.server.playbackService.currentUrl, this.server.playbackService.startTime, "AIRPLAY", "", this.server.airPlayListener);
							this.playbackControl.play(this.server.currentSessionId);
						}
						this.server.playingUrl = this.server.playbackService.currentUrl;
						this.server.playbackService.playerState = 3;
						try
						{
							Thread.sleep(100L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						final Properties startProperties = new Properties();
						startProperties.setProperty("start", "AirplayvideoStart");
						StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
						StatService.trackBeginPage(this.server.appContext, "videoStart");
						this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
					}
				}
				else
				{
					// A start that was already requested only needs play() on this session.
					Logger.debug("Server", "RePlay Session = " + sessionId);

					this.server.playbackService.playerState = 3;
					final Properties replayProperties = new Properties();
					replayProperties.setProperty("start", "AirplayvideoStart");
					StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", replayProperties);
					StatService.trackBeginPage(this.server.appContext, "videoStart");
					this.playbackControl.play(sessionId);
					this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
				}
			}

			// Every path that leaves the labelled block without returning reaches this common
			// start, which sets playerState to 3 and calls play on this request's session.
			this.server.playbackService.playerState = 3;
			final Properties playProperties = new Properties();
			playProperties.setProperty("start", "AirplayvideoStart");
			StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", playProperties);
			StatService.trackBeginPage(this.server.appContext, "videoStart");
			this.playbackControl.play(sessionId);
			this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("POST /stop HTTP/1.1"))
		{
			// Stop cancels message 111, hides the window and reports the time since play. Example:
			// play at 1000 s and stop at 1090 s report 90.
			this.server.stopCount = 0;
			this.server.stopHandler.removeMessages(111);

			FloatWindows.hideBigWindow(this.server.appContext);

			ReportManager.getInstance().writeEvent("AirPlay", "stop", "", this.server.playbackService.reportChannel, this.server.playbackService.reportVersion, System.currentTimeMillis() / 1000L - this.server.playbackService.playStartSeconds, this.server.playbackIndex, 0, this.server.playbackService.reportDeviceId, 0, 0, 0, 0);
			if (!AppConfig.channel.equals("letv"))
			{
				HashMap<String, String> eventMap = new HashMap<>();
				eventMap.put("AirPlay_Time", new StringBuilder().append(System.currentTimeMillis() / 1000L - this.server.playbackService.playStartSeconds).toString());
				MobclickAgent.onEvent(this.server.getApplicationContext(), "AirPlay_Stop", eventMap);
			}

			// The state is read before the media URL is cleared. With the URL cleared, a later
			// rate 1 for this session answers OK without playing.
			int state = this.getSessionState(sessionId);
			this.setSessionMediaUrl(sessionId, "");
			if (this.server.playbackService.audioCast)
			{
				Properties stopProperties = new Properties();
				stopProperties.setProperty("stop", "AirplayaudioStop");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayaudio", stopProperties);
				StatService.trackEndPage(this.server.appContext, "audioStop");
				this.playbackControl.stop(sessionId);
				this.server.sendHttpOk(socket);
				return;
			}

			// Audio-only stop releases the local player and marks the session stopped. Audio focus
			// is given back only under the same channel check that requested it.
			if (this.server.audioOnly)
			{
				if (this.server.audioPlayer != null)
				{
					if (AppConfig.channel.equals("letv") && this.server.audioManager != null)
					{
						this.server.audioManager.abandonAudioFocus(this.server.audioFocusListener);
					}

					try
					{
						this.server.audioPlayer.stop();
					}
					catch (IllegalStateException e)
					{
					}

					this.server.audioPlayer.release();
					this.server.audioPlayer = null;
				}

				this.setSessionState(sessionId, -1);
				this.server.sendHttpOk(socket);
				return;
			}

			// Sessions already at -1, or unknown, only get the OK reply.
			if (state >= 0)
			{
				this.setSessionState(sessionId, -1);

				Logger.debug("Server", "Stop Uri With " + this.getSessionStreamUrl(sessionId) + ",Type = " + state);

				this.server.clientName = "";

				if (state == SessionType.PHOTO)
				{
					this.server.stopPlayerByType(SessionType.PHOTO, sessionId);
				}
				else if (state == SessionType.SLIDESHOW)
				{
					this.server.stopPlayerByType(SessionType.SLIDESHOW, sessionId);
				}
				else if (state == SessionType.VIDEO || state == SessionType.AUDIO)
				{
					// Removes only the first queued play entry for this session.
					int size = this.server.pendingEvents.size();
					for (int index = 0; index < size; ++index)
					{
						if (this.server.pendingEvents.get(index).sessionId.equals(sessionId))
						{
							Logger.verbose("Server", this.server.pendingEvents.get(index).uuid + " removed");
							this.server.pendingEvents.remove(index);
							break;
						}
					}
				}

				// A running photo session is stopped by any stop that finds a live session state.
				if (this.server.playbackService.hasPhotoSession)
				{
					Logger.verbose("Server", "STOP PHOTO PLAYER");
					this.server.stopPhotoSession("stop", "");
					this.server.playbackService.hasPhotoSession = false;
				}

				// Without mirroring, only the current session's stop reaches the player. For
				// VIDEO, the preference and the stream URL's origin decide whether playerState
				// must be non-zero before stopping.
				if (!this.server.playbackService.hasMirrorService && !this.server.playbackService.mirrorAudioRunning)
				{
					if (sessionId.equals(this.server.currentSessionId))
					{
						if (state == SessionType.VIDEO)
						{
							boolean syncToDevice = this.server.prefs.getBoolean("happyplay_enable_sync_to_device", false);
							if (!syncToDevice)
							{
								// Streams served neither by the client nor by loopback are always
								// stopped; client-served ones only when playerState is not 0.
								if (!this.getSessionStreamUrl(sessionId).toLowerCase().startsWith("http://" + this.clientAddress)
									&& !this.getSessionStreamUrl(sessionId).toLowerCase().startsWith("http://127.0.0.1"))
								{
									this.server.playbackService.videoPlayRequested = false;
									Properties stopProperties = new Properties();
									stopProperties.setProperty("stop", "AirplayvideoStop");
									StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
									StatService.trackEndPage(this.server.appContext, "videoStop");
									this.playbackControl.stop(sessionId);
									this.server.playbackService.playerState = 0;
								}
								else
								{
									this.server.playbackService.videoPlayRequested = false;
									if (this.server.playbackService.playerState != 0)
									{
										Properties stopProperties = new Properties();
										stopProperties.setProperty("stop", "AirplayvideoStop");
										StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
										StatService.trackEndPage(this.server.appContext, "videoStop");
										this.playbackControl.stop(sessionId);
										this.server.playbackService.playerState = 0;
									}
								}
							}
							else
							{
								this.server.playbackService.videoPlayRequested = false;
								final Properties stopProperties = new Properties();
								stopProperties.setProperty("stop", "AirplayvideoStart");
								StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
								StatService.trackEndPage(this.server.appContext, "videoStop");
								this.playbackControl.stop(sessionId);
								this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
								this.server.playbackService.playerState = 0;
							}
						}

						try
						{
							Thread.sleep(100L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// A photo that showPhoto deferred while video was playing is shown now if the
					// mirror flag is still clear. The pending flag is cleared either way.
					if (this.server.playbackService.photoPending)
					{
						if (!this.server.playbackService.hasMirrorService)
						{
							this.showPhoto(this.server.playbackService.pendingPhotoSession, "com.hpplaysdk.photo.P_IMAGE", this.server.playbackService.pendingPhotoKey, this.server.playbackService.pendingPhotoType);
						}

						this.server.playbackService.photoPending = false;
					}
				}
				else
				{
					Logger.debug("Server", "STOP ------------------------------------");
					// With mirroring, VIDEO sessions are stopped only when playerState is
					// non-zero, but playerState and hasVideoSession are cleared regardless.
					if (state == SessionType.VIDEO)
					{
						this.server.playbackService.videoPlayRequested = false;
						if (this.server.playbackService.playerState != 0)
						{
							Properties stopProperties = new Properties();
							stopProperties.setProperty("stop", "AirplayvideoStop");
							StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
							StatService.trackEndPage(this.server.appContext, "videoStop");
							this.playbackControl.stop(sessionId);
						}

						this.server.playbackService.playerState = 0;
						this.server.playbackService.hasVideoSession = false;
					}
				}
				this.server.sendHttpOk(socket);
				return;
			}

			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("PUT /photo HTTP/1.1"))
		{
			// In password mode every photo is refused with 403 unless a mirror service is running;
			// there is no verified-client exception here.
			boolean usePassword = PreferenceManager.getDefaultSharedPreferences(this.server.appContext).getBoolean("happyplay_use_screenpassword", false);
			if (AppConfig.platformType == 1 && AppConfig.channel.equals("mi"))
			{
				if (Settings.System.getInt(this.server.appContext.getContentResolver(), "airplay_service_protected", 0) == 1)
				{
					usePassword = true;
				}
				else
				{
					usePassword = false;
				}
			}

			if (usePassword)
			{
				String id = "0x12345678" + socket.getInetAddress().getHostAddress();
				Logger.debug("Server", "id=" + id);
				if (!this.server.playbackService.hasMirrorService)
				{
					Logger.debug("Server", "send ForbiddenMessage.");
					this.server.sendHttp403(socket);
					return;
				}
			}

			// Bit 0x4 of mainFeatures gates photos the way bit 0x2 gates video.
			if ((this.server.playbackService.mainFeatures & 0x4) == 0)
			{
				final Intent alertIt = new Intent("com.hpplaysdk.SHOW_GDINFO");
				this.server.appContext.sendBroadcast(alertIt);
				this.server.sendHttpError(socket);
				if (this.server.twoWaySocket != null)
				{
					try
					{
						this.server.twoWaySocket.close();
						return;
					}
					catch (Exception e)
					{
						return;
					}
				}
				return;
			}

			Logger.debug("Server", "Tracer PUT /photo");

			this.server.triggerScreenRetire();

			Properties typeProperties = new Properties();
			typeProperties.setProperty("type", "picture");
			StatService.trackCustomKVEvent(this.server.appContext, "airplay", typeProperties);
			this.setSessionState(sessionId, SessionType.PHOTO);
			// Same hand-over from another client's mirror as in /play, except that
			// lastClientAddress is updated to this client afterwards.
			if (this.server.playbackService.hasMirrorService)
			{
				String hostAddress = socket.getInetAddress().getHostAddress();
				if (this.server.playbackService.lastClientAddress != null && !this.server.playbackService.lastClientAddress.equals(hostAddress))
				{
					Logger.debug("Server", "got new device connected, with ip = " + hostAddress);
					this.server.playbackService.newDeviceConnecting = true;
					if (this.server.playbackService.mirrorAudioRunning)
					{
						this.server.playbackService.stopMirrorAudio = true;
					}

					if (this.server.playbackService.mirrorVideoRunning)
					{
						this.server.playbackService.stopMirrorVideo = true;
					}

					try
					{
						Thread.sleep(1000L);
					}
					catch (InterruptedException e)
					{
					}

					int waitCount = 0;
					while (this.server.playbackService.mirrorAudioRunning || this.server.playbackService.mirrorVideoRunning)
					{
						try
						{
							Thread.sleep(100L);
						}
						catch (InterruptedException e)
						{
						}

						if (++waitCount > 50)
						{
							break;
						}
					}

					this.server.playbackService.stopMirrorVideo = false;
					this.server.playbackService.stopMirrorAudio = false;
					this.server.playbackService.newDeviceConnecting = false;
					this.server.playbackService.mirrorClient = null;
					Logger.debug("Server", "Current Video Session Ended");
				}

				this.server.playbackService.lastClientAddress = hostAddress;
			}
			else
			{
				String hostAddress = socket.getInetAddress().getHostAddress();
				if (this.server.playbackService.lastClientAddress != null && !this.server.playbackService.lastClientAddress.equals(hostAddress)
					&& this.server.playbackService.mirrorAudioRunning && !this.server.playbackService.stopAudioSession)
				{
					Logger.debug("Server", "Audio Session Live,Stop it...");
					this.server.playbackService.stopAudioSession = true;
				}
			}

			// A photo arriving during a video session waits 200 ms first.
			if (this.server.playbackService.hasVideoSession)
			{
				try
				{
					Thread.sleep(200L);
				}
				catch (InterruptedException e)
				{
				}
			}

			this.server.playbackService.hasPhotoSession = true;
			this.server.currentSessionId = sessionId;
			String assetAction;
			// Without an asset-action header the photo is treated as displayCached. The file name
			// is the asset key plus ".jpg", or a name built from the body length when no key is
			// sent.
			if ((assetAction = packet.valueOfHeader("X-Apple-AssetAction")) == null)
			{
				assetAction = "displayCached";
			}

			final String assetKey = packet.valueOfHeader("X-Apple-AssetKey");
			final String contentLengthHeader = packet.valueOfHeader("Content-Length");
			int contentSize = 0;
			if (contentLengthHeader != null)
			{
				contentSize = Integer.parseInt(contentLengthHeader);
			}
			String photoName;
			if (assetKey != null)
			{
				photoName = assetKey + ".jpg";
			}
			else
			{
				photoName = "none_x_apple_assetkey_" + contentSize + ".jpg";
			}

			// The name comes from a header, so it is resolved against the cache folder and refused
			// if it lands outside, as a key of "../x" would.
			if (!this.isInsideFolder(this.server.playbackService.dataPath + "/cache/", photoName))
			{
				this.server.sendHttpError(socket);
				return;
			}

			// A zero or missing Content-Length skips the upload and shows whatever is already
			// cached under that name.
			if (contentSize == 0)
			{
				this.showPhoto(sessionId, "com.hpplaysdk.photo.P_IMAGE", photoName, assetAction);
				this.server.sendHttpOk(socket);
				return;
			}

			final byte[] photoBuffer = new byte[2048];
			// The header packet already holds the first part of the body, so that data is written
			// first and readstart begins at its length. Example: Content-Length 50000 with 900
			// bytes already held reads 2048-byte chunks until at least 50000 bytes are counted.
			int readstart = packet.getRawDataLength();

			// 如果收集的头包含body数据，一并输出到图片资源中去
			File photoFile = new File(this.server.playbackService.dataPath + "/cache/" + photoName);
			// Same mkdirs and delete pair as for slideshow images: it creates the cache folder and
			// removes the directory that mkdirs made at the file's own path.
			photoFile.mkdirs();
			if (photoFile.exists())
			{
				photoFile.delete();
			}

			FileOutputStream outputStream = null;

			try
			{
				outputStream = new FileOutputStream(photoFile);
				try
				{
					outputStream.write(packet.getRawData());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}

			try
			{
				InputStream inputStream = socket.getInputStream();
				int readLength;

				// 不停接受图片数据
				while (readstart < contentSize && (readLength = inputStream.read(photoBuffer)) != -1 && !socket.isClosed())
				{
					try
					{
						outputStream.write(photoBuffer, 0, readLength);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if ((readstart += readLength) >= contentSize)
					{
						break;
					}
				}

				outputStream.flush();
				outputStream.close();
			}
			catch (IOException e)
			{
				// A read failure reports the photo stopped and closes the socket, which makes
				// run() leave its loop.
				Logger.warn("Server", "Read Photo Stream Error! error message is " + e.getMessage() + "\n" + socket.getPort());
				this.server.sendHttpError(socket);
				this.server.sendPhotoStopped(PlaybackState.STOPPED, sessionId);

				try
				{
					socket.close();
					return;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					return;
				}
			}

			if (photoName == null)
			{
				photoName = UUID.nameUUIDFromBytes(photoBuffer).toString() + ".jpg";
			}

			this.server.playbackService.hasPhotoSession = true;
			// Authorization is checked only after the body has been stored; a refusal returns
			// without a reply.
			if (!this.server.checkAuthorization(socket, packet))
			{
				return;
			}
			// displayCached shows the photo. cacheOnly passes the N_IMAGE action, which showPhoto
			// ignores, so the file is only stored for a later request.
			if (assetAction.equals("displayCached"))
			{
				this.showPhoto(sessionId, "com.hpplaysdk.photo.C_IMAGE", photoName, assetAction);
			}
			else if (assetAction.equals("cacheOnly"))
			{
				this.showPhoto(sessionId, "com.hpplaysdk.photo.N_IMAGE", photoName, assetAction);
			}

			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("POST /authorize HTTP/1.1"))
		{
			// Authorization requests and the second setup step are logged and refused.
			this.server.logAuthorizeRequest();
			Logger.warn("Server", "authorize message is" + request);
			this.server.sendHttpError(socket);
			return;
		}
		else if (request.startsWith("POST /fp-setup2"))
		{
			Logger.warn("Server", "fairplay message is" + request);
			this.server.sendHttpError(socket);
			return;
		}
		else if (request.startsWith("PUT /setProperty?forwardEndTime HTTP/1.1"))
		{
			// These property requests share one reply built by the server for the session.
			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("PUT /setProperty?selectedMediaArray HTTP/1.1"))
		{
			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("POST /getProperty?selectedMediaArray HTTP/1.1"))
		{
			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("PUT /setProperty?reverseEndTime HTTP/1.1"))
		{
			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("PUT /setProperty?actionAtItemEnd HTTP/1.1"))
		{
			// Deferred start for requests that /play left at playerState -2. It waits while
			// mirroring runs, polling every 100 ms at most 11 times (about 1.1 s), then starts
			// this connection's url the same way /play does, with the same ad choice.
			if (!this.server.playbackService.videoPlayRequested && this.server.playbackService.playerState == -2 && !this.url.equals(""))
			{
				this.server.playbackService.videoPlayRequested = true;
				int count = 0;
				while (this.server.playbackService.hasMirrorService)
				{
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (++count > 10)
					{
						break;
					}
				}
				final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
				final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);
				if (this.server.playbackService.openAd && (adFlags[3] & 0x4) == 0x4 && (adTypeFlags[3] & 0x2) == 0x2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
				{
					final Intent intent = new Intent();
					intent.setClass(this.server.appContext, AdActivity.class);
					intent.putExtra("SESSIONID", sessionId);
					intent.putExtra("playurl", this.url);
					intent.putExtra("starttime", this.startPosition);
					intent.putExtra("TYPE", "AIRPLAY");
					intent.putExtra("ClientName", this.server.clientName);
					this.server.playbackService.eventListener = this.server.airPlayListener;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.server.appContext.startActivity(intent);
				}
				else
				{
					this.playbackControl.setVideoUrl(sessionId, this.url, this.startPosition, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
					this.playbackControl.play(sessionId);
				}
				this.server.playingUrl = this.url;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				final Properties startProperties = new Properties();
				startProperties.setProperty("start", "AirplayvideoStart");
				StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", startProperties);
				StatService.trackBeginPage(this.server.appContext, "videoStart");
				this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
				try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("PUT /setProperty"))
		{
			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("POST /action HTTP/1.1"))
		{
			// An action without a body gets the generic property reply.
			if (packet.getRawData() == null)
			{
				this.server.sendSetPropertyResponse(socket, sessionId);
				return;
			}

			// The action plist's uuid replaces this connection's uuid when present; otherwise the
			// earlier uuid or the session id is kept.
			final plist actionPlist = new plist("action", packet.getRawData());
			if (actionPlist.uuid != null)
			{
				this.uuid = actionPlist.uuid;
			}

			if (this.uuid == null)
			{
				this.uuid = sessionId;
			}

			final int state = this.getSessionState(sessionId);
			Logger.debug("Server", actionPlist.mtype + "\n" + this.uuid + "," + state + "," + this.server.pendingEvents.size());
			// playlistRemove marks the session stopped first, so a disconnect during the waits
			// below finds -1 and does nothing more.
			if (actionPlist.mtype.equals("playlistRemove"))
			{
				this.setSessionState(sessionId, -1);

				if (this.server.audioOnly)
				{
					if (this.server.audioPlayer != null)
					{
						if (AppConfig.channel.equals("letv") && this.server.audioManager != null)
						{
							this.server.audioManager.abandonAudioFocus(this.server.audioFocusListener);
						}

						try
						{
							this.server.audioPlayer.stop();
						}
						catch (IllegalStateException e)
						{
						}

						this.server.audioPlayer.release();
						this.server.audioPlayer = null;
						// After releasing the local player, the client is told the item was
						// removed, and the thread waits for run() on the reverse connection to set
						// statusAcked: 25 ms polls, at most 21 of them, about half a second.
						int waitCount = 0;
						this.server.playbackService.statusAcked = false;
						this.server.sendItemRemovedMessage("itemRemoved", this.uuid, this.server.getSocketBySession(sessionId), sessionId);
						while (!this.server.playbackService.statusAcked)
						{
							try
							{
								Thread.sleep(25L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							if (++waitCount > 20)
							{
								break;
							}
						}
					}

					this.server.sendSetPropertyResponse(socket, sessionId);
					return;
				}

				// Only the first queued entry for this session is removed. Its session, address
				// and URL are copied out first because the stop decisions below use them after
				// removal.
				int size = this.server.pendingEvents.size();
				for (int index = 0; index < size; index++)
				{
					if (!this.server.pendingEvents.get(index).sessionId.equals(sessionId))
					{
						continue;
					}
					Logger.verbose("Server", this.uuid + " removed," + this.server.playbackService.mirrorAudioRunning);
					final String entrySession = this.server.pendingEvents.get(index).sessionId;
					final String entryClient = this.server.pendingEvents.get(index).clientAddress;
					final String entryUrl = this.server.pendingEvents.get(index).url;
					this.server.pendingEvents.remove(index);
					// With mirroring or mirror audio, a VIDEO entry is reported paused, then
					// stopped after 50 ms; a 300 ms pause follows either way.
					if (this.server.playbackService.hasMirrorService || this.server.playbackService.mirrorAudioRunning)
					{
						if (state == SessionType.VIDEO)
						{
							this.server.sendPausedStatus(PlaybackState.PAUSED, PlayerConstants.videoType, null, this.server.getSocketBySession(entrySession), entrySession);
							try
							{
								Thread.sleep(50L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							this.server.playbackService.videoPlayRequested = false;
							final Properties stopProperties = new Properties();
							stopProperties.setProperty("stop", "AirplayvideoStart");
							StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
							StatService.trackEndPage(this.server.appContext, "videoStop");
							this.playbackControl.stop(entrySession);
							Logger.debug("Server", "stop strid=" + entrySession);
						}
						try
						{
							Thread.sleep(300L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else if (sessionId.equals(this.server.currentSessionId))
					{
						// Without mirroring, only the current session's entry is stopped. The
						// preference and origin cases all call stop and differ only in the
						// statistics values.
						if (state == SessionType.VIDEO)
						{
							final boolean syncToDevice = this.server.prefs.getBoolean("happyplay_enable_sync_to_device", false);
							if (!syncToDevice)
							{
								if (!entryUrl.toLowerCase().startsWith("http://" + entryClient) && !entryUrl.toLowerCase().startsWith("http://127.0.0.1"))
								{
									final Properties stopProperties = new Properties();
									stopProperties.setProperty("stop", "AirplayvideoStop");
									StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
									StatService.trackEndPage(this.server.appContext, "videoStop");
									this.playbackControl.stop(entrySession);
								}
								else
								{
									final Properties stopProperties = new Properties();
									stopProperties.setProperty("stop", "AirplayvideoStart");
									StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
									StatService.trackEndPage(this.server.appContext, "videoStop");
									this.playbackControl.stop(entrySession);
								}
							}
							else
							{
								final Properties stopProperties = new Properties();
								stopProperties.setProperty("stop", "AirplayvideoStart");
								StatService.trackCustomKVEvent(this.server.appContext, "Airplayvideo", stopProperties);
								StatService.trackEndPage(this.server.appContext, "videoStop");
								this.playbackControl.stop(entrySession);
							}
						}
						try
						{
							Thread.sleep(300L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Entries of sessions that are not current are removed from the queue
						// without touching the player.
						Logger.debug("Server", "skipped the playlistremove stop request");
					}
					break;
				}
				this.server.clientName = "";
				String targetSession;
				if ((targetSession = this.getSessionUuid(this.uuid)) == null)
				{
					targetSession = sessionId;
				}
				if (state == SessionType.PHOTO)
				{
					this.server.stopPlayerByType(SessionType.PHOTO, targetSession);
				}
				else if (state == SessionType.SLIDESHOW)
				{
					this.server.stopPlayerByType(SessionType.SLIDESHOW, targetSession);
				}
				// The property reply goes out before the removal events. Unless the status is 5,
				// the client then gets itemRemoved and currentItemChanged, each followed by a wait
				// of up to 21 polls of 25 ms for its acknowledgement.
				this.server.sendSetPropertyResponse(socket, sessionId);
				Logger.verbose("Server", sessionId + " status:" + this.server.getSessionStatus(sessionId));
				if (this.server.getSessionStatus(sessionId) != 5)
				{
					int removedWait = 0;
					this.server.playbackService.statusAcked = false;
					this.server.sendItemRemovedMessage("itemRemoved", this.uuid, this.server.getSocketBySession(sessionId), sessionId);
					while (!this.server.playbackService.statusAcked)
					{
						try
						{
							Thread.sleep(25L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						if (++removedWait > 20)
						{
							break;
						}
					}

					int changedWait = 0;
					this.server.playbackService.statusAcked = false;
					this.server.sendTypeMessage("currentItemChanged", null, this.server.getSocketBySession(sessionId), sessionId);
					do
					{
						if (this.server.playbackService.statusAcked)
						{
							return;
						}
						try
						{
							Thread.sleep(25L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					while (++changedWait <= 20);
					return;
				}
				return;
			}
			else if (actionPlist.mtype.equals("playlistInsert"))
			{
				// playlistInsert uses the same feature gate as /play, but refuses with the
				// property reply instead of an error.
				if ((this.server.playbackService.mainFeatures & 0x2) == 0)
				{
					final Intent alertIt = new Intent("com.hpplaysdk.SHOW_GDINFO");
					this.server.appContext.sendBroadcast(alertIt);
					this.server.sendSetPropertyResponse(socket, sessionId);
					if (this.server.twoWaySocket != null)
					{
						try
						{
							this.server.twoWaySocket.close();
							return;
						}
						catch (Exception e)
						{
							return;
						}
					}
					return;
				}
				// errorCode is the value sendPlaybackAccessLog reports. It is cleared here and set
				// to -6717 when audio-only playback fails, so the client's next access-log query
				// sees that code.
				this.server.playbackService.errorCode = 0;
				this.startPosition = 0.0f;
				if (!actionPlist.cl.equals(""))
				{
					this.url = actionPlist.cl;
					if (this.server.audioOnly)
					{
						try
						{
							if (this.server.audioPlayer == null)
							{
								this.server.audioPlayer = new MediaPlayer();
							}
							else
							{
								try
								{
									this.server.audioPlayer.reset();
								}
								catch (IllegalStateException e)
								{
								}

								this.server.audioPlayer.release();
								this.server.audioPlayer = null;
								this.server.audioPlayer = new MediaPlayer();
							}

							if (AppConfig.channel.equals("letv"))
							{
								this.server.audioManager.requestAudioFocus(this.server.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
							}

							this.server.audioPlayer.setOnCompletionListener(this.completionListener);
							this.server.audioPlayer.setDisplay(null);
							this.server.audioPlayer.setLooping(false);
							this.server.audioPlayer.setDataSource(this.server.appContext, Uri.parse(this.url));
							this.server.audioPlayer.prepare();
							this.server.audioPlayer.start();
						}
						catch (IOException e)
						{
							this.server.audioPlayer.release();
							this.server.audioPlayer = null;
							this.server.playbackService.errorCode = -6717;
							this.server.sendSetPropertyResponse(socket, sessionId);
							return;
						}
						catch (IllegalStateException e)
						{
							this.server.audioPlayer.release();
							this.server.audioPlayer = null;
							this.server.playbackService.errorCode = -6717;
							this.server.sendSetPropertyResponse(socket, sessionId);
							return;
						}

						this.server.playbackService.errorCode = 0;
						this.server.sendSetPropertyResponse(socket, sessionId);
						return;
					}

					if (this.uuid == null)
					{
						if (actionPlist.uuid != null)
						{
							this.uuid = actionPlist.uuid;
						}

						if (this.uuid == null)
						{
							this.uuid = sessionId;
						}
					}

					this.setSessionState(sessionId, SessionType.VIDEO);
					Logger.debug("Server", "url->" + this.url);
					this.setSessionMediaUrl(sessionId, this.url);
					Logger.debug("Server", "startpostion->" + actionPlist.sp);
					this.setSessionUuid(sessionId, this.uuid);

					if (!this.url.startsWith("http://localhost") && !this.url.contains("http://127.0.0.1"))
					{
						// For the literal master URL, errorCode -6727 is set only around the
						// property reply and cleared right after; nothing is played and no queue
						// entry is made.
						if (this.url.startsWith("mlhls://localhost/master.m3u8"))
						{
							Logger.debug("Server", "YouTube Video");
							this.server.playbackService.playbackOffset = 0L;
							++this.server.playerSeq;
							this.server.currentSessionId = sessionId;
							this.server.playbackService.errorCode = -6727;
							this.server.sendSetPropertyResponse(socket, sessionId);
							this.server.playbackService.errorCode = 0;
							return;
						}
					}
					else if (!this.url.contains("host=cache.m.iqiyi.com") && !this.url.contains("host=metan.video.qiyi.com"))
					{
						// The suffix check of /play is absent here, so a local URL that matches
						// neither pattern is only logged and then played.
						if ((this.url.contains("/play?enc=base64&url=") && this.url.contains("&params=")) || this.url.contains("/play?enc=raw&url=http"))
						{
							Logger.debug("Server", "LeTV");
						}
						else
						{
							Logger.warn("Server", "Invalid Url");
						}
					}

					// Same rewriting as in /play: loopback addresses become the client's address,
					// and URLs with the host parameters are re-rooted on the fixed host.
					this.url = this.url.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
					this.url = this.url.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());
					if (this.url.startsWith("http://" + socket.getInetAddress().getHostAddress()) && this.url.contains("host=cache.m.iqiyi.com"))
					{
						int pathStart = this.url.indexOf("/", 7);
						this.url = this.url.substring(pathStart);
						this.url = "http://cache.m.iqiyi.com" + this.url;
					}
					else if (this.url.startsWith("http://" + socket.getInetAddress().getHostAddress()) && this.url.contains("host=metan.video.qiyi.com"))
					{
						int pathStart = this.url.indexOf("/", 7);
						this.url = this.url.substring(pathStart);
						this.url = "http://metan.video.qiyi.com" + this.url;
					}

					new HostResolveThread(this, this.url).start();
					this.clientAddress = socket.getInetAddress().getHostAddress();
					this.server.currentSessionId = sessionId;
					this.setSessionStreamUrl(sessionId, this.url);
					this.server.playbackService.playbackOffset = 0L;
					this.server.playbackService.currentUrl = this.url;
					this.server.playbackService.startTime = actionPlist.sp;
					// The start time comes from the action plist rather than from startPosition,
					// which stays 0 on this path.
					this.server.playbackService.videoPlayRequested = true;
					this.server.playbackService.hasVideoSession = true;
					this.server.playbackService.seekPosition = 0.0F;
					final PendingPlay pendingPlay = new PendingPlay();
					pendingPlay.url = this.url;
					pendingPlay.sessionId = sessionId;
					pendingPlay.clientAddress = this.clientAddress;
					pendingPlay.startPosition = actionPlist.sp;
					pendingPlay.uuid = this.uuid;
					this.server.pendingEvents.add(pendingPlay);
					Logger.verbose("Server", this.uuid + " added");
					if (this.server.playbackService.hasMirrorService)
					{
						this.server.audioActive = true;
					}
					try
					{
						Thread.sleep(25L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
					final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);
					if (this.server.playbackService.openAd && (adFlags[3] & 0x4) == 0x4 && (adTypeFlags[3] & 0x2) == 0x2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
					{
						final Intent intent = new Intent();
						intent.setClass(this.server.appContext, AdActivity.class);
						intent.putExtra("SESSIONID", sessionId);
						intent.putExtra("playurl", this.url);
						intent.putExtra("starttime", this.server.playbackService.startTime);
						intent.putExtra("TYPE", "AIRPLAY");
						intent.putExtra("ClientName", this.server.clientName);
						this.server.playbackService.eventListener = this.server.airPlayListener;
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.server.appContext.startActivity(intent);
					}
					else
					{
						this.playbackControl.setVideoUrl(sessionId, this.url, this.server.playbackService.startTime, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
						this.playbackControl.play(sessionId);
					}
					this.server.playingUrl = this.url;

					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					StatService.trackBeginPage(this.server.appContext, "videoStart");
					this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));

					// The same Properties object gains a second key before the second event, so
					// the "ServiceLink" event carries both "type" and "start".
					final Properties typeProperties = new Properties();
					typeProperties.setProperty("type", "video");
					StatService.trackCustomKVEvent(this.server.appContext, "airplay", typeProperties);
					typeProperties.setProperty("start", "ServiceLinkStart");
					StatService.trackCustomKVEvent(this.server.appContext, "ServiceLink", typeProperties);

					try
					{
						Thread.sleep(200L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// After starting, currentItemChanged is sent and the thread waits, at most 21
					// polls of 25 ms, for run() on the reverse connection to acknowledge it.
					int waitCount = 0;
					this.server.playbackService.statusAcked = false;
					this.server.sendTypeMessage("currentItemChanged", null, this.server.getSocketBySession(sessionId), sessionId);
					while (!this.server.playbackService.statusAcked)
					{
						try
						{
							Thread.sleep(25L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						if (++waitCount > 20)
						{
							break;
						}
					}
				}
			}
			else if (actionPlist.mtype.equals("unhandledURLResponse"))
			{
				// unhandledURLResponse continues the fetch the client was asked to perform: first
				// the master playlist, then the chosen video playlist, then the matching audio
				// playlist, after which a combined local playlist is played. fcupRequestId becomes
				// the response id plus 1.
				this.uuid = sessionId;
				Logger.debug("Server", "FCUP_Response_RequestID->" + this.server.fcupRequestId);
				this.server.fcupRequestId = actionPlist.FCUP_Response_RequestID + 1;
				this.server.streamWidth = this.server.fcupRequestId;
				this.server.streamHeight = this.server.fcupRequestId;
				this.setSessionState(sessionId, SessionType.VIDEO);
				// Without data, the client is asked again for the URL it named. errorCode -6727 is
				// set after the reply and stays for later access-log queries.
				if (actionPlist.FCUP_Response_Data == null)
				{
					this.url = actionPlist.cl;
					this.uuid = sessionId;
					this.setSessionStreamUrl(sessionId, this.url);
					Logger.debug("Server", "url->" + this.url);
					this.setSessionMediaUrl(sessionId, this.url);
					this.setSessionUuid(sessionId, this.uuid);
					this.server.sendSetPropertyResponse(socket, sessionId);
					this.server.sendUnhandledUrlRequest(sessionId, this.url, this.uuid, this.server.playerSeq, this.server.getSocketBySession(sessionId));
					this.setSessionState(sessionId, -1);
					this.server.playbackService.errorCode = -6727;
					return;
				}

				String responseData = new String(actionPlist.FCUP_Response_Data);
				// A master playlist is recognised by the scheme of its entries. Among the
				// #EXT-X-STREAM-INF lines, the widest RESOLUTION up to 1280 wins, and the line
				// after it becomes the video URL.
				if (responseData.contains("mlhls://localhost/"))
				{
					String[] lines = responseData.replace("\r", "").split("\n");
					int bestResolution = 0;
					String audioType = "xxx";

					for (int index = 0; index < lines.length; ++index)
					{
						String[] resolutionParts;
						// The width is the text between "RESOLUTION=" and the next "x", split at
						// "=". "RESOLUTION=1280x720" gives 1280 and qualifies;
						// "RESOLUTION=1920x1080" gives 1920 and is skipped.
						if (lines[index].startsWith("#EXT-X-STREAM-INF:") && lines[index].contains("RESOLUTION=")
							&& Integer.parseInt((resolutionParts = lines[index].substring(lines[index].indexOf("RESOLUTION="), lines[index].indexOf("x", lines[index].indexOf("RESOLUTION="))).split("="))[1]) <= 1280
							&& Integer.parseInt(resolutionParts[1]) > bestResolution)
						{
							bestResolution = Integer.parseInt(resolutionParts[1]);
							this.url = lines[index + 1];
							this.youtubeVideoUrl = lines[index + 1];
							this.youtubeVideoParam = lines[index];
							Logger.debug("Server", "++++++++>FCUP_Response_video_URL=++++>" + this.youtubeVideoUrl);
							Logger.debug("Server", "++++++++>FCUP_Response_video_param=++++>" + this.youtubeVideoParam);
							// The audio group is everything after "AUDIO=", quotes included, and
							// is searched for below as "GROUP-ID=" plus that text.
							audioType = lines[index].substring(lines[index].indexOf("AUDIO=") + 6);
							Logger.debug("Server", "++++++++>AudioTpye=++++>" + audioType);
						}
					}

					for (int index = 0; index < lines.length; ++index)
					{
						if (-1 != lines[index].indexOf("GROUP-ID=" + audioType))
						{
							// The audio URL runs from the scheme prefix to the closing
							// quote-comma, and the parameter text from "TYPE=AUDIO" to the end of
							// the line. If several lines match, the last one wins.
							this.youtubeAudioUrl = lines[index].substring(lines[index].indexOf("mlhls://localhost/"), lines[index].indexOf("\","));
							this.youtubeAudioParam = lines[index].substring(lines[index].indexOf("TYPE=AUDIO"));
							Logger.debug("Server", "++++++++>FCUP_Response_audio_URL=++++>" + this.youtubeAudioUrl);
							Logger.debug("Server", "++++++++>FCUP_Response_audio_param=++++>" + this.youtubeAudioParam);
						}
					}

					this.uuid = sessionId;
					this.setSessionStreamUrl(sessionId, this.url);
					Logger.debug("Server", "url->" + this.url);
					this.setSessionMediaUrl(sessionId, this.url);
					this.setSessionUuid(sessionId, this.uuid);
					this.server.sendSetPropertyResponse(socket, sessionId);
					// The chosen video URL is requested next; its response comes back here and is
					// matched against youtubeVideoUrl.
					this.server.sendUnhandledUrlRequest(sessionId, this.url, this.uuid, this.server.playerSeq, this.server.getSocketBySession(sessionId));
					this.setSessionState(sessionId, -1);
					this.server.playbackService.errorCode = -6727;
					return;
				}

				// The video playlist is stored as youtubevideo.m3u8 in cacheDir, replacing an
				// older one, and the audio playlist is requested next.
				if (this.youtubeVideoUrl != null && this.youtubeVideoUrl.equals(actionPlist.cl))
				{
					Logger.debug("Server", "FCUP_Response_video_URL:" + this.youtubeVideoUrl);
					Logger.debug("Server", "save video data--->:" + responseData);
					File videoFile = new File(this.server.cacheDir + "/youtubevideo.m3u8");
					if (videoFile.exists())
					{
						videoFile.delete();
					}

					try
					{
						BufferedWriter writer = new BufferedWriter(new FileWriter(videoFile));
						writer.write(responseData);
						writer.flush();
						writer.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (this.youtubeAudioUrl != null)
					{
						this.url = this.youtubeAudioUrl;
						this.uuid = sessionId;
						this.setSessionStreamUrl(sessionId, this.url);
						Logger.debug("Server", "audio---url->" + this.url);
						this.setSessionMediaUrl(sessionId, this.url);
						this.setSessionUuid(sessionId, this.uuid);
						this.server.sendSetPropertyResponse(socket, sessionId);
						this.server.sendUnhandledUrlRequest(sessionId, this.url, this.uuid, this.server.playerSeq, this.server.getSocketBySession(sessionId));
						this.setSessionState(sessionId, -1);
						this.server.playbackService.errorCode = -6727;
						return;
					}
				}

				// A response that matches neither stored URL returns without any reply.
				if (this.youtubeAudioUrl == null || !this.youtubeAudioUrl.equals(actionPlist.cl))
				{
					return;
				}

				Logger.debug("Server", "FCUP_Response_audio_URL:" + this.youtubeAudioUrl);
				Logger.debug("Server", "save audio data--->:" + responseData);
				File audioFile = new File(this.server.cacheDir + "/youtubeaudio.m3u8");
				if (audioFile.exists())
				{
					audioFile.delete();
				}

				try
				{
					BufferedWriter writer = new BufferedWriter(new FileWriter(audioFile));
					writer.write(responseData);
					writer.flush();
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				String localPlaylist = "#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\r\n#EXT-X-MEDIA:URI=\"http://127.0.0.1:" + this.server.playbackService.httpPort + "/youtubeaudio.m3u8" + "\"," + this.youtubeAudioParam + "\r\r\n" + this.youtubeVideoParam + "\nhttp://127.0.0.1:" + this.server.playbackService.httpPort + "/youtubevideo.m3u8" + "\n";
				Logger.debug("Server", "youtubem3u8--->:" + localPlaylist);
				File localFile = new File(this.server.cacheDir + "/local.m3u8");
				if (localFile.exists())
				{
					localFile.delete();
				}

				try
				{
					BufferedWriter writer = new BufferedWriter(new FileWriter(localFile));
					writer.write(localPlaylist);
					writer.flush();
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// The local playlist is then played exactly as in playlistInsert: queue entry,
				// shared state, ad choice or direct play, statistics, and an 800 ms pause before
				// the property reply.
				this.url = "http://127.0.0.1:" + this.server.playbackService.httpPort + "/local.m3u8";
				this.setSessionState(sessionId, SessionType.VIDEO);
				Logger.debug("Server", "url->" + this.url);
				this.setSessionMediaUrl(sessionId, this.url);
				Logger.debug("Server", "startpostion->" + this.server.playbackService.startTime);
				this.setSessionUuid(sessionId, this.uuid);
				this.server.playbackService.errorCode = 0;
				this.server.playbackService.currentUrl = this.url;
				this.server.playbackService.playbackOffset = 0L;
				this.clientAddress = socket.getInetAddress().getHostAddress();
				this.server.currentSessionId = sessionId;
				this.server.playbackService.videoPlayRequested = true;
				this.server.playbackService.hasVideoSession = true;
				this.server.playbackService.seekPosition = 0.0F;
				final PendingPlay pendingPlay = new PendingPlay();
				pendingPlay.url = this.url;
				pendingPlay.sessionId = sessionId;
				pendingPlay.clientAddress = this.clientAddress;
				pendingPlay.startPosition = this.server.playbackService.startTime;
				pendingPlay.uuid = this.uuid;
				this.server.pendingEvents.add(pendingPlay);
				Logger.verbose("Server", this.uuid + " added");

				try
				{
					Thread.sleep(25L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				final byte[] adFlags = mainServer.intToBytes(this.server.playbackService.adFlags);
				final byte[] adTypeFlags = mainServer.intToBytes(this.server.playbackService.adTypeFlags);
				if (this.server.playbackService.openAd && (adFlags[3] & 4) == 4 && (adTypeFlags[3] & 2) == 2 && (!this.server.playbackService.adAndroidOnly || this.server.playbackService.androidClient))
				{
					Intent intent = new Intent();
					intent.setClass(this.server.appContext, AdActivity.class);
					intent.putExtra("SESSIONID", sessionId);
					intent.putExtra("playurl", this.url);
					intent.putExtra("starttime", this.server.playbackService.startTime);
					intent.putExtra("TYPE", "AIRPLAY");
					intent.putExtra("ClientName", this.server.clientName);
					this.server.playbackService.eventListener = this.server.airPlayListener;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.server.appContext.startActivity(intent);
				}
				else
				{
					this.playbackControl.setVideoUrl(sessionId, this.url, this.server.playbackService.startTime, "AIRPLAY", this.server.clientName, this.server.airPlayListener);
					this.playbackControl.play(sessionId);
				}

				this.server.playingUrl = this.url;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				StatService.trackBeginPage(this.server.appContext, "videoStart");
				this.server.appContext.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
				final Properties typeProperties = new Properties();
				typeProperties.setProperty("type", "video");
				StatService.trackCustomKVEvent(this.server.appContext, "airplay", typeProperties);

				try
				{
					Thread.sleep(800L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Logger.warn("Server", "To Do ...");
			}

			this.server.sendSetPropertyResponse(socket, sessionId);
			return;
		}
		else if (request.startsWith("POST /getProperty?playbackAccessLog HTTP/1.1"))
		{
			// The access-log reply carries playbackService.errorCode, the value left by the insert
			// and fetch paths.
			this.sendPlaybackAccessLog(socket, sessionId);
			return;
		}
		else if (request.startsWith("POST /getProperty?playbackErrorLog HTTP/1.1"))
		{
			this.server.sendPlaybackErrorLog(socket, sessionId);
			return;
		}
		else if (request.startsWith("POST /volume?volume="))
		{
			// The value must be digits and dots and is rounded, so "0.6" becomes 1. A negative
			// value such as "-20" does not match, so the volume is left unchanged, but OK is still
			// sent.
			String volumePattern = "POST /volume\\?volume=([0-9\\.]+) HTTP/1.1";

			Matcher matcher;
			if ((matcher = Pattern.compile(volumePattern).matcher(request)).find())
			{
				String volumeText = matcher.group(1);

				try
				{
					int volume = Math.round(Float.parseFloat(volumeText));
					this.playbackControl.setVolume(sessionId, volume);
				}
				catch (NumberFormatException e)
				{
				}
			}

			this.server.sendHttpOk(socket);
			return;
		}
		else if (request.startsWith("GET /volume"))
		{
			// The reported volume is that of the system stream, not the value last set through the
			// control channel.
			int streamVolume = this.server.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			this.server.sendVolumeOk(socket, streamVolume);
			return;
		}
		else if (request.startsWith("POST /pair-verify RTSP/1.0"))
		{
			// The native instance is obtained on first use. The output length written to
			// verifyLength sets the Content-Length and decides whether a body follows.
			if (this.server.aacDecoder == null)
			{
				this.server.aacDecoder = aaceld.getInstance();
			}

			byte[] verifyBuffer = new byte[96];
			int[] verifyLength = new int[1];
			verifyLength[0] = 0;
			this.server.aacDecoder.FdkDecodeAudioFun9(packet.getRawData(), 68, verifyBuffer, verifyLength, 0);
			StringBuilder header = new StringBuilder();
			header.append("RTSP/1.0 200 OK\r\n");
			header.append("Content-Type: application/octet-stream\r\n");
			header.append("Content-Length: " + verifyLength[0] + "\r\n");
			header.append("Server: AirTunes/220.68\r\n");
			header.append("\r\n");
			if (verifyLength[0] > 0)
			{
				mainServer.writeBytesToSocket(socket, header.toString().getBytes(), verifyBuffer);
				return;
			}
			mainServer.writeToSocket(socket, header.toString());
			return;
		}
		else if (request.startsWith("POST /pair-setup RTSP/1.0"))
		{
			// Same lazy instance. Here the header is always followed by the 32-byte buffer, with
			// the reported length in Content-Length.
			if (this.server.aacDecoder == null)
			{
				this.server.aacDecoder = aaceld.getInstance();
			}

			byte[] setupBuffer = new byte[32];
			int[] setupLength = new int[1];
			setupLength[0] = 0;
			this.server.aacDecoder.FdkDecodeAudioFun8(packet.getRawData(), 32, setupBuffer, setupLength, 0);
			StringBuilder header = new StringBuilder();
			header.append("RTSP/1.0 200 OK\r\n");
			header.append("Content-Type: application/octet-stream\r\n");
			header.append("Content-Length: " + setupLength[0] + "\r\n");
			header.append("Server: AirTunes/220.68\r\n");
			header.append("\r\n");
			mainServer.writeBytesToSocket(socket, header.toString().getBytes(), setupBuffer);
			return;
		}
		else
		{
			// Unknown GET, POST and PUT requests get a plain OK; anything else, such as other RTSP
			// methods, gets no reply.
			if (!request.startsWith("GET") && !request.startsWith("POST") && !request.startsWith("PUT"))
			{
				return;
			}
			Logger.warn("Server", "not handle message is \n" + request);
			this.server.sendHttpOk(socket);
		}
	}

	/**
	 * Fetches an HLS playlist, writes a reduced copy to cacheDir/appstore.m3u8 and returns its
	 * loopback URL on playbackService.httpPort. On a non-200 answer, a redirect, a URL or I/O
	 * error, or a body that is not a playlist, the original URL is returned.
	 */
	private String fetchAndFilterPlaylist(String playlistUrl)
	{
		String fallbackUrl = playlistUrl;
		File cacheDir = this.server.getCacheDir();
		String cachePath = cacheDir.getAbsolutePath();

		try
		{
			URL playlistAddress = new URL(playlistUrl);
			HttpURLConnection connection = (HttpURLConnection) playlistAddress.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.connect();
			// A redirect is detected by comparing the final URL with the requested one; redirected
			// and non-200 responses keep the original URL.
			if (connection.getResponseCode() != 200 || !connection.getURL().toString().equals(playlistUrl))
			{
				return fallbackUrl;
			}

			InputStream is = connection.getInputStream();
			File file = new File(cachePath + "/appstore.m3u8");
			file.setReadable(true, false);
			file.setWritable(true, false);

			if (file.exists())
			{
				file.delete();
			}

			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int numread;
			int readbuffLen = 0;
			// The body is gathered into one 1 MiB buffer in 4 KiB reads before being decoded as a
			// string.
			byte[] readbuff = new byte[1024 * 1024];
			byte[] buff = new byte[4096];

			while ((numread = is.read(buff)) > 0)
			{
				System.arraycopy(buff, 0, readbuff, readbuffLen, numread);
				readbuffLen += numread;
			}

			String playlist = new String(readbuff, 0, readbuffLen);
			if (playlist.toUpperCase().contains("#EXTM3U") || playlist.toUpperCase().contains("#EXTINF"))
			{
				StringBuilder builder = new StringBuilder();
				String normalized = playlist.replace("\r", "");
				String[] lines = normalized.split("\n");
				int streamResolution = 0;
				int iframeResolution = 0;

				// Filtering applies only to playlists of more than 4 lines that contain "#EXTM3U"
				// exactly. Other playlists are written unchanged, with \r removed.
				if (lines.length > 4 && normalized.contains("#EXTM3U"))
				{
					// keep the header lines, the audio group and the best stream up to 1280
					for (int line = 0; line < lines.length; ++line)
					{
						if (lines[line].startsWith("#EXTM3U"))
						{
							builder.append(lines[line]);
							builder.append("\r\n");
						}
						else if (lines[line].startsWith("#EXT-X-VERSION:"))
						{
							builder.append(lines[line]);
							builder.append("\r\n");
						}
						else if (lines[line].startsWith("#EXT-X-INDEPENDENT-SEGMENTS"))
						{
							builder.append(lines[line]);
							builder.append("\r\n");
						}
						else if (lines[line].startsWith("#EXT-X-MEDIA:NAME"))
						{
							// Each audio rendition line is kept only if the best stream at or
							// below 1280 after it contains the same group name. A bestResolution
							// of 0 means no such stream, and the line is dropped.
							int bestIndex;
							int bestResolution;
							String[] parts;
							if (lines[line].contains("audio-other-64"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-other-64") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
							else if (lines[line].contains("audio-stereo-128"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-stereo-128") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
							else if (lines[line].contains("audio-HE-64"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-HE-64") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
							else if (lines[line].contains("audio-HE-128"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-HE-128") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
							else if (lines[line].contains("audio-64"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-64") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
							else if (lines[line].contains("audio-128"))
							{
								bestIndex = 0;
								bestResolution = 0;
								for (int next = line + 1; next < lines.length; ++next)
								{
									if (lines[next].startsWith("#EXT-X-STREAM-INF:")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								if (lines[bestIndex].contains("audio-128") && bestResolution > 0)
								{
									builder.append(lines[line]);
									builder.append("\r\n");
								}
							}
						}
						else if (lines[line].startsWith("#EXT-X-I-FRAME-STREAM-INF:"))
						{
							// Only the first I-frame line triggers a scan over it and every later
							// one, and the widest line up to 1280 is kept. iframeResolution then
							// makes later I-frame lines add nothing.
							if (iframeResolution == 0)
							{
								int bestIndex = 0;
								int bestResolution = 0;
								String[] parts;
								for (int next = line; next < lines.length; ++next)
								{
									if (lines[next].contains("#EXT-X-I-FRAME-STREAM-INF:") && lines[next].contains("RESOLUTION=")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								iframeResolution = bestResolution;
								if (bestResolution > 0)
								{
									builder.append(lines[bestIndex]);
									builder.append("\r\n");
								}
							}
						}
						else if (lines[line].startsWith("#EXT-X-STREAM-INF:"))
						{
							// Same for the variant streams, keeping the chosen #EXT-X-STREAM-INF
							// line and the URI line after it. Widths run from "RESOLUTION=" up to
							// the first lowercase x in the line, so "RESOLUTION=960x540" gives
							// 960.
							if (streamResolution == 0)
							{
								int bestIndex = 0;
								int bestResolution = 0;
								String[] parts;
								for (int next = line; next < lines.length; ++next)
								{
									if (lines[next].contains("#EXT-X-STREAM-INF:") && lines[next].contains("RESOLUTION=")
										&& Integer.parseInt((parts = lines[next].substring(lines[next].indexOf("RESOLUTION="), lines[next].indexOf("x")).split("="))[1]) > bestResolution
										&& Integer.parseInt(parts[1]) <= 1280)
									{
										bestResolution = Integer.parseInt(parts[1]);
										bestIndex = next;
									}
								}

								streamResolution = bestResolution;
								if (bestResolution > 0)
								{
									builder.append(lines[bestIndex]);
									builder.append("\r\n");
									builder.append(lines[bestIndex + 1]);
									builder.append("\r\n");
								}
							}
						}
						else if (lines[line].startsWith("#EXTINF:"))
						{
							// #EXTINF lines are copied as they are.
							builder.append(lines[line]);
							builder.append("\r\n");
						}
					}
				}
				else
				{
					builder.append(normalized);
				}

				Logger.warn("Server", "new m3u8=" + builder.toString());
				writer.write(builder.toString());
				writer.flush();
				writer.close();
				// The loopback URL is returned only after the filtered copy is written; the output
				// uses \r\n line endings.
				return "http://127.0.0.1:" + this.server.playbackService.httpPort + "/appstore.m3u8";
			}

			writer.flush();
			writer.close();
			is.close();
			// A response that does not look like a playlist leaves an empty appstore.m3u8 behind
			// and keeps the original URL.
			return playlistUrl;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return fallbackUrl;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return fallbackUrl;
		}
	}

	private void sendPlaybackAccessLog(Socket socket, String sessionId)
	{
		// errorCode holds whatever the last insert or fetch step left there.
		mainServer.writeToSocket(socket, this.server.responseBuilder.getGetPropertyplaybackAccessLogMessageOK(sessionId, this.server.playbackService.errorCode));
	}

	/**
	 * Both paths are resolved canonically, so "..", "." and symbolic links are followed before
	 * comparing, and the target must begin with the folder plus a separator. Example: with folder
	 * /d/cache, "a.jpg" passes, "../a.jpg" resolves to /d/a.jpg and fails, and "" resolves to the
	 * folder itself and fails. An IOException also fails.
	 */
	private boolean isInsideFolder(String folder, String name)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * N_IMAGE actions are never displayed in either mode. While a video session has a non-zero
	 * playerState, the photo is stored in the pending fields instead, and /stop later shows it
	 * through this same method.
	 */
	private void showPhoto(String sessionId, String action, String photoKey, String photoType)
	{
		if (photoKey == null)
		{
			return;
		}
		if (this.server.playbackService.photoDisplayMode)
		{
			if (!action.equals("com.hpplaysdk.photo.N_IMAGE"))
			{
				if (this.server.playbackService.hasVideoSession && this.server.playbackService.playerState != 0)
				{
					Logger.warn("Server", "Player actived, skipped");
					this.server.playbackService.photoPending = true;
					this.server.playbackService.pendingPhotoSession = sessionId;
					this.server.playbackService.pendingPhotoPath = this.server.playbackService.dataPath + "/cache/" + photoKey;
					this.server.playbackService.pendingPhotoKey = photoKey;
					this.server.playbackService.pendingPhotoType = photoType;
					return;
				}

				Intent intent = new Intent(action);
				Bundle bundle = new Bundle();
				bundle.putString("IMAGE", this.server.playbackService.dataPath + "/cache/" + photoKey);
				bundle.putString("IMAGE_KEY", photoKey);
				bundle.putString("IMAGE_TYPE", photoType);
				bundle.putString("TYPE", "AIRPLAY");
				bundle.putString("SOURCE", this.server.clientName);
				bundle.putString("SESSIONID", sessionId);
				intent.putExtras(bundle);

				// In photo display mode, a running viewer for an active photo session receives the
				// image by broadcast. Otherwise, after 200 ms and unless mirrorOption is 262, the
				// Photo activity is started in a new task.
				if (this.server.playbackService.hasPhotoSession && this.server.playbackService.photoViewerActive)
				{
					this.server.appContext.sendBroadcast(intent);
					return;
				}

				try
				{
					Thread.sleep(200L);
				}
				catch (Exception e)
				{
				}
				if (this.server.playbackService.mirrorOption == 262)
				{
					Logger.debug("Server", "********mPlaybackService.mMirrorOption**********" + this.server.playbackService.mirrorOption);
					return;
				}
				intent.setClass(this.server.appContext, Photo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.server.appContext.startActivity(intent);
				return;
			}
		}
		else if (!action.equals("com.hpplaysdk.photo.N_IMAGE"))
		{
			if (this.server.playbackService.hasVideoSession && this.server.playbackService.playerState != 0)
			{
				Logger.warn("Server", "Player actived, skipped");
				this.server.playbackService.photoPending = true;
				this.server.playbackService.pendingPhotoSession = sessionId;
				this.server.playbackService.pendingPhotoPath = this.server.playbackService.dataPath + "/cache/" + photoKey;
				this.server.playbackService.pendingPhotoKey = photoKey;
				this.server.playbackService.pendingPhotoType = photoType;
				return;
			}

			try
			{
				Thread.sleep(200L);
			}
			catch (Exception e)
			{
			}
			if (this.server.playbackService.mirrorOption == 262)
			{
				Logger.debug("Server", "********mPlaybackService.mMirrorOption**********" + this.server.playbackService.mirrorOption);
				return;
			}
			// In the other mode, the control channel displays the file at dataPath/cache plus the
			// key, with the client name.
			this.playbackControl.onPhotoDisplay(sessionId, this.server.playbackService.dataPath + "/cache/" + photoKey, this.server.clientName);
		}
	}
}
