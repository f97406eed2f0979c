/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): an ad the app lays out itself, with the view
 * that plays its video. A request is answered on the main thread: onError with NO_FILL, unless an
 * ad was offered for the placement (I2WAPI.offerAd); that one loads, and its MediaView plays it by
 * the clock (start, a progress report each second, end after its length).
 */
package com.intowow.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placement;
    private AdListener listener;
    private String title;
    private int duration;

    public NativeAd(Context context, String placement) {
        this.placement = placement;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(long timeoutMs) {
        final String[] ad = I2WAPI.takeAd(placement);
        main.post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onError(NativeAd.this, new AdError(AdError.NO_FILL));
                    return;
                }
                title = ad[0];
                duration = Integer.parseInt(ad[1]);
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public void setIsAutoControllVolume(boolean auto) {
    }

    public String getAdTitle() {
        return title;
    }

    /** The view that plays a loaded ad's video; its first child is the video surface. */
    public static class MediaView extends FrameLayout {
        private NativeAd ad;
        private boolean autoplay;
        private int position = -1;
        private final Runnable tick = new Runnable() {
            public void run() {
                if (ad == null || ad.listener == null) {
                    return;
                }
                if (position < 0) {
                    position = 0;
                    ad.listener.onAdImpression(ad);
                    ad.listener.onVideoStart(ad);
                }
                if (position >= ad.duration) {
                    ad.listener.onVideoEnd(ad);
                    return;
                }
                ad.listener.onVideoProgress(ad, position, ad.duration);
                position += 1000;
                ad.main.postDelayed(this, 1000);
            }
        };

        public MediaView(Context context) {
            super(context);
            addView(new View(context), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public void setNativeAd(NativeAd ad) {
            stop();
            this.ad = ad;
            position = -1;
            if (autoplay) {
                play();
            }
        }

        public void setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            if (autoplay) {
                play();
            }
        }

        public void unmute() {
            if (ad != null && ad.listener != null) {
                ad.listener.onAdUnmute(ad);
            }
        }

        public void stop() {
            if (ad != null) {
                ad.main.removeCallbacks(tick);
            }
        }

        public void destroy() {
            stop();
            ad = null;
        }

        private void play() {
            if (ad != null && ad.title != null) {
                ad.main.removeCallbacks(tick);
                ad.main.post(tick);
            }
        }
    }
}
