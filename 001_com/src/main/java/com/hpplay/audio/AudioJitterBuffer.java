/*
 * Reorders incoming audio packets by 16-bit sequence number into a 512-slot ring and hands decoded
 * frames to a reader thread. The producer calls putFrame (mode 0, integer samples from
 * BinaryPlistParser.decodeAudio) or putPcmPacket (mode 1, short PCM from the aaceld decoder). When
 * the source supplies both a key and an IV, each packet's whole AES-CBC blocks are decrypted
 * first. The consumer calls readData or readPcm, which block on the lock object's monitor while
 * the buffer is empty or uninitialised, and the put methods wake them once enough frames are
 * buffered. Read and write positions run over 0..65535 and map to slots with % 512. The first
 * packet after construction, reset or resync seeds both positions.
 */
package com.hpplay.audio;

import com.hpplay.codec.BinaryPlistParser;
import com.hpplay.happyplay.AppLog;
import com.hpplay.happyplay.PlayerState;
import com.hpplay.happyplay.aaceld;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioJitterBuffer {
	/**
	 * Sequence number seq lands in slot seq % 512, so frames 512 apart share a slot.
	 */
	private static final int BUFFER_FRAMES = 512;
	// Sequence numbers wrap at 16 bits
	private static final int BUFFER_PIECES = 65536;
	/**
	 * The constructor sets this to 100 for mode 0 and 20 for mode 1; it scales the readers'
	 * skip-ahead limit and the writers' wake-up threshold.
	 */
	private int maxDelay = 282;
	private final Lock lock = new ReentrantLock();
	private AudioFrame[] frames;
	private boolean initialized = false;
	private AudioSource source;
	/**
	 * Next sequence number to hand out; kept within 0..65535.
	 */
	private int readIndex;
	/**
	 * Next sequence number the writer expects; kept within 0..65535.
	 */
	private int writeIndex;
	/**
	 * Frames between read and write as last computed by a writer, used for the wake-up test.
	 */
	private int buffered;
	/**
	 * Frames between read and write as last computed by a reader, reported to the source.
	 */
	private int available;
	/**
	 * True only while a reader sits in lock.wait(); writers notify only when it is set.
	 */
	private boolean waiting = false;
	private SecretKeySpec aesKey;
	private Cipher cipher;
	private StreamReceiver listener;
	/**
	 * Holds one packet's plaintext (or copied bytes) before it is decoded.
	 */
	private byte[] cipherBuffer = new byte[2048];
	/**
	 * 0 selects int data frames and decodeAudio; 1 selects short pcm frames and the aaceld
	 * decoder.
	 */
	private int mode = 0;
	private boolean encrypted = true;

	private aaceld fdkDecoder;

	private PlayerState config = PlayerState.getInstance();
	private RandomAccessFile debugFile;
	private ByteBuffer debugBuffer;

	public AudioJitterBuffer(AudioSource source, StreamReceiver listener, int mode) {
		this.source = source;
		this.listener = listener;
		this.mode = mode;
		if (this.mode == 0) {
			maxDelay = 50 * 2;
			source.prepare();
			source.updateBufferLevel(1);

			// With pcmDump on, recreates filesDir/alac.pcm as world-readable and allocates the
			// byte buffer that putFrame fills for each dumped frame.
			if (config.pcmDump) {
				try {
					File pcm = new File(config.filesDir + "/alac.pcm");
					if (pcm.exists()) {
						pcm.delete();
					}
					pcm.createNewFile();
					pcm.setReadable(true, false);
					debugFile = new RandomAccessFile(pcm, "rw");
					debugBuffer = ByteBuffer.allocate(source.getFrameSize());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (this.mode == 1) {
			maxDelay = 10 * 2;
			source.prepare();
			this.fdkDecoder = source.aacDecoder;
		}

		// A missing key or IV turns decryption off; otherwise a single CBC cipher is initialised
		// here and reused for every packet.
		if ((source.getAesIv() == null) || (source.getAesKey() == null)) {
			encrypted = false;
		} else {
			encrypted = true;
			try {
				this.aesKey = new SecretKeySpec(source.getAesKey(), "AES");
				this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
				this.cipher
						.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(source.getAesIv()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Slots are preallocated: mode 0 gets int data arrays, any other mode short pcm arrays,
		// each getFrameSize long.
		this.frames = new AudioFrame[BUFFER_FRAMES];
		if (this.mode == 0) {
			for (int i = 0; i < BUFFER_FRAMES; ++i) {
				frames[i] = new AudioFrame();
				frames[i].data = new int[source.getFrameSize()];
			}
		} else {
			for (int i = 0; i < BUFFER_FRAMES; ++i) {
				frames[i] = new AudioFrame();
				frames[i].pcm = new short[source.getFrameSize()];
			}
		}
	}

	/**
	 * Clears every slot's ready flag and marks the buffer uninitialised, so the next put re-seeds
	 * both positions.
	 */
	public final void reset() {
		for (int i = 0; i < BUFFER_FRAMES; ++i) {
			frames[i].ready = false;
			initialized = false;
		}
	}

	public final void close() {
		if (debugFile != null) {
			try {
				debugFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (debugBuffer != null) {
				debugBuffer.clear();
			}
		}
	}

	public final boolean readPcm(short[] pcm) {
		// The write position is sampled before the lock is taken.
		int write = writeIndex;
		synchronized (lock) {
			// Distance is taken modulo 65536: read 65534 and write 3 gives 65536 - 65534 + 3 = 5.
			available = write - readIndex;
			if (available < 0) {
				available = BUFFER_PIECES - readIndex + write;
			}

			// The reader sleeps until a writer notifies it, then consumes the slot at readIndex
			// without recomputing the distance.
			if ((available <= 0) || (!initialized)) {
				try {
					waiting = true;
					lock.wait();
					waiting = false;
					int index = readIndex;
					readIndex++;
					if (readIndex >= BUFFER_PIECES) {
						readIndex = 0;
					}
					if (mode == 1) {
						if (!frames[(index % BUFFER_FRAMES)].ready) {
							return false;
						}
						frames[(index % BUFFER_FRAMES)].ready = false;
						System.arraycopy(frames[(index % BUFFER_FRAMES)].pcm, 0, pcm, 0,
								frames[(index % BUFFER_FRAMES)].pcm.length);
						return true;
					} else {
						if (!frames[(index % BUFFER_FRAMES)].ready) {
							return false;
						}
						frames[(index % BUFFER_FRAMES)].ready = false;
						System.arraycopy(frames[(index % BUFFER_FRAMES)].pcm, 0, pcm, 0,
								frames[(index % BUFFER_FRAMES)].pcm.length);
						return true;
					}

				} catch (InterruptedException e) {
					return false;
				}
			}
			// Too far behind: skip ahead close to the write position
			if (available >= maxDelay * 5) {
				// With maxDelay 20, a distance of 100 or more jumps close to the writer: write
				// 1000 moves read to 905; a negative result wraps by 65536.
				readIndex = writeIndex - maxDelay * 5 + 5;
				if (readIndex < 0) {
					readIndex += BUFFER_PIECES;
				}
			}

			int index = readIndex;
			readIndex += 1;
			if (readIndex >= BUFFER_PIECES) {
				readIndex = 0;
			}
			// Reports the distance measured before this read to the source.
			source.updateBufferLevel(available);
			if (mode == 1) {
				// An unfilled slot is still consumed, because readIndex has already advanced, so a
				// missing frame costs exactly one read.
				if (!frames[(index % BUFFER_FRAMES)].ready) {
					frames[(index % BUFFER_FRAMES)].ready = false;
					return false;
				}
				frames[(index % BUFFER_FRAMES)].ready = false;
				System.arraycopy(frames[(index % BUFFER_FRAMES)].pcm, 0, pcm, 0,
						frames[(index % BUFFER_FRAMES)].pcm.length);
				return true;
			} else {
				if (!frames[(index % BUFFER_FRAMES)].ready) {
					frames[(index % BUFFER_FRAMES)].ready = false;
					return false;
				}
				frames[(index % BUFFER_FRAMES)].ready = false;
				System.arraycopy(frames[(index % BUFFER_FRAMES)].pcm, 0, pcm, 0,
						frames[(index % BUFFER_FRAMES)].pcm.length);
				return true;
			}
		}
	}

	public final boolean readData(int[] outData) {
		int write = writeIndex;
		synchronized (lock) {
			// Same modulo-65536 distance as in readPcm.
			available = write - readIndex;
			if (available < 0) {
				available = BUFFER_PIECES - readIndex + write;
			}

			if ((available <= 0) || (!initialized)) {
				try {
					waiting = true;
					lock.wait();
					waiting = false;
					int index = readIndex;
					readIndex += 1;
					if (readIndex >= BUFFER_PIECES) {
						readIndex = 0;
					}
					if (!frames[(index % BUFFER_FRAMES)].ready) {
						return false;
					}
					frames[(index % BUFFER_FRAMES)].ready = false;
					System.arraycopy(frames[(index % BUFFER_FRAMES)].data, 0, outData, 0,
							frames[(index % BUFFER_FRAMES)].data.length);
					return true;
				} catch (InterruptedException e) {
					return false;
				}
			}

			// Too far behind: skip ahead close to the write position
			if (available >= maxDelay << 1) {
				// With maxDelay 100, a distance of 200 or more sets read to write - 190: write 50
				// gives -140, which wraps to 65396.
				readIndex = writeIndex - (maxDelay << 1) + 10;
				if (readIndex < 0) {
					readIndex += BUFFER_PIECES;
				}
			}
			int index = readIndex;
			readIndex += 1;
			if (readIndex >= BUFFER_PIECES) {
				readIndex = 0;
			}
			source.updateBufferLevel(available);
			// Copies a filled slot and clears its flag so it is not handed out twice after the
			// ring wraps.
			if (frames[(index % BUFFER_FRAMES)].ready) {
				frames[(index % BUFFER_FRAMES)].ready = false;
				System.arraycopy(frames[(index % BUFFER_FRAMES)].data, 0, outData, 0,
						frames[(index % BUFFER_FRAMES)].data.length);

				return true;
			}
			frames[(index % BUFFER_FRAMES)].ready = false;
			return false;
		}
	}

	/**
	 * The next put call re-seeds both positions from its sequence number.
	 */
	public final void resync() {
		if (initialized) {
			initialized = false;
		}
	}

	/**
	 * In-order packets advance write by one. A packet ahead of write (by the 16-bit wrapped
	 * distance) requests the gap write..seq-1 and moves write to seq+1. Packets at or behind write
	 * are still decoded into their slot, but neither position moves.
	 */
	public final void putFrame(int seq, byte[] data, int len) {
		synchronized (lock) {
			if (!initialized) {
				// The first packet defines both positions, so buffering starts at whatever
				// sequence number arrives first.
				writeIndex = (readIndex = seq);
				initialized = true;
			}
			if (seq == writeIndex) {
				decodeFrame(data, frames[(seq % BUFFER_FRAMES)].data, len);
				frames[(seq % BUFFER_FRAMES)].ready = true;
				writeIndex += 1;
			} else if ((short) (seq - writeIndex) > 0) {
				// Asks for the missing range: write 10 and seq 13 request 10..12.
				listener.requestRetransmit(writeIndex, seq - 1);
				decodeFrame(data, frames[(seq % BUFFER_FRAMES)].data, len);
				frames[(seq % BUFFER_FRAMES)].ready = true;
				AppLog.d("Music", "Lost packet with seq. numb.: " + writeIndex);
				writeIndex = (seq + 1);
			} else if (seq > readIndex) {
				decodeFrame(data, frames[(seq % BUFFER_FRAMES)].data, len);
				frames[(seq % BUFFER_FRAMES)].ready = true;
			} else {
				AppLog.i("Music", "Late packet with seq. numb.: " + seq);

				decodeFrame(data, frames[(seq % BUFFER_FRAMES)].data, len);
				frames[(seq % BUFFER_FRAMES)].ready = true;
			}
			// Appends the decoded samples of this packet's slot to the dump file as big-endian
			// ints.
			if ((config.pcmDump) && (debugFile != null)) {
				debugBuffer.clear();
				for (int i = 0; i < source.getFramesPerPacket(); i++) {
					debugBuffer.putInt(frames[(seq % BUFFER_FRAMES)].data[i]);
				}
				debugBuffer.position(0);
				try {
					debugFile.write(debugBuffer.array());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Same modulo-65536 distance as on the reader side.
			buffered = (writeIndex - readIndex);
			if (buffered < 0) {
				buffered = (BUFFER_PIECES - readIndex + writeIndex);
			}

			// In mode 0 the reader is woken once more than 100 / 5 = 20 frames are buffered.
			if ((waiting) && (buffered > maxDelay / 5)) {
				lock.notify();
			}
			// Only the exact value 65536 needs wrapping, because writeIndex grows by one or
			// becomes seq + 1 with seq at most 65535.
			if (writeIndex == BUFFER_PIECES) {
				writeIndex = 0;
			}
		}
	}

	public final long getTimestamp() {
		// Returns the timestamp stored by setTimestamp in the slot the reader will consume next.
		return frames[(readIndex % BUFFER_FRAMES)].timestamp;
	}

	public final boolean isWaiting() {
		return waiting;
	}

	/**
	 * Unlike putFrame, writeIndex simply follows the incoming sequence number: gaps are not
	 * requested again, and late packets can move it backwards.
	 */
	public final void putPcmPacket(int seq, byte[] data, int len) {
		int rc = 0;
		synchronized (lock) {
			if (!initialized) {
				writeIndex = (readIndex = seq);
				initialized = true;
			}

			writeIndex = seq;
			if (writeIndex >= BUFFER_PIECES) {
				writeIndex = 0;
			}
			rc = decodePcm(data, frames[(writeIndex % BUFFER_FRAMES)].pcm, len);
			// A negative decoder result leaves the slot not ready, so the reader will skip it.
			if (rc < 0) {
				AppLog.d("Music", "Audio Decode Error " + rc);
			} else {
				frames[(writeIndex % BUFFER_FRAMES)].ready = true;
			}

			buffered = (writeIndex - readIndex);
			if (buffered < 0) {
				buffered = (BUFFER_PIECES - readIndex + writeIndex);
			}

			// In mode 1 the reader is woken once more than 20 / 2 = 10 frames are buffered.
			if ((waiting) && (buffered > maxDelay / 2)) {
				lock.notify();
			}
		}
	}

	public final void setTimestamp(int seq, long timestamp) {
		frames[(seq % BUFFER_FRAMES)].timestamp = timestamp;
	}

	private int decodeFrame(byte[] buffer, int[] outBuf, int length) {
		if (encrypted) {
			int reminder = length % 16;
			int dataLen = 0;

			// Only whole AES blocks are decrypted; the trailing bytes are copied as-is
			dataLen = length / 16 << 4;
			if (dataLen > 0) {
				try {
					decryptBlocks(buffer, 0, dataLen, cipherBuffer, 0);
					// doFinal resets the cipher to its initial IV, so every packet is decrypted
					// from the same IV.
					cipher.doFinal();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < reminder; i++) {
				cipherBuffer[(dataLen + i)] = buffer[(dataLen + i)];
			}
		} else {
			System.arraycopy(buffer, 0, cipherBuffer, 0, length);
		}
		int final_length = 0;
		try {
			// The decoder reads the source's configuration and cipherBuffer and writes samples
			// into outBuf.
			final_length = BinaryPlistParser.decodeAudio(source.getDecoderConfig(), cipherBuffer, outBuf);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A decode that runs past an array yields a silent, zero-filled frame and a length of
			// 0.
			Arrays.fill(outBuf, 0);
			return 0;
		}
		// Checked only when assertions are enabled.
		assert (final_length == source.getFramesPerPacket() << 2);

		return final_length;
	}

	private int decodePcm(byte[] buffer, short[] outBuf, int length) {
		int final_length = 0;
		if (encrypted) {
			int reminder = length % 16;
			int dataLen = 0;

			// Only whole AES blocks are decrypted; the trailing bytes are copied as-is
			dataLen = length / 16 << 4;
			if (dataLen > 0) {
				try {
					decryptBlocks(buffer, 0, dataLen, cipherBuffer, 0);
					cipher.doFinal();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < reminder; i++) {
				cipherBuffer[(dataLen + i)] = buffer[(dataLen + i)];
			}
		} else {
			System.arraycopy(buffer, 0, cipherBuffer, 0, length);
		}
		// Passes the full packet length; the caller treats a negative result as a decode error.
		final_length = fdkDecoder.FdkDecodeAudio(outBuf, 0, cipherBuffer, length);
		return final_length;
	}

	/**
	 * Decrypts len bytes from the start of input into the start of outBuff; returns the bytes
	 * written, or -1 if update throws.
	 */
	private int decryptBlocks(byte[] input, int inputoffset, int len, byte[] outBuff, int outputOffset) {
		int cryptlen = 0;
		try {
			cryptlen = cipher.update(input, 0, len, outBuff, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return cryptlen;
	}
}
