// Stand-in for the vendor's embedded mDNS daemon extension of Apple's DNS-SD Java API
// (com.apple.dnssd.DNSSDEmbedded, a JNI mdnsd in the original). init() starts the daemon, here a
// org.jmdns:jmdns JmDNS instance on its own thread, and calls the listeners' onStart (onError
// when it cannot start); exit() stops it, calls onEnd and returns after both. The daemon binds to
// the address in the system property "dnssd.address" (e.g. 127.0.0.1 in tests), else to the
// host's address.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jmdns.JmDNS;

public class DNSSDEmbedded {

    public interface Listener {
        void onStart();

        void onEnd();

        void onError();
    }

    public static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** The running daemon, or null. Written only on the daemon thread. */
    static volatile JmDNS jmdns;

    private static volatile Thread daemonThread;

    private static final ExecutorService daemon = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mdnsd");
        t.setDaemon(true);
        daemonThread = t;
        return t;
    });

    static Future<?> submit(Runnable task) {
        return daemon.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public static void init(Listener listener) {
        listeners.add(listener);
        submit(() -> {
            if (jmdns == null) {
                try {
                    String address = System.getProperty("dnssd.address");
                    jmdns = address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
                } catch (IOException e) {
                    for (Listener l : new ArrayList<>(listeners)) {
                        l.onError();
                    }
                    return;
                }
            }
            for (Listener l : new ArrayList<>(listeners)) {
                l.onStart();
            }
        });
    }

    public static void exit() {
        Future<?> stop = submit(() -> {
            JmDNS running = jmdns;
            if (running == null) {
                return;
            }
            jmdns = null;
            DNSSD.registered.clear();
            DNSSD.browsers.clear();
            try {
                running.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (Listener l : new ArrayList<>(listeners)) {
                l.onEnd();
            }
        });
        // The callers take the daemon as stopped when this returns; on the daemon's own thread
        // (a listener calling exit) the stop runs after the current task.
        if (Thread.currentThread() == daemonThread) {
            return;
        }
        try {
            stop.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
