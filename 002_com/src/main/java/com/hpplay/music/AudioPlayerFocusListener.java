/*
 * Mutes or restores the AacAudioPlayer's track as audio focus is lost or gained; the player passes
 * this listener both when it requests focus and when it abandons it.
 */
package com.hpplay.music;

import android.media.AudioManager;
import android.os.Build;

final class AudioPlayerFocusListener implements AudioManager.OnAudioFocusChangeListener{
	private AacAudioPlayer player;

	AudioPlayerFocusListener(AacAudioPlayer player) {
		this.player = player;
	}

	/**
	 * 获取音频焦点的相关回调方法
	 */
	public final void onAudioFocusChange(int focusChange){
		// Only full gain and full loss change the volume; transient changes match no case and have
		// no effect.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// \u83b7\u5f97\u4e86audio focus.
			// \u6062\u590d\u97f3\uff0c\u5982\u9759\u97f3/\u7f29\u5c0f
			if (this.player.audioTrack != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// setVolume exists from API 18, so older releases set both channels through
					// setStereoVolume.
					this.player.audioTrack.setVolume(1.0f);
				} else {
					this.player.audioTrack.setStereoVolume(1.0f, 1.0f);
				}
			break;
		case (AudioManager.AUDIOFOCUS_LOSS):
			// \u5931\u53bbaudio focus.
			// \u7f29\u5c0f/\u9759\u97f3
			if (this.player.audioTrack != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					this.player.audioTrack.setVolume(0.0f);
				} else {
					this.player.audioTrack.setStereoVolume(0.0f, 0.0f);
				}
			break;
		}
	}
}
