/*
 * Receives AAC audio packets over UDP, stores their payloads in a 512-slot ring, and works with an
 * OutputFrameThread that decodes them with MediaCodec and writes the PCM to a streaming
 * AudioTrack. The constructor builds the track, the ELD-profile decoder and, when the key provider
 * has both key and IV, an AES/CBC cipher. It picks 44100 Hz in that case and 48000 Hz otherwise,
 * then starts this thread itself. run() is the producer: it filters and orders packets by sequence
 * and advances writeIndex, while the output thread consumes from readIndex, and frameLock's
 * wait/notify couples the two. stopPlayback() ends the loop, after which run() closes the socket
 * and releases the track and the codec.
 */
package com.hpplay.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AacAudioPlayer extends Thread {
	String tag;
	/**
	 * Polled by both this loop and OutputFrameThread; only stopPlayback() sets it to true.
	 */
	boolean stopped;
	private Context context;
	private DatagramSocket socket;
	private AesKeyProvider keys;
	private SecretKeySpec aesKey;
	private Cipher cipher;
	MediaCodec decoder;

	/** 音频焦点监听 */
	private AudioManager.OnAudioFocusChangeListener focusListener;
	/** 音频管理器 */
	private AudioManager audioManager;

	/**
	 * Codec-specific data handed to the decoder as csd-0; each sample-rate branch of the
	 * constructor rewrites its third byte before use.
	 */
	private byte[] csdBytes;
	/**
	 * Sequence number of the packet just received, read big-endian from bytes 2 and 3 after
	 * dataIndex.
	 */
	private int sequence;
	/**
	 * Sequence of the last packet queued or skipped; the next packet must come after it on the
	 * 16-bit ring.
	 */
	private int previousSequence;
	private float maxVolume;
	private float minVolume;
	AudioTrack audioTrack;
	private AirPlaySession config;
	/**
	 * Starts at 65536 and is replaced by setLatency; in this class it is only stored and returned.
	 */
	private volatile long latency;
	/**
	 * Each slot has a 2048-byte payload buffer, and counter n maps to slot n % 512.
	 */
	AudioFrame[] frames;
	/**
	 * These are running counters, not slot numbers, and writeIndex - readIndex is the count of
	 * frames waiting to be decoded. Example: readIndex 510 and writeIndex 515 mean frames in slots
	 * 510, 511, 0, 1 and 2.
	 */
	int readIndex;
	int writeIndex;
	/**
	 * Fetched after decoder.start(); the output thread refreshes outputBuffers when the codec
	 * reports INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	/**
	 * Used as a plain monitor through synchronized, wait and notify, not through the Lock API.
	 */
	final Lock frameLock;
	/**
	 * The output thread sets this before it waits, and the receiver notifies only while it is
	 * true.
	 */
	boolean waitingForData;

	public AacAudioPlayer(DatagramSocket udpSocket, AesKeyProvider keys, Context context) {
		this.tag = "Audio";
		this.stopped = false;
		this.csdBytes = new byte[]{(byte) 248, (byte) 230, (byte) 64, (byte) 0};
		this.sequence = 0;
		this.previousSequence = 0;
		this.config = AirPlaySession.getInstance();
		this.latency = 65536L;
		this.readIndex = 0;
		this.writeIndex = 0;
		this.frameLock = new ReentrantLock();
		this.waitingForData = false;
		this.focusListener = new AudioPlayerFocusListener(this);
		this.context = context;

		this.socket = udpSocket;
		this.keys = keys;
		// Every slot is preallocated, so run() copies into existing arrays instead of allocating
		// per packet.
		this.frames = new AudioFrame[512];
		int i = 0;
		while (i < 512) {
			this.frames[i] = new AudioFrame();
			this.frames[i].raw = new byte[2048];
			this.frames[i].ready = false;
			this.frames[i].timestamp = 0L;
			i++;
		}

		MediaFormat mediaFormat = null;

		this.maxVolume = AudioTrack.getMaxVolume();
		this.minVolume = AudioTrack.getMinVolume();
		Logger.debug(this.tag, new StringBuilder("max = ").append(this.maxVolume).append(",").append(this.minVolume).toString());

		// With both key and IV present the stream is set up at 44100 Hz and a cipher is prepared;
		// otherwise it is set up at 48000 Hz without one.
		if (this.keys.getAesIv() != null && this.keys.getAesKey() != null) {
			try {
				int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				this.audioTrack.play();
				Logger.debug(this.tag, "AudioTrack Init OK!");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// 设置CSD序列
			this.csdBytes[2] = 80;
			// Any exception during cipher setup is only printed, so cipher can stay null.
			try {
				this.aesKey = new SecretKeySpec(this.keys.getAesKey(), "AES");
				this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
				IvParameterSpec ivParam = new IvParameterSpec(this.keys.getAesIv());
				this.cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParam);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			mediaFormat.setByteBuffer("csd-0",
					ByteBuffer.wrap(this.csdBytes, 0, this.csdBytes.length));
		} else {
			// 2.生成对应的AudioTrack对象和AudioFormat对象
			try {
				int bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				// AudioTrack不仅可以播放StreamType类型的声音文件(内存中,即装入播放),而且可以直接播放已经在驱动加载后的声音文件(流播放)
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				this.audioTrack.play();// 直接开启播放状态，然后边接收流边播

				Logger.debug(this.tag, "AudioTrack Init OK!");
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			// 设置CSD序列
			this.csdBytes[2] = 0x40;
			mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,48000, 2);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			mediaFormat.setByteBuffer("csd-0",ByteBuffer.wrap(this.csdBytes, 0, this.csdBytes.length));
		}

		// 3.初始化解码组件
		try {
			Log.e(this.tag, "**********MediaCodec  audio**********************");
			// Only IOException is caught; if creation fails, decoder and both buffer arrays stay
			// null.
			this.decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

			this.decoder.configure(mediaFormat, null, null, 0);

			this.decoder.start();
			// These arrays are valid only after start(), and the output thread indexes them with
			// the buffer indices it dequeues.
			this.inputBuffers = this.decoder.getInputBuffers();
			this.outputBuffers = this.decoder.getOutputBuffers();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// This thread starts before focus is requested below, so packets can arrive first.
		this.start();

		// Focus is requested only for one channel value, and stopPlayback abandons it under the
		// same check.
		if (AppConfig.channel.equals("letv")) {
			this.audioManager = (AudioManager) this.context.getSystemService(
					Context.AUDIO_SERVICE);
			// 请求音频焦点,AUDIOFOCUS_GAIN为请求长期的焦点
			this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	public final void run() {
		byte[] pktBuf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(pktBuf, pktBuf.length);

		// The consumer is started from inside run() and shares this object's ring, counters and
		// codec.
		new OutputFrameThread(this).start();

		while (!this.stopped)
			try {
				synchronized (this.socket) {
					if (this.socket != null) {
						// receive() shrinks the packet length to the last datagram's size, so full
						// capacity is restored before each call.
						packet.setLength(2048);
						this.socket.receive(packet);//阻塞接收消息

						int dataLength = packet.getLength();
						// Counts every datagram, including those filtered out below.
						this.config.receivedBytes += dataLength;

						byte type;
						// Only two packet kinds are taken, chosen by the low 7 bits of the second
						// byte; the 0x56 kind has 4 extra leading bytes, so its fields start at
						// dataIndex 4.
						if ((type = (byte) (pktBuf[1] & 0x7F)) == 0x60 || type == 0x56) {
							int dataIndex = 0;
							if (type == 0x56) {
								dataIndex = 4;
							}

							// Drops datagrams too short to hold the 12 bytes read before the
							// payload; for example, a 0x56 packet needs at least 16 bytes.
							if (dataLength < dataIndex + 12) {
								continue;
							}

							this.sequence = ((pktBuf[dataIndex + 2] & 255) << 8)
									+ (pktBuf[dataIndex + 3] & 255);
							// Keeps the first packet, then a packet only if its sequence comes after
							// the previous one on the 65536 ring (16-bit serial-number order), so
							// repeats and older packets are dropped. After 65535 comes 0.
							if (this.writeIndex == 0 || (short) (this.sequence - this.previousSequence) > 0) {
								// A payload of exactly these four bytes is not queued, but its
								// sequence still becomes previousSequence, so the next packet is
								// ordered after it.
								if (dataLength - 12 - dataIndex == 4 && pktBuf[dataIndex + 12] == 0 && pktBuf[dataIndex + 13] == 104
										&& pktBuf[dataIndex + 14] == 52 && pktBuf[dataIndex + 15] == 0) {
									this.previousSequence = this.sequence;
									continue;
								}
								// Payload length is the datagram size minus 12 and dataIndex, and
								// with a 2048-byte receive buffer it fits the 2048-byte slot.
								System.arraycopy(pktBuf, dataIndex + 12, this.frames[this.writeIndex % 512].raw, 0,
										dataLength - 12 - dataIndex);
								this.frames[this.writeIndex % 512].size = dataLength - 12 - dataIndex;
								this.frames[this.writeIndex % 512].ready = true;

								this.writeIndex++;

								// Wakes the output thread only when more than 10 frames are
								// pending, e.g. writeIndex 20 with readIndex 9. The output thread
								// waits once fewer than 5 remain, so it resumes with a backlog.
								if (this.writeIndex - this.readIndex > 10 && this.waitingForData) {
									synchronized (this.frameLock) {
										this.frameLock.notify();
									}
								}

								this.previousSequence = this.sequence;
							}
						}
					}
					continue;
				}
			} catch (SocketTimeoutException ex) {
				// A timeout only prints, and the loop receives again.
				ex.printStackTrace();
			} catch (ClosedByInterruptException ex) {
				ex.printStackTrace();
				break;
			} catch (IOException ex) {
				// Other I/O errors, including a closed socket, end the loop and fall through to
				// cleanup.
				break;
			}

		// Cleanup runs on this thread after the loop, and each release step ignores
		// IllegalStateException so the later steps still run.
		if (this.socket != null) {
			this.socket.close();
		}

		this.socket = null;

		if (this.audioTrack != null) {
			try {
				this.audioTrack.flush();
			} catch (IllegalStateException ex) {
			}

			try {
				this.audioTrack.stop();
			} catch (IllegalStateException ex) {
			}

			try {
				this.audioTrack.release();
			} catch (IllegalStateException ex) {
			}

			this.audioTrack = null;
		}

		if (this.decoder != null) {
			try {
				this.decoder.flush();
			} catch (IllegalStateException ex) {
			}

			try {
				this.decoder.stop();
			} catch (IllegalStateException ex) {
			}

			try {
				this.decoder.release();
			} catch (IllegalStateException ex) {
			}

			this.decoder = null;
		}

	}

	/**
	 * Sets the flag both loops check and interrupts this thread; the receive loop sees the flag
	 * once the pending receive returns or fails, and run() then frees resources.
	 */
	public final synchronized void stopPlayback() {
		this.stopped = true;
		if (AppConfig.channel.equals("letv")) {
			if (this.audioManager != null) {
				this.audioManager.abandonAudioFocus(this.focusListener);
			}
		}
		this.interrupt();
	}

	/**
	 * Truncates to a long: 1500.9 becomes 1500, which getLatency returns as 1500.0.
	 */
	public final void setLatency(double ntpTime) {
		Logger.debug(this.tag,new StringBuilder().append(ntpTime).toString());
		this.latency = (long) ntpTime;
	}

	public final double getLatency() {
		return this.latency;
	}
}
