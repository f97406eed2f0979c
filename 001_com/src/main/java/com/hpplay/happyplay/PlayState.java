/*
 * Three play-state codes: idle 0, waiting 1, active 2.
 */
package com.hpplay.happyplay;

public final class PlayState {
	public static int STATE_IDLE = 0;
	public static int STATE_WAITING = 1;
	public static int STATE_ACTIVE = 2;
}
