/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the SDK's entry points, which the activities
 * report their lifecycle to. The stand-in has no service to start; as an ad service it has no ad
 * for any placement unless the caller hands it one with offerAd (a test or a try does).
 */
package com.intowow.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class I2WAPI {
    private static final Map<String, ArrayDeque<String[]>> offered = new HashMap<>();

    public static void init(Context context, boolean testMode) {
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    /** Gives the service one ad for the placement: the next request for it gets this ad. */
    public static synchronized void offerAd(String placement, String title, int durationMs) {
        offered.computeIfAbsent(placement, k -> new ArrayDeque<>()).add(new String[] {title, String.valueOf(durationMs)});
    }

    /** Takes the ad offered for the placement, or null when there is none (no fill). */
    static synchronized String[] takeAd(String placement) {
        ArrayDeque<String[]> ads = offered.get(placement);
        return ads == null ? null : ads.poll();
    }
}
