/*
 * The private constructor keeps this static hook holder from being instantiated.
 */
package com.hpplay.happyplay;

/**
 * Called first in the mainServer constructor; init() does nothing.
 */
final class Initializer {
	private Initializer() {
	}

	static void init() {
	}
}
