package com.hpplay.happyplay;

public class TempFileManagerFactory 
{
	private TempFileManagerFactory(HttpServer server) {}

	/**
	 * The byte argument only selects this package-visible constructor over the private one.
	 */
	TempFileManagerFactory(HttpServer server, byte b) {
		this(server);
	}

	/**
	 * Each call returns a new manager with its own file list.
	 */
	public TempFileManager newManager() { return new TempFileManager(); }
}
