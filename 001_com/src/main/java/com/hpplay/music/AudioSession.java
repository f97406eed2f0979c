/*
 * Runs the receive side of one audio stream. The constructor builds the jitter buffer and the
 * PlaybackController, creates two UDP sockets with their receive threads and starts a keep-alive
 * thread. Audio packets arrive in onPacket and control or timing packets in onControlPacket; both
 * copy payloads into the shared rtpBuffer before handing them to the jitter buffer. requestResend
 * and the sync request reply through rtcpSocket to the address of remoteSocket. stop() sets
 * closed, which both callbacks check first, then shuts everything down.
 */
package com.hpplay.music;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Receives audio on one UDP socket and control and timing packets on another, feeding the jitter
 * buffer. Mode 1 goes through pushFrame; other modes go through pushPacket.
 */
public final class AudioSession implements PacketListener, ControlPacketListener {
	private DatagramSocket rtpSocket;
	/**
	 * Package-visible. stop() nulls it, and the sends in this class catch the resulting
	 * NullPointerException and drop the packet.
	 */
	DatagramSocket rtcpSocket;
	private UdpReceiveThread rtpThread;
	private UdpPacketThread rtcpThread;
	AesKeyProvider source;
	private AudioJitterBuffer jitterBuffer;
	private PlaybackController decodeThread;
	/**
	 * Set in the constructor. Mode 1 also initializes the AAC decoder when one exists and filters
	 * audio by sequence number; other values pass every packet through pushPacket.
	 */
	private int mode = 0;
	boolean closed = false;
	private long lastRemoteTime = 0;
	private long lastRtpTimestamp = 0;
	private long lastSendTime = 0;
	/**
	 * Set from the first type 83 packet while it is 0, then overwritten by every type 84 packet.
	 */
	long ntpOffset = 0;
	private Thread keepAliveThread;
	Socket remoteSocket;
	/**
	 * False until the first audio packet after construction or after a restart marker; that packet
	 * seeds expectedSeq.
	 */
	private boolean sequenceStarted = false;
	private long packetCount = 0;
	private byte[] rtpBuffer;
	private byte[] tempBuffer;
	private int rtpSeq = 0;
	private int lastSeq = 0;
	/**
	 * Last accepted sequence number in mode 1; mode 0 never reads it.
	 */
	private int expectedSeq = 0;
	private int rtpPayloadType = 0;
	private int rtcpPayloadType = 0;

