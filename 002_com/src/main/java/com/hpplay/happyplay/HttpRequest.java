/*
 * Splits a raw HTTP-style message buffer into a request line, a header block, a body and a list of
 * headers. The constructor first checks that some line starts with HTTP/, GET, POST or PUT,
 * ignoring case. It then finds the first blank line, which ends the headers, and copies the bytes
 * on either side of it. Every "Name: value" line goes into two parallel vectors that getHeader
 * searches. When either check fails, valid becomes false and the whole buffer is kept as the body.
 */
package com.hpplay.happyplay;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpRequest {
	private byte[] bodyBytes;
	private Vector headerNames;
	private Vector headerValues;
	private int bodyLength = 0;
	private int rawLength = 0;
	private String requestLine = "";
	private String headerBlock = null;
	private String bodyText = null;
	private long contentLength = 0;
	private String contentType = "";
	private boolean valid = true;

	public HttpRequest(byte[] rawData, int dataLength) {
		// Clamps the usable length to 0..rawData.length, so the header-end scan and the body copy
		// stay inside the array.
		rawLength = Math.max(0, Math.min(dataLength, rawData.length));
		headerNames = new Vector();
		headerValues = new Vector();
		String strData = new String(rawData);

		Pattern pattern = Pattern.compile(
			"(^HTTP)/+.*|(^GET) /.*|(^POST) /.*|(^PUT) /.*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		Matcher matcher = pattern.matcher(strData);

		if (matcher.find()) {
			int crLfIndex = indexOfHeaderEnd(rawData, rawLength);
			if (crLfIndex < 0) {
				bodyBytes = rawData;
				valid = false;
				return;
			}
			// For example, if the blank line starts at index 40 of a 100-byte buffer, the body is
			// the 56 bytes from index 44 on, and the header block is bytes 0..43, including the
			// final CRLFCRLF.
			bodyLength = rawLength - crLfIndex - 4;
			bodyBytes = new byte[bodyLength];
			System.arraycopy(rawData, crLfIndex + 4, bodyBytes, 0, rawLength - crLfIndex - 4);
			bodyText = new String(bodyBytes);
			byte[] headerBytes = new byte[crLfIndex + 4];
			System.arraycopy(rawData, 0, headerBytes, 0, crLfIndex + 4);

			headerBlock = new String(headerBytes);

			String[] headerLines = headerBlock.split("\\r\\n");
			if (headerLines.length > 0) {
				requestLine = headerLines[0];
			}
			// A header matches only when its line ends in CRLF. Because the header block keeps its
			// final CRLFCRLF, the last header line matches too.
			Pattern headerPattern = Pattern.compile("(.+): (.+)\\r\\n", Pattern.MULTILINE);

			Matcher headerMatcher = headerPattern.matcher(headerBlock);
			String contentTypeStr = null;
			String contentLengthStr = null;

			while (headerMatcher.find()) {
				// Names are compared case-sensitively, so a lowercase content-type is stored in
				// the vectors but never sets contentType.
				if (headerMatcher.group(1).contentEquals("Content-Type")) {
					contentTypeStr = headerMatcher.group(2);
					contentType = contentTypeStr.trim();
				}

				if (headerMatcher.group(1).contentEquals("Content-Length")) {
					contentLengthStr = headerMatcher.group(2);
					// A Content-Length that is not a number throws NumberFormatException out of
					// the constructor.
					contentLength = Long.valueOf(contentLengthStr.trim()).longValue();
				}

				// Duplicate header names are all stored, but getHeader returns the value of the
				// first one.
				headerNames.add(headerMatcher.group(1));
				headerValues.add(headerMatcher.group(2).trim());
			}

			// Requests without a session id get an all-zero one
			if (getHeader("X-Apple-Session-ID") == null) {
				headerNames.add("X-Apple-Session-ID");
				headerValues.add("00000000-0000-0000-0000-000000000000");
			}

		} else {
			bodyBytes = rawData;
			valid = false;
		}
	}

	private static int indexOfHeaderEnd(byte[] data, int length) {
		// Returns the index of the first CR of the first CRLFCRLF within length, or -1 if there is
		// none.
		for (int i = 0; i + 3 < length; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
				return i;
			}
		}
		return -1;
	}

	public final boolean isValid() {
		return valid;
	}

	public final int getBodyLength() {
		return bodyLength;
	}

	public final long getContentLength() {
		return contentLength;
	}

	public final String getContentType() {
		return contentType;
	}

	public final String getHeader(String headerName) {
		int index = headerNames.indexOf(headerName);
		if (index == -1) {
			return null;
		}
		return (String) headerValues.elementAt(index);
	}

	public final String getBodyText() {
		return bodyText;
	}

	public final String getRequestLine() {
		return requestLine;
	}

	public final String getHeaderBlock() {
		return headerBlock;
	}

	public final byte[] getBodyBytes() {
		return bodyBytes;
	}

	@Override
	public final String toString() {
		return headerBlock;
	}
}
