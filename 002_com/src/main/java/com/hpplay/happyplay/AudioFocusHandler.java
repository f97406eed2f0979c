/*
 * Mutes the audio-cast player on a permanent focus loss and restores full volume when focus
 * returns, but only while playbackService.audioCast is set and audioPlayer exists; transient
 * losses and ducking change nothing.
 */
package com.hpplay.happyplay;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

/*
 * 当发生音频焦点变化时的响应处理
 */
final class AudioFocusHandler implements OnAudioFocusChangeListener
{
	private mainServer server;

	AudioFocusHandler(mainServer server)
	{
		this.server = server;
	}


	public final void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				if (server.playbackService.audioCast && server.audioPlayer != null) {
					server.audioPlayer.setVolume(0f, 0f);
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if (server.playbackService.audioCast && server.audioPlayer != null) {
					server.audioPlayer.setVolume(1f, 1f);
				}
				break;
		}
	}
}
