/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no served package provides.
 * It accepts the calls the program makes and reports nothing.
 */
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

import java.util.Properties;

public class StatService {
    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
    }

    public static void trackBeginPage(Context context, String page) {
    }

    public static void trackEndPage(Context context, String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onStop(Context context) {
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
    }
}
