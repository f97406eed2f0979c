package com.hpplay.player;

import android.animation.Animator;
import android.graphics.drawable.BitmapDrawable;

/**
 * Ends MirrorHandler's tick-20 shrink animation. On completion it sets wifiback1.png as the wifi
 * panel background and sends message 21, which starts the once-a-second network-level icon loop.
 * It reaches the mirror through the handler's mirror field.
 */
final class WifiBackgroundListener implements Animator.AnimatorListener {
    private MirrorHandler handler;

    WifiBackgroundListener(MirrorHandler h) {
        handler = h;
    }

    public final void onAnimationCancel(Animator animator) {
    }

    public final void onAnimationEnd(Animator animator) {
        handler.mirror.wifiPanel.setBackground(new BitmapDrawable(handler.mirror.loadAssetBitmap("wifiback1.png")));
        handler.mirror.messageHandler.sendEmptyMessage(21);
    }

    public final void onAnimationRepeat(Animator animator) {
    }

    public final void onAnimationStart(Animator animator) {
    }
}
