package com.hpplay.happyplay;

public final class Settings {

	public String mac;

	public boolean enabled;

	public String name;

	/**
	 * Defaults are an empty mac, disabled, and a null name, so name needs a null check.
	 */
	public Settings() {
		mac = "";
		enabled = false;
		name = null;
	}
}
