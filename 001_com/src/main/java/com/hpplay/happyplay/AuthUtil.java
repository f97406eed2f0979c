/*
 * Builds AirPlay-style HTTP messages as complete strings. The messages are 200 responses carrying
 * an empty plist, a text/parameters body, a playback-info plist or a server-info plist, plus a
 * POST /event request and a 401 digest challenge. Each builder first assembles the body, then puts
 * a status or request line and headers in front of it, with Content-Length set to the body's
 * String.length(). The two static helpers stamp the current UTC time for the Date and
 * X-Transmit-Date headers. Callers receive header and body as one string and must write it to the
 * connection themselves.
 */
package com.hpplay.happyplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// AirPlay 认证与协议响应辅助类。
public final class AuthUtil
{
	/**
	 * Creates a new formatter on each call, so no SimpleDateFormat instance (a class that is not
	 * thread-safe) is shared between request threads. The result uses English day and month
	 * abbreviations and 24-hour time, followed by the literal GMT.
	 */
	public static String httpDate()
	{
		SimpleDateFormat dt = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// Fixing the zone to GMT makes the output independent of the device's default time zone.
		dt.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return dt.format(new Date());
	}

	public static String xTransmitDate()
	{
		// The quoted '000Z' is literal text after the three millisecond digits, so the fraction
		// prints as six digits ending in 000, followed by Z.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
		dt.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return dt.format(new Date());
	}

	/**
	 * Answers with status 200 and a plist containing only an empty dict.
	 */
	public final String buildOkResponse()
	{
		String	resp	= "";
				resp	+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
				resp	+= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
				resp	+= "<plist version=\"1.0\">\n";
				resp	+= "<dict/>\n";
				resp	+= "</plist>\n";

		String ret	=	"";
		ret		+=	"HTTP/1.1 200 OK\r\n";
		ret		+=	"Date: "+ httpDate() +"\r\n";
		ret		+=	"Content-Type: text/x-apple-plist+xml\r\n";
		// Content-Length counts the characters of the body, and this body is plain ASCII. The
		// \r\n\r\n ends the header section.
		ret		+=	"Content-Length: " + resp.length() + "\r\n\r\n";
		ret		+=	resp;

		return ret;
	}

	/**
	 * Builds an outgoing POST /event request with a plist body that carries the category, an
	 * optional slideshow uuid, an optional reason and the state. It has no Date header, unlike the
	 * responses.
	 */
	public static String buildEventRequest(String state, String category, String reason, int seconds, String _sessionId, String SlideshowUUID)
	{
		// 构建iOS/Mac OS X发送消息语法。
		String resp = "";
		resp	+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		resp	+= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
		resp	+= "<plist version=\"1.0\">\n";
		resp	+= "<dict>\n";
		resp	+= "\t<key>category</key>\n";
		resp	+= "\t<string>" + category + "</string>\n";

		// An empty SlideshowUUID leaves out the params dict, while a null one throws
		// NullPointerException at this equals call.
		if (!SlideshowUUID.equals(""))
		{
			resp	+= "\t<key>params</key>\n";
			resp	+= "\t<dict>\n";
			resp	+= "\t\t<key>uuid</key>\n";
			resp	+= "\t\t<string>" + SlideshowUUID + "</string>\n";
			resp	+= "\t</dict>\n";
		}

		// The reason key appears only for exactly "ended"; a null reason or any other value omits
		// it.
		if (reason != null && reason.equals("ended"))
		{
			resp	+= "\t<key>reason</key>\n";
			resp	+= "\t<string>" + reason + "</string>\n";
		}

		// The sessionID key carries the seconds argument. _sessionId goes only into the
		// X-Apple-Session-ID header.
		resp	+= "\t<key>sessionID</key>\n";
		resp	+= "\t<integer>" + seconds + "</integer>\n";
		resp	+= "\t<key>state</key>\n";
		resp	+= "\t<string>" + state + "</string>\n";
		resp	+= "</dict>\n";
		resp	+= "</plist>\n";

		String ret 	= "";
		ret 	+= "POST /event HTTP/1.1\r\n";
		ret 	+= "Content-Type: text/x-apple-plist+xml\r\n";
		ret 	+= "Content-Length: " + resp.length() + "\r\n";
		ret 	+= "X-Apple-Session-ID: "+ _sessionId + "\r\n\r\n";
		ret 	+= resp;

		// 返回封装之后的数据。
		return ret;
	}

