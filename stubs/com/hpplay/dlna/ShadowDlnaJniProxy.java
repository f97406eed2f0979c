/*
 * Stand-in for the native DLNA renderer engine (liblebodlna-jni) behind DlnaJniProxy's natives, as a
 * Robolectric shadow (@Config(shadows = ShadowDlnaJniProxy.class)). It runs no UPnP stack: start and
 * stop succeed and keep the name and udn it was started with; the GENA events it is handed are kept
 * in order; and reportAction delivers a controller's action the way the engine does, through
 * DlnaReflection to the listener the renderer registered, while the engine runs.
 */
package com.hpplay.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(DlnaJniProxy.class)
public class ShadowDlnaJniProxy {
    private static boolean running;
    private static String friendName;
    private static String udn;
    private static final List<String> events = new ArrayList<>();

    @Implementation
    protected static int startMediaRender(String name, String id) {
        friendName = name;
        udn = id;
        running = true;
        return 0;
    }

    @Implementation
    protected static int stopMediaRender() {
        running = false;
        return 0;
    }

    @Implementation
    protected static boolean responseGenaEvent(int id, String value, String extra) {
        synchronized (events) {
            events.add(id + " " + value);
        }
        return running;
    }

    @Implementation
    protected static boolean enableLogPrint(boolean enable) {
        return true;
    }

    /** A controller's action, as the running engine reports it; false when the engine is stopped. */
    public static boolean reportAction(int actionID, String arg0, String param) {
        if (!running) {
            return false;
        }
        DlnaReflection.onActionReflection(actionID, arg0, param);
        return true;
    }

    public static boolean isRunning() {
        return running;
    }

    public static String getFriendName() {
        return friendName;
    }

    public static String getUdn() {
        return udn;
    }

    /** The GENA events so far, as "id value" (257 position, 258 transport state, 256 duration). */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Resetter
    public static void reset() {
        running = false;
        friendName = null;
        udn = null;
        synchronized (events) {
            events.clear();
        }
    }
}
