/*
 * Does one blocking socket write off the caller's thread. The constructor must run right after
 * mainServer has filled its two shared static fields, because the snapshot is taken at that
 * moment. run() then writes and flushes under the stream's monitor. Missing data or an IOException
 * clears sharedBytes.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The write of mainServer.sendMessage, run on its own thread. The stream and the bytes are taken
 * from mainServer.sharedOutput and sharedBytes when the writer is made, so a later sendMessage
 * cannot swap them before the thread runs. A failed write clears sharedBytes.
 */
final class SocketWriter implements Runnable {
	private final OutputStream output;
	private final byte[] bytes;

	SocketWriter() {
		this.output = mainServer.sharedOutput;
		this.bytes = mainServer.sharedBytes;
	}

	@Override
	public final void run() {
		// A writer built while either shared field was still null writes nothing; it only clears
		// sharedBytes.
		if (output == null || bytes == null) {
			mainServer.sharedBytes = null;
			return;
		}
		// Writers of the same socket take turns, so two messages never interleave.
		synchronized (output) {
			try {
				output.write(bytes);
				output.flush();
			} catch (IOException e) {
				Logger.warn("Server", "Write Error!");
				mainServer.sharedBytes = null;
			}
		}
	}
}
