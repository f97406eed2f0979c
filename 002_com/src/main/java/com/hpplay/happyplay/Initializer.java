package com.hpplay.happyplay;

/**
 * Called first in the mainServer constructor. Nothing in the program says what it prepared, so it
 * prepares nothing.
 */
final class Initializer {
	private Initializer() {
	}

	static void init() {
	}
}
