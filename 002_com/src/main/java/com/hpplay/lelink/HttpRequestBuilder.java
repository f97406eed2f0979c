/*
 * Builds the text of an HTTP message in call order: the request line from the constructor,
 * CRLF-terminated "Name: value" headers, a bare CRLF from endHeaders to close the header block,
 * then any raw body text.
 */
package com.hpplay.lelink;

public final class HttpRequestBuilder
{
    private StringBuilder buffer = new StringBuilder();

    public HttpRequestBuilder(String requestLine)
    {
        this.buffer.append(requestLine + "\r\n");
    }

    public final void appendHeader(String headerName, String headerValue)
    {
        this.buffer.append(headerName + ": " + headerValue + "\r\n");
    }

    public final void appendRaw(String http) {
        this.buffer.append(http);
    }

    public final void endHeaders()
    {
        this.buffer.append("\r\n");
    }

    public final String getContent()
    {
        return this.buffer.toString();
    }

    @Override
    public final String toString()
    {
        return this.buffer.toString();
    }
}