	/**
	 * The body is two lines formatted by Java's float-to-string conversion. For example, duration
	 * 12.5f and position 3.0f give "duration: 12.5\n" (15 chars) and "position: 3.0\n" (14 chars),
	 * so Content-Length is 29.
	 */
	public final String buildParametersResponse(float duration, float position)
	{
		// 构建文本字符串。
		String resp	= "";
		resp	+= "duration: " + duration + "\n" + "position: " + position + "\n";

		// 设置HTTP协议头信息。
		String ret	= "";
		ret		+= "HTTP/1.1 200 OK\r\n";
		ret		+= "Date: "+ httpDate() +"\r\n";
		ret		+= "Content-Type: text/parameters\r\n";
		ret		+= "Content-Length: " + resp.length() + "\r\n\r\n";
		ret		+= resp;

		// 返回封装之后的数据。
		return ret;
	}

	/**
	 * Reports playback status as a plist in which rate is "1" when playing and "0.0" otherwise.
	 * Both branches give a seekable range from 0.0 to duration, stallCount 0, and uuid set to
	 * _sessionId.
	 */
	public final String buildPlaybackInfoResponse(float duration, float position, float loadedTime, boolean playing, boolean videoStarted, String _sessionId)
	{
		String _playing = "0.0";
		if (playing) _playing = "1";
		// Position is raised to loadedTime whenever it is lower. For example, position 5 with
		// loadedTime 20 reports 20.0.
		if (position < loadedTime) position = loadedTime;
		String resp = "";
		// The buffered form is chosen only when videoStarted is true and loadedTime is less than
		// duration. For example, duration 100 and loadedTime 20 give a loaded range starting at
		// 20.0 with length 80.0.
		if (videoStarted && (duration - loadedTime) > 0)
		{
			resp	+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			resp	+= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
			resp	+= "<plist version=\"1.0\">\n";
			resp	+= "<dict>\n";
			resp	+= "\t<key>duration</key>\n";
			resp	+= "\t<real>" + duration + "</real>\n";
			resp	+= "\t<key>loadedTimeRanges</key>\n";
			resp	+= "\t<array>\n";
			resp	+= "\t\t<dict>\n";
			resp	+= "\t\t\t<key>duration</key>\n";
			// The loaded range's length is whatever remains of the duration after loadedTime.
			resp	+= "\t\t\t<real>" + (duration - loadedTime) + "</real>\n";
			resp	+= "\t\t\t<key>start</key>\n";
			resp	+= "\t\t\t<real>" + loadedTime + "</real>\n";
			resp	+= "\t\t</dict>\n";
			resp	+= "\t</array>\n";
			resp	+= "\t<key>playbackBufferEmpty</key>\n";
			resp	+= "\t<false/>\n";
			resp	+= "\t<key>playbackBufferFull</key>\n";
			resp	+= "\t<true/>\n";
			resp	+= "\t<key>playbackLikelyToKeepUp</key>\n";
			resp	+= "\t<true/>\n";
			resp	+= "\t<key>position</key>\n";
			resp	+= "\t<real>" + position + "</real>\n";
			resp	+= "\t<key>rate</key>\n";
			resp	+= "\t<real>" + _playing + "</real>\n";
			resp	+= "\t<key>readyToPlay</key>\n";
			resp	+= "\t<true/>\n";
			resp	+= "\t<key>seekableTimeRanges</key>\n";
			resp	+= "\t<array>\n";
			resp	+= "\t\t<dict>\n";
			resp	+= "\t\t\t<key>duration</key>\n";
			resp	+= "\t\t\t<real>" + duration + "</real>\n";
			resp	+= "\t\t\t<key>start</key>\n";
			resp	+= "\t\t\t<real>0.0</real>\n";
			resp	+= "\t\t</dict>\n";
			resp	+= "\t</array>\n";
			resp	+= "\t<key>stallCount</key>\n";
			resp	+= "\t<integer>0</integer>\n";
			resp	+= "\t<key>uuid</key>\n";
			resp	+= "\t<string>" + _sessionId + "</string>\n";
		}
		else
		{
			// Reached before the video starts, or when loadedTime is at or beyond duration, such
			// as duration 0. This form reports an empty loadedTimeRanges array and an empty,
			// not-keeping-up buffer.
			resp	+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			resp	+= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
			resp	+= "<plist version=\"1.0\">\n";
			resp	+= "<dict>\n";
			resp	+= "\t<key>duration</key>\n";
			resp	+= "\t<real>" + duration + "</real>\n";
			resp	+= "\t<key>loadedTimeRanges</key>\n";
			resp	+= "\t<array/>\n";
			resp	+= "\t<key>playbackBufferEmpty</key>\n";
			resp	+= "\t<true/>\n";
			resp	+= "\t<key>playbackBufferFull</key>\n";
			resp	+= "\t<false/>\n";
			resp	+= "\t<key>playbackLikelyToKeepUp</key>\n";
			resp	+= "\t<false/>\n";
			resp	+= "\t<key>position</key>\n";
			resp	+= "\t<real>" + position + "</real>\n";
			resp	+= "\t<key>rate</key>\n";
			resp	+= "\t<real>" + _playing + "</real>\n";
			resp	+= "\t<key>readyToPlay</key>\n";
			resp	+= "\t<true/>\n";
			resp	+= "\t<key>seekableTimeRanges</key>\n";
			resp	+= "\t<array>\n";
			resp	+= "\t\t<dict>\n";
			resp	+= "\t\t\t<key>duration</key>\n";
			resp	+= "\t\t\t<real>" + duration + "</real>\n";
			resp	+= "\t\t\t<key>start</key>\n";
			resp	+= "\t\t\t<real>0.0</real>\n";
			resp	+= "\t\t</dict>\n";
			resp	+= "\t</array>\n";
			resp	+= "\t<key>stallCount</key>\n";
			resp	+= "\t<integer>0</integer>\n";
			resp	+= "\t<key>uuid</key>\n";
			resp	+= "\t<string>" + _sessionId + "</string>\n";
		}
		// Both branches leave the dict open so that this shared tail can close it and the plist.
		resp	+= "</dict>\n";
		resp	+= "</plist>\n";

		String ret	= "";
		ret		+= "HTTP/1.1 200 OK\r\n";
		ret		+= "Content-Type: text/x-apple-plist+xml\r\n";
		ret		+= "Content-Length: " + resp.length() + "\r\n";
		ret		+= "Date: "+ httpDate() +"\r\n";
		ret		+= "X-Transmit-Date: "+ xTransmitDate() +"\r\n";
		ret		+= "\r\n" + resp;

		return ret;
	}

