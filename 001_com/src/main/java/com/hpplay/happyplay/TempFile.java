/*
 * Owns one temporary file, named with a NanoHTTPD- prefix, in the given directory. The constructor
 * leaves it existing and empty, and delete removes it.
 */
package com.hpplay.happyplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempFile {
	private File file;

	public TempFile(String tempdir) throws IOException {
		file = File.createTempFile("NanoHTTPD-", "", new File(tempdir));
		new FileOutputStream(file).close();
	}
	
	public void delete() {
		file.delete();
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}
}
