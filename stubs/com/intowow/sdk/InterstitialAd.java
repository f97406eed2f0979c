/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): a full-screen ad. A request is answered on
 * the main thread: onError with NO_FILL, unless an ad was offered for the placement
 * (I2WAPI.offerAd), which then loads. The stand-in never displays it.
 */
package com.intowow.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public interface InterstitialAdListener extends AdListener {
        void onInterstitialDisplayed(Ad ad);

        void onInterstitialDismissed(Ad ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placement;
    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Activity activity, String placement) {
        this.placement = placement;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final String[] ad = I2WAPI.takeAd(placement);
        main.post(new Runnable() {
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL));
                } else {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