	/**
	 * deviceid is the only field taken from the arguments; features, model, protovers and srcvers
	 * are fixed literals.
	 */
	public final String buildServerInfoResponse(String _macAddress, String _srcVersion)
	{
		// 仅校验十六进制格式，结果未使用。
		try {
			Integer.valueOf(_srcVersion, 16).intValue();
		}
		catch (NumberFormatException nfe) {
		}

		String resp = "";
		resp	+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		resp	+= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
		resp	+= "<plist version=\"1.0\">\n";
		resp	+= "<dict>\n";
		resp	+= "\t<key>deviceid</key>\n";
		resp	+= "\t<string>" + _macAddress + "</string>\n";
		resp	+= "\t<key>features</key>\n";
		resp	+= "\t<integer>2525</integer>\n";
		resp	+= "\t<key>model</key>\n";
		resp	+= "\t<string>AppleTV2,1</string>\n";
		resp	+= "\t<key>protovers</key>\n";
		resp	+= "\t<string>1.0</string>\n";
		resp	+= "\t<key>srcvers</key>\n";
		resp	+= "\t<string>150.33</string>\n";
		resp	+= "</dict>\n";
		resp	+= "</plist>\n";

		String ret	= "";
		ret		+= "HTTP/1.1 200 OK\r\n";
		ret		+= "Date: "+ httpDate() +"\r\n";
		ret		+= "Content-Type: text/x-apple-plist+xml\r\n";
		ret		+= "Content-Length: " + resp.length() + "\r\n\r\n";
		ret		+= resp;

		return ret;
	}

	/**
	 * Returns only the WWW-Authenticate header value, with realm and nonce inserted as given. For
	 * example, realm "r" and nonce "n" give Digest realm="r", nonce="n".
	 */
	public static String buildDigestChallenge(String realm, String nonce)
	{
		String response =  "Digest realm=\"" + realm + "\", " +
				 "nonce=\"" + nonce + "\"";
		return response;
	}

	/**
	 * Sends a 401 with an empty body and a challenge written inline in the same form that
	 * buildDigestChallenge produces.
	 */
	public final String buildUnauthorizedResponse(String realm, String nonce1)
	{
		String ret	=   "";
		ret		+=	"HTTP/1.1 401 Unauthorized\r\n";
		ret		+=	"Date: "+ httpDate() +"\r\n";
		ret		+=	"Content-Length: 0\r\n";
		ret		+=	"WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce1 + "\"\r\n\r\n";

		return ret;
	}
}
