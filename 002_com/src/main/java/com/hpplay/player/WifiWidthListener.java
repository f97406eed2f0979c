package com.hpplay.player;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Applies each value of MirrorHandler's tick-20 shrink animation as the mirror's wifi panel width,
 * reaching the mirror through the handler. The cast requires an int-valued animator.
 */
final class WifiWidthListener implements ValueAnimator.AnimatorUpdateListener {
    private MirrorHandler handler;

    WifiWidthListener(MirrorHandler h) {
        handler = h;
    }

    public final void onAnimationUpdate(ValueAnimator animation) {
        int value = ((Integer) animation.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams params = handler.mirror.wifiPanel.getLayoutParams();
        params.width = value;
        handler.mirror.wifiPanel.setLayoutParams(params);
    }
}
