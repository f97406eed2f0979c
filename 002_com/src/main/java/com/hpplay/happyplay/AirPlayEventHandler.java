/*
 * Reacts to playback events that the player reports for an AirPlay session. Each event updates
 * shared state on mainServer and its playbackService, then usually reports the status back over
 * the session's socket. Terminal statuses first stop the tick-111 timer, hide the big float window
 * and drop the session's pending playlist entry. After most sends the method polls statusAcked
 * every 25 ms for at most 21 polls, so one call can block its thread for roughly half a second.
 */
package com.hpplay.happyplay;

import com.hpplay.lelink.FloatWindows;

/*
 * OnAirPlayEventListener的实现
 */
final class AirPlayEventHandler implements OnAirPlayEventListener
{
	private mainServer server;

	AirPlayEventHandler(mainServer server)
	{
		this.server = server;
	}

	@Override
	public final void OnPostEvent(String sessionId,
			String status, String reason) {
		Logger.debug("Server", "AirPlay Post Event:" + status
				+ ",Session Id:" + sessionId
				+ ",Reason:" + reason);
		// STOPPED, ENDED and ERROR reset state here and then still reach a branch below: STOPPED
		// goes to its own branch, while ENDED and ERROR go to the final else.
		if (status.equalsIgnoreCase(PlaybackState.STOPPED)
				|| status.equalsIgnoreCase(PlaybackState.ENDED)
				|| status.equalsIgnoreCase(PlaybackState.ERROR)) {
			server.stopCount = 0;
			// Cancels the once-per-second 111 message that QrTimerHandler keeps rescheduling, so
			// the float-window countdown starts again from stopCount 0.
			server.stopHandler.removeMessages(111);
			FloatWindows.hideBigWindow(server.appContext);
			server.playbackService.videoPlayRequested = false;
			server.playbackService.isFirstVideo = false;
			server.playbackService.playerState = 0;
			server.playingUrl = "";
			// Only the first pending event whose sessionId equals the session id is removed.
			boolean found = false;
			int size = server.pendingEvents.size();
			for (int i = 0; i < size; i++) {
				if (server.pendingEvents.get(i).sessionId
						.equals(sessionId)) {
					Logger.info("Server", server.pendingEvents
							.get(i).uuid + " removed");
					server.pendingEvents.remove(i);
					found = true;
					break;
				}
			}

			// No matching entry means this session was already removed, so a repeated terminal
			// event ends here without updating status or replying.
			if (!found) {
				Logger.info("Server", sessionId + " has removed");
				return;
			}
		}

		if (status.equalsIgnoreCase(PlaybackState.PAUSED)) {
			server.playbackService.playerState = 4;
			server.setSessionStatus(sessionId, server.playbackService.playerState);
			// statusAcked is cleared before sending and polled afterwards; the loop gives up when
			// i reaches 21, after about 525 ms of sleeping.
			int i = 0;
			server.playbackService.statusAcked = false;
			server.sendPausedStatus(status, PlayerConstants.videoType,
					null, server.getSocketBySession(sessionId),
					sessionId);
			while (!server.playbackService.statusAcked) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if (i > 20)
					break;
			}
		} else if (status.equalsIgnoreCase(PlaybackState.PLAYING)) {
			server.playerSessionId = sessionId;
			// The start offset is set once per item, only while it is still 0 and the duration is
			// known: startTime times duration divided by 1000, so a duration of 120000 gives 120
			// times startTime.
			if (server.playbackService.startOffset == 0
					&& server.playbackService.controlChannel
					.getDuration(sessionId) > 0) {
				server.playbackService.startOffset = server.playbackService.startTime
						* server.playbackService.controlChannel
						.getDuration(sessionId) / 1000.0F;
			}
			server.playbackService.playerState = 3;
			server.setSessionStatus(sessionId, server.playbackService.playerState);
			Logger.debug("Server", "Duration:"
					+ server.playbackService.controlChannel
					.getDuration(sessionId) + ",Position:"
					+ server.playbackService.controlChannel
					.getCurrentPosition(sessionId));
			int i = 0;
			server.playbackService.statusAcked = false;
			server.sendPlayStatus(status, PlayerConstants.videoType,
					null, server.getSocketBySession(sessionId),
					sessionId);
			while (!server.playbackService.statusAcked) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if (i > 20)
					break;
			}

		} else if (status.equalsIgnoreCase(PlaybackState.LOADING)) {
			server.playerSessionId = sessionId;
			server.playbackService.playerState = 1;
			// The session counts as its first video only when getSessionPlayerType returns 0.
			if (server.getSessionPlayerType(sessionId) == 0)
				server.playbackService.isFirstVideo = true;
			else
				server.playbackService.isFirstVideo = false;
			server.setSessionStatus(sessionId, server.playbackService.playerState);
			// LOADING is reported without waiting for an acknowledgement.
			server.sendLoadingStatus(status, PlayerConstants.videoType,
					null,
					server.getSocketBySession(sessionId),
					sessionId);
		} else if (status.equalsIgnoreCase(PlaybackState.STOPPED)) {
			// For STOPPED only the reason code is stored as the session's status. No status is sent
			// to the AirPlay client.
			if (reason != null) {
				if (reason.equalsIgnoreCase(PlaybackState.STOPPED)) {
					server.setSessionStatus(sessionId, 2);
				} else if (reason
						.equalsIgnoreCase(PlaybackState.ENDED)) {
					server.setSessionStatus(sessionId, 5);
				} else if (reason
						.equalsIgnoreCase(PlaybackState.ERROR)) {
					server.setSessionStatus(sessionId, -1);
				}
			}
			Logger.debug("Server","Ignore The Stop Message...>>>>>>>>>>>>>>>");
		} else {
			// Any other status, including ENDED and ERROR from above, is forwarded with its
			// reason, unless the reason is STOPPED; that case ends the call without a reply.
			if (reason != null) {
				if (reason.equalsIgnoreCase(PlaybackState.STOPPED)) {
					Logger.debug("Server","Ignore The Stop Message...");
					return;
				}
			}
			int i = 0;
			server.playbackService.statusAcked = false;
			Logger.debug("Server",">>>>>>>>>>>>>>>>.>>>>>>>>>>>>>>>");
			server.sendStatus(status, PlayerConstants.videoType,
					reason,
					server.getSocketBySession(sessionId),
					sessionId);
			while (!server.playbackService.statusAcked) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if (i > 20)
					break;
			}
		}
	}
}
