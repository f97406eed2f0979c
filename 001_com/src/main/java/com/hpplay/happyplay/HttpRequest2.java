/*
 * Parses one buffered HTTP message from a byte array. It checks for a request or status line,
 * splits the data at the first blank line into header block and body, and reads "Name: value"
 * lines into parallel name and value vectors, recording Content-Type and Content-Length. If no
 * start line matches or no header end is found, valid becomes false and rawBytes holds the whole
 * input.
 */
package com.hpplay.happyplay;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpRequest2
{
	private Vector headerNames;
	private Vector headerValues;

	private String requestLine = "";
	private String headerBlock = null;
	private String body = null;
	private long contentLength = 0;
	private String contentType = "";
	private byte rawBytes[];
	private int bodyLength = 0;
	private int dataLength = 0;

	private boolean valid = true;

	public HttpRequest2(byte data[], int length)
	{
		dataLength = length;

		headerNames = new Vector();
		headerValues = new Vector();

		String str = new String(data);
		// With MULTILINE, ^ matches at every line start, so a line anywhere in the data that
		// begins with HTTP/, GET /, POST / or PUT / passes, in any letter case.
		String expr2 = "(^HTTP)/+.*|(^GET) /.*|(^POST) /.*|(^PUT) /.*";
		Pattern pattern2 = Pattern.compile(expr2, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher2 = pattern2.matcher(str);
		if (matcher2.find() == false) {
			rawBytes = data;
			valid = false;
			return;
		}

		//
		//	Getting body data
		int pos = indexOfHeaderEnd(data, dataLength);
		if (pos < 0) {
			rawBytes = data;
			valid = false;
			return;
		}
		// The body is every byte after the CRLFCRLF. For example, length 50 with the header end at
		// 40 gives a body starting at 44 and 6 bytes long.
		bodyLength = dataLength - pos - 4;
		rawBytes = new byte[bodyLength];
		System.arraycopy(data, pos+4, rawBytes, 0, dataLength - pos - 4);
		body = new String(rawBytes);

		//	Header
		byte b[] = new byte[pos+4];
		System.arraycopy(data, 0, b, 0, pos+4);
		headerBlock = new String(b);

		String rows[] = headerBlock.split("\\r\\n");
		if (rows.length > 0)
			requestLine = rows[0];

		// The greedy first group splits at the last ": " on a line, so "A: b: c" yields name "A:
		// b". Lines without ": " or without a CRLF are skipped.
		String expr = "(.+): (.+)\\r\\n";
		Pattern pattern = Pattern.compile(expr, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(headerBlock);
		while (matcher.find()) {
			// Header names are compared case-sensitively here, so a lowercase content-length line
			// does not set contentLength.
			if (matcher.group(1).contentEquals("Content-Type")) {
				contentType = matcher.group(2).trim();
			}
			if (matcher.group(1).contentEquals("Content-Length")) {
				// A non-numeric Content-Length throws NumberFormatException out of the
				// constructor.
				contentLength = Long.valueOf(matcher.group(2).trim()).longValue();
			}

			// Duplicate headers are all kept, and getHeader returns the first one.
			headerNames.add(matcher.group(1));
			headerValues.add(matcher.group(2).trim());
		}

		// Adding a default session header means callers reading X-Apple-Session-ID get a value on
		// every valid request.
		if (getHeader("X-Apple-Session-ID") == null) {
			headerNames.add("X-Apple-Session-ID");
			headerValues.add("00000000-0000-0000-0000-000000000000");
		}
	}

	private static int indexOfHeaderEnd(byte data[], int length)
	{
		// Stops four bytes early so that data[i+3] stays in bounds. For example, length 10 gives
		// end 6 and checks i from 0 to 6.
		int end = Math.min(length, data.length) - 4;
		for (int i = 0; i <= end; i++) {
			if (data[i] == '\r' && data[i+1] == '\n' && data[i+2] == '\r' && data[i+3] == '\n')
				return i;
		}
		return -1;
	}

	public final boolean isValid() { return valid; }
	public final long getContentLength() { return contentLength; }
	public final int getBodyLength() { return bodyLength; }
	public final String getContentType() { return contentType; }
	public final String getBody() { return body; }
	public final String getRequestLine() { return requestLine; }
	public final String getHeaderBlock() { return headerBlock; }
	public final byte[] getRawBytes() { return rawBytes; }

	/**
	 * The lookup is exact-case and returns the first match, or null if absent. An invalid request
	 * has empty vectors, so every lookup on it returns null.
	 */
	public final String getHeader(String key)
	{
		int i = headerNames.indexOf(key);
		if (i == -1)
			return null;

		return (String)headerValues.elementAt(i);
	}

	public final String toString()
	{
		return headerBlock;
	}
}
