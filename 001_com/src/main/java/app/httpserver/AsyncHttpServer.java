/*
 * Runs a small HTTP server on Apache HttpCore. A ServerSocket accepts connections, and each
 * connection is run on a pooled thread that applies the shared HttpService to the handler
 * registry. register wraps each Handler2 in a RequestHandlerAdapter. start binds the socket and
 * launches a ServerAcceptor on the same pool, and processConnection queues one accepted connection
 * as a ConnectionProcessor. The static instanceCount, threadCount and lock are shared with
 * ConnectionProcessor, which uses them to name its threads.
 */
package app.httpserver;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.PlayerState;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class AsyncHttpServer {

    /**
     * instanceCount is raised once per constructed server without locking; ConnectionProcessor
     * reads it under lock when naming threads.
     */
    protected static int instanceCount = 0;
    protected static int threadCount = 0;
    protected static Object lock = new Object();

    private ThreadPoolExecutor executor;
    private HttpService httpService;
    private BasicHttpProcessor processor;
    private HttpRequestHandlerRegistry registry;
    private BasicHttpParams params;
    private BasicHttpContext context;
    private ServerSocket serverSocket;

    public AsyncHttpServer() {
        instanceCount++;
        // A SynchronousQueue holds no tasks, so every execute either reuses an idle thread or
        // starts a new one, up to 1000. Idle threads above the single core thread end after 30
        // seconds. Beyond 1000 busy threads, the default policy throws RejectedExecutionException.
        this.executor = new ThreadPoolExecutor(1, 1000, 30, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

        this.processor = new BasicHttpProcessor();
        this.context = new BasicHttpContext();
        this.params = new BasicHttpParams();
        // Stale-connection checks are off and TCP_NODELAY is on, so small responses are not held
        // back by Nagle buffering.
        this.params
                .setBooleanParameter("http.connection.stalecheck", false)
                .setBooleanParameter("http.tcp.nodelay", true);

        // These run on every response and add Date and Server headers, Content-Length or chunked
        // encoding from the entity, and a Connection header from the reuse decision.
        this.processor.addInterceptor(new ResponseDate());
        this.processor.addInterceptor(new ResponseServer());
        this.processor.addInterceptor(new ResponseContent());
        this.processor.addInterceptor(new ResponseConnControl());

        this.registry = new HttpRequestHandlerRegistry();

        // The reuse strategy may decide keep-alive, but ConnectionProcessor shuts the connection
        // after one handleRequest.
        this.httpService = new HttpService(this.processor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

        this.httpService.setParams(this.params);
        this.httpService.setHandlerResolver(this.registry);
    }

    public final void register(String pattern, Handler2 handler) {
        this.registry.register(pattern, new RequestHandlerAdapter(pattern, handler));
    }

    /**
     * Returns the bound port, or -1 when neither the requested port nor any free port can be
     * bound; the backlog is 100. Example: start(0) binds a system-chosen port such as 45321,
     * stores "45321" under "dlna_port" in the default shared preferences, and returns 45321.
     */
    public final int start(int port) {
        PlayerState localPlayerState = PlayerState.getInstance();
        try {
            this.serverSocket = new ServerSocket(port, 100);
            if (port == 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(localPlayerState.appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("dlna_port", Integer.toString(serverSocket.getLocalPort()));
                editor.commit();
            }
        } catch (IOException e) {
        	// If the requested port cannot be bound, any free port is used and recorded, so
        	// callers must use the returned port.
        	try {
        		this.serverSocket = new ServerSocket(0, 100);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(localPlayerState.appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("dlna_port", Integer.toString(serverSocket.getLocalPort()));
                editor.commit();
        	} catch (IOException e2) {
            	return -1;
        	}        	
        }

        // The acceptor shares the pool with connection workers, so it occupies one of the 1000
        // threads while the server runs.
        this.executor.execute(new ServerAcceptor(this.serverSocket, this));
        return this.serverSocket.getLocalPort();
    }

    /**
     * Requires a successful start, because serverSocket is null before then. Closing the socket
     * makes a blocked accept throw; shutdownNow then interrupts all workers, including ones
     * mid-request.
     */
    public final void stop() {
        try {
            this.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.executor.shutdownNow();
    }

    protected final void processConnection(HttpServerConnection connection) {
        // Each connection gets a fresh context, so the endpoint record ConnectionProcessor stores
        // is never seen by other connections.
        this.executor.execute(new ConnectionProcessor(this.httpService, connection, new BasicHttpContext()));
    }

    public final int getPort() {
        return this.serverSocket.getLocalPort();
    }
}