	private AirPlaySession config = AirPlaySession.getInstance();
	/**
	 * Package-visible 32-byte template; in this file only syncRequest is filled and sent.
	 */
	byte[] syncPacket = { -128, -46, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Bytes 24 to 31 are overwritten with the remote time before each send; the rest stays fixed.
	 */
	private byte[] syncRequest = { -128, -46, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private boolean decoderReady = false;

	/**
	 * The keep-alive thread starts last because it sends on rtcpSocket, which openSockets creates.
	 */
	public AudioSession(AesKeyProvider source, int mode, Socket socket, long bytesReceivedOffset) {
		remoteSocket = socket;
		this.source = source;
		this.mode = mode;
		closed = false;
		rtpBuffer = new byte[2048];
		tempBuffer = new byte[2048];
		this.source.getSampleCount();
		if ((this.mode == 1) && (this.source.decoder != null)) {

			// A nonzero return is only logged; the jitter buffer and decode thread are then set up
			// the same way as in the other branch.
			int rtrn = this.source.decoder.InitFdkAacDecoder();
			if (rtrn != 0) {
				Logger.debug("Audio", "Error init audio decoder");
			}

			jitterBuffer = new AudioJitterBuffer(this.source, this, mode);
			decodeThread = new PlaybackController(this.source, jitterBuffer, mode);
			decodeThread.start();
		} else {
			decoderReady = false;
			jitterBuffer = new AudioJitterBuffer(this.source, this, mode);

			decodeThread = new PlaybackController(this.source, jitterBuffer, mode);
			decodeThread.start();
		}
		openSockets();
		keepAliveThread = new KeepAliveThread(this);
		keepAliveThread.start();
	}

	public final void stop() {
		// closed is set first so that packets arriving during shutdown return at once from both
		// callbacks.
		closed = true;
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
		if (rtpThread != null) {
			rtpThread.stopReceiving();
		}
		if (rtcpThread != null) {
			rtcpThread.stopReceiving();
		}
		// Closing a DatagramSocket makes a thread blocked in its receive() throw SocketException.
		if ((rtpSocket != null) && (!rtpSocket.isClosed())) {
			rtpSocket.close();
		}
		if ((rtcpSocket != null) && (!rtcpSocket.isClosed())) {
			rtcpSocket.close();
		}
		if (decodeThread != null) {
			decodeThread.shutdown();
		}
		if (jitterBuffer != null) {
			jitterBuffer.closeDump();
		}
		// Once these fields are null, getRtpPort and getRtcpPort throw NullPointerException and
		// setPosition does nothing.
		rtpThread = null;
		rtcpThread = null;
		decodeThread = null;
		rtcpSocket = null;
		rtpSocket = null;
	}

	public final void setPosition(double pos) {
		if (decodeThread == null) {
			return;
		}
		decodeThread.setPosition(pos);
	}

	/**
	 * Returns a fixed value when there is no decode thread, which includes any time after stop().
	 */
	public final double getPosition() {
		if (decodeThread == null) {
			return 1048591.0D;
		}
		return decodeThread.getPosition();
	}

	public final int getRtpPort() {
		return rtpSocket.getLocalPort();
	}

	public final int getRtcpPort() {
		return rtcpSocket.getLocalPort();
	}

	/**
	 * Retries until both sockets open, closing both after each failure. It never returns if
	 * creation keeps failing.
	 */
	private int openSockets() {
		while (true) {
			try {
				// The no-argument constructor binds each socket to a free port chosen by the
				// system.
				rtpSocket = new DatagramSocket();
				rtcpSocket = new DatagramSocket();
			} catch (IOException e) {
				e.printStackTrace();
				// If only the second creation failed, rtpSocket holds this attempt's open socket,
				// and it is closed here before the next try.
				if (rtpSocket != null) {
					rtpSocket.close();
				}
				if (rtcpSocket != null) {
					rtcpSocket.close();
				}
				continue;
			}
			rtpThread = new UdpReceiveThread(rtpSocket, this);
			// The audio receive thread gets maximum priority; the control thread keeps the
			// default.
			rtpThread.setPriority(Thread.MAX_PRIORITY);
			rtcpThread = new UdpPacketThread(rtcpSocket, this);
			// The chosen ports are published on the AirPlaySession singleton only after both
			// sockets exist.
			config.audioDataPort = rtpSocket.getLocalPort();
			config.audioControlPort = rtcpSocket.getLocalPort();
			return 0;
		}
	}

	@Override
	public final void onPacket(byte[] data, int len) {
		if (closed) {
			return;
		}
		// Counted before validation, so receivedBytes includes packets that are dropped below.
		config.receivedBytes += len;
		// Anything shorter than the 12-byte header is dropped.
		if (len < 12 || len > data.length) {
			return;
		}

		int headerLen = 0;
		// The low 7 bits of byte 1 are the RTP payload type. Packets of types other than 96 and 86
		// are counted but otherwise ignored.
		rtpPayloadType = (data[1] & 0x7F);
		if ((rtpPayloadType == 96) || (rtpPayloadType == 86)) {
			if (rtpPayloadType == 86) {
				// Type 86 has 4 extra leading bytes, so the sequence number is read at 6-7 and the
				// payload starts at 16. The timestamp is still read at 4.
				headerLen = 4;
			}
			// Covers the 4 extra bytes of type 86 and keeps the copy within rtpBuffer's 2048
			// bytes. For example, len 2064 with type 96 leaves a 2052-byte payload, which is
			// dropped.
			if (len < 12 + headerLen || len - 12 - headerLen > rtpBuffer.length) {
				return;
			}
			// Big-endian 16-bit number: bytes 0x01 0x2C give 300.
			rtpSeq = ((data[(headerLen + 2)] & 0xFF) << 8) + (data[(headerLen + 3)] & 0xFF);
			lastRtpTimestamp = readUInt32(data, 4);
			// A four-byte "\0h4\0" payload restarts sequence tracking
			if ((len - 12 - headerLen == 4) && (data[12 + headerLen] == 0) && (data[13 + headerLen] == 104) && (data[14 + headerLen] == 52) && (data[15 + headerLen] == 0)) {
				if (jitterBuffer.isWaiting()) {
					jitterBuffer.stop();
				}
				// expectedSeq takes the marker's number, and because sequenceStarted is false, the
				// next audio packet reseeds it.
				expectedSeq = rtpSeq;
				sequenceStarted = false;
			} else {
				if (!sequenceStarted) {
					// Seeding one below the first number lets that packet pass the mode 1 check,
					// since rtpSeq - (expectedSeq + 1) is then 0.
					expectedSeq = (rtpSeq - 1);
					sequenceStarted = true;
				}
				if (mode == 0) {
					// Zero-fills so bytes left over from a longer earlier packet do not reach the
					// decoder.
					Arrays.fill(rtpBuffer, (byte) 0);
					System.arraycopy(data, headerLen + 12, rtpBuffer, 0, len - 12 - headerLen);
					jitterBuffer.pushPacket(rtpSeq, rtpBuffer, len - 12 - headerLen);
					jitterBuffer.setTimestamp(rtpSeq, lastRtpTimestamp);
				} else {
					// Drops packets not after the last accepted one, compared as wrapping 16-bit
					// values. With expected 500, 499 is dropped and 501 kept; with expected 65534,
					// 1 is kept. Seq 0 is always accepted.
					if (((short) (rtpSeq - (expectedSeq + 1)) < 0) && ((rtpSeq & 0xFFFF) != 0)) {
						return;
					}
					Arrays.fill(rtpBuffer, (byte) 0);
					System.arraycopy(data, headerLen + 12, rtpBuffer, 0, len - 12 - headerLen);
					jitterBuffer.pushFrame(rtpSeq, rtpBuffer, len - 12 - headerLen);
					jitterBuffer.setTimestamp(rtpSeq, lastRtpTimestamp);
					packetCount += 1L;
					// expectedSeq holds the last accepted number, so an exact duplicate gives -1
					// on the next check and is dropped.
					expectedSeq = rtpSeq;
				}
			}
		}
	}

	@Override
	public final void onControlPacket(byte[] data, int len) {
		if (closed) {
			return;
		}
		// Only the 4-byte header is required here; each payload type checks its own minimum length
		// below.
		if (len < 4 || len > data.length) {
			return;
		}
		rtcpPayloadType = (data[1] & 0x7F);
		if (rtcpPayloadType == 83) {
			if (len < 32) {
				return;
			}
			// The offset is taken once, from the first such packet.
			if (ntpOffset == 0L) {
				// For example, times of 1000 ms at offset 8 and 1250 ms at offset 16 give an
				// offset of 250.
				ntpOffset = (readNtpTime(data, 16) - readNtpTime(data, 8));
			}
			// A sync request is sent at most once per 2500 ms of the remote clock in the field at
			// 24.
			if (readNtpTime(data, 24) - lastSendTime > 2500L) {
				// The remote time at 24 replaces the previous value in syncRequest before it is
				// sent.
				writeNtpTime(syncRequest, 24, readNtpTime(data, 24));
				lastSendTime = readNtpTime(data, 24);
				try {
					// Sent to the remoteSocket address at the source's timing port. A null socket
					// or source ends the call through the NullPointerException catch.
					DatagramPacket dp = new DatagramPacket(syncRequest, syncRequest.length, remoteSocket.getInetAddress(), source.getTimingPort());

					rtcpSocket.send(dp);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException ne) {
					return;
				}
			}
		} else if (rtcpPayloadType == 84) {
			if (len < 16) {
				return;
			}
			// Type 84 carries a 16-bit sequence number at bytes 2 and 3 and the remote time at
			// offset 8.
			lastSeq = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
			// ntpOffset takes the previous packet's time before lastRemoteTime is replaced, so it
			// lags one type 84 packet behind.
			ntpOffset = lastRemoteTime;
			lastRemoteTime = readNtpTime(data, 8);
			if (jitterBuffer == null) {
				return;
			}
			// Scales by 10/441, so 44100 becomes 1000. The buffer resyncs when the read slot lags
			// more than 150 of these units.
			long rtp = readUInt32(data, 4) * 10L / 441L;
			long delta = rtp - jitterBuffer.getTimestamp() * 10L / 441L;
			// Example: RTP time 441000 scales to 10000 and a buffer timestamp of 426000 to 9659,
			// so the delta of 341 stops the buffer.
			if (delta > 150L) {
				jitterBuffer.stop();
			}
		} else if (rtcpPayloadType == 86) {
			// The payload follows a 16-byte prefix, with the sequence number at bytes 6-7. Mode 1
			// copies it but does not queue it.
			if (len < 16 || len - 16 > tempBuffer.length || len - 16 > rtpBuffer.length) {
				return;
			}
			lastSeq = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
			Arrays.fill(tempBuffer, (byte) 0);
			System.arraycopy(data, 16, tempBuffer, 0, len - 16);
			if (mode != 1) {
				Arrays.fill(rtpBuffer, (byte) 0);
				System.arraycopy(data, 16, rtpBuffer, 0, len - 16);
				jitterBuffer.pushPacket(lastSeq, rtpBuffer, len - 16);

			}
		} else {
			Logger.debug("AS", "type=" + rtcpPayloadType + "-->unkown\n");
			// Stored sign-extended as a short.
			lastSeq = (short) (((data[2] & 0xFF) << 8) + (data[3] & 0xFF));
		}
	}

	/**
	 * 8-byte request carrying the first sequence number and the count, each as 16 big-endian bits.
	 * First 100 and last 104 give count 5.
	 */
	public final void requestResend(int first, int last) {
		// A reversed range sends nothing; equal first and last values request one packet.
		if (last < first) {
			return;
		}
		int count = last - first + 1;
		byte[] req = new byte[8];
		req[0] = -128;
		req[1] = -43;
		req[2] = 1;
		req[4] = ((byte) (first >> 8 & 0xFF));
		req[5] = ((byte) first);
		// A count above 65535 keeps only its low 16 bits, so 69901 is sent as 4365.
		req[6] = ((byte) (count >> 8 & 0xFF));
		req[7] = ((byte) count);
		try {
			// Goes to the source's control port, not the timing port that the sync request uses.
			DatagramPacket dp = new DatagramPacket(req, req.length, remoteSocket.getInetAddress(), source.getControlPort());

			rtcpSocket.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			return;
		}
	}

	/**
	 * Sequence tracking is left as it is, so expectedSeq and sequenceStarted survive a flush.
	 */
	public final void flushBuffers() {
		if (decodeThread != null) {
			decodeThread.flush();
		}
		if (jitterBuffer != null) {
			jitterBuffer.reset();
		}
		lastRtpTimestamp = 0;
	}

	// Converts a 64-bit NTP timestamp to milliseconds since the Unix epoch
	private long readNtpTime(byte[] buffer, int offset) {
		// 2208988800 is the number of seconds from 1900 to 1970. The fraction is scaled from 2^32
		// to ms, so 0x80000000 gives 500.
		long time = (readUInt32(buffer, offset) - 2208988800L) * 1000L;
		long fraction = readUInt32(buffer, offset + 4) * 1000L / 4294967296L;
		return time + fraction;
	}

	/**
	 * Unsigned big-endian read: FF FF FF FF gives 4294967295.
	 */
	private static long readUInt32(byte[] buffer, int offset) {
		int v1;
		// Each branch rebuilds the unsigned byte value; for example, 0x90 (-112) gives 16 + 128 =
		// 144.
		if ((buffer[offset] & 0x80) == 128) {
			v1 = (buffer[offset] & 0x7F) + 128;
		} else
			v1 = buffer[offset];
		int v2;
		if ((buffer[offset + 1] & 0x80) == 128) {
			v2 = (buffer[offset + 1] & 0x7F) + 128;
		} else
			v2 = buffer[offset + 1];
		int v3;
		if ((buffer[offset + 2] & 0x80) == 128) {
			v3 = (buffer[offset + 2] & 0x7F) + 128;
		} else
			v3 = buffer[offset + 2];
		int v4;
		if ((buffer[offset + 3] & 0x80) == 128) {
			v4 = (buffer[offset + 3] & 0x7F) + 128;
		} else
			v4 = buffer[offset + 3];

		// The shifts happen in long, so a top byte of 128 or more stays positive.
		return ((long) v1 << 24) + ((long) v2 << 16) + ((long) v3 << 8) + v4;
	}

	// Writes milliseconds as an NTP timestamp; the lowest fraction byte is randomized
	static void writeNtpTime(byte[] out, int offset, long time) {
		long seconds = time / 1000L;
		// fraction is the leftover milliseconds, 0 to 999 for a non-negative time.
		long fraction = time - seconds * 1000L;
		seconds += 2208988800L;
		out[(offset++)] = ((byte) (seconds >> 24));
		out[(offset++)] = ((byte) (seconds >> 16));
		out[(offset++)] = ((byte) (seconds >> 8));
		out[(offset++)] = ((byte) seconds);

		// E.g. 1500 ms gives seconds 1 + 2208988800 and fraction 500, so fractionBits is
		// 2147483648 and the top bytes are 80 00 00.
		long fractionBits = (fraction << 32) / 1000L;

		out[(offset++)] = ((byte) (fractionBits >> 24));
		out[(offset++)] = ((byte) (fractionBits >> 16));
		out[(offset++)] = ((byte) (fractionBits >> 8));

		// Math.random() * 255, cast to a byte, gives a value from 0 to 254.
		out[offset] = ((byte) (Math.random() * 255.0D));
	}
}
