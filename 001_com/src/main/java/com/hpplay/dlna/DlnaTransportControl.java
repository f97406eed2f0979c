/*
 * Handles transport requests for the renderer. Queries fill ValueHolder out-parameters from the
 * shared dlnaRender, and commands drive its player and update its transportState string.
 * setAVTransportUri must run first: it stores and unescapes the URI and metadata, fills mediaState
 * from the DIDL metadata and picks a mediaType. It then waits for busy playback to stop and starts
 * video or audio (TRANSITIONING) or shows an image (PLAYING). play, pause, seek and stop act only
 * on that stored media, and stop clears the URI, so play does nothing until a new URI is set.
 */
package com.hpplay.dlna;

import android.content.Intent;
import android.net.Uri;

import app.httpserver.ValueHolder;
import app.httpserver.XmlUtils;
import com.hpplay.didl.DidlParser;
import com.hpplay.happyplay.AppLog;
import com.hpplay.happyplay.EventType;
import com.tencent.stat.StatService;

import java.util.Properties;

public class DlnaTransportControl {
	/**
	 * Holds the only state these methods use; every call reads and mutates its fields directly.
	 */
	final dlnaRender renderer;

	/**
	 * Lists the actions allowed in the current state as a comma-separated string; for any state
	 * not named here, the holder is left unchanged.
	 */
	public void getCurrentTransportActions(ValueHolder currentTransportActions) {
		if (renderer.transportState.equals("STOPPED")
				|| renderer.transportState.equals("NO_MEDIA_PRESENT")) {
			currentTransportActions.value = "Play";
		} else if (renderer.transportState.equals("PAUSED_PLAYBACK")) {
			currentTransportActions.value = "Stop,Seek,Play,Pause";
		} else if (renderer.transportState.equals("PLAYING")) {
			currentTransportActions.value = "Stop,Pause,Seek,Play";
		} else if (renderer.transportState.equals("TRANSITIONING")) {
			currentTransportActions.value = "Stop,Play,Pause,Seek";
		}
	}

	public void getStorageMedia(ValueHolder possibleStorageMedia,
			ValueHolder recordMedium, ValueHolder possibleRecordMedia) {
		possibleStorageMedia.value = "Network,Playlist";
		recordMedium.value = "NOT_IMPLEMENTED";
		possibleRecordMedia.value = "NOT_IMPLEMENTED";
	}

	/**
	 * Reports a track only when a URI is set, with duration taken from the player. The position
	 * and count fields here are always fixed strings; getPlaybackProgress reports the live
	 * position.
	 */
	public void getPositionInfo(ValueHolder track,
			ValueHolder trackDuration, ValueHolder trackMetaData,
			ValueHolder trackURI, ValueHolder relTime, ValueHolder absTime,
			ValueHolder relCount, ValueHolder absCount, ValueHolder trackSource) {
		if (renderer.currentUri.equals("")
				|| renderer.transportState.equals("NOT_IMPLEMENTED")) {
			track.value = 0L;
			trackDuration.value = "00:00:00";
			trackMetaData.value = "NOT_IMPLEMENTED";
			trackURI.value = "NOT_IMPLEMENTED";
		} else {
			track.value = 1L;
			// Integer division turns player milliseconds into whole seconds before formatting, so
			// 125400 ms becomes 125.
			trackDuration.value = renderer.formatTime(renderer.player
					.getDuration("dlna_with_no_session_id")/1000);
			trackMetaData.value = renderer.originalMetaData;
			trackURI.value = renderer.originalUri;
		}
		relTime.value = "NOT_IMPLEMENTED";
		absTime.value = "NOT_IMPLEMENTED";
		relCount.value = "NETWORK";
		absCount.value = "NOT_IMPLEMENTED";
		trackSource.value = "NOT_IMPLEMENTED";
	}

