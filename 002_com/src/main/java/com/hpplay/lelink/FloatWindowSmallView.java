/*
 * Builds a translucent black panel with a centred white caption, sized from the display, and
 * records in the static userStatus how the remote dismissed it. The key handler hides the window
 * through FloatWindows on Back or OK, and mainServer reads userStatus to decide whether the popup
 * shows again.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small centred popup shown while the video is paused. userStatus keeps the user's answer:
 * -1 or 0 let the popup show on the next pause, 1 (Back) and 2 (OK) keep it hidden until
 * playback resumes (mainServer resets it to 0 on PLAYING).
 */
public final class FloatWindowSmallView extends LinearLayout {
    /**
     * Static and rewritten by each new instance, so they hold the size of the latest popup: a
     * quarter of the screen width by a sixth of its height.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int userStatus = -1;
    private WindowManager.LayoutParams params;

    public FloatWindowSmallView(Context context) {
        super(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // A 1920x1080 display gives a 480x180 caption area; integer division rounds down.
        viewWidth = screenWidth / 4;
        viewHeight = screenHeight / 6;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#cc000000"));
        TextView text = new TextView(context);
        text.setText("已暂停");
        text.setTextColor(Color.WHITE);
        text.setTextSize(30.0F);
        text.setGravity(Gravity.CENTER);
        addView(text, new LinearLayout.LayoutParams(viewWidth, viewHeight));
        // The view must hold focus to receive key events through dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; the matching key-up and every other key pass to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                userStatus = 1;
                FloatWindows.hideSmallWindow(getContext());
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                userStatus = 2;
                FloatWindows.hideSmallWindow(getContext());
                return true;
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
