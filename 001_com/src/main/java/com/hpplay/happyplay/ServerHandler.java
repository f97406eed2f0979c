/*
 * Handles messages posted to mainServer and runs them on this handler's looper thread. Codes 1 and
 * 2 deal with a mirroring timeout or stop, codes 4 and 6 show localized warnings, and code 5 turns
 * the server's current playback state into events for the client. For code 5 it reads sessionId,
 * sessionUuid, playStatus and playReason from the server, sends a numeric state through access$200
 * and status changes through access$600, and can move the playlist (clientList) on to the next
 * item. When the state is terminal, it sends a fixed series of events; after each one it polls
 * config.callbackDone, so this thread blocks while the events go out.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Locale;

final class ServerHandler extends Handler {
    private mainServer server;

    ServerHandler(mainServer server) {
        this.server = server;
    }

    public final void handleMessage(Message paramMessage) {
        // Any code other than 1, 2, 4, 5 and 6 falls through to default and does nothing.
        switch (paramMessage.what) {
            case 1: {
                Logger.error("Server", "Mirror Session Read Data Time Out!");
                return;
            }
            case 2: {
                // Sends two broadcasts in order: MIRROR_STOP, then SCREEN_MIRROR_STATUS with
                // STATUS set to false.
                Intent localIntent = new Intent("com.hpplaysdk.happyplay.MIRROR_STOP");
                this.server.sendBroadcast(localIntent);

                Intent localObject = new Intent("com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS");
                Bundle bundle = new Bundle();
                bundle.putBoolean("STATUS", false);
                localObject.putExtras(bundle);
                this.server.sendBroadcast(localObject);
                return;
            }
            case 4: {
                // The country of the default locale picks the language: Chinese text for CN and
                // for TW, English for every other country.
                String str1 = Locale.getDefault().getCountry();
                if (str1.equals("CN")) {

                    Toast.makeText(this.server, "暂不支持4K显示模式。。。", Toast.LENGTH_LONG).show();

                } else if (str1.equals("TW")) {

                    Toast.makeText(this.server, "暫不支持4K顯示模式。。。", Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(this.server, "4K Mode Not Support!", Toast.LENGTH_LONG).show();
                }

                Logger.error("Server", "4K Mode Not Support!!!");
                return;
            }
            case 5: {
                Logger.debug("Server", "mPlayerSessionId=" + this.server.sessionId + "\nmCurrentSessionId=" + this.server.sessionUuid + "\n" + this.server.playStatus + "\n" + this.server.playReason);

                // Maps the reason to a state code: STOPPED gives 2, ENDED 5 and ERROR -1. Any
                // other reason sends no code. ServerPlaybackListener uses the same mapping.
                if (this.server.playReason != null) {
                    if (this.server.playReason.equalsIgnoreCase(PlaybackState.STOPPED)) {
                        mainServer.access$200(this.server, this.server.sessionId, 2);
                    } else if (this.server.playReason.equalsIgnoreCase(PlaybackState.ENDED)) {
                        mainServer.access$200(this.server, this.server.sessionId, 5);
                    } else {
                        if (this.server.playReason.equalsIgnoreCase(PlaybackState.ERROR)) {
                            mainServer.access$200(this.server, this.server.sessionId, -1);
                        }
                    }
                }

                // Tries to move to the next item only when the current uuid matches the playing
                // session and the status begins with "stopped". This is a prefix test, so any
                // status starting with "stopped" passes. Both fields must not be null.
                if ((this.server.sessionUuid.equalsIgnoreCase(this.server.sessionId)) && (this.server.playStatus.startsWith("stopped"))) {
                    int i;
                    for (i = 0; i < this.server.sessions.size(); i++) {
                        if (((ClientSession) this.server.sessions.get(i)).host.equals(this.server.sessionId)) {
                            this.server.sessions.get(i);
                            break;
                        }

                    }
                    // Removes only the first entry whose album equals the session id; the break
                    // stops the loop before the shifted indices could be read against the old
                    // size.
                    int size = this.server.clientList.size();
                    for (i = 0; i < size; i++) {
                        if (((PlaylistItem) this.server.clientList.get(i)).album.equals(this.server.sessionId)) {
                            Logger.info("Server", new StringBuilder(String.valueOf(((PlaylistItem) this.server.clientList.get(i)).coverUrl)).append(" removed").toString());
                            this.server.clientList.remove(i);
                            break;
                        }
                    }
                    // If entries remain, the head of the list (index 0) plays next: its title,
                    // duration and artist are copied, elapsed time and seek position reset, and
                    // its album becomes sessionUuid. That value is what setVideoUrl and play
                    // receive.
                    int k = this.server.clientList.size();
                    if (k > 0) {
                        Logger.debug("Server", "next playlist item played");
                        try {
                            try {
                                this.server.config.title = ((PlaylistItem) this.server.clientList.get(0)).title;
                                this.server.config.durationSec = ((PlaylistItem) this.server.clientList.get(0)).durationSec;
                                this.server.config.artist = ((PlaylistItem) this.server.clientList.get(0)).artist;
                                this.server.config.elapsed = 0;
                                this.server.config.seekPosition = 0.0F;
                                this.server.sessionUuid = ((PlaylistItem) this.server.clientList.get(0)).album;
                            } catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
                                mainServer.access$600(this.server, this.server.playStatus, EventType.STATUS_CHANGE, this.server.playReason, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);

                                return;
                            }
                            // The return after play skips all the status reporting below, because
                            // the next item has already taken over.
                            this.server.config.itemActive = true;
                            this.server.config.player.setVideoUrl(this.server.sessionUuid, this.server.config.title, this.server.config.durationSec, "AIRPLAY", "", this.server.eventListener);
                            this.server.config.player.play(this.server.sessionUuid);
                            return;
                        } catch (NullPointerException localNullPointerException) {
                            localNullPointerException.printStackTrace();
                        }
                    }
                }
                // A status change with no reason goes out unless the reason is ENDED; in that case
                // the status is sent later, reason attached, as the third event of the ENDED
                // series.
                if (this.server.playReason == null) {
                    mainServer.access$600(this.server, this.server.playStatus, EventType.STATUS_CHANGE, null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);

                } else if (!this.server.playReason.equalsIgnoreCase(PlaybackState.ENDED)) {
                    mainServer.access$600(this.server, this.server.playStatus, EventType.STATUS_CHANGE, null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);

                }

                // Only STOPPED, ENDED and ERROR statuses continue past this point. The test uses
                // case-sensitive equals, unlike the case-insensitive comparisons above. A terminal
                // status clears itemActive, playbackCode and loading.
                if ((!this.server.playStatus.equals(PlaybackState.STOPPED)) && (!this.server.playStatus.equals(PlaybackState.ENDED)) && (!this.server.playStatus.equals(PlaybackState.ERROR))) {
                    return;
                } else {

                    this.server.config.itemActive = false;
                    this.server.config.playbackCode = 0;
                    this.server.config.loading = false;
                    if (this.server.playReason != null) {
                        // Each event waits up to 21 x 25 ms for the client callback before the next one is sent
                        if (this.server.playReason.equalsIgnoreCase(PlaybackState.ENDED)) {
                            int i = 0;
                            // callbackDone is cleared before each send, so a true value left by
                            // the previous event cannot end this wait early.
                            this.server.config.callbackDone = false;
                            mainServer.access$600(this.server, PlaybackState.LOADING, EventType.STATUS_CHANGE, null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException3) {
                                    localInterruptedException3.printStackTrace();
                                }
                                if (++i <= 20) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            int j = 0;
                            this.server.config.callbackDone = false;
                            // itemPlayedToEnd and itemRemoved carry the session's item;
                            // currentItemChanged passes null as the item.
                            mainServer.access$1400(this.server, "itemPlayedToEnd", this.server.getSessionItem(this.server.sessionId), this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException2) {
                                    localInterruptedException2.printStackTrace();
                                }
                                if (++j <= 20) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            int m = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$600(this.server, this.server.playStatus, EventType.STATUS_CHANGE, this.server.playReason, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException1) {
                                    localInterruptedException1.printStackTrace();
                                }
                                if (++m <= 20) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            int n = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1500(this.server, "itemRemoved", this.server.getSessionItem(this.server.sessionId), this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++n <= 20) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            int i1 = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1400(this.server, "currentItemChanged", null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            // This is the same bounded wait written as a while loop; it also gives
                            // up after 21 sleeps.
                            while (!this.server.config.callbackDone) {
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++i1 <= 20) {
                                    continue;
                                } else {
                                    break;
                                }

                            }
                            return;
                        }

                        // ERROR sends only itemRemoved and then currentItemChanged, which blocks
                        // for at most 2 × 525 = 1050 ms.
                        if (this.server.playReason.equalsIgnoreCase(PlaybackState.ERROR)) {
                            int i2 = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1500(this.server, "itemRemoved", this.server.getSessionItem(this.server.sessionId), this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++i2 <= 20) {
                                    continue;
                                } else {
                                    break;
                                }

                            }

                            int i3 = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1400(this.server, "currentItemChanged", null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            while (!this.server.config.callbackDone) {
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++i3 <= 20) {
                                    continue;
                                } else {
                                    break;
                                }

                            }
                            return;
                        }
                        // STOPPED sends the same two events in the opposite order,
                        // currentItemChanged first and itemRemoved second.
                        if (this.server.playReason.equalsIgnoreCase(PlaybackState.STOPPED)) {
                            int i4 = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1400(this.server, "currentItemChanged", null, this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            for (; ; ) {
                                if (this.server.config.callbackDone) {
                                    break;
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++i4 <= 20) {
                                    continue;
                                } else {
                                    break;
                                }

                            }

                            int i5 = 0;
                            this.server.config.callbackDone = false;
                            mainServer.access$1500(this.server, "itemRemoved", this.server.getSessionItem(this.server.sessionId), this.server.getSessionClient(this.server.sessionId), this.server.sessionId);
                            while (!this.server.config.callbackDone) {
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException localInterruptedException) {
                                    localInterruptedException.printStackTrace();
                                }
                                if (++i5 <= 20) {
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // A terminal status whose reason is none of the three names gets its flags reset
                // but no further events.
                break;
            }
            case 6: {
                // Chooses the language by country, as case 4 does.
                Locale localLocale = Locale.getDefault();
                String str2 = localLocale.getCountry();
                if (str2.equals("CN")) {
                    Toast.makeText(this.server, "亲，您慢点儿。。。", Toast.LENGTH_LONG).show();
                } else if (str2.equals("TW")) {
                    Toast.makeText(this.server, "親，您慢點儿。。。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.server, "The operation is too fast!", Toast.LENGTH_LONG).show();

                }

                Logger.error("Server", "I am tired,you know!!!");
                return;
            }
            default:
                break;
        }
    }
}