	/**
	 * Unlike getPositionInfo, always queries the player for duration and position, even with no
	 * URI set. It reports the same elapsed time as both relative and absolute, and
	 * Integer.MAX_VALUE for both counts.
	 */
	public void getPlaybackProgress(ValueHolder track,
			ValueHolder trackDuration, ValueHolder trackMetaData,
			ValueHolder trackURI, ValueHolder relTime, ValueHolder absTime,
			ValueHolder relCount, ValueHolder absCount) {
		if ((!renderer.currentUri.equals(""))
				&& (!renderer.transportState.equals("NOT_IMPLEMENTED"))) {
			track.value = 1L;
		} else {
			track.value = 0L;
		}
		trackDuration.value = renderer.formatTime(renderer.player
				.getDuration("dlna_with_no_session_id")/1000);
		trackMetaData.value = "";
		trackURI.value = "";
		relTime.value = renderer.formatTime(renderer.player
				.getCurrentPosition("dlna_with_no_session_id")/1000);
		absTime.value = ((String) relTime.value);
		relCount.value = Integer.valueOf(Integer.MAX_VALUE);
		absCount.value = Integer.valueOf(Integer.MAX_VALUE);
	}

	/**
	 * Status is always OK and speed always 1; the state is whatever the last command stored.
	 */
	public void getTransportInfo(ValueHolder currentTransportState,
			ValueHolder currentTransportStatus,
			ValueHolder currentSpeed) {
		currentTransportState.value = renderer.transportState;
		currentTransportStatus.value = "OK";
		currentSpeed.value = "1";
	}

	public void getPlayMode(ValueHolder currentPlayMode,
			ValueHolder currentRecordQualityMode) {
		currentPlayMode.value = "NORMAL";
		currentRecordQualityMode.value = "NOT_IMPLEMENTED";
	}

	/**
	 * Ignored when nothing is loaded or playback is stopped. Otherwise the player is paused for
	 * video or audio, and the state becomes PAUSED_PLAYBACK for any media type.
	 */
	public void pause() {
		if (renderer.transportState.equals("STOPPED")
				|| renderer.transportState.equals("NO_MEDIA_PRESENT")) {
			return;
		}
		if (renderer.mediaType.equals(EventType.VIDEO)) {
			renderer.player.pause("dlna_with_no_session_id");
		}
		if (renderer.mediaType.equals(EventType.AUDIO)) {
			renderer.player.pause("dlna_with_no_session_id");
		}
		renderer.transportState = "PAUSED_PLAYBACK";
	}

	/**
	 * Needs a stored URI, because stop clears it and then play returns here without changing
	 * state.
	 */
	public void play() {
		AppLog.log("DMR", "play");
		if (renderer.transportState.equals("NO_MEDIA_PRESENT")) {
			return;
		}
		if (renderer.currentUri.equals("")) {
			return;
		}
		// From STOPPED, the URL is handed to the player again before play; from any other state
		// the player already holds it and is only resumed.
		if (renderer.transportState.equals("STOPPED")) {
			if (renderer.mediaType.equals(EventType.VIDEO)) {
				// featureFlags bit 0x10 gates video, 0x20 audio and 0x40 images. When the bit is
				// clear the method returns before the state changes: flags 0x20 with video media
				// leaves STOPPED as it was.
				if ((renderer.mediaState
						.featureFlags & 0x10) == 0) {
					return;
				}
				renderer.player.setVideoUrl("dlna_with_no_session_id",
						renderer.currentUri, renderer.mediaTitle, "DLNA", "",
						renderer.playbackListener);
				renderer.player.play("dlna_with_no_session_id");
			}
			if (renderer.mediaType.equals(EventType.AUDIO)) {
				if ((renderer.mediaState
						.featureFlags & 0x20) == 0) {
					return;
				}
				renderer.player.setVideoUrl("dlna_with_no_session_id",
						renderer.currentUri, renderer.mediaTitle, "DLNA", "",
						renderer.playbackListener);
				renderer.player.play("dlna_with_no_session_id");
			}
			renderer.transportState = "PLAYING";
		} else {
			if (renderer.mediaType.equals(EventType.VIDEO)) {
				if ((renderer.mediaState
						.featureFlags & 0x10) == 0) {
					return;
				}
				renderer.player.play("dlna_with_no_session_id");
			}
			if (renderer.mediaType.equals(EventType.AUDIO)) {
				if ((renderer.mediaState
						.featureFlags & 0x20) == 0) {
					return;
				}
				renderer.player.play("dlna_with_no_session_id");
			}
			renderer.transportState = "PLAYING";
		}
	}

