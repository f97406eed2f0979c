/*
 * Holds string constants naming the media kinds audio, video, image and slideshow.
 */
package com.hpplay.happyplay;

public final class EventType
{
	public static String audio = "audio";
	public static String video = "video";
	public static String image = "image";
	public static String slideshow = "slideshow";
}
