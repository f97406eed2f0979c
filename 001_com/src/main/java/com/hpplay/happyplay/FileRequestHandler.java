/*
 * Serves GET requests for files under fixed directories, choosing the directory and content type
 * by the URI's extension. serve maps ".m3u8" URIs into the cache directory and ".264" URIs into
 * the SD card root, then streams the file; resolveFile keeps each resolved path inside its base
 * directory. Any other GET gets a fixed text reply, and non-GET methods return null.
 */
package com.hpplay.happyplay;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class FileRequestHandler extends HttpServer {
	private String cacheDir;

	/**
	 * Serves the playlists that AirPlayConnection writes into the app's cache directory (the same
	 * directory as mainServer.cacheDir).
	 */
	public FileRequestHandler(Context context, int port) {
		super(context, port);
		// Captured once so each playlist lookup resolves against the same absolute base.
		this.cacheDir = context.getCacheDir().getAbsolutePath();
	}

	@Override
	public final HttpServerResponse serve(String uri, HttpMethod method, Map header, Map parms) {
		if (method.name().equalsIgnoreCase(HttpMethod.GET.toString())) {
			if (uri.equals("/")) {
				// Locales with language code "zh" get the Chinese index page name instead of the
				// default one.
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
					uri = "/index_CN.html";
				} else {
					uri = "/index.html";
				}
			}

			if (uri.endsWith(".m3u8")) {
				String relativeUri = null;
				File file = null;

				BufferedInputStream responseData = null;
				try {
					// Drops the leading slash, so "/live.m3u8" becomes "live.m3u8" relative to the
					// base.
					relativeUri = uri.substring(1);
					file = resolveFile(cacheDir + "/", relativeUri);
					responseData = new BufferedInputStream(
							new FileInputStream(file));
					return new HttpServerResponse(HttpServerResponse.Status.OK,
							"application/vnd.apple.mpegurl", responseData);
				} catch (FileNotFoundException e) {
					return new HttpServerResponse(HttpServerResponse.Status.OK, "text/html",
							"FileNotFoundException!!!");
				} catch (IOException e) {
					return new HttpServerResponse(HttpServerResponse.Status.OK, "text/html",
							"IOException!!!");
				}
			} else if (uri.endsWith(".264")) {
				String relativeUri = null;
				File file = null;

				BufferedInputStream responseData = null;
				try {
					relativeUri = uri.substring(1);
					file = resolveFile("/mnt/sdcard/", relativeUri);
					responseData = new BufferedInputStream(
							new FileInputStream(file));
					return new HttpServerResponse(HttpServerResponse.Status.OK,
							"application/octet-stream", responseData);
				} catch (FileNotFoundException e) {
					return new HttpServerResponse(HttpServerResponse.Status.OK, "text/html",
							"FileNotFoundException!!!");
				} catch (IOException e) {
					return new HttpServerResponse(HttpServerResponse.Status.OK, "text/html",
							"IOException!!!");
				}
			} else {
				return new HttpServerResponse(HttpServerResponse.Status.OK, "text/html", "Reserved!!!");
			}
		}
		return null;
	}

	private static File resolveFile(String base, String relative)
			throws IOException {
		// Canonicalizing the base and adding a trailing separator keeps a sibling like "/cachex"
		// from passing the prefix check against "/cache".
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Joins the raw base string, so callers must pass a base ending in "/".
		File file = new File(base + relative).getCanonicalFile();
		// A relative path such as "../x" escapes the base and becomes FileNotFoundException, which
		// serve turns into its not-found text.
		if (!file.getPath().startsWith(basePath)) {
			throw new FileNotFoundException(relative);
		}
		return file;
	}
}
