/*
 * Serves the renderer's volume and mute queries and commands by reading and writing fields of the
 * shared dlnaRender and its audio manager. Query results go back through ValueHolder
 * out-parameters. The set calls also forward to the player under the fixed id
 * "dlna_with_no_session_id", but only when the current mediaType is video or audio.
 */
package com.hpplay.dlna;

import app.httpserver.ValueHolder;
import com.hpplay.happyplay.EventType;

public class DlnaRenderControl {
	final dlnaRender renderer;

	public void getMute(ValueHolder currentMute) {
		if (renderer.muted) {
			currentMute.value = true;
		} else {
			currentMute.value = false;
		}
	}

	public void getVolume(ValueHolder currentVolume) {
		int curVolume = renderer.audioManager
		.getStreamVolume(3);
		// the music stream is assumed to have 15 steps
		float vol = curVolume / 15.0f;
		// Scales the 0..15 step to a percentage and truncates it toward zero, so step 7 gives 7/15
		// = 0.467 and reports 46.
		currentVolume.value = ((char) ((int) (vol * 100.0F) & 0xFF));
	}

	public void getDeviceName(ValueHolder deviceName) {
		deviceName.value = renderer.deviceName;
	}

	public void setDeviceName(String deviceName) {
		renderer.deviceName = deviceName;
	}

	public void setMute(boolean mute) {
		renderer.muted = mute;
		renderer.audioManager.setStreamMute(3, renderer.muted);
		
		if (renderer.mediaType.equals(EventType.VIDEO)) {
			renderer.player.setMute("dlna_with_no_session_id", renderer.muted);
		}
		if (renderer.mediaType.equals(EventType.AUDIO)) {
			renderer.player.setMute("dlna_with_no_session_id", renderer.muted);
		}
	}

	public void setVolume(char desiredVolume) {
        renderer.setSystemVolume(desiredVolume);
		
		float percent = desiredVolume / 100.0f;
		// Maps the 0..100 percentage back to 15 player steps by truncation, so 50 gives 7.
		int value2 = (int) (15 * percent);
		
		if (renderer.mediaType.equals(EventType.VIDEO)) {
			renderer.player.setVolume("dlna_with_no_session_id", value2);
		} else if (renderer.mediaType.equals(EventType.AUDIO)) {
			renderer.player.setVolume("dlna_with_no_session_id", value2);
		}
	}
	
	DlnaRenderControl(dlnaRender render) {
		this.renderer = render;
	}
}
