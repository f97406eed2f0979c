/*
 * Connects Apache HttpCore to Handler2. Each request is copied into an HttpMessage with address,
 * method, URI, headers and full body, and is passed with a fresh response message to the handler.
 * The handler's status, reason, headers and entity are then copied back onto the Apache response.
 * The address comes from the array ConnectionProcessor stores under the current thread's hashCode,
 * so handle must run on that thread.
 */
package app.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class RequestHandlerAdapter implements HttpRequestHandler {

    private Handler2 handler;

    public RequestHandlerAdapter(String pattern, Handler2 handler) {
        this.handler = handler;
    }

    @Override
    public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        HttpMessage cyberRequest = new HttpMessage();
        // In ConnectionProcessor's layout, index 0 is the connection's local address, so that is
        // what address receives. Indexes 1 and 3 are the local and remote ports.
        Object[] info = (Object[]) context.getAttribute(Integer.valueOf(Thread.currentThread().hashCode()).toString());
        if (info != null) {
            cyberRequest.address = (InetAddress) info[0];
            // the ports are read but not stored
            ((Integer) info[1]).intValue();
            ((Integer) info[3]).intValue();
        }

        RequestLine requestLine = request.getRequestLine();
        cyberRequest.method = requestLine.getMethod();
        cyberRequest.uri = requestLine.getUri();

        HeaderIterator it = request.headerIterator();
        while (it.hasNext()) {
            Header h = it.nextHeader();
            cyberRequest.addHeader(h.getName(), h.getValue());
        }

        if (request instanceof HttpEntityEnclosingRequest) {
        	HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
	          
	        // The body is read one byte at a time to end of stream and boxed into a list before
	        // being copied to an array.
	        InputStream input = entity.getContent();
	          
	        ArrayList<Byte> list = new ArrayList<Byte>();
	        
	        int b;
	        do{
	        	b = input.read();
	        	if(b >= 0)
	        		list.add((byte)b);
	        }while(b>=0);

	        byte[] bodyBytes = new byte[list.size()];
	        for(int i = 0; i < bodyBytes.length; i ++)
	        	bodyBytes[i] = list.get(i);
	        	        
            cyberRequest.setBody(bodyBytes);
        }

        HttpMessage cyberResponse = new HttpMessage();
        // Defaults to 200 "OK". A missing handler, or one that leaves these untouched, sends that
        // status with only the interceptor-added headers.
        cyberResponse.statusCode = HttpStatus.SC_OK;
        cyberResponse.reason = "OK";

        if (handler != null) {
            this.handler.handle(cyberRequest, cyberResponse);
        }

        // The status line always says HTTP/1.1, whatever version the client used.
        response.setStatusLine(HttpVersion.HTTP_1_1, cyberResponse.statusCode, cyberResponse.reason);
        
        Enumeration respHeaderKeys = cyberResponse.headers.keys();
        
        while(respHeaderKeys.hasMoreElements()){
        	String respHeader = (String) respHeaderKeys.nextElement();
        	response.addHeader(respHeader, cyberResponse.getHeader(respHeader));
        }

        HttpEntity entity;
        // A null entity leaves the response without a body.
        if ((entity = cyberResponse.toEntity()) != null) {
        	response.setEntity(entity);
        }
    }
}
