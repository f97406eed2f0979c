/*
 * Reacts to audio focus changes for a PlaybackController: full gain restores its track to volume
 * 1.0, full loss mutes it, and transient gain or loss is only logged. It reads the controller's
 * tag and audioTrack fields directly.
 */
package com.hpplay.music;

import android.media.AudioManager;
import android.os.Build;

import com.hpplay.happyplay.Logger;

final class PlayerFocusListener implements AudioManager.OnAudioFocusChangeListener {
	private PlaybackController player;

	PlayerFocusListener(PlaybackController player) {
		this.player = player;
	}

	/**
	 * 获取音频焦点的相关回调方法
	 */
	public final void onAudioFocusChange(int focusChange){
		// Other focus codes, such as transient loss with ducking, match no case and are ignored.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			// \u77ed\u6682\u7684\u83b7\u5f97\u97f3\u9891\u8d44\u6e90
			Logger.debug(player.tag,"AUDIOFOCUS_GAIN_TRANSIENT");
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			// \u83b7\u5f97\u4e86audio focus.
			Logger.debug(player.tag,"AUDIOFOCUS_GAIN");
			// \u6062\u590d\u97f3\uff0c\u5982\u9759\u97f3/\u7f29\u5c0f
			if (player.audioTrack != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// setVolume exists from API 18, so older releases set both channels through
					// setStereoVolume.
					player.audioTrack.setVolume(1.0f);
				} else {
					player.audioTrack.setStereoVolume(1.0f, 1.0f);
				}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Logger.debug(player.tag,"AUDIOFOCUS_LOSS_TRANSIENT");
			break;
		case (AudioManager.AUDIOFOCUS_LOSS):
			// \u5931\u53bbaudio focus.
			Logger.debug(player.tag,"AUDIOFOCUS_LOSS");
			// \u7f29\u5c0f/\u9759\u97f3
			if (player.audioTrack != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Muting leaves the track playing at zero volume instead of pausing it.
					player.audioTrack.setVolume(0.0f);
				} else {
					player.audioTrack.setStereoVolume(0.0f, 0.0f);
				}
			break;
		}
	}
}
