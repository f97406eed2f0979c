/*
 * Keeps track of temporary files created in the session's temp directory, which is read once at
 * construction. deleteAll removes them together, carries on past any file whose delete throws, and
 * then empties the list.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TempFileManager  {

	private final String directory;

	private final List<TempFile> tempFiles;

	public TempFileManager() {
		
		AirPlaySession playbackService = AirPlaySession.getInstance();
		
		this.directory = playbackService.tempDirectory;
		this.tempFiles = new ArrayList<>();
	}

	public TempFile createTempFile() throws IOException {
		TempFile tempFile = new TempFile(this.directory);
		this.tempFiles.add(tempFile);
		return tempFile;
	}

	public void deleteAll() {
		for (Iterator<TempFile> i = this.tempFiles.iterator(); i.hasNext();) {
			try {
				i.next().delete();
			} catch (Exception ignored) {
			}
		}
		this.tempFiles.clear();
	}
}
