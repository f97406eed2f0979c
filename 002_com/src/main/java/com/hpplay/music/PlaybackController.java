/*
 * Runs as its own thread. The constructor opens a streaming 16-bit stereo AudioTrack at the
 * stream's rate and, on letv, takes music focus; run copies frames from the AudioJitterBuffer to
 * the track until shutdown, then releases the track and the focus. getPosition adds the frames
 * written to the last set position.
 */
package com.hpplay.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;

/**
 * Reads decoded frames from the jitter buffer and writes them to an AudioTrack on the music
 * stream until shutdown. A lost frame is skipped, so the track only gets decoded PCM.
 */
public final class PlaybackController extends Thread {
	String tag;
	AudioTrack audioTrack;
	private AesKeyProvider source;
	private AudioJitterBuffer buffer;
	private int mode;
	private volatile boolean stopped;
	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	/** Seconds at the last setPosition, and the frames written since then. */
	private double position;
	private long framesWritten;

	public PlaybackController(AesKeyProvider source, AudioJitterBuffer buffer, int mode) {
		this.tag = "Music";
		this.source = source;
		this.buffer = buffer;
		this.mode = mode;
		this.stopped = false;
		this.focusListener = new PlayerFocusListener(this);
		try {
			// If the constructor throws, audioTrack stays null, and run then reads frames but
			// writes none.
			int bufSize = AudioTrack.getMinBufferSize(source.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, source.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			this.audioTrack.play();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Focus is requested on the letv channel only, as the AAC player does.
		Context context = AirPlaySession.getInstance().context;
		if (AppConfig.channel.equals("letv") && context != null) {
			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	public final void run() {
		short[] pcm = new short[this.source.getFrameSize()];
		// write takes samples per channel times channels, e.g. 352 x 2 = 704 shorts per packet,
		// taken from the start of pcm.
		int samples = this.source.getSampleCount() * this.source.channels;
		Logger.debug(this.tag, "playback start, mode " + this.mode);
		while (!this.stopped) {
			// readFrame blocks until the buffer is filled; shutdown's interrupt ends the wait.
			if (!this.buffer.readFrame(pcm) || this.audioTrack == null) {
				continue;
			}
			try {
				this.audioTrack.write(pcm, 0, samples);
				// Counts samples per channel, the unit that getPosition divides by the sample
				// rate.
				this.framesWritten += this.source.getSampleCount();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (this.audioTrack != null) {
			// Stop failures are ignored so that release still runs.
			try {
				this.audioTrack.flush();
				this.audioTrack.stop();
			} catch (IllegalStateException e) {
			}
			this.audioTrack.release();
			this.audioTrack = null;
		}
		if (this.audioManager != null) {
			this.audioManager.abandonAudioFocus(this.focusListener);
		}
		Logger.debug(this.tag, "playback end");
	}

	public final void shutdown() {
		this.stopped = true;
		this.interrupt();
	}

	/** Drops what the track holds, for FLUSH. */
	public final void flush() {
		// A local copy is used because run may release and null the field at the same time.
		AudioTrack track = this.audioTrack;
		if (track != null) {
			try {
				// The track is paused first because AudioTrack.flush only discards data while the
				// track is paused or stopped.
				track.pause();
				track.flush();
				track.play();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public final void setPosition(double seconds) {
		this.position = seconds;
		this.framesWritten = 0;
	}

	public final double getPosition() {
		// E.g. after setPosition(10.0), 125 packets of 352 samples at 44100 Hz add 44000/44100 s,
		// giving about 10.998.
		return this.position + (double) this.framesWritten / this.source.sampleRate;
	}
}
