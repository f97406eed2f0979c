/*
 * Plain holder for one track's album, title, artist, cover URL and duration in seconds, with no
 * behavior.
 */
package com.hpplay.happyplay;

public final class TrackMetadata
{
	public String album;
	public String title;
	public String artist;
	public float durationSec;
	public String coverUrl;
}
