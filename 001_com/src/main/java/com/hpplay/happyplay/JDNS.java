/*
 * Gives Java code a single shared entry point to the native hpplaymdns library, plus helpers that
 * start and stop the app's Android services and read its settings from default SharedPreferences.
 * The library loads once, when the class initialises; the native methods are plain declarations
 * that the library implements. Every Java helper uses the static mContext, so getInstance(Context)
 * must run before the no-argument getInstance() or any helper, or those calls have no context to
 * work with. mLock guards creating the one instance and setting the context for the first time.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.dlna.dlnaRender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JDNS {
    private static final Lock mLock = new ReentrantLock();
    private static JDNS sInstance;
    /**
     * Holds the first context passed to getInstance(Context); later calls never replace it, and
     * every service and preferences helper below runs through it.
     */
    private static Context mContext = null;

    static {
        // If the library fails to load, the error is caught and both static fields go back to
        // null, so class initialisation still completes.
        try {
            System.loadLibrary("hpplaymdns");
        } catch (UnsatisfiedLinkError ule) {
            sInstance = null;
            mContext = null;
        }
    }

    public native boolean startdaemon(String path);

    public native boolean startServer(String path);

    public native boolean stopServer(String path);

    public native boolean IsHappyPlay(String path);

    public native int getFun1();

    public native String getFun2(String configpath);

    public native int getFun3(String param);

    public native int getFun4();

    public native String getFun6(String name);

    public native String getFun7();

    public native String getFun17();

    public native boolean setFun20(String name);

    public native boolean setFun21(String name);

    public native String getFun25(String name);

    public native byte[] allocNativeBuffer(int paramInt);

    public native void freeNativeBuffer(byte[] paramArrayOfByte);

    public native void setFun26(byte paramByte);

    public native int getFun27();

    public native int getFun28();

    public native int getFun29();

    public native void SetFun50(String machine, String apmac);

    public native String GetFun50(String machine);

    public native void setFun300(int value);

    public native int getFun102();

    public native void setFun131(String value_name, String value);

    public native String getFun130();

    public native String getFun132();

    public native int getFun110();

    public native boolean getFun120();

    /**
     * Returns null until getInstance(Context) has stored a context; that check runs before the
     * lock is taken, and the instance is created lazily under the lock.
     */
    public static JDNS getInstance() {
        if (mContext == null) {
            return null;
        }
        mLock.lock();
        if (sInstance == null) {
            sInstance = new JDNS();
        }

        mLock.unlock();
        return sInstance;
    }

    /**
     * Stores ctx only when no context is set, so after a call with context A, a later call with
     * context B still uses A.
     */
    public static JDNS getInstance(Context ctx) {
        mLock.lock();
        if (mContext == null) {
            mContext = ctx;
        }
        if (sInstance == null) {
            sInstance = new JDNS();
        }
        mLock.unlock();
        return sInstance;
    }

    /**
     * The string becomes the intent action, and the explicit class sends the intent to
     * daemonService.
     */
    public void startDaemonFromService(String str) {

        Intent intent = new Intent(str);
        intent.setClass(mContext, daemonService.class);
        mContext.startService(intent);
    }

    public String getDeviceName() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to "AirPlay" when no custom name has been saved.
        String str = prefs.getString("happyplay_name_custom", "AirPlay");
        return str;
    }

    public String getAirPlayPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("happyplay_airplay_password", "");
    }

    /**
     * Reads the same key as getAirPlayPassword, but turns a null result into "" and returns ""
     * when reading throws SecurityException.
     */
    public String getAirPlayPasswordFromBonjour() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String result = prefs.getString("happyplay_airplay_password", "");
            return (result == null) ? "" : result;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void startMainService(String str) {

        Intent intent = new Intent();
        intent.setClass(mContext, mainServer.class);
        mContext.startService(intent);
    }

    public void stopMainService(String str) {

        Intent intent = new Intent();
        intent.setClass(mContext, mainServer.class);
        mContext.stopService(intent);
    }

    public boolean isAirPlayEnable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Both feature flags here and in isDLNAEnable default to true when the key is unset.
        return prefs.getBoolean("happyplay_is_enable_airplay", true);
    }

    public boolean isDLNAEnable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("happyplay_is_enable_dlna", true);
    }

    public void startDLNA_DMRService() {
        Intent intent = new Intent();
        intent.setClass(mContext, dlnaRender.class);
        mContext.startService(intent);
    }

    public void stopDLNA_DMRService() {
        Intent intent = new Intent();
        intent.setClass(mContext, dlnaRender.class);
        mContext.stopService(intent);
    }

    /**
     * Stops and then starts dlnaRender with the same explicit intent; doing it in the other order
     * would leave the service stopped.
     */
    public void restartDLNA_DMRService() {
        Intent intent = new Intent();
        intent.setClass(mContext, dlnaRender.class);
        mContext.stopService(intent);
        mContext.startService(intent);
    }

    public String getGMTTime() {
        // Builds an HTTP-style date: English day and month names through Locale.US, formatted in
        // the GMT zone, with a literal GMT suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return sdf.format(new Date());
    }
}
