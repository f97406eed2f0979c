/*
 * Parses one raw socket buffer as an HTTP request or response. The constructor first tests for a
 * start line, then splits the bytes at the first blank line into header text and body bytes. It
 * stores the start line, each header in parallel key and value vectors, and a few known headers in
 * their own fields. If there is no start line or no header terminator, the whole buffer is kept as
 * raw data and isValid() returns false. The getters only read what the constructor set.
 */
package com.hpplay.happyplay;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPPacket {
    private String Authorization = null;
    private String mContent = null;
    private long mContent_Length = 0;
    private String mContent_Type = "";
    private String mDirectory = null;
    private String mHttpVersion = "HTTP/1.1";
    private String mRequest = "";
    private String mUser_Agent = null;
    private String mX_Apple_Session_ID = null;
    private String mHeaders = null;
    private int mLength = 0;         //收到的总字节数
    private byte[] mRawData;         //去掉http头之后的数据
    private int mRawDataLength= 0;   //获取的http长度,
    /**
     * mKey and mKeyvalue are parallel, so index i of one pairs with index i of the other;
     * duplicate names are kept, and lookups find the first.
     */
    private Vector mKey;
    private Vector mKeyvalue;
    private int mSize = 0;
    private boolean mHasHeader = false;
    /**
     * Cleared only when the buffer has no start line or no CRLFCRLF terminator.
     */
    private boolean mIsValid = true;

    public HTTPPacket(byte[] buffer, int reslength) {
        int headersize;
        this.mLength = reslength;
        this.mKey = new Vector();
        this.mKeyvalue = new Vector();
        // The whole buffer is decoded with the platform charset only to test for a start line, so
        // bytes past reslength are included in that test.
        String HTTPStr = new String(buffer);

        String patternStr = "(^HTTP)/+.*|(^GET) /.*|(^POST) /.*|(^PUT) /.*";
        // With MULTILINE, ^ matches at any line start, so the start line need not come first.
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(HTTPStr);
        if (matcher.find()) {
            // Only the first min(reslength, buffer.length) bytes are scanned, so a reslength
            // larger than the buffer cannot read past its end.
            int available = Math.min(this.mLength, buffer.length);
            headersize = indexOfHeaderEnd(buffer, available); //前四个字节是换行符号,前面是http header字节
            if (headersize < 0) {
                this.mRawData = buffer;
                this.mIsValid = false;
                return;
            }
            // The body is what follows the 4-byte terminator. Example: available 100 and
            // terminator at 60 give a 36-byte body starting at byte 64.
            this.mRawDataLength = available - headersize - 4;
            this.mRawData = new byte[this.mRawDataLength];

            System.arraycopy(buffer, headersize + 4, this.mRawData, 0, this.mRawDataLength); //copy content
            this.mContent = new String(this.mRawData);

            byte[] headerdata = new byte[headersize + 4];
            System.arraycopy(buffer, 0, headerdata, 0, headersize + 4); //copy http header
            this.mHeaders = new String(headerdata);

            String[] firstLineString = this.mHeaders.split("\\r\\n");
            if (firstLineString.length > 0) {
                this.mRequest = firstLineString[0];
                this.mHasHeader = true;
            }

            String find2 = "(.+): (.+)\\r\\n";
            // A header needs ": " and a trailing CRLF. The last header still
            // matches because the terminator's CRLF is kept in mHeaders.
            Pattern r2 = Pattern.compile(find2, Pattern.MULTILINE);
            Matcher m2 = r2.matcher(this.mHeaders);
            while (m2.find()) {
                // Header names are matched case-sensitively, so a header sent as content-length
                // goes into the vectors but not into mContent_Length.
                if (m2.group(1).contentEquals("Content-Type")) this.mContent_Type = m2.group(2).trim();
                if (m2.group(1).contentEquals("Content-Length")) {
                    try {
                        // A non-numeric Content-Length falls back to 0 instead of failing the
                        // whole parse.
                        this.mContent_Length = Long.valueOf(m2.group(2).trim()).longValue();
                    } catch (NumberFormatException e) {
                        this.mContent_Length = 0;
                    }
                }
                if (m2.group(1).contentEquals("User-Agent")) this.mUser_Agent = m2.group(2).trim();
                if (m2.group(1).contentEquals("X-Apple-Session-ID")) this.mX_Apple_Session_ID = m2.group(2).trim();
                this.mKey.add(m2.group(1));
                this.mKeyvalue.add(m2.group(2).trim());
            }
            // When no session ID header was sent, a zero UUID is added to the vectors, so
            // valueOfHeader returns it while getX_Apple_Session_ID still returns null.
            if (valueOfHeader("X-Apple-Session-ID") == null) {
                this.mKey.add("X-Apple-Session-ID");
                this.mKeyvalue.add("00000000-0000-0000-0000-000000000000");
            }
            this.mSize = m2.groupCount();
            return;
        }
        this.mRawData = buffer;
        this.mIsValid = false;
    }

    /**
     * Returns the index of the first byte of the first CRLFCRLF within the first length bytes, or
     * -1. The i + 3 < length bound keeps all four reads in range.
     */
    static int indexOfHeaderEnd(byte[] data, int length) {
        for (int i = 0; i + 3 < length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') return i;
        }
        return -1;
    }

    public boolean hasHTTPHeader() {
        return this.mHasHeader;
    }

    public boolean isValid() {
        return this.mIsValid;
    }

    public long getContent_Length() {
        return this.mContent_Length;
    }

    public int getRawDataLength() {
        return this.mRawDataLength;
    }

    public String getUser_Agent() {
        return this.mUser_Agent;
    }

    public String getX_Apple_Session_ID() {
        return this.mX_Apple_Session_ID;
    }

    public String getContent_Type() {
        return this.mContent_Type;
    }

    public String getContent() {
        return this.mContent;

    }

    public String getRequest() {
        return this.mRequest;
    }

    public String getHeaders() {
        return this.mHeaders;
    }

    public String getVersion() {
        return this.mHttpVersion;
    }

    public String getDirectory() {
        return this.mDirectory;
    }

    /**
     * Always 200; no status code is parsed from the start line.
     */
    public int getCode() {
        return 200;
    }

    public int getCount() {
        return this.mSize;
    }

    public int getlength() {
        return this.mLength;
    }

    public byte[] getRawData() {
        return this.mRawData;
    }

    /**
     * Returns the value of the first header with exactly this name, or null when none was stored.
     */
    public String valueOfHeader(String key) {
        int idx = this.mKey.indexOf(key);
        if (idx == -1) return null;
        return (String) this.mKeyvalue.elementAt(idx);
    }

    public String toString() {
        return this.mHeaders;
    }
}
