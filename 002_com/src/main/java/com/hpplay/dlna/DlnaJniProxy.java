/*
 * Exposes a native media renderer through static JNI methods. The two Java overloads replace null
 * strings with empty ones and forward to the native methods of the same name.
 */
package com.hpplay.dlna;

public class DlnaJniProxy {
    public static native int startMediaRender(String friendName, String udn);

    public static native int stopMediaRender();

    static {
        // Runs once, when the class is first used, so the library is loaded before any native
        // method can be called.
        System.loadLibrary("lebodlna-jni");
    }

    public static int startMediaRender(String friendName, String udn, int ICYMask) {
        if (friendName == null) {
            friendName = "";
        }
        if (udn == null) {
            udn = "";
        }
        return startMediaRender(friendName, udn);
    }

    public static boolean responseGenaEvent(int uniqueId, String uuid, String evXML, int seq) {
        if (uuid == null) {
            uuid = "";
        }
        if (evXML == null) {
            evXML = "";
        }
        return responseGenaEvent(uniqueId, uuid, evXML);
    }

    public static native boolean responseGenaEvent(int uniqueId, String uuid, String evXML);

    public static native boolean enableLogPrint(boolean enable);
}
