/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the callbacks of an ad request and of the ad's
 * video.
 */
package com.intowow.sdk;

public interface AdListener {
    void onAdClicked(Ad ad);

    void onAdImpression(Ad ad);

    void onAdLoaded(Ad ad);

    void onAdMute(Ad ad);

    void onAdUnmute(Ad ad);

    void onError(Ad ad, AdError error);

    void onVideoStart(Ad ad);

    void onVideoEnd(Ad ad);

    void onVideoProgress(Ad ad, int position, int total);
}
