/*
 * Two public, non-final static strings naming the player types "video" and "slideshow".
 */
package com.hpplay.happyplay;

public final class PlayerConstants
{
  public static String videoType = "video";
  public static String slideshowType = "slideshow";
}
