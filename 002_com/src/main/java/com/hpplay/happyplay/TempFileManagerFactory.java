/*
 * Returns a new TempFileManager on each call; the server argument is not stored.
 */
package com.hpplay.happyplay;

public class TempFileManagerFactory 
{
	TempFileManagerFactory(HttpServer server) {}

	public TempFileManager newManager() { return new TempFileManager(); }
}
