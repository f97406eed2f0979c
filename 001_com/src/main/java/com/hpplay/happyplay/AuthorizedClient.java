/*
 * Plain record of one client: a device id, an authorization flag and an optional name, all public
 * and mutable.
 */
package com.hpplay.happyplay;

public final class AuthorizedClient {

	public String deviceId;

	public boolean authorized;

	public String name;

	/**
	 * Defaults are an empty deviceId, not authorized, and a null name, so name needs a null check.
	 */
	public AuthorizedClient() {
		deviceId = "";
		authorized = false;
		name = null;
	}
}
