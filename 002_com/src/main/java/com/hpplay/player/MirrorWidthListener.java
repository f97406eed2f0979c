/*
 * Sets the mirror's wifi panel layout width to each animated value, so the panel resizes frame by
 * frame. The cast requires an int-valued animator.
 */
package com.hpplay.player;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

final class MirrorWidthListener implements ValueAnimator.AnimatorUpdateListener {
    private Mirror mirror;

    MirrorWidthListener(Mirror m) {
        mirror = m;
    }

    public final void onAnimationUpdate(ValueAnimator animation) {
        int value = ((Integer) animation.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams params = mirror.wifiPanel.getLayoutParams();
        params.width = value;
        mirror.wifiPanel.setLayoutParams(params);
    }
}
