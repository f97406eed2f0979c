/*
 * Handles a single request on a connection's streams and then returns. run reads at most BUFSIZE
 * bytes of header, splits it into method, path, query parameters and lower-cased headers, copies a
 * PUT body into a temp file, and passes everything to HttpServer.serve, whose response it writes
 * to the output stream. Failures become plain-text 400 or 500 answers, and the temp files are
 * cleared on every exit. run never closes either stream, so their owner must do that.
 */
package com.hpplay.happyplay;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One request on one connection of the local HTTP server: reads the request line and the headers,
 * hands them to HttpServer.serve and writes the answer. Header names are kept in lower case. Query
 * parameters go into parms; a PUT body (Content-Length bytes) is stored in a temp file whose path
 * is parms "content". The temp files are deleted afterwards.
 */
final class ConnectionHandler implements Runnable {
	/**
	 * This is also the header limit: a header block that does not end within the first 8192 bytes
	 * gets a 400.
	 */
	private static final int BUFSIZE = 8192;

	private final HttpServer server;
	private final TempFileManager tempFileManager;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	ConnectionHandler(HttpServer server, TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream) {
		this.server = server;
		this.tempFileManager = tempFileManager;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public final void run() {
		try {
			// Read until the blank line that ends the header; what follows it is the start of the body.
			byte[] buf = new byte[BUFSIZE];
			int rlen = 0;
			int headerEnd = -1;
			while (rlen < BUFSIZE) {
				int read = this.inputStream.read(buf, rlen, BUFSIZE - rlen);
				if (read == -1) {
					break;
				}
				rlen += read;
				// The check runs after every read, so the loop stops as soon as the header is
				// complete. Body bytes that arrived in the same read stay in buf for readBody.
				headerEnd = HTTPPacket.indexOfHeaderEnd(buf, rlen);
				if (headerEnd > 0) {
					break;
				}
			}
			// A connection closed before any byte arrives gets no answer at all.
			if (rlen == 0) {
				return;
			}
			// Reached when the buffer fills or the stream ends without a blank line.
			if (headerEnd <= 0) {
				sendError(HttpServerResponse.Status.BAD_REQUEST, "BAD REQUEST: Syntax error.");
				return;
			}

			// ISO-8859-1 maps each byte to exactly one char, so header offsets match byte offsets.
			String[] lines = new String(buf, 0, headerEnd, "ISO-8859-1").split("\r\n");
			StringTokenizer st = new StringTokenizer(lines[0]);
			// The request line needs at least a method and a URI; the protocol token is never
			// read.
			if (st.countTokens() < 2) {
				sendError(HttpServerResponse.Status.BAD_REQUEST, "BAD REQUEST: Syntax error.");
				return;
			}
			HttpMethod method = HttpMethod.lookup(st.nextToken());
			if (method == null) {
				sendError(HttpServerResponse.Status.BAD_REQUEST, "BAD REQUEST: Syntax error.");
				return;
			}

			Map<String, String> parms = new HashMap<String, String>();
			String uri = st.nextToken();
			int qmi = uri.indexOf('?');
			if (qmi >= 0) {
				// The query is split off before decoding, so an encoded '?' in the path stays part
				// of the path.
				decodeParms(uri.substring(qmi + 1), parms);
				uri = HttpServer.decodeUrl(uri.substring(0, qmi));
			} else {
				uri = HttpServer.decodeUrl(uri);
			}

			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++) {
				int p = lines[i].indexOf(':');
				if (p >= 0) {
					// Lines without ':' are skipped, and a repeated header keeps only its last
					// value.
					headers.put(lines[i].substring(0, p).trim().toLowerCase(Locale.US), lines[i].substring(p + 1).trim());
				}
			}

			long size = 0;
			if (headers.containsKey("content-length")) {
				try {
					// An unparsable or negative length leaves size at 0 or below, so no body is
					// read.
					size = Long.parseLong(headers.get("content-length"));
				} catch (NumberFormatException e) {
					size = 0;
				}
			}
			if (size > 0) {
				// The body bytes already read with the header come first.
				int bodyStart = headerEnd + 4;
				// Only PUT bodies are consumed; for other methods parms gets no content entry.
				if (method == HttpMethod.PUT) {
					TempFile tempFile = this.tempFileManager.createTempFile();
					FileOutputStream fileStream = new FileOutputStream(tempFile.getPath());
					try {
						readBody(buf, bodyStart, rlen, size, fileStream);
					} finally {
						// The file is closed before serve runs, so every body byte is on disk when
						// the handler opens the path.
						fileStream.close();
					}
					parms.put("content", tempFile.getPath());
				}
			}

			HttpServerResponse r = this.server.serve(uri, method, headers, parms);
			if (r == null) {
				sendError(HttpServerResponse.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
				return;
			}
			r.send(this.outputStream);
		} catch (InterruptedException e) {
			// a malformed %-escape in the URI or the parameters
			try {
				sendError(HttpServerResponse.Status.BAD_REQUEST, "BAD REQUEST: Syntax error.");
			} catch (IOException ignored) {
			}
		} catch (IOException e) {
			try {
				sendError(HttpServerResponse.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
			} catch (IOException ignored) {
			}
		} finally {
			// This runs on every exit, including the early returns, so no temp file outlives the
			// request.
			this.tempFileManager.deleteAll();
		}
	}

	private void readBody(byte[] buf, int bodyStart, int rlen, long size, OutputStream out) throws IOException {
		long remaining = size;
		// Body bytes already in buf go first, capped at size. With rlen 8192, bodyStart 200 and
		// size 100, only 100 of the 7992 buffered bytes are written.
		int already = (int) Math.min(Math.max(rlen - bodyStart, 0), remaining);
		out.write(buf, bodyStart, already);
		remaining -= already;
		while (remaining > 0) {
			// Each read asks for at most the remaining count, so bytes after the body stay on the
			// stream. An early end of stream leaves the file short without an error.
			int read = this.inputStream.read(buf, 0, (int) Math.min(buf.length, remaining));
			if (read == -1) {
				break;
			}
			out.write(buf, 0, read);
			remaining -= read;
		}
	}

	private void sendError(HttpServerResponse.Status status, String message) throws IOException {
		new HttpServerResponse(status, "text/plain", message).send(this.outputStream);
	}

	// "a=1&b=x%20y" into the map; a name without '=' maps to "".
	private static void decodeParms(String parms, Map<String, String> p) throws InterruptedException {
		// StringTokenizer skips empty pieces such as the one in "a=1&&b=2". Only the first '='
		// splits, so "x=a=b" maps x to "a=b". A repeated name keeps its last value, and only names
		// are trimmed.
		StringTokenizer st = new StringTokenizer(parms, "&");
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			int sep = e.indexOf('=');
			if (sep >= 0) {
				p.put(HttpServer.decodeUrl(e.substring(0, sep)).trim(), HttpServer.decodeUrl(e.substring(sep + 1)));
			} else {
				p.put(HttpServer.decodeUrl(e).trim(), "");
			}
		}
	}
}
