/*
 * Holds one status, MIME type and body stream and writes them out as a complete response. The
 * header block is printed through a PrintWriter and flushed before the body bytes go straight to
 * the raw stream, so the two never interleave. The text constructor turns a string into a UTF-8
 * byte stream, and a null body gives an empty response.
 */
package com.hpplay.happyplay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One answer of the local HTTP server: status, MIME type and a body stream. send writes it as
 * HTTP/1.1 with a fixed Content-Length (the bytes the body stream has available) and closes the
 * body stream; the connection is closed after one request.
 */
public class HttpServerResponse {
	public enum Status {
		OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), INTERNAL_ERROR(500, "Internal Server Error");

		private final int code;
		private final String description;

		Status(int code, String description) {
			this.code = code;
			this.description = description;
		}

		/**
		 * Gives the status part of the status line, e.g. BAD_REQUEST becomes "400 Bad Request".
		 */
		public String getDescription() {
			return this.code + " " + this.description;
		}
	}

	private final Status status;
	private final String mimeType;
	private final InputStream data;

	public HttpServerResponse(Status status, String mimeType, InputStream data) {
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
	}

	public HttpServerResponse(Status status, String mimeType, String txt) {
		this.status = status;
		this.mimeType = mimeType;
		InputStream body;
		try {
			// A null text leaves the body null, which send answers with Content-Length 0; UTF-8 is
			// always supported, so the catch only meets the checked exception.
			body = txt != null ? new ByteArrayInputStream(txt.getBytes("UTF-8")) : null;
		} catch (UnsupportedEncodingException e) {
			body = null;
		}
		this.data = body;
	}

	void send(OutputStream outputStream) throws IOException {
		SimpleDateFormat gmtFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		PrintWriter pw = new PrintWriter(outputStream);
		pw.print("HTTP/1.1 " + this.status.getDescription() + "\r\n");
		if (this.mimeType != null) {
			pw.print("Content-Type: " + this.mimeType + "\r\n");
		}
		pw.print("Date: " + gmtFormat.format(new Date()) + "\r\n");
		pw.print("Connection: close\r\n");
		// available() is taken as the whole body length; for the ByteArrayInputStream of the text
		// constructor this is exact.
		int pending = this.data != null ? this.data.available() : 0;
		pw.print("Content-Length: " + pending + "\r\n");
		pw.print("\r\n");
		pw.flush();

		if (this.data != null) {
			byte[] buff = new byte[16 * 1024];
			// Copies at most pending bytes in 16 KiB chunks, so the body never exceeds the
			// announced length; an early end of stream stops the loop and leaves the body short.
			while (pending > 0) {
				int read = this.data.read(buff, 0, Math.min(pending, buff.length));
				if (read <= 0) {
					break;
				}
				outputStream.write(buff, 0, read);
				pending -= read;
			}
			this.data.close();
		}
		outputStream.flush();
	}
}
