/*
 * Static relay from engine callbacks to one Java listener. setActionInvokeListener stores a single
 * shared listener and replaces any earlier one. Each onActionReflection call passes its three
 * arguments to that listener unchanged, and calls that arrive while none is set are dropped.
 */
package com.hpplay.dlna;

/**
 * The way in for the native renderer engine (liblebodlna-jni): it calls the static
 * onActionReflection on its own thread for every UPnP action a controller invokes, and that goes
 * to the listener the renderer service registered.
 */
public class DlnaReflection {
    public interface ActionReflectionListener {
        void onActionInvoke(int actionID, String arg0, String param);
    }

    private static ActionReflectionListener mListener = null;

    public static void setActionInvokeListener(ActionReflectionListener listener) {
        mListener = listener;
    }

    /**
     * Called by the engine. actionID is the action (256 SetAVTransportURI, 257 Stop, 258 Play,
     * 259 Pause, 260 Seek, 261 SetVolume, 262 SetMute, 266 GetMediaInfo, 267 GetPositionInfo),
     * arg0 its main argument and param the second one (the metadata of SetAVTransportURI).
     */
    public static void onActionReflection(int actionID, String arg0, String param) {
        // The field is read once into a local, so a setActionInvokeListener(null) on another
        // thread between the null check and the call cannot cause a NullPointerException.
        ActionReflectionListener listener = mListener;
        if (listener != null) {
            listener.onActionInvoke(actionID, arg0, param);
        }
    }
}
