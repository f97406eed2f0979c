/*
 * Shows and removes three overlay windows through one cached WindowManager: a centred view that
 * can take focus, a view in the bottom-right corner and a countdown view in the top-right corner.
 * Each show call builds its view and layout parameters only while no view of that kind is present,
 * so a repeated call adds nothing. Hide calls remove the view and null it but keep the parameters,
 * so a later show reuses the position worked out on the first show. All state is static, so every
 * caller works with the same three windows.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public final class FloatWindows
{
    private static QrCodeView bigView;
    private static LayoutParams bigParams;
    private static FloatWindowSmallView smallView;
    private static LayoutParams smallParams;
    /**
     * Filled from the first Context passed to any method and reused for all later calls.
     */
    private static WindowManager windowManager;
    private static AdCountdownView skipView;
    private static LayoutParams skipParams;

    public static void showSmallWindow(Context context)
    {
        WindowManager windowManager = getWindowManager(context);
        if (smallView == null)
        {
            smallView = new FloatWindowSmallView(context);
            if (smallParams == null)
            {
                smallParams = new LayoutParams();
                // The window type is TYPE_TOAST from API 22, the first level above LOLLIPOP, and
                // TYPE_PHONE below that.
                if (VERSION.SDK_INT > VERSION_CODES.LOLLIPOP)
                {
                    smallParams.type = LayoutParams.TYPE_TOAST;
                }
                else
                {
                    smallParams.type = LayoutParams.TYPE_PHONE;
                }
                smallParams.format = PixelFormat.RGBA_8888;
                // FLAG_KEEP_SCREEN_ON alone, so unlike the other two windows this one can
                // take focus, and requestFocus is called after adding it.
                smallParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON;
                smallParams.gravity = Gravity.CENTER;
                // The size comes from FloatWindowSmallView's static dimensions as they stand at
                // the first show.
                smallParams.width = FloatWindowSmallView.viewWidth;
                smallParams.height = FloatWindowSmallView.viewHeight;
                smallParams.x = 0;
                smallParams.y = 0;
            }
            smallView.setClickable(true);
            smallView.setParams(smallParams);
            windowManager.addView(smallView, smallParams);
            smallView.setDuplicateParentStateEnabled(true);
            smallView.requestFocus();

        }
    }

    public static void showBigWindow(Context context)
    {
        WindowManager windowManager = getWindowManager(context);
        // Screen height is read on every call but used only when the parameters are first built.
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigView == null)
        {
            bigView = new QrCodeView(context);
            if (bigParams == null)
            {
                bigParams = new LayoutParams();
                if (VERSION.SDK_INT > VERSION_CODES.LOLLIPOP)
                {
                    bigParams.type = LayoutParams.TYPE_TOAST;
                }
                else
                {
                    bigParams.type = LayoutParams.TYPE_PHONE;
                }
                bigParams.format = PixelFormat.RGBA_8888;
                // Not focusable and not touch-modal, so key events stay with the window below and
                // touches outside the view pass through.
                bigParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                		        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        		| LayoutParams.FLAG_KEEP_SCREEN_ON;
                bigParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                bigParams.width = QrCodeView.imageWidth;
                bigParams.height = QrCodeView.imageHeight;
                bigParams.x = 0;
                // Under BOTTOM gravity, y is measured up from the bottom edge. A 1080-pixel-high
                // screen gives 54.
                bigParams.y = screenHeight / 20;
            }
            bigView.setWindowParams(bigParams);
            windowManager.addView(bigView, bigParams);
        }
    }

    public static void showSkipWindow(Context context)
    {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (skipView == null)
        {
            skipView = new AdCountdownView(context);
            if (skipParams == null)
            {
                skipParams = new LayoutParams();
                // Here the switch to TYPE_TOAST is above M, not above LOLLIPOP as for the other two
                // windows.
                if (VERSION.SDK_INT > VERSION_CODES.M)
                {
                    skipParams.type = LayoutParams.TYPE_TOAST;
                }
                else
                {
                    skipParams.type = LayoutParams.TYPE_PHONE;
                }
                // Width and height are never set here, so the MATCH_PARENT size from the
                // no-argument constructor applies.
                skipParams.format = PixelFormat.RGBA_8888;
                skipParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_KEEP_SCREEN_ON;
                skipParams.gravity = Gravity.TOP | Gravity.RIGHT;
                // Under TOP|RIGHT gravity, x is an inset from the right edge and y from the top. A
                // 1920x1080 screen gives x 48 and y 30, since 1080/35 rounds down.
                skipParams.x = screenWidth / 40;
                skipParams.y = screenHeight / 35;
            }
            skipView.setWindowParams(skipParams);
            skipView.setGravity(Gravity.RIGHT);
            skipView.setPadding(0, 20, 20, 0);
            windowManager.addView(skipView, skipParams);
        }
    }

    public static void hideSmallWindow(final Context context)
    {
        // removeView runs only while a view is recorded, so a second hide in a row does nothing.
        if (smallView != null)
        {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallView);
            smallView = null;
        }
    }

    public static void hideBigWindow(final Context context)
    {
        if (bigView != null)
        {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigView);
            bigView = null;
        }
    }

    public static void hideSkipWindow(final Context context)
    {
        if (skipView != null)
        {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(skipView);
            skipView = null;
        }
    }

    /**
     * Does nothing unless the skip window is showing. The countdown value becomes the text of
     * countdownText, and show set to true also replaces adText with the fixed skip prompt.
     */
    public static void updateSkipCountdown(int countdown, boolean show)
    {
        if (skipView != null)
        {
            skipView.countdownText.setText(countdown + "");
            if (show)
                skipView.adText.setText("按返回跳过" + "  X");
        }
    }

    /**
     * The context is ignored after the first call, because the cached manager is returned.
     */
    private static WindowManager getWindowManager(Context context)
    {
        if (windowManager == null)
        {
            windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        }
        return windowManager;
    }
}
