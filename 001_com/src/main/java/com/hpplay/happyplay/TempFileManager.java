/*
 * Hands out TempFile objects and records each one so clear can delete them all together. A failure
 * deleting one file is swallowed so the rest are still tried, and the list is emptied afterward so
 * a later clear does not touch them again.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFileManager {
	private final String tempDir;

	private final List<TempFile> tempFiles;

	public TempFileManager() {
		// The directory is whatever PlayerState's filesDir holds, read once here.
		tempDir = PlayerState.getInstance().filesDir;
		tempFiles =  new ArrayList<TempFile>();
	}

	public TempFile createTempFile() throws IOException {
		TempFile tempFile  = new TempFile(tempDir);
		tempFiles.add(tempFile);
		return tempFile;
	}

	public void clear() {
		for (TempFile file : tempFiles) {
			try {
				file.delete();
			} catch (Exception ignored) {
			}
		}
		tempFiles.clear();
	}
}
