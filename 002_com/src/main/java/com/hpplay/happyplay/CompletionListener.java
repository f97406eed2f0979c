/*
 * Forwards the player's completion callback to its connection's server. It reads the server's
 * playerSessionId and passes both getSocketBySession of that id and the id itself to sendStatus,
 * together with STOPPED, PlayerConstants.videoType and ENDED.
 */
package com.hpplay.happyplay;

import android.media.MediaPlayer;

/**
 * End of the local audio player that POST /play starts for an audioOnly body: the client is told
 * that the item stopped because it ended. The player itself is released by POST /stop or when the
 * connection closes.
 */
final class CompletionListener implements MediaPlayer.OnCompletionListener
{
	private final AirPlayConnection connection;

	CompletionListener(AirPlayConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public final void onCompletion(MediaPlayer player)
	{
		mainServer server = this.connection.server;
		Logger.debug("Server", "audio completed,session=" + server.playerSessionId);
		server.sendStatus(PlaybackState.STOPPED, PlayerConstants.videoType, PlaybackState.ENDED, server.getSocketBySession(server.playerSessionId), server.playerSessionId);
	}
}
