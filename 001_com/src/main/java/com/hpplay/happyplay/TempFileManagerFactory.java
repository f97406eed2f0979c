/*
 * Each create call returns a new, empty TempFileManager.
 */
package com.hpplay.happyplay;

public class TempFileManagerFactory {
	public TempFileManager create() {
		return new TempFileManager();
	}
}
