/*
 * Holds per-stream audio settings with ALAC-style defaults, which RTSPResponder overwrites while
 * parsing, and derives the PCM frame size from them. The AES key is recovered from its encrypted
 * form through the shared aaceld native instance, which also serves as the stream's decoder.
 */
package com.hpplay.music;

import com.hpplay.happyplay.aaceld;

/**
 * Parameters of one RAOP stream, filled from ANNOUNCE and SETUP: the codec (type 0 ALAC, type 1
 * AAC), samples per packet, rate and channels, the AES key and IV, and the sender's control and
 * timing ports. The jitter buffer takes its decoder from here.
 */
public final class AesKeyProvider {
	aaceld decoder;
	int type = 0;
	/**
	 * The defaults describe a 352-sample, 44.1 kHz stereo stream; an ANNOUNCE without usable fmtp
	 * keeps them.
	 */
	int sampleCount = 352;
	int sampleRate = 44100;
	int channels = 2;
	int controlPort = 0;
	int timingPort = 0;
	int bufferedFrames = 0;
	private byte[] aesKey = null;
	private byte[] aesIv = null;

	public AesKeyProvider() {
		this.decoder = aaceld.getInstance();
	}

	/**
	 * The sender encrypts the AES key for the device's private key, which only the native library
	 * holds. Its answer is used as it comes: without a 16-byte key the stream counts as
	 * unencrypted.
	 */
	final void setKeyMaterial(byte[] encryptedKey, byte[] iv) {
		this.aesIv = iv;
		// The old key is cleared first, so a later ANNOUNCE without usable key material leaves the
		// stream unencrypted instead of keeping the previous key.
		this.aesKey = null;
		if (encryptedKey == null || iv == null) {
			return;
		}
		// The output buffer matches the input length, and keyLength receives how many bytes were
		// written.
		byte[] key = new byte[encryptedKey.length];
		int[] keyLength = new int[1];
		if (this.decoder.FdkDecodeAudioFun11(encryptedKey, encryptedKey.length, key, keyLength) >= 0
				&& keyLength[0] == 16) {
			this.aesKey = new byte[16];
			System.arraycopy(key, 0, this.aesKey, 0, 16);
		}
	}

	public final byte[] getAesKey() {
		return this.aesKey;
	}

	public final byte[] getAesIv() {
		return this.aesIv;
	}

	/**
	 * ALAC keeps one decoder state per stream; the AAC decoder is set up by the AudioSession.
	 */
	public final void initDecoder() {
		if (this.type == 0) {
			this.decoder.alacInit();
		}
	}

	public final void setBufferedFrames(int frames) {
		this.bufferedFrames = frames;
	}

	/**
	 * Bytes of 16-bit PCM in one packet, e.g. 352 stereo samples give 1408. Each slot of the
	 * jitter buffer holds this many shorts, so the decoder always has room.
	 */
	public final int getFrameSize() {
		return this.sampleCount * this.channels * 2;
	}

	/** Samples per channel in one packet (ALAC fmtp frames per packet, or the AAC frame length). */
	public final int getSampleCount() {
		return this.sampleCount;
	}

	public final int getControlPort() {
		return this.controlPort;
	}

	public final int getTimingPort() {
		return this.timingPort;
	}
}
