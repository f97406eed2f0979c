/*
 * Receives player events through OnPostEvent and passes them to mainServer. A terminal status
 * first clears config.itemActive, loading and playbackCode, and removes the matching playlist
 * entry. Each status then sets playbackCode and sends a numeric code through access$200: 4 paused,
 * 3 playing, 1 loading, and 2, 5 or -1 for a stop, depending on the reason. Playing sends its
 * status through access$500 and returns. The others end with an access$600 status change unless
 * the reason is STOPPED.
 */
package com.hpplay.happyplay;

final class ServerPlaybackListener implements OnAirPlayEventListener {
    private mainServer server;

    ServerPlaybackListener(mainServer server) {
        this.server = server;
    }

    @Override
    public final void OnPostEvent(String sessionId, String status, String reason) {
        // Terminal states clear the active item and drop the playlist entry whose album equals the
        // session id, then fall through to the branches below.
        if ((status.equalsIgnoreCase(PlaybackState.STOPPED)) || (status.equalsIgnoreCase(PlaybackState.ENDED)) || (status.equalsIgnoreCase(PlaybackState.ERROR))) {
            this.server.config.itemActive = false;
            this.server.config.loading = false;
            this.server.config.playbackCode = 0;
            boolean b = false;
            int size = this.server.clientList.size();
            for (int i = 0; i < size; i++) {
                if (((PlaylistItem) this.server.clientList.get(i)).album.equals(sessionId)) {
                    Logger.info("Server", new StringBuilder(String.valueOf(((PlaylistItem) this.server.clientList.get(i)).coverUrl)).append(" removed").toString());
                    this.server.clientList.remove(i);
                    b = true;
                    break;
                }
            }

            // If no playlist entry matched, the method returns without sending anything, so a
            // second terminal event for a session already removed is only logged.
            if (b == false) {
                Logger.info("Server", new StringBuilder(String.valueOf(sessionId)).append(" has removed").toString());
                return;
            }
        }
        if (status.equalsIgnoreCase(PlaybackState.PAUSED)) {
            this.server.config.playbackCode = 4;
            mainServer.access$200(this.server, sessionId, 4);
        } else {
            if (status.equalsIgnoreCase(PlaybackState.PLAYING)) {
                this.server.sessionId = sessionId;

                // Computes the seek position only while it is still zero and the player reports a
                // duration: durationSec × getDuration / 1000. For example, 2 and 90000 give 180.0.
                if ((this.server.config.seekPosition == 0.0F) && (this.server.config.player.getDuration(sessionId) > 0)) {
                    this.server.config.seekPosition = (this.server.config.durationSec * this.server.config.player.getDuration(sessionId) / 1000.0F);
                }
                this.server.config.playbackCode = 3;
                mainServer.access$200(this.server, sessionId, 3);
                // The playing status is forwarded only while the duration divided by 1000, minus
                // seekPosition, is at least zero. For example, 90000 with seek 180 gives -90, so
                // nothing is sent.
                if ((this.server.config.player.getDuration(sessionId) / 1000 - this.server.config.seekPosition >= 0.0F)) {
                    mainServer.access$500(this.server, status, EventType.STATUS_CHANGE, null, this.server.getSessionClient(sessionId), sessionId);
                }
                return;
            }
            if (status.equalsIgnoreCase(PlaybackState.LOADING)) {
                this.server.sessionId = sessionId;
                this.server.config.playbackCode = 1;
                this.server.config.loading = true;
                mainServer.access$200(this.server, sessionId, 1);
            } else if ((status.equalsIgnoreCase(PlaybackState.STOPPED)) && (reason != null)) {
                if (reason.equalsIgnoreCase(PlaybackState.STOPPED)) {
                    mainServer.access$200(this.server, sessionId, 2);
                } else if (reason.equalsIgnoreCase(PlaybackState.ENDED)) {
                    mainServer.access$200(this.server, sessionId, 5);
                } else {
                    if (reason.equalsIgnoreCase(PlaybackState.ERROR)) {
                        mainServer.access$200(this.server, sessionId, -1);
                    }
                }
            }
        }

        // When the reason is STOPPED, no access$600 event goes out. Every other status that
        // reaches here, including paused and loading, is forwarded with its reason.
        if ((reason != null) && (reason.equalsIgnoreCase(PlaybackState.STOPPED))) {
            Logger.debug("Server", "Ignore The Stop Message...");
            return;
        }
        mainServer.access$600(this.server, status, EventType.STATUS_CHANGE, reason, this.server.getSessionClient(sessionId), sessionId);
    }
}
