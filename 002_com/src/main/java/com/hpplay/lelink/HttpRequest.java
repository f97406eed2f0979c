/*
 * Parses a raw HTTP request string into its method, path and header pairs, which the getters then
 * read. Each parse call clears the earlier results first, so one instance can be reused.
 */
package com.hpplay.lelink;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP请求
 * 
 */
public final class HttpRequest {
    private String method;
    private String path;
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();
    private String rawRequest;

    public HttpRequest() {
    }

    public void parse(final String requestString, byte[] postData,
            final int length) {
        headerNames.removeAllElements();
        headerValues.removeAllElements();

        // Kept so that toString returns the exact input.
        rawRequest = requestString;

        method = null;
        path = null;

        // For "GET /play HTTP/1.1\r\n" this yields method GET and path /play; when there is no
        // match, both stay null.
        Pattern firstLineRegexp =
                Pattern.compile("^(\\w+)\\W(.+)\\WHTTP/(.+)\r\n");
        Matcher matcher = firstLineRegexp.matcher(requestString);
        if (matcher.find()) {
            method = matcher.group(1).trim();
            path = matcher.group(2).trim();
        }

        // Each header line must end in CRLF, so a final line without one is skipped.
        Pattern headerRegexp = Pattern.compile("^([\\w-]+):\\W(.+)\r\n", Pattern.MULTILINE);
        Matcher headerMatcher = headerRegexp.matcher(requestString);
        while (headerMatcher.find()) {
            headerNames.add(headerMatcher.group(1));
            headerValues.add(headerMatcher.group(2));
        }

    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getHeader(String name) {
        // Lookup is case-sensitive, and when a name repeats, the first value wins.
        int index = headerNames.indexOf(name);
        if (index == -1) {
            return null;
        } else {
            return (String) headerValues.elementAt(index);
        }
    }

    @Override
    public String toString() {
        if (rawRequest == null) {
            return "";
        } else {
            return rawRequest.toString();
        }
    }
}
