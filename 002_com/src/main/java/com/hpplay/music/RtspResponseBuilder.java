/*
 * Accumulates an RTSP status line and headers as text, each line ending in CRLF. build and
 * toString both return the text so far, and a body, if one is set, is kept as bytes for the caller
 * to send after that text.
 */
package com.hpplay.music;

/**
 * Builds RTSP text line by line with CRLF endings. The body is stored apart and never added to the
 * text.
 */
public final class RtspResponseBuilder {
	private StringBuilder buffer;
	private byte[] body;

	public RtspResponseBuilder(String statusLine) {
		this.buffer = new StringBuilder();
		this.body = null;
		// String.valueOf turns a null status line into the text null rather than throwing.
		this.buffer.append(String.valueOf(statusLine) + "\r\n");
	}

	public final void addHeader(String header, String value) {
		this.buffer.append(String.valueOf(header) + ": " + value + "\r\n");
	}

	public final void appendRaw(String value) {
		this.buffer.append(value);
	}

	/**
	 * Appends the blank line that ends the headers, so call it once after the last header.
	 */
	public final void endHeaders() {
		this.buffer.append("\r\n");
	}

	public final String build() {
		return this.buffer.toString();
	}

	public final byte[] getBody() {
		return this.body;
	}

	public final void setBody(byte[] bodyValue) {
		this.body = bodyValue;
	}

	public final String toString() {
		return this.buffer.toString();
	}
}