	/**
	 * Converts the target with getTimeFromString and seeks only video or audio; the transport
	 * state is left as it is.
	 */
	public void seek(String seekTime) {
		if (renderer.transportState.equals("STOPPED")
				|| renderer.transportState.equals("NO_MEDIA_PRESENT")) {
			return;
		}
		if (renderer.mediaType.equals(EventType.VIDEO)) {
			renderer.player.seekTo("dlna_with_no_session_id", renderer.getTimeFromString(
				seekTime));
		}
		if (renderer.mediaType.equals(EventType.AUDIO)) {
			renderer.player.seekTo("dlna_with_no_session_id", renderer.getTimeFromString(
				seekTime));
		}
	}

	/**
	 * A null or empty URI returns at once, leaving the previous media and state untouched.
	 */
	public void setAVTransportUri(String trackURI, String trackMetaData) {
		if (trackURI == null) {
			return;
		}
		if (trackURI.equals("")) {
			return;
		}
		AppLog.log("DMR", trackURI);
		// The raw values are kept for getPositionInfo; the unescaped copies drive playback and
		// parsing.
		renderer.originalUri = trackURI;
		renderer.originalMetaData = trackMetaData;
		// unescape repeatedly until the value no longer changes
		renderer.currentUri = XmlUtils.unescapeXml(trackURI);
		// The loop ends on the first pass that changes nothing: a URI holding &amp;amp; becomes
		// &amp;, then &, and the third pass stops it.
		while (renderer.currentUri.equals(trackURI) == false) {
			trackURI = renderer.currentUri;
			renderer.currentUri = XmlUtils.unescapeXml(trackURI);
		}
		Uri.parse(renderer.currentUri);
		renderer.metaData = XmlUtils.unescapeXml(trackMetaData);
		while (renderer.metaData.equals(trackMetaData) == false) {
			trackMetaData = renderer.metaData;
			renderer.metaData = XmlUtils.unescapeXml(trackMetaData);
		}
		renderer.didlParser(renderer.metaData);
		String upnpClass;
		// Fills mediaState from the parsed DIDL. A null value or a lone ">" becomes an empty
		// string, so readers of mediaState always get non-null text.
		try {
			DidlParser didlParser = DidlParser
					.parse(renderer.metaData);
			renderer.mediaState.album = didlParser.getAlbum();
			if (renderer.mediaState.album == null) {
				renderer.mediaState.album = "";
			}
			if (renderer.mediaState.album.equals(">")) {
				renderer.mediaState.album = "";
			}
			renderer.mediaState.artist = didlParser
					.getArtist();
			if (renderer.mediaState.artist == null) {
				renderer.mediaState.artist = "";
			} else if (renderer.mediaState.artist.equals(">")) {
				renderer.mediaState.artist = "";
			}
			renderer.mediaState.title = didlParser.getTitle();
			if (renderer.mediaState.title == null) {
				renderer.mediaState.title = "";
			}
			if (renderer.mediaState.title.equals(">")) {
				renderer.mediaState.title = "";
			}
			renderer.mediaState.albumArtUri = didlParser
					.getAlbumArtUri();
			if (renderer.mediaState.albumArtUri == null) {
				renderer.mediaState.albumArtUri = "";
			}
			if (renderer.mediaState.albumArtUri.equals(">")) {
				renderer.mediaState.albumArtUri = "";
			}
			renderer.mediaState.creator = didlParser.getCreator();
			if (renderer.mediaState.creator == null) {
				renderer.mediaState.creator = "";
			} else if (renderer.mediaState.creator.equals(">")) {
				renderer.mediaState.creator = "";
			}
			// Without a class in the metadata, the kind is guessed from the URI. A given class is
			// lower-cased so the prefix tests below match it.
			if (didlParser
					.getUpnpClass() == null) {
				upnpClass = renderer.guessUpnpClass(renderer.currentUri);
			} else {
				upnpClass = didlParser
						.getUpnpClass().toLowerCase();
			}
		} catch (RuntimeException err) {
			// fall back to reading the tags straight from the metadata text
			renderer.mediaState.title = "";
			renderer.mediaState.album = "";
			renderer.mediaState.artist = "";
			renderer.mediaState.albumArtUri = "";
			renderer.mediaState.creator = "";
			// A tag is used only when its closing tag lies past the end of its opening tag.
			// "<dc:title>A</dc:title>" gives end 11 > 0 + 10 and title A; an empty element or a
			// missing closing tag (-1) keeps the empty default.
			int bookmarkTitleStartIndex = renderer.metaData
					.indexOf("<dc:title>");
			int bookmarkTitleEndIndex = renderer.metaData
					.indexOf("</dc:title>");
			if (bookmarkTitleEndIndex > bookmarkTitleStartIndex + "<dc:title>"
					.length()) {
				renderer.mediaState.title = renderer.metaData.substring(
						bookmarkTitleStartIndex + "<dc:title>".length(),
						bookmarkTitleEndIndex);
			}
			int bookmarkClassStartIndex = renderer.metaData
					.indexOf("<upnp:class>");
			int bookmarkClassEndIndex = renderer.metaData
					.indexOf("</upnp:class>");
			if (bookmarkClassEndIndex > bookmarkClassStartIndex
					+ "<upnp:class>".length()) {
				upnpClass = renderer.metaData.substring(
						bookmarkClassStartIndex + "<upnp:class>".length(),
						bookmarkClassEndIndex).toLowerCase();
			} else {
				// Metadata without a class tag is treated as video.
				upnpClass = "object.item.videoitem";
			}
			bookmarkTitleStartIndex = renderer.metaData
					.indexOf("<upnp:artist>");
			bookmarkTitleEndIndex = renderer.metaData
					.indexOf("</upnp:artist>");
			if (bookmarkTitleEndIndex > bookmarkTitleStartIndex + "<upnp:artist>"
					.length()) {
				renderer.mediaState.artist = renderer.metaData.substring(
						bookmarkTitleStartIndex + "<upnp:artist>".length(),
						bookmarkTitleEndIndex);
			}
			bookmarkTitleStartIndex = renderer.metaData
					.indexOf("<upnp:albumArtURI>");
			bookmarkTitleEndIndex = renderer.metaData
					.indexOf("</upnp:albumArtURI>");
			if (bookmarkTitleEndIndex > bookmarkTitleStartIndex
					+ "<upnp:albumArtURI>".length()) {
				renderer.mediaState.albumArtUri = renderer.metaData.substring(
						bookmarkTitleStartIndex + "<upnp:albumArtURI>".length(),
						bookmarkTitleEndIndex);
			}
			bookmarkTitleStartIndex = renderer.metaData
					.indexOf("<dc:creator>");
			bookmarkTitleEndIndex = renderer.metaData
					.indexOf("</dc:creator>");
			if (bookmarkTitleEndIndex > bookmarkTitleStartIndex + "<dc:creator>"
					.length()) {
				renderer.mediaState.creator = renderer.metaData.substring(
						bookmarkTitleStartIndex + "<dc:creator>".length(),
						bookmarkTitleEndIndex);
			}
			bookmarkTitleStartIndex = renderer.metaData
					.indexOf("<upnp:album>");
			bookmarkTitleEndIndex = renderer.metaData
					.indexOf("</upnp:album>");
			if (bookmarkTitleEndIndex > bookmarkTitleStartIndex + "<upnp:album>"
					.length()) {
				renderer.mediaState.album = renderer.metaData.substring(
						bookmarkTitleStartIndex + "<upnp:album>".length(),
						bookmarkTitleEndIndex);
			}
		}
		// Classes matching none of these lower-case prefixes leave mediaType as the previous URI
		// set it.
		try {
			if (renderer.metaData == null) {
				renderer.mediaType = "video";
			} else {
				if (upnpClass.startsWith("object.item.videoitem")) {
					renderer.mediaType = "video";
				} else if (upnpClass.startsWith("object.item.imageitem")) {
					renderer.mediaType = "image";
				} else if (upnpClass.startsWith("object.item.audioitem")) {
					renderer.mediaType = "audio";
				}
			}
		} catch (Exception err) {
			renderer.mediaType = "video";
			renderer.metaData = "";
		}
		// ask running playback to stop and wait up to about five seconds for it
		if ((renderer.mediaState.primaryBusy) || (renderer.mediaState.secondaryBusy)) {
			renderer.mediaState.preemptRequested = true;
			if (renderer.mediaState.primaryBusy) {
				renderer.mediaState.primaryStopRequested = true;
			}
			if (renderer.mediaState.secondaryBusy) {
				renderer.mediaState.secondaryStopRequested = true;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException err) {
			}
			int i = 0;
			while ((renderer.mediaState.primaryBusy) || (renderer.mediaState.secondaryBusy)) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException err) {
				}
				i++;
				if (i > 50) {
					break;
				}
			}
			renderer.mediaState.secondaryStopRequested = false;
			renderer.mediaState.primaryStopRequested = false;
		}
		// STOPPED remains when the media kind has no branch below or its feature bit is clear.
		renderer.transportState = "STOPPED";

		// Images need bit 0x40, otherwise a SHOW_GDINFO broadcast is sent. With usePhotoBroadcast
		// the image goes out as a broadcast carrying its file name; otherwise it goes straight to
		// the player. Either way the state becomes PLAYING at once.
		if (renderer.mediaType.equals("image")) {
			if ((renderer.mediaState.featureFlags & 0x40) == 0) {
				Intent localIntent1 = new Intent("com.hpplaysdk.SHOW_GDINFO");
				renderer.context.sendBroadcast(localIntent1);
				return;
			}
			String str2 = dlnaRender.getFileName(renderer.currentUri);
			if (renderer.mediaState.usePhotoBroadcast) {
				if ((renderer.mediaState.featureFlags & 0x40) == 0) {
					return;
				}
				renderer.sendMediaBroadcast("com.hpplaysdk.photo.C_IMAGE", renderer.currentUri, str2,
						"DLNA");
			} else {
				if ((renderer.mediaState.featureFlags & 0x40) == 0) {
					Intent localIntent1 = new Intent("com.hpplaysdk.SHOW_GDINFO");
					renderer.context.sendBroadcast(localIntent1);
					return;
				}
				renderer.player.onPhotoDisplay("dlna_with_no_session_id",
						renderer.currentUri, "");
			}
			renderer.transportState = "PLAYING";
			// Records one analytics event per started item, tagged with its media type.
			Properties localProperties2 = new Properties();
			localProperties2.setProperty("type", "picture");
			StatService.trackCustomKVEvent(renderer.context, "dlna",
					localProperties2);
			return;
		}
		if (renderer.mediaType.equals(EventType.VIDEO)) {
			if ((renderer.mediaState.featureFlags & 0x10) == 0) {
				Intent localIntent = new Intent("com.hpplaysdk.SHOW_GDINFO");
				renderer.context.sendBroadcast(localIntent);
				return;
			}
			renderer.setBufferProgress(0.0F);
			// The cache preference is stored as a string and parsed as an int, so a non-numeric
			// value throws NumberFormatException out of this method; value 2 forces the non-local
			// branch.
			int i = Integer.parseInt(renderer.preferences
				.getString("happyplay_enable_video_cache_select_preference", "1"));
			String str2 = renderer.currentUri.toLowerCase();
			String uRI = renderer.currentUri;
			renderer.mediaState.bufferedLength = 0L;
			renderer.mediaState.videoUrl = renderer.currentUri;
			if (((!str2.startsWith("http://192.168.")) && (!str2.startsWith("http://172.16.")) && (!str2.startsWith("http://10."))) || (str2.contains(".m3u8")) || (i == 2))
			{
				renderer.localNetworkPrefix = "";
				renderer.mediaState.bufferSize = 20480;
				renderer.player.setVideoUrl("dlna_with_no_session_id", uRI, renderer.mediaTitle, "DLNA", "", renderer.playbackListener);
				renderer.player.play("dlna_with_no_session_id");
			}
			else
			{
				renderer.localNetworkPrefix = "192.168.";
				renderer.mediaState.bufferSize = 61440;
				renderer.player.setVideoUrl("dlna_with_no_session_id", uRI, renderer.mediaTitle, "DLNA", "", renderer.playbackListener);
				renderer.player.play("dlna_with_no_session_id");
			}
			// Left TRANSITIONING, so a later play only resumes the player instead of handing it
			// the URL again.
			renderer.transportState = "TRANSITIONING";
			Properties localProperties3 = new Properties();
			localProperties3.setProperty("type", "video");
			StatService.trackCustomKVEvent(renderer.context, "dlna", localProperties3);
			try
			{
				// Holds the calling thread one second after starting video; audio returns without
				// this wait.
				Thread.sleep(1000L);
			}
			catch (InterruptedException localInterruptedException1)
			{
			}
			return;
		}
		if (renderer.mediaType.equals(EventType.AUDIO)) {
			if ((renderer.mediaState.featureFlags & 0x20) == 0) {
				Intent localIntent1 = new Intent("com.hpplaysdk.SHOW_GDINFO");
				renderer.context.sendBroadcast(localIntent1);
				return;
			}
			// Audio always uses the 20480 buffer and never sets localNetworkPrefix.
			renderer.mediaState.bufferSize = 20480;
			renderer.player.setVideoUrl("dlna_with_no_session_id", renderer.currentUri,
					renderer.mediaTitle, "DLNA", "", renderer.playbackListener);

			renderer.player.play("dlna_with_no_session_id");

			renderer.transportState = "TRANSITIONING";
			Properties localProperties3 = new Properties();
			localProperties3.setProperty("type", "music");

			StatService.trackCustomKVEvent(renderer.context, "dlna",
					localProperties3);
		}
	}

	/**
	 * Does nothing when already stopped or empty. Images are dismissed the same way they were
	 * shown, audio is stopped by a broadcast, and video through the player; the URI is then
	 * cleared.
	 */
	public void stop() {
		if (renderer.transportState.equals("STOPPED")
				|| renderer.transportState.equals("NO_MEDIA_PRESENT")) {
			return;
		}
		if (renderer.mediaType.equals(EventType.IMAGE)) {
			if (renderer.transportState.equals("STOPPED")) {
				return;
			}
			if (renderer.mediaState.usePhotoBroadcast) {
				renderer.dismissPhoto();
			} else {
				renderer.player.onPhotoDispose();
			}
			renderer.transportState = "STOPPED";
			renderer.currentUri = "";
			// Hands didlParser an empty string, as setAVTransportUri handed it the new metadata.
			renderer.didlParser("");
		} else {
			if (renderer.mediaType.equals(EventType.AUDIO)) {
				// musicPlaying is cleared even when the 0x20 check below returns early, and in
				// that case the state and URI stay unchanged.
				renderer.mediaState.musicPlaying = false;
				if (renderer.transportState.equals("STOPPED")) {
					return;
				}
				if ((renderer.mediaState.featureFlags & 0x20) == 0) {
					return;
				}

				renderer.sendActionBroadcast("com.hpplaysdk.music.DLNA_STOP_MUSIC", "");
			} else {
				if (renderer.transportState.equals("STOPPED")) {
					return;
				}
				// With sync-to-device enabled, the player is always stopped. Otherwise only video
				// started on the local-network branch is stopped: remote, m3u8 or preference-2
				// video returns with state and URI as they were.
				boolean enableSyncPlay = renderer.preferences
						.getBoolean("happyplay_enable_sync_to_device", false);
				if (enableSyncPlay) {
					renderer.player.stop("dlna_with_no_session_id");
				} else {
					if (renderer.localNetworkPrefix.equals("")) {
						return;
					}
					renderer.player.stop("dlna_with_no_session_id");
				}
			}
			// Position, duration, state, URI and prefix are reset only for audio and video that
			// actually reached this point.
			renderer.mediaState.playbackPosition = 0;
			renderer.mediaState.playbackDuration = 0;
			renderer.transportState = "STOPPED";
			renderer.currentUri = "";
			renderer.didlParser("");
			renderer.localNetworkPrefix = "";
		}
	}

	/**
	 * Package-private, so only code in com.hpplay.dlna constructs it around a renderer.
	 */
	DlnaTransportControl(dlnaRender render) {
		this.renderer = render;
	}
}
