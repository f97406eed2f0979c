/*
 * Applies control broadcasts to a Mirror activity by writing its package-visible fields and views
 * directly. Mirror registers it in onCreate without a Handler, so onReceive runs on the main
 * thread and may change views. The stop action finishes the activity, and the tips action hides
 * the tips image. The size and display-mode actions compute a display rectangle from the video
 * size, the display mode and the screen size. They resize the video view and set
 * config.surfaceSizeChanged for the decoding side. The option action covers the video, and the
 * network alarm shows the Wi-Fi panel and starts Mirror's polling timer.
 */
package com.hpplay.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hpplay.happyplay.Logger;

public class MirrorReceiver extends BroadcastReceiver {
    /**
     * The activity whose fields this receiver reads and writes; Mirror creates the receiver as a
     * field initializer, so both share one lifetime.
     */
    private Mirror mirror;

    public MirrorReceiver(Mirror mirror)
    {
        this.mirror = mirror;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores a broadcast that has no action.
        if ((intent == null) || (intent.getAction() == null)) {
            return;
        }
        String act = intent.getAction();
        Logger.info("MirrorPlayer", act + "");
        if (act.equals("com.hpplaysdk.happyplay.MIRROR_STOP")) {
            // Setting finishing first makes any back press during the finish return immediately.
            mirror.finishing = true;
            mirror.finish();
            return;
        }

        if (act.equals("com.hpplaysdk.happyplay.MIRROR_TIPS_DISABLED")) {
            if (mirror.tipsImage != null) {
                mirror.tipsImage.setVisibility(View.INVISIBLE);
            }
        } else {
            // Applies an explicit width and height from the extras, defaulting to the screen size.
            // The view is resized as given, with no aspect-ratio calculation.
            if (act.equals("com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST")) {
                Bundle bundle = intent.getExtras();
                int w = bundle.getInt("WIDTH", mirror.screenWidth);
                int h = bundle.getInt("HEIGHT", mirror.screenHeight);

                mirror.config.surfaceWidth = w;
                mirror.config.surfaceHeight = h;
                mirror.currentHeight = h;

                mirror.currentWidth = w;
                FrameLayout.LayoutParams layoutParams;
                if (mirror.surfaceType.equals("textureView")) {
                    layoutParams = new FrameLayout.LayoutParams(w, h, 17);
                    mirror.textureView.setLayoutParams(layoutParams);
                } else {
                    layoutParams = new FrameLayout.LayoutParams(w, h, 17);
                    mirror.surfaceView.setLayoutParams(layoutParams);
                }
                mirror.config.surfaceSizeChanged = true;
                return;
            }
            if (act.equals("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED")) {
                // A logo that had been hidden is shown again, and its hide timer is re-armed when
                // showTime is non-zero.
                if (mirror.logoImage != null) {
                    if (mirror.logoImage.getVisibility() == View.INVISIBLE) {
                        mirror.logoImage.bringToFront();
                        mirror.logoImage.setVisibility(View.VISIBLE);

                        if (mirror.config.showTime != 0)
                            mirror.uiHandler.postDelayed(mirror.hideLogoTask, mirror.config.showTime);
                    }
                }
                // Any size change removes the black option overlay.
                if (mirror.optionOverlay.getVisibility() == View.VISIBLE) mirror.optionOverlay.setVisibility(View.INVISIBLE);
                Bundle bundle = intent.getExtras();
                // Missing extras fall back to the video size and rotation already stored in
                // config.
                int width = bundle.getInt("WIDTH", mirror.config.videoWidth);
                int height = bundle.getInt("HEIGHT", mirror.config.videoHeight);
                int rotation = bundle.getInt("ROTATION", mirror.config.rotation);
                if (mirror.config.hasMirrorService) {
                    // Fills in the screen size if onResume has not measured it yet.
                    if ((mirror.screenHeight == 0) || (mirror.screenWidth == 0)) {
                        Point size = new Point();
                        mirror.getWindowManager().getDefaultDisplay().getRealSize(size);
                        mirror.screenWidth = size.x;
                        mirror.screenHeight = size.y;
                        mirror.currentWidth = mirror.screenWidth;
                        mirror.currentHeight = mirror.screenHeight;
                    }
                    // A zero dimension falls back to the screen's, so neither ratio below divides
                    // by zero.
                    if (height == 0) {
                        height = mirror.screenHeight;
                    }
                    if (width == 0) {
                        width = mirror.screenWidth;
                    }
                    // Example for mode 0 on a 1920x1080 screen (ratio about 1.778). A 1080x1920
                    // video has ratio 0.5625, which is not wider, so w = 0.5625*1080 = 607.5,
                    // truncated to 607, and h = 1080. A 2000x500 video has ratio 4.0, which is
                    // wider, so w = 1920 and h = 1920/4 = 480.
                    float screenRatio = (float) mirror.screenWidth / mirror.screenHeight;
                    float videoRatio = (float) width / height;

                    int w;
                    int h;
                    // Mode 0 fits the whole video inside the screen, mode 1 uses the video's own
                    // pixel size, and mode 2 stretches to the screen. Any other value, such as a
                    // negative stored mode, behaves like mode 0.
                    if (mirror.displayMode == 0) {
                        if (videoRatio > screenRatio) {
                            w = mirror.screenWidth;
                            h = (int) (mirror.screenWidth / videoRatio);
                        } else {
                            w = (int) (videoRatio * mirror.screenHeight);
                            h = mirror.screenHeight;
                        }
                    } else if (mirror.displayMode == 1) {
                        w = width;
                        h = height;
                    } else if (mirror.displayMode == 2) {
                        w = mirror.screenWidth;
                        h = mirror.screenHeight;
                    } else {
                        if (videoRatio > screenRatio) {
                            w = mirror.screenWidth;
                            h = (int) (mirror.screenWidth / videoRatio);
                        } else {
                            w = (int) (videoRatio * mirror.screenHeight);
                            h = mirror.screenHeight;
                        }
                    }

                    Logger.info("MirrorPlayer", "mIndexDisplayMode:" + rotation + ",w:" + w + ",h:" + h);
                    // When the computed size equals the current one, the surface size is only
                    // flagged again and the logo opacity refreshed, with no relayout.
                    if ((mirror.currentWidth == w) && (mirror.currentHeight == h)) {
                        mirror.config.surfaceSizeChanged = true;
                        if ((mirror.config.showLogo) && (mirror.logoImage != null)) {
                            // A landscape result makes the logo fully transparent; a portrait or
                            // square result shows it at 0.618.
                            if (w > h) {
                                mirror.logoImage.setAlpha(0.0F);
                                mirror.logoImage.bringToFront();
                            } else {
                                mirror.logoImage.setAlpha(0.618F);
                                mirror.logoImage.bringToFront();
                            }
                        }

                        return;
                    }
                    // The size is recorded before the 1280x1080 substitution below, so a repeat
                    // broadcast with the same video still hits the early return above.
                    mirror.currentWidth = w;
                    mirror.currentHeight = h;

                    FrameLayout.LayoutParams lp = null;
                    Logger.debug("", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaawidth1 =" +
                            w + " height1=" + h);
                    // A computed 1280x1080 rectangle is laid out as 1920x1620 instead.
                    if (w == 1280 && h == 1080) {
                        w = 1920;
                        h = 1620;
                    }
                    if (mirror.surfaceType.equals("textureView")) {
                        lp = new FrameLayout.LayoutParams(w, h, 17);
                        mirror.textureView.setLayoutParams(lp);
                        mirror.config.surfaceSizeChanged = true;
                    } else {
                        if (mirror.usesHappyPlayer) {
                            // For deviceType "D" the player is detached first, and the existing
                            // params are changed in place. Hiding and reshowing the SurfaceView
                            // destroys and recreates its surface, so the holder callbacks run
                            // again. surfaceSizeChanged is not set on this path.
                            if (mirror.config.deviceType.equals("D")) {
                                ViewGroup.LayoutParams currentParams = mirror.surfaceView.getLayoutParams();
                                currentParams.width = w;
                                currentParams.height = h;
                                mirror.happyPlayer.func15(null);
                                mirror.surfaceView.setVisibility(View.INVISIBLE);
                                mirror.surfaceView.setLayoutParams(currentParams);
                                mirror.surfaceView.setVisibility(View.VISIBLE);
                            } else {
                                lp = new FrameLayout.LayoutParams(w, h, 17);
                                mirror.surfaceView.setLayoutParams(lp);
                                mirror.config.surfaceSizeChanged = true;
                            }
                        } else {
                            lp = new FrameLayout.LayoutParams(w, h, 17);
                            mirror.surfaceView.setLayoutParams(lp);
                            mirror.config.surfaceSizeChanged = true;
                        }
                    }
                    if ((mirror.config.showLogo) && (mirror.logoImage != null)) {
                        if (w > h) {
                            mirror.logoImage.setAlpha(0.0F);
                            mirror.logoImage.bringToFront();
                        } else {
                            mirror.logoImage.setAlpha(0.618F);
                            mirror.logoImage.bringToFront();
                        }
                    }
                }
            } else {
                if (act.equals("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED")) {
                    // Re-reads and normalises the stored mode exactly as Mirror.onCreate does.
                    mirror.displayMode = mirror.prefs.getInt("mirror_display_mode_index", 0);
                    mirror.displayMode %= 1920;
                    mirror.displayMode %= 16;
                    if (mirror.displayMode > 2) {
                        mirror.displayMode = 0;
                    }
                    if (mirror.config.hasMirrorService) {
                        if ((mirror.screenHeight == 0) || (mirror.screenWidth == 0)) {
                            Point size = new Point();
                            mirror.getWindowManager().getDefaultDisplay().getRealSize(size);
                            mirror.screenWidth = size.x;
                            mirror.screenHeight = size.y;
                            mirror.currentWidth = mirror.screenWidth;
                            mirror.currentHeight = mirror.screenHeight;
                        }
                        // Uses the video size stored in config, because this broadcast carries no
                        // size extras.
                        int width = mirror.config.videoWidth;
                        int height = mirror.config.videoHeight;
                        if (height == 0) {
                            height = mirror.screenHeight;
                        }
                        if (width == 0) {
                            width = mirror.screenWidth;
                        }

                        float screenRatio = (float) mirror.screenWidth / mirror.screenHeight;
                        float videoRatio = (float) width / height;

                        int w;
                        int h;
                        if (mirror.displayMode == 0) {
                            if (videoRatio > screenRatio) {
                                w = mirror.screenWidth;
                                h = (int) (mirror.screenWidth / videoRatio);
                            } else {
                                w = (int) (videoRatio * mirror.screenHeight);
                                h = mirror.screenHeight;
                            }
                        } else if (mirror.displayMode == 1) {
                            w = width;
                            h = height;
                        } else if (mirror.displayMode == 2) {
                            w = mirror.screenWidth;
                            h = mirror.screenHeight;
                        } else {
                            if (videoRatio > screenRatio) {
                                w = mirror.screenWidth;
                                h = (int) (mirror.screenWidth / videoRatio);
                            } else {
                                w = (int) (videoRatio * mirror.screenHeight);
                                h = mirror.screenHeight;
                            }
                        }

                        // Unlike the size-changed path, there is no unchanged-size early return
                        // here: the view is always laid out again and the size flagged.
                        mirror.currentWidth = w;
                        mirror.currentHeight = h;

                        FrameLayout.LayoutParams lp;
                        if (mirror.surfaceType.equals("textureView")) {
                            lp = new FrameLayout.LayoutParams(w, h, 17);
                            mirror.textureView.setLayoutParams(lp);
                        } else {
                            lp = new FrameLayout.LayoutParams(w, h, 17);
                            mirror.surfaceView.setLayoutParams(lp);
                        }
                        mirror.config.surfaceSizeChanged = true;
                        if ((mirror.config.showLogo) && (mirror.logoImage != null)) {
                            if (w > h) {
                                mirror.logoImage.setAlpha(0.0F);
                                mirror.logoImage.bringToFront();
                            } else {
                                mirror.logoImage.setAlpha(0.618F);
                                mirror.logoImage.bringToFront();
                            }
                        }
                    }
                } else {
                    if (act.equals("com.hpplay.happyplay.MIRROR_OPTION_CHANGED")) {
                        // The overlay covers the video until the next MIRROR_SIZE_CHANGED hides
                        // it.
                        mirror.optionOverlay.bringToFront();
                        mirror.optionOverlay.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (act.equals("com.hpplaysdk.happyplay.aw.CHECK_NET_ALARM"))
                        if (mirror.config.netAlarmEnabled) {
                            mirror.netAlertMode = 3;
                            if (mirror.wifiPanel != null) {
                                mirror.wifiPanel.setVisibility(View.VISIBLE);

                                mirror.wifiPanel.bringToFront();
                            }

                            if (mirror.netTimer != null)
                                mirror.netTimer.schedule(mirror.netCheckTask, 500L, 500L);
                        }
                }
            }
        }
    }
}
