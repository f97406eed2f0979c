/*
 * Loads the native hpplaymdns library and exposes its functions as native methods on a
 * process-wide JDNS singleton. It also has helpers that read the AirPlay password from default
 * shared preferences and format the current time as an HTTP date. getInstance(Context) must run
 * first: until a context is stored, getInstance() returns null and the password helpers return an
 * empty string.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JDNS {
    /**
     * Set by the first getInstance(Context) call; later contexts are ignored.
     */
    private static Context context = null;
    private static JDNS instance = null;
    private static final Lock lock = new ReentrantLock();

    public native boolean IsHappyPlay(String p);

    public native int getFun1();

    public native String getFun2(String filename);

    public native int getFun3(String pw);

    public native void setFun26(byte value);

    public native String GetFun50(String pw);

    public native int getFun110();

    public native boolean getFun120();

    public native String getFun130();

    public native String getFun132();

    public native void setFun131(String path, String dst);

    public native void JNIStartDwLdManThread(String[] ret);

    public native void JNIStopDwLdManThread(int i);

    public native int JNIGetLocalPort();

    static {
        // If the normal library search fails, absolute system paths are tried, using lib64 when
        // the first supported ABI is arm64-v8a. If that also fails the error is only printed, and
        // calls to the native methods will then throw UnsatisfiedLinkError.
        String libName = "hpplaymdns";
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    String abi = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
                    if (abi.startsWith("arm64-v8a")) {
                        System.load("/system/lib64/lib" + libName + ".so");
                    } else {
                        System.load("/system/lib/lib" + libName + ".so");
                    }
                } else {
                    System.load("/system/lib/lib" + libName + ".so");
                }
            } catch (UnsatisfiedLinkError e1) {
                e1.printStackTrace();
                instance = null;
                context = null;
            }
        }
    }

    public static JDNS getInstance() {
        if (context == null) return null;
        // The lock makes the null check and creation atomic, so concurrent callers get the same
        // instance.
        lock.lock();
        if (instance == null) instance = new JDNS();
        lock.unlock();
        return instance;
    }

    public static JDNS getInstance(Context mcontext) {
        lock.lock();
        if (context == null) context = mcontext;
        if (instance == null) instance = new JDNS();
        lock.unlock();
        return instance;
    }

    public static String getPassword() {
        if (context == null) return "";
        return PreferenceManager.getDefaultSharedPreferences(context).getString("happyplay_airplay_password", "");
    }

    /**
     * Unlike getPassword, this also turns a SecurityException or a null stored value into an empty
     * string.
     */
    public static String getPasswordSafe() {
        if (context == null) return "";
        try {
            String password = PreferenceManager.getDefaultSharedPreferences(context).getString("happyplay_airplay_password", "");
            if (password != null) return password;
            return "";
        } catch (SecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getHttpDate() {
        // HTTP Date header format in GMT; Locale.US keeps day and month names in English whatever
        // the device locale.
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return format.format(new Date());
    }

    public static void unusedHook(ProgressListener listener) {
    }
}
