/*
 * Builds the exact text of the receiver's HTTP traffic as Java strings: bodiless status answers,
 * plist and text/parameters answers, POST /event requests and a slideshow asset GET. Each builder
 * fills a body StringBuilder first, then writes the start line, the headers with Content-Length
 * taken from that body, the blank line and the body into a second builder. The newer builders
 * share plistHead, statusEvent, eventRequest and plistOk for these steps. The class has no fields
 * and sends nothing, so every result depends only on the arguments and the clock.
 */
package com.hpplay.happyplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds raw HTTP/1.1 messages and plist bodies as strings. Header lines end in CRLF, a bare CRLF
 * closes the header block, and the body follows as is. Every Content-Length here is a char count,
 * which equals the byte count only while the body stays ASCII.
 */
public final class HTTPResponse {
    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and must
     * not be shared across threads.
     */
    public static String httpDate() {

        // eg. Wed, 28 Aug 2013 20:05:14 GMT

        final SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // Locale.US keeps day and month names in English whatever the device locale is. The zone
        // must be GMT so that the quoted 'GMT' suffix is true.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // Each call reads the clock again, so a message that calls both httpDate and isoTimestamp
        // can carry two readings a few milliseconds apart.
        return simpleDateFormat.format(new Date());
    }

    /**
     * S counts milliseconds: six digits are the three of SSS and three zeros, so 95 ms prints as .095000.
     */
    public static String isoTimestamp() {

        // eg. 2013-09-01T21:19:15.095417Z

        final SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);

        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // The Z after the fixed zeros is literal text. It is correct only because the zone is set
        // to GMT here; with a local zone the string would claim UTC while showing local time.
        return simpleDateFormat.format(new Date());
    }

    /**
     * Bodiless 400. Content-Length 0 tells the client not to wait for a body.
     */
    public final String getHTTPErrorMessage() {

        // The 400 (Bad Request) status code indicates that the server cannot or will not process
        // the request due to something that is perceived to be a client error (e.g.,
        // malformed request syntax, invalid request message framing, or
        // deceptive request routing).

        final StringBuilder stringBuilder = new StringBuilder();

        // The status line and each header end in CRLF. No Connection header is sent, so under
        // HTTP/1.1 rules the client may keep the connection open for its next request.
        stringBuilder.append("HTTP/1.1 400 Bad Request").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");
        // The empty line ends the header block. Without it the client keeps reading headers.
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Bodiless 200 with the same layout as the 400: status line, Date, Content-Length 0 and the
     * blank line. Answers with a body use plistOk or the text/parameters builders instead.
     */
    public final String getHTTPOKMessage() {

        // The 200 (OK) status code indicates that the request has succeeded.

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * A 200 answer carrying an empty plist dictionary.
     */
    public final String getSlideshowOKMessage() {

        // This no-argument form is an answer to the client. The overload taking lastAssetID,
        // further down, builds a slideshow event request instead. The body here is only the plist
        // prologue and an empty dict.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
        buffer.append("<plist version=\"1.0\">").append("\n");
        buffer.append("<dict/>").append("\n");
        buffer.append("</plist>").append("\n");

        // The body is built first so that its length is known before the headers are written.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        // Every plist this class writes is XML under this content type; no binary plist is ever
        // produced here.
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Requests asset assetId of slideshow 1, since the slideshow number in the path is always 1.
     * The body is empty, so Content-Length is always 0.
     */
    public static String getSlideShowRequest(final String sessionID, final int assetId) {

        final StringBuilder stringBuilder = new StringBuilder();
        // The path combines a fixed slideshow number of 1 with the asset number. There is no Date
        // header, unlike the answers above, because this is a request the receiver sends.
        stringBuilder.append("GET /slideshows/").append(1).append("/assets/").append(assetId)
                .append(" HTTP/1.1").append("\r\n");
        // Content-Length 0 marks the request as bodiless, so the other side does not wait for data
        // after the blank line.
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");
        // The Accept header asks for a binary plist, even though every plist this class writes
        // itself is XML; the format of the reply is up to the other side.
        stringBuilder.append("Accept: ").append("application/x-apple-binary-plist").append("\r\n");
        // sessionID is copied as given; a null prints the text null.
        stringBuilder.append("X-Apple-Session-ID: ").append(sessionID).append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Event POST with a plist body. With a non-null reason, the reason key is written only when it
     * equals "ended". With a null reason, state must be non-null, and a "stopped" state adds
     * userExit true.
     */
    public static String buildEventRequest(final String state, final String category, final String reason, final int seq, final String sessionID) {

        // Example: state "paused", reason null and seq 2 give category, sessionID 2 and state
        // paused. State "stopped" with reason null also adds userExit true. Reason "ended" adds a
        // reason key before sessionID and never adds userExit.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
        buffer.append("<plist version=\"1.0\">").append("\n");
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("category").append("</key>").append("\n");
        // category is written with no null check and no escaping, so a null prints as null and the
        // value must not contain < or &.
        buffer.append("\t<string>").append(category).append("</string>").append("\n");

        // Reasons other than "ended" are dropped but still take this branch, so userExit is never
        // sent when a reason is given.
        if (reason != null) {
            // equals is case-sensitive, so "Ended" or "ENDED" is dropped like any other reason.
            if (reason.equals("ended")) {
                buffer.append("\t<key>").append("reason").append("</key>").append("\n");
                buffer.append("\t<string>").append(reason).append("</string>").append("\n");
            }
            buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
            // The sessionID key carries the seq counter, while the X-Apple-Session-ID header below
            // carries the sessionID string argument.
            buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
            buffer.append("\t<key>").append("state").append("</key>").append("\n");
            buffer.append("\t<string>").append(state).append("</string>").append("\n");
            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");
        } else {
            // This compares with state.equals, so a null state throws NullPointerException here.
            if (state.equals("stopped")) {
                // Every branch writes sessionID then state and closes the dict and plist itself,
                // with userExit appended last only here. A key added to this event must therefore
                // be added in all three branches.
                buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
                buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
                buffer.append("\t<key>").append("state").append("</key>").append("\n");
                buffer.append("\t<string>").append(state).append("</string>").append("\n");
                buffer.append("\t<key>").append("userExit").append("</key>").append("\n");
                buffer.append("\t<true/>").append("\n");
                buffer.append("</dict>").append("\n");
                buffer.append("</plist>").append("\n");
            } else {
                buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
                buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
                buffer.append("\t<key>").append("state").append("</key>").append("\n");
                buffer.append("\t<string>").append(state).append("</string>").append("\n");
                buffer.append("</dict>").append("\n");
                buffer.append("</plist>").append("\n");
            }
        }

        final StringBuilder stringBuilder = new StringBuilder();
        // Like the other event requests this has no Date header; the session id header follows the
        // two content headers.
        stringBuilder.append("POST /event").append(" HTTP/1.1").append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        // The length is read from buffer before buffer is appended below, so nothing may be added
        // to buffer after this line unless this header changes too.
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("X-Apple-Session-ID: ").append(sessionID).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Builds the same messages as buildEventRequest, except that reason and userExit sit inside a
     * nested params dictionary instead of at the top level. The same null rule for state applies
     * when reason is null.
     */
    public static String getStatusMessageNew(final String state, final String category, final String reason, final int seq, final String sessionID) {

        // Example: state "stopped", reason null and seq 5 give category, a params dict holding
        // userExit true, sessionID 5 and state stopped. With reason "ended", params holds reason
        // ended instead.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
        buffer.append("<plist version=\"1.0\">").append("\n");
        buffer.append("<dict>").append("\n");
        // category is written first and unescaped, as in buildEventRequest.
        buffer.append("\t<key>").append("category").append("</key>").append("\n");
        buffer.append("\t<string>").append(category).append("</string>").append("\n");

        // Here reason is nested one level down, under params; statusEvent further down writes it
        // at the top level again.
        if (reason != null) {
            if (reason.equals("ended")) {
                buffer.append("\t<key>").append("params").append("</key>").append("\n");
                buffer.append("\t<dict>").append("\n");
                buffer.append("\t<key>").append("reason").append("</key>").append("\n");
                buffer.append("\t<string>").append(reason).append("</string>").append("\n");
                // The inner dict closes before sessionID, so sessionID and state stay at the top
                // level in both layouts.
                buffer.append("\t</dict>").append("\n");
            }
            buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
            buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
            buffer.append("\t<key>").append("state").append("</key>").append("\n");
            buffer.append("\t<string>").append(state).append("</string>").append("\n");
            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");
        } else {
            // Here the stopped case only adds params. The sessionID and state keys below are
            // shared by both states.
            if (state.equals("stopped")) {
                buffer.append("\t<key>").append("params").append("</key>").append("\n");
                buffer.append("\t<dict>").append("\n");
                buffer.append("\t<key>").append("userExit").append("</key>").append("\n");
                buffer.append("\t<true/>").append("\n");
                buffer.append("\t</dict>").append("\n");
            }
            buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
            buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
            buffer.append("\t<key>").append("state").append("</key>").append("\n");
            buffer.append("\t<string>").append(state).append("</string>").append("\n");
            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");
        }

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("POST /event").append(" HTTP/1.1").append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        // As in buildEventRequest, the length comes from the finished buffer, and both methods
        // send the same three headers.
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("X-Apple-Session-ID: ").append(sessionID).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * The body is plain "name: value" lines. Floats print via Float.toString: 12.5f gives "12.5",
     * and values from 1.0E7 upward switch to exponent form.
     */
    public final String getQueryInfoMessage(float duration, float position) {

        final StringBuilder buffer = new StringBuilder();
        // duration and position come straight from the caller's floats: a NaN prints as NaN, and
        // negative values are not clamped.
        buffer.append("duration: ").append(duration).append("\n");
        buffer.append("position: ").append(position).append("\n");

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        // text/parameters bodies are "name: value" lines ending in a bare LF, not CRLF.
        stringBuilder.append("Content-Type: ").append("text/parameters").append("\r\n");
        // The length covers both lines with their LF ends. Duration 12.5 and position 3.0 give 15
        // + 14 = 29.
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Playback status plist. When isPlayable is true and duration lies beyond bufferedAt, it
     * reports one loaded range and a ready, full buffer. Otherwise it reports an empty loaded
     * range and an empty buffer. The seekable range is 0 to duration in both branches.
     */
    public final String getPlaybackinfoMessage(final float duration, final float position, final float bufferedAt, final boolean isPlaying, final boolean isPlayable, final String uuid) {

        // This is the length of the loaded range. For example, duration 120 with bufferedAt 30
        // gives a range that starts at 30 and lasts 90.
        final float loadedDuration = (duration - bufferedAt);

        // Zero or below, for example when bufferedAt is at or past duration, selects the
        // empty-buffer branch.
        final boolean hasLoadedRange = (loadedDuration > 0.0);

        final StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
        buffer.append("<plist version=\"1.0\">").append("\n");
        buffer.append("<dict>").append("\n");

        buffer.append("\t<key>").append("duration").append("</key>").append("\n");
        // duration prints through Float.toString. A NaN duration makes loadedDuration NaN as well,
        // and NaN > 0.0 is false, so an unknown duration always selects the empty-buffer branch
        // even when isPlayable is true.
        buffer.append("\t<real>").append(duration).append("</real>").append("\n");

        // Both conditions must hold. isPlayable false forces the empty branch even with a loaded
        // length, such as duration 120 and bufferedAt 30. isPlayable true with duration 120 and
        // bufferedAt 120 gives a length of 0, which is not above zero, so the empty branch is
        // taken then too.
        if (isPlayable && hasLoadedRange) {
            buffer.append("\t<key>").append("loadedTimeRanges").append("</key>").append("\n");
            buffer.append("\t<array>").append("\n");

            buffer.append("\t\t<dict>").append("\n");

            buffer.append("\t\t\t<key>").append("duration").append("</key>").append("\n");
            buffer.append("\t\t\t<real>").append(loadedDuration).append("</real>").append("\n");

            buffer.append("\t\t\t<key>").append("start").append("</key>").append("\n");
            // The only loaded range runs from bufferedAt to the end of the item; time before
            // bufferedAt is never reported as loaded.
            buffer.append("\t\t\t<real>").append(bufferedAt).append("</real>").append("\n");

            buffer.append("\t\t").append("</dict>").append("\n");

            buffer.append("\t").append("</array>").append("\n");

            buffer.append("\t<key>").append("playbackBufferEmpty").append("</key>").append("\n");
            buffer.append("\t<false/>").append("\n");

            buffer.append("\t<key>").append("playbackBufferFull").append("</key>").append("\n");
            // Full and likely-to-keep-up are both reported true whenever any range is loaded;
            // neither value is derived from the amount buffered.
            buffer.append("\t<true/>").append("\n");

            buffer.append("\t<key>").append("playbackLikelyToKeepUp").append("</key>").append("\n");
            buffer.append("\t<true/>").append("\n");

            buffer.append("\t<key>").append("position").append("</key>").append("\n");
            // Position is never reported below bufferedAt: position 10 with bufferedAt 30 reports
            // 30.
            buffer.append("\t<real>").append((position < bufferedAt) ? bufferedAt : position).append("</real>").append("\n");

            buffer.append("\t<key>").append("rate").append("</key>").append("\n");
            // Rate is written as the literal text 1 or 0.0, not through float formatting.
            buffer.append("\t<real>").append((isPlaying ? "1" : "0.0")).append("</real>").append("\n");

            buffer.append("\t<key>").append("readyToPlay").append("</key>").append("\n");
            // readyToPlay is written as an integer, 1 here and 0 in the other branch, while
            // getPlaybackinfoEndMessage writes it as a boolean false.
            buffer.append("\t<").append("integer").append(">").append(1).append("</").append("integer").append(">").append("\n");

            buffer.append("\t<key>").append("seekableTimeRanges").append("</key>").append("\n");
            buffer.append("\t<array>").append("\n");

            buffer.append("\t\t<dict>").append("\n");

            buffer.append("\t\t\t<key>").append("duration").append("</key>").append("\n");
            buffer.append("\t\t\t<real>").append(duration).append("</real>").append("\n");

            buffer.append("\t\t\t<key>").append("start").append("</key>").append("\n");
            // The seekable start is the literal 0.0, so it never depends on bufferedAt and reaches
            // back before the loaded range.
            buffer.append("\t\t\t<real>").append("0.0").append("</real>").append("\n");

            buffer.append("\t\t").append("</dict>").append("\n");

            buffer.append("\t").append("</array>").append("\n");

            buffer.append("\t<key>").append("stallCount").append("</key>").append("\n");
            // stallCount is always 0; no count is kept anywhere in this class.
            buffer.append("\t<integer>").append(0).append("</integer>").append("\n");

            buffer.append("\t<key>").append("uuid").append("</key>").append("\n");
            // uuid is copied unescaped, so a null prints the text null; both branches end with it.
            buffer.append("\t<string>").append(uuid).append("</string>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");

        } else {

            // The empty branch writes the same keys in the same order as the loaded branch and
            // changes only their values, so either answer is a complete dict.
            buffer.append("\t<key>").append("loadedTimeRanges").append("</key>").append("\n");
            buffer.append("\t<array/>").append("\n");

            buffer.append("\t<key>").append("playbackBufferEmpty").append("</key>").append("\n");
            buffer.append("\t<true/>").append("\n");

            buffer.append("\t<key>").append("playbackBufferFull").append("</key>").append("\n");
            buffer.append("\t<false/>").append("\n");

            buffer.append("\t<key>").append("playbackLikelyToKeepUp").append("</key>").append("\n");
            buffer.append("\t<false/>").append("\n");

            buffer.append("\t<key>").append("position").append("</key>").append("\n");
            // The clamp applies here as well, so even with nothing loaded the reported position is
            // at least bufferedAt.
            buffer.append("\t<real>").append((position < bufferedAt) ? bufferedAt : position).append("</real>").append("\n");

            buffer.append("\t<key>").append("rate").append("</key>").append("\n");
            // isPlaying alone chooses the rate, so a playing flag with an empty buffer still
            // reports rate 1.
            buffer.append("\t<real>").append((isPlaying ? "1" : "0.0")).append("</real>").append("\n");

            buffer.append("\t<key>").append("readyToPlay").append("</key>").append("\n");
            buffer.append("\t<").append("integer").append(">").append(0).append("</").append("integer").append(">").append("\n");

            buffer.append("\t<key>").append("seekableTimeRanges").append("</key>").append("\n");
            buffer.append("\t<array>").append("\n");

            buffer.append("\t\t<dict>").append("\n");

            buffer.append("\t\t\t<key>").append("duration").append("</key>").append("\n");
            buffer.append("\t\t\t<real>").append(duration).append("</real>").append("\n");

            buffer.append("\t\t\t<key>").append("start").append("</key>").append("\n");
            buffer.append("\t\t\t<real>").append("0.0").append("</real>").append("\n");

            buffer.append("\t\t").append("</dict>").append("\n");

            buffer.append("\t").append("</array>").append("\n");

            buffer.append("\t<key>").append("stallCount").append("</key>").append("\n");
            buffer.append("\t<integer>").append(0).append("</integer>").append("\n");

            buffer.append("\t<key>").append("uuid").append("</key>").append("\n");
            buffer.append("\t<string>").append(uuid).append("</string>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");
        }

        // Unlike the other responses, this one also carries X-Transmit-Date with the ISO
        // timestamp.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        // Content-Length comes before Date here, the reverse of the other answers; header order
        // does not change how HTTP reads them.
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("X-Transmit-Date: ").append(HTTPResponse.isoTimestamp()).append("\r\n");
        stringBuilder.append("\r\n");

        // The finished body from either branch is appended once, after the blank line.
        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Value for a WWW-Authenticate header: Digest realm="r", nonce="n". Quotes inside realm or
     * nonce are not escaped, so neither may contain a double quote.
     */
    public static String digestAuthHeader(final String realm, final String nonce) {

        final StringBuilder stringBuilder = new StringBuilder();
        // Example: realm "r1" and nonce "n1" give Digest realm="r1", nonce="n1", with one space
        // after the comma.
        stringBuilder.append("Digest realm=").append("\"").append(realm).append("\"");
        stringBuilder.append(", ").append("nonce=").append("\"").append(nonce).append("\"");

        return stringBuilder.toString();
    }

    /**
     * Bodiless 401 carrying the same Digest challenge that digestAuthHeader produces, written
     * inline here.
     */
    public final String getWWWAuthenticateMessage(final String realm, final String nonce) {

        final StringBuilder stringBuilder = new StringBuilder();
        // With a zero length, the client treats the 401 as complete as soon as it reads the blank
        // line after the challenge header.
        stringBuilder.append("HTTP/1.1 401 Unauthorized").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");

        // Unlike the other bodiless answers, this one carries a header after Content-Length. Its
        // value after "WWW-Authenticate: " matches what digestAuthHeader returns for the same
        // arguments.
        stringBuilder.append("WWW-Authenticate: Digest ");
        stringBuilder.append("realm").append("=\"").append(realm).append("\"");
        stringBuilder.append(", ").append("nonce").append("=\"").append(nonce).append("\"");
        stringBuilder.append("\r\n");

        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Display description plist. The happycast branch differs only by the extra happycast key at
     * the end, so every other line must be kept identical in both branches.
     */
    public final String getStreamMessage(final int widthPixels, final int heightPixels, final boolean happycast) {

        // Both builders are created up front. Each branch fills buffer with the body and then
        // stringBuilder with the headers, and the body is appended once after the if.
        final StringBuilder buffer = new StringBuilder();
        final StringBuilder stringBuilder = new StringBuilder();
        if (!happycast) {
            final String refreshRate = "0.016666666666667";

            final String version = "220.68";

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
            buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
            buffer.append("<plist version=\"1.0\">").append("\n");

            buffer.append("<dict>").append("\n");

            // widthPixels and heightPixels are written as given; nothing checks that they are
            // positive.
            buffer.append("<key>").append("height").append("</key>").append("\n");
            buffer.append("<integer>").append(heightPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("overscanned").append("</key>").append("\n");
            // overscanned is always false; no argument controls it.
            buffer.append("<false/>").append("\n");
            buffer.append("<key>").append("refreshRate").append("</key>").append("\r\n");
            buffer.append("<real>").append(refreshRate).append("</real>").append("\n");

            buffer.append("<key>").append("version").append("</key>").append("\n");
            // refreshRate and version are fixed strings, written verbatim in both branches.
            buffer.append("<string>").append(version).append("</string>").append("\n");

            buffer.append("<key>").append("width").append("</key>").append("\n");
            // width follows version, so the keys appear in alphabetical order: height,
            // overscanned, refreshRate, version, width.
            buffer.append("<integer>").append(widthPixels).append("</integer>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");

            stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
            stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
            stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
            stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
            stringBuilder.append("\r\n");
        } else {
            final String refreshRate = "0.016666666666667";

            final String version = "220.68";

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
            buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
            buffer.append("<plist version=\"1.0\">").append("\n");

            buffer.append("<dict>").append("\n");

            buffer.append("<key>").append("height").append("</key>").append("\n");
            buffer.append("<integer>").append(heightPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("overscanned").append("</key>").append("\n");
            buffer.append("<false/>").append("\n");
            buffer.append("<key>").append("refreshRate").append("</key>").append("\r\n");
            buffer.append("<real>").append(refreshRate).append("</real>").append("\n");

            buffer.append("<key>").append("version").append("</key>").append("\n");
            buffer.append("<string>").append(version).append("</string>").append("\n");

            buffer.append("<key>").append("width").append("</key>").append("\n");
            buffer.append("<integer>").append(widthPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("happycast").append("</key>").append("\n");
            buffer.append("<integer>").append("1.0").append("</integer>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");

            stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
            stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
            stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
            stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
            stringBuilder.append("\r\n");
        }

        // Whichever branch ran, its body sits in buffer and is appended here once, after the
        // headers.
        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Display plist plus product fields. parameters and productName go into the XML unescaped, so
     * they must hold no < or &, and a null prints as "null". productDisplay prints as "true" or
     * "false", and productId prints as a decimal number, both inside string elements.
     */
    public final String getStreamMessage(final int widthPixels, final int heightPixels, final String parameters, final String productName, final boolean productDisplay, final int productId, final boolean happycast) {

        // Same structure as the three-argument getStreamMessage, with parameters, productname,
        // productstatus and productid inserted after width; both branches write them in that
        // order.
        final StringBuilder buffer = new StringBuilder();
        final StringBuilder stringBuilder = new StringBuilder();
        if (!happycast) {
            final String refreshRate = "0.016666666666667";

            final String version = "220.68";

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
            buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
            buffer.append("<plist version=\"1.0\">").append("\n");

            buffer.append("<dict>").append("\n");

            buffer.append("<key>").append("height").append("</key>").append("\n");
            buffer.append("<integer>").append(heightPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("overscanned").append("</key>").append("\n");
            buffer.append("<false/>").append("\n");
            buffer.append("<key>").append("refreshRate").append("</key>").append("\r\n");
            buffer.append("<real>").append(refreshRate).append("</real>").append("\n");

            buffer.append("<key>").append("version").append("</key>").append("\n");
            buffer.append("<string>").append(version).append("</string>").append("\n");

            buffer.append("<key>").append("width").append("</key>").append("\n");
            buffer.append("<integer>").append(widthPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("parameters").append("</key>").append("\n");
            buffer.append("<string>").append(parameters).append("</string>").append("\n");

            buffer.append("<key>").append("productname").append("</key>").append("\n");
            buffer.append("<string>").append(productName).append("</string>").append("\n");
            buffer.append("<key>").append("productstatus").append("</key>").append("\n");
            buffer.append("<string>").append(productDisplay).append("</string>").append("\n");
            buffer.append("<key>").append("productid").append("</key>").append("\n");
            buffer.append("<string>").append(productId).append("</string>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");

            stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
            stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
            stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
            stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
            stringBuilder.append("\r\n");
        } else {
            final String refreshRate = "0.016666666666667";

            final String version = "220.68";

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
            buffer.append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
            buffer.append("<plist version=\"1.0\">").append("\n");

            buffer.append("<dict>").append("\n");

            buffer.append("<key>").append("height").append("</key>").append("\n");
            buffer.append("<integer>").append(heightPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("overscanned").append("</key>").append("\n");
            buffer.append("<false/>").append("\n");
            buffer.append("<key>").append("refreshRate").append("</key>").append("\r\n");
            buffer.append("<real>").append(refreshRate).append("</real>").append("\n");

            buffer.append("<key>").append("version").append("</key>").append("\n");
            buffer.append("<string>").append(version).append("</string>").append("\n");

            buffer.append("<key>").append("width").append("</key>").append("\n");
            buffer.append("<integer>").append(widthPixels).append("</integer>").append("\n");

            buffer.append("<key>").append("parameters").append("</key>").append("\n");
            buffer.append("<string>").append(parameters).append("</string>").append("\n");

            buffer.append("<key>").append("productname").append("</key>").append("\n");
            buffer.append("<string>").append(productName).append("</string>").append("\n");
            buffer.append("<key>").append("productstatus").append("</key>").append("\n");
            buffer.append("<string>").append(productDisplay).append("</string>").append("\n");
            buffer.append("<key>").append("productid").append("</key>").append("\n");
            buffer.append("<string>").append(productId).append("</string>").append("\n");
            // Only the happycast branch adds this key.
            buffer.append("<key>").append("happycast").append("</key>").append("\n");
            buffer.append("<integer>").append("1.0").append("</integer>").append("\n");

            buffer.append("</dict>").append("\n");
            buffer.append("</plist>").append("\n");

            stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
            stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
            stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
            stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
            stringBuilder.append("\r\n");
        }

        // The body from either branch is appended once, after the headers.
        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * Bodiless 403, as okResponse but with the Forbidden status.
     */
    public final String getHTTP403Message() {

        final StringBuilder stringBuilder = new StringBuilder();

        // Same layout as the bodiless 400 and 200; only the status line differs.
        stringBuilder.append("HTTP/1.1 403 Forbidden").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Bodiless 453 (Not Enough Bandwidth).
     */
    public final String getHTTP453Message() {

        final StringBuilder stringBuilder = new StringBuilder();

        // 453 Not Enough Bandwidth is an RTSP status, written here on an HTTP/1.1 status line.
        stringBuilder.append("HTTP/1.1 453 Not Enough Bandwidth").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Length: ").append(0).append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Answer to POST /reverse: the connection is upgraded to PTTH/1.0, after which the receiver
     * sends its event requests on it.
     */
    public final String getReverseOKMessage() {

        final StringBuilder stringBuilder = new StringBuilder();

        // No Content-Length is sent: after a 101 no body follows, and the next bytes on the
        // connection belong to the upgraded protocol.
        stringBuilder.append("HTTP/1.1 101 Switching Protocols").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Upgrade: ").append("PTTH/1.0").append("\r\n");
        // Connection: Upgrade must accompany the Upgrade header for the switch to take effect.
        stringBuilder.append("Connection: ").append("Upgrade").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Event POST. tag must not be null; an empty one leaves out the params dict. Only the "ended"
     * reason is written.
     */
    public final String getStatusMessage(String state, String category, String reason, int seq, String _sessionId, String tag) {
        // times false leaves out the duration, position and rate keys, so the zero float arguments
        // are never written.
        return statusEvent(state, category, reason, seq, _sessionId, tag, false, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Same arguments and same body as getStatusMessage; only the state text the caller passes
     * tells the two events apart.
     */
    public final String getLoadingStatusMessage(String state, String category, String reason, int seq, String _sessionId, String tag) {
        return statusEvent(state, category, reason, seq, _sessionId, tag, false, 0.0f, 0.0f, 0.0f);
    }

    /**
     * As getStatusMessage, plus the position, duration and rate of the player.
     */
    public final String getPausedStatusMessage(String state, String category, String reason, int seq, String _sessionId, String tag, float position, float duration, float rate) {
        // times true writes duration before params, and position and rate after it, all through
        // Float.toString: 12.5f prints as 12.5.
        return statusEvent(state, category, reason, seq, _sessionId, tag, true, position, duration, rate);
    }

    /**
     * Same output as getPausedStatusMessage for the same arguments.
     */
    public final String getPlayStatusMessage(String state, String category, String reason, int seq, String _sessionId, String tag, float position, float duration, float rate) {
        return statusEvent(state, category, reason, seq, _sessionId, tag, true, position, duration, rate);
    }

    /**
     * Shared body of the four status events. Keys are always written in this order: category,
     * duration, params with uuid, position, rate, reason, sessionID, state. times controls the
     * three float keys, an empty tag drops params, and only the reason "ended" is written.
     * Example: tag "u1", times false, reason "paused" and seq 4 give category, params/uuid u1,
     * sessionID 4 and state, with no reason key.
     */
    private static String statusEvent(String state, String category, String reason, int seq, String _sessionId, String tag, boolean times, float position, float duration, float rate) {

        // The buffer starts with plistHead's prologue, so the Content-Length that eventRequest
        // computes covers it too.
        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("category").append("</key>").append("\n");
        buffer.append("\t<string>").append(category).append("</string>").append("\n");
        if (times) {
            buffer.append("\t<key>").append("duration").append("</key>").append("\n");
            buffer.append("\t<real>").append(duration).append("</real>").append("\n");
        }
        if (!tag.equals("")) {
            buffer.append("\t<key>").append("params").append("</key>").append("\n");
            buffer.append("\t<dict>").append("\n");
            buffer.append("\t\t<key>").append("uuid").append("</key>").append("\n");
            // tag is written unescaped as the uuid value inside params.
            buffer.append("\t\t<string>").append(tag).append("</string>").append("\n");
            buffer.append("\t</dict>").append("\n");
        }
        if (times) {
            buffer.append("\t<key>").append("position").append("</key>").append("\n");
            buffer.append("\t<real>").append(position).append("</real>").append("\n");
            buffer.append("\t<key>").append("rate").append("</key>").append("\n");
            // rate prints through Float.toString, so 1 becomes 1.0, unlike getPlaybackinfoMessage,
            // which writes the literal 1 or 0.0.
            buffer.append("\t<real>").append(rate).append("</real>").append("\n");
        }
        // The null test comes first, so a null reason simply leaves the key out instead of
        // throwing.
        if (reason != null && reason.equals("ended")) {
            buffer.append("\t<key>").append("reason").append("</key>").append("\n");
            buffer.append("\t<string>").append(reason).append("</string>").append("\n");
        }
        // The sessionID entry carries the seq argument, while _sessionId goes in the header.
        buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
        buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
        buffer.append("\t<key>").append("state").append("</key>").append("\n");
        buffer.append("\t<string>").append(state).append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return eventRequest(buffer.toString(), _sessionId);
    }

    /**
     * Wraps an event body into POST /event with Content-Type, Content-Length from body.length(),
     * the session header and the blank line, and no Date header. A null sessionID prints as null.
     */
    private static String eventRequest(final String body, final String sessionID) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("POST /event").append(" HTTP/1.1").append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        stringBuilder.append("Content-Length: ").append(body.length()).append("\r\n");
        stringBuilder.append("X-Apple-Session-ID: ").append(sessionID).append("\r\n");
        stringBuilder.append("\r\n");

        // The body follows the blank line unchanged. Because Content-Length is body.length(),
        // anything added here would break the client's framing.
        stringBuilder.append(body);

        return stringBuilder.toString();
    }

    /**
     * The XML prologue, DOCTYPE and opening plist tag, each ending in LF; callers append the dict
     * and the closing tag themselves.
     */
    private static String plistHead() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n";
    }

    /**
     * Shared 200 answer for plist bodies: Date, the plist Content-Type and Content-Length from
     * body.length(), then the body unchanged.
     */
    private static String plistOk(final String body) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        stringBuilder.append("Content-Length: ").append(body.length()).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(body);

        return stringBuilder.toString();
    }

    /**
     * The unhandledURLRequest event (FCUP): asks the client to fetch url itself and to answer with
     * POST /action unhandledURLResponse, which echoes FCUP_Response_RequestID and ClientInfo.
     */
    public final String getUnhandledURLRequestMessage(String _sessionId, String url, String uuid, int seq, int clientInfo, int requestId, int clientRef) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        // request holds the URL for the client to fetch and the values it should echo; the outer
        // dict adds sessionID and the type key.
        buffer.append("\t<key>").append("request").append("</key>").append("\n");
        buffer.append("\t<dict>").append("\n");
        buffer.append("\t\t<key>").append("FCUP_Response_ClientInfo").append("</key>").append("\n");
        // clientInfo, clientRef and requestId are written as plain integers, so the client can
        // return them unchanged in its answer.
        buffer.append("\t\t<integer>").append(clientInfo).append("</integer>").append("\n");
        buffer.append("\t\t<key>").append("FCUP_Response_ClientRef").append("</key>").append("\n");
        buffer.append("\t\t<integer>").append(clientRef).append("</integer>").append("\n");
        buffer.append("\t\t<key>").append("FCUP_Response_Headers").append("</key>").append("\n");
        buffer.append("\t\t<dict>").append("\n");
        buffer.append("\t\t\t<key>").append("X-Playback-Session-Id").append("</key>").append("\n");
        // uuid is written unescaped as the X-Playback-Session-Id entry inside
        // FCUP_Response_Headers.
        buffer.append("\t\t\t<string>").append(uuid).append("</string>").append("\n");
        buffer.append("\t\t</dict>").append("\n");
        buffer.append("\t\t<key>").append("FCUP_Response_RequestID").append("</key>").append("\n");
        buffer.append("\t\t<integer>").append(requestId).append("</integer>").append("\n");
        buffer.append("\t\t<key>").append("FCUP_Response_URL").append("</key>").append("\n");
        // The URL may carry a query with '&', which plist XML must escape.
        buffer.append("\t\t<string>").append(url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</string>").append("\n");
        buffer.append("\t\t<key>").append("sessionID").append("</key>").append("\n");
        // seq is written twice as sessionID, once inside request and again at the top level.
        buffer.append("\t\t<integer>").append(seq).append("</integer>").append("\n");
        buffer.append("\t</dict>").append("\n");
        buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
        buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
        buffer.append("\t<key>").append("type").append("</key>").append("\n");
        // The type key names the event; this event has no category or state key.
        buffer.append("\t<string>").append("unhandledURLRequest").append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return eventRequest(buffer.toString(), _sessionId);
    }

    /**
     * A state event of the given category: getLoadingMessage("loading", "video", ...).
     */
    public final String getLoadingMessage(String state, String category, int seq, String _sessionId) {
        // Uses the older top-level layout of buildEventRequest rather than statusEvent, so the
        // keys are category, sessionID and state, plus userExit for a stopped state.
        return buildEventRequest(state, category, null, seq, _sessionId);
    }

    /**
     * A type event (itemPlayedToEnd, currentItemChanged, ...). A null or empty uuid leaves out the
     * params dict.
     */
    public final String getTypeMessage(String type, String uuid, int seq, String _sessionId) {

        // Example: type "itemPlayedToEnd", uuid "u1" and seq 7 give params/uuid u1, sessionID 7
        // and type itemPlayedToEnd, in that order.
        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        // The null test guards equals, and the empty test keeps an empty params dict from being
        // written.
        if (uuid != null && !uuid.equals("")) {
            buffer.append("\t<key>").append("params").append("</key>").append("\n");
            buffer.append("\t<dict>").append("\n");
            buffer.append("\t\t<key>").append("uuid").append("</key>").append("\n");
            buffer.append("\t\t<string>").append(uuid).append("</string>").append("\n");
            buffer.append("\t</dict>").append("\n");
        }
        buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
        buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
        buffer.append("\t<key>").append("type").append("</key>").append("\n");
        // type takes the place of category and state; this event has neither key.
        buffer.append("\t<string>").append(type).append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return eventRequest(buffer.toString(), _sessionId);
    }

    public final String getTypeitemRemovedMessage(String type, String uuid, int seq, String _sessionId) {
        // Pure delegation to getTypeMessage: the same arguments give the same bytes, and only the
        // type argument names the event.
        return getTypeMessage(type, uuid, seq, _sessionId);
    }

    /**
     * An event with only the type key: no sessionID, params or state.
     */
    public final String getselectedMediaArrayChangedMessage(String _sessionId) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("type").append("</key>").append("\n");
        // The type string is fixed, so every call produces the same body.
        buffer.append("\t<string>").append("selectedMediaArrayChanged").append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return eventRequest(buffer.toString(), _sessionId);
    }

    /**
     * The playback-info answer when nothing is loaded any more.
     */
    public final String getPlaybackinfoEndMessage(String uuid) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        // Only readyToPlay, as a boolean false, and the uuid are sent; no duration, position, rate
        // or ranges are reported.
        buffer.append("\t<key>").append("readyToPlay").append("</key>").append("\n");
        buffer.append("\t<false/>").append("\n");
        buffer.append("\t<key>").append("uuid").append("</key>").append("\n");
        buffer.append("\t<string>").append(uuid).append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return plistOk(buffer.toString());
    }

    /**
     * Everything except deviceid is fixed text; _macAddress is written unescaped, and a null
     * prints as null.
     */
    public final String getServerinfoMessage(String _macAddress, String _srcVersion) {
        // The reported srcvers is fixed and does not come from _srcVersion.
        return plistOk(plistHead()
                + "<dict>\n"
                + "\t<key>deviceid</key>\n"
                + "\t<string>" + _macAddress + "</string>\n"
                + "\t<key>features</key>\n"
                + "\t<integer>2525</integer>\n"
                + "\t<key>model</key>\n"
                + "\t<string>AppleTV2,1</string>\n"
                + "\t<key>protovers</key>\n"
                + "\t<string>1.0</string>\n"
                + "\t<key>srcvers</key>\n"
                + "\t<string>150.33</string>\n"
                + "</dict>\n"
                + "</plist>\n");
    }

    /**
     * Slideshow state event: category slideshow, the last asset shown, and the state.
     */
    public final String getSlideshowOKMessage(int lastAssetID, int seq, String state, String _sessionId) {

        // A slideshow event sent as POST /event, unlike the no-argument overload that answers a
        // request. lastAssetID and seq are ints, and state is copied as given.
        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("category").append("</key>").append("\n");
        buffer.append("\t<string>").append("slideshow").append("</string>").append("\n");
        buffer.append("\t<key>").append("lastAssetID").append("</key>").append("\n");
        buffer.append("\t<integer>").append(lastAssetID).append("</integer>").append("\n");
        buffer.append("\t<key>").append("sessionID").append("</key>").append("\n");
        // sessionID carries seq here, as in the other events.
        buffer.append("\t<integer>").append(seq).append("</integer>").append("\n");
        buffer.append("\t<key>").append("state").append("</key>").append("\n");
        buffer.append("\t<string>").append(state).append("</string>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return eventRequest(buffer.toString(), _sessionId);
    }

    /**
     * GET /slideshow-features answer with the one built-in theme, Classic.
     */
    public final String getSlideshow_featuresMessage_classic() {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        // The themes array has exactly one entry.
        buffer.append("\t<key>").append("themes").append("</key>").append("\n");
        buffer.append("\t<array>").append("\n");
        buffer.append("\t\t<dict>").append("\n");
        buffer.append("\t\t\t<key>").append("key").append("</key>").append("\n");
        buffer.append("\t\t\t<string>").append("Classic").append("</string>").append("\n");
        buffer.append("\t\t\t<key>").append("name").append("</key>").append("\n");
        buffer.append("\t\t\t<string>").append("Classic").append("</string>").append("\n");
        buffer.append("\t\t</dict>").append("\n");
        buffer.append("\t</array>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return plistOk(buffer.toString());
    }

    /**
     * setProperty answer: errorCode 0.
     */
    public final String getSetPropertyMessage(String _sessionId) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("errorCode").append("</key>").append("\n");
        // errorCode is always 0, whatever property was set and to whatever value.
        buffer.append("\t<integer>").append(0).append("</integer>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return plistOk(buffer.toString());
    }

    /**
     * getProperty?playbackErrorLog answer: errorCode 0 and the log entries (none while log is null
     * or empty).
     */
    public final String getGetPropertyplaybackErrorLogMessage(String _sessionId, String log) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("errorCode").append("</key>").append("\n");
        buffer.append("\t<integer>").append(0).append("</integer>").append("\n");
        buffer.append("\t<key>").append("value").append("</key>").append("\n");
        // null and "" both give an empty array. Any other log becomes a single string entry,
        // written unescaped, so it must not contain < or &.
        if (log == null || log.equals("")) {
            buffer.append("\t<array/>").append("\n");
        } else {
            buffer.append("\t<array>").append("\n");
            buffer.append("\t\t<string>").append(log).append("</string>").append("\n");
            buffer.append("\t</array>").append("\n");
        }
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return plistOk(buffer.toString());
    }

    /**
     * getProperty?playbackAccessLog answer with the given errorCode and no log entries.
     */
    public final String getGetPropertyplaybackAccessLogMessageOK(String _sessionId, int errorCode) {

        final StringBuilder buffer = new StringBuilder(plistHead());
        buffer.append("<dict>").append("\n");
        buffer.append("\t<key>").append("errorCode").append("</key>").append("\n");
        // errorCode is written as given, but the value array stays empty whatever the code is.
        buffer.append("\t<integer>").append(errorCode).append("</integer>").append("\n");
        buffer.append("\t<key>").append("value").append("</key>").append("\n");
        buffer.append("\t<array/>").append("\n");
        buffer.append("</dict>").append("\n");
        buffer.append("</plist>").append("\n");

        return plistOk(buffer.toString());
    }

    /**
     * GET /volume answer as text/parameters, like getQueryInfoMessage: "volume: 7".
     */
    public final String getVolumeOKMessage(int volume) {

        final StringBuilder buffer = new StringBuilder();
        // An int prints without a decimal point, as in volume: 7, unlike the float values of
        // getQueryInfoMessage, which print as 12.5 or 0.0.
        buffer.append("volume: ").append(volume).append("\n");

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HTTP/1.1 200 OK").append("\r\n");
        stringBuilder.append("Date: ").append(HTTPResponse.httpDate()).append("\r\n");
        stringBuilder.append("Content-Type: ").append("text/parameters").append("\r\n");
        // The length counts the whole body including its LF: "volume: 7\n" is 10.
        stringBuilder.append("Content-Length: ").append(buffer.length()).append("\r\n");
        stringBuilder.append("\r\n");

        stringBuilder.append(buffer);

        return stringBuilder.toString();
    }

    /**
     * The stream descriptions for the aw client; they are the same plists as getStreamMessage.
     */
    public final String getStreamMessageAW(final int widthPixels, final int heightPixels, final boolean happycast) {
        // Pure delegation, so any change to getStreamMessage changes these answers as well.
        return getStreamMessage(widthPixels, heightPixels, happycast);
    }

    public final String getStreamMessageAW(final int widthPixels, final int heightPixels, final String parameters, final String productName, final boolean productDisplay, final int productId, final boolean happycast) {
        // The same delegation for the seven-argument form.
        return getStreamMessage(widthPixels, heightPixels, parameters, productName, productDisplay, productId, happycast);
    }

}
