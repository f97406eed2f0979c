/*
 * Wraps an empty temporary file with the NanoHTTPD- prefix in a given directory; the constructor
 * creates it, getPath gives its absolute path and delete removes it.
 */
package com.hpplay.happyplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TempFile {

	private File file;

	public void delete()  {
		
		file.delete();
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public TempFile(String tempdir) throws IOException {
		file = File.createTempFile("NanoHTTPD-", "", new File(tempdir));
		OutputStream fstream = new FileOutputStream(file);
		fstream.close();
	}
}
