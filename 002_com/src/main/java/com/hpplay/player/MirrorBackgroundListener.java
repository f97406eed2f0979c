/*
 * When an animation ends, sets the wifiback1.png asset as the mirror's wifi panel background and
 * sends message 21. That message starts MirrorHandler's once-a-second network-level icon loop. The
 * other three callbacks do nothing.
 */
package com.hpplay.player;

import android.animation.Animator;
import android.graphics.drawable.BitmapDrawable;

final class MirrorBackgroundListener implements Animator.AnimatorListener {
    private Mirror mirror;

    MirrorBackgroundListener(Mirror m) {
        mirror = m;
    }

    public final void onAnimationCancel(Animator animator) {
    }

    public final void onAnimationEnd(Animator animator) {
        mirror.wifiPanel.setBackground(new BitmapDrawable(mirror.loadAssetBitmap("wifiback1.png")));
        mirror.messageHandler.sendEmptyMessage(21);
    }

    public final void onAnimationRepeat(Animator animator) {
    }

    public final void onAnimationStart(Animator animator) {
    }
}
