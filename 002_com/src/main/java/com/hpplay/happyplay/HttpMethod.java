/*
 * Matches a request method name to one of five constants without regard to case, so "get" and
 * "GET" both give GET.
 */
package com.hpplay.happyplay;

/**
 * Request methods the local HTTP server recognises. lookup returns null for any other method, and
 * the request is then answered 400.
 */
public enum HttpMethod {
	GET, PUT, POST, DELETE, HEAD;

	static HttpMethod lookup(String method) {
		for (HttpMethod m : values()) {
			if (m.toString().equalsIgnoreCase(method)) {
				return m;
			}
		}
		return null;
	}
}
