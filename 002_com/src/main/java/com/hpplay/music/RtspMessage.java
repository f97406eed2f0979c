/*
 * Holds one parsed RTSP message. parse() takes the method and URI from the request line and
 * collects header lines into two parallel vectors, while setBody() stores the body separately.
 * Static helpers build a 401 digest response and the bare digest challenge value.
 */
package com.hpplay.music;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspMessage {
	/**
	 * Parallel lists: each header's value sits at the same index as its name.
	 */
	private Vector headerNames;
	private Vector headerValues;
	private ByteBuffer bodyBuffer;
	private String rawText;
	private String method;
	private String uri;
	private int bodyLength = 0;
	private byte[] bodyCopy;

	public RtspMessage() {
		this.headerNames = new Vector();
		this.headerValues = new Vector();
		this.bodyBuffer = ByteBuffer.allocate(1024);
	}

	public final void clearAll() {
		this.headerNames.clear();
		this.headerValues.clear();
		this.bodyBuffer.clear();
	}

	/**
	 * Only text is read, and if the first line does not match, method and uri keep the values from
	 * an earlier parse.
	 */
	public final void parse(String text, byte[] lengths, int size) {
		this.headerNames.clear();
		this.headerValues.clear();

		this.rawText = text;

		this.bodyLength = 0;
		Matcher matcher;
		// Example: "OPTIONS * RTSP/1.0\r\n" gives method "OPTIONS" and uri "*"; the first line
		// must end in CRLF.
		if ((matcher = Pattern.compile("^(\\w+)\\W(.+)\\WRTSP/(.+)\r\n").matcher(text)).find()) {
			this.method = matcher.group(1).trim();
			this.uri = matcher.group(2).trim();
		}

		// Each line made of word characters or hyphens, a colon, one separator character and a
		// value up to CRLF becomes a header, so "CSeq: 3\r\n" yields name "CSeq" and value "3".
		matcher = Pattern.compile("^([\\w-]+):\\W(.+)\r\n", Pattern.MULTILINE).matcher(text);
		while (matcher.find()) {
			this.headerNames.add(matcher.group(1));
			this.headerValues.add(matcher.group(2));
		}
	}

	public final byte[] getBodyBytes() {
		return this.bodyCopy;
	}

	public final void clearBodyBytes() {
		this.bodyCopy = null;
	}

	/**
	 * bodyCopy is a separate copy, while bodyBuffer wraps the caller's array itself, so
	 * getBodyString reflects later changes to data but getBodyBytes does not. Both read from index
	 * 0 of data.
	 */
	public final void setBody(byte[] data, int offset, int length) {
		this.bodyCopy = new byte[length];
		System.arraycopy(data, 0, this.bodyCopy, 0, length);
		this.bodyBuffer.clear();
		this.bodyBuffer = ByteBuffer.wrap(data, 0, length);
		this.bodyLength = length;
	}

	public final String getRawText() {
		return this.rawText;
	}

	public final String getBodyString() {
		// Decodes with the platform default charset, and an empty body gives null rather than an
		// empty string.
		return this.bodyLength == 0 ? null : new String(this.bodyBuffer.array(), 0, this.bodyLength);
	}

	public final String getMethod() {
		return this.method;
	}

	public final String getUri() {
		return this.uri;
	}

	public final String getHeader(String headerName) {
		int index;
		// Matching is by exact, case-sensitive name and returns the first hit, so for duplicate
		// headers the earliest value wins.
		return (index = this.headerNames.indexOf(headerName)) == -1 ? null : (String) this.headerValues.elementAt(index);
	}

	/**
	 * The returned text ends with the Content-Length line's CRLF; no blank line follows it in this
	 * string.
	 */
	public static String buildUnauthorizedResponse(String realm, String nonce, String sequence) {
		StringBuilder response = new StringBuilder();
		response.append("RTSP/1.0 401 Unauthorized\r\nServer: AirTunes/150.33\r\nWWW-Authenticate: Digest realm=\"");
		response.append(realm);
		response.append("\", nonce=\"");
		response.append(nonce);
		response.append("\"\r\nCSeq: ");
		response.append(sequence);
		response.append("\r\nContent-Length: 0\r\n");
		return response.toString();
	}

	public static String buildDigestChallenge(String realm, String nonce) {
		StringBuilder challenge = new StringBuilder();
		challenge.append("Digest realm=\"");
		challenge.append(realm);
		challenge.append("\", nonce=\"");
		challenge.append(nonce);
		challenge.append("\"");
		return challenge.toString();
	}

	/**
	 * Returns the text last given to parse, or an empty string before any parse.
	 */
	public final String toString() {
		if (this.rawText == null) {
			return "";
		} else {
			return this.rawText;
		}
	}
}
