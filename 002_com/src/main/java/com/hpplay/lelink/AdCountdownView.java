/*
 * Builds a fixed overlay badge: a vertical container that holds one rounded horizontal bar with a
 * countdown number, a bold divider and a label, all sized from the display width. Text sizes and
 * padding are scaled against a 1920-pixel-wide reference, so the badge takes the same share of the
 * screen at any width. The countdown and label views are package-visible, so code in the same
 * package can change their text.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdCountdownView extends LinearLayout {
    private WindowManager windowManager;
    TextView countdownText;
    TextView adText;

    public AdCountdownView(Context ctx) {
        super(ctx);

        windowManager =
                (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout adLayout = new LinearLayout(ctx);
        adLayout.setOrientation(LinearLayout.HORIZONTAL);
        adLayout.setBackgroundColor(Color.BLACK);
        // Alpha applies to the whole bar, including its three text children, so the white text is
        // also drawn at 60% opacity.
        adLayout.setAlpha(0.6f);
        adLayout.setGravity(Gravity.CENTER);
        // Padding scales as width * 20 / 1920: on a 1280-pixel display that gives 13.33, truncated
        // to 13 px on each side, and 6 px top and bottom.
        adLayout.setPadding((int) (width * 20 / 1920f),
                (int) (width * 10 / 1920f), (int) (width * 20 / 1920f),
                (int) (width * 10 / 1920f));

        int whiteColor = Color.WHITE;
        int bgColor = Color
                .parseColor("#2E3135");
        GradientDrawable playbackTag = new GradientDrawable();
        playbackTag.setColor(bgColor);
        playbackTag.setCornerRadius(15f);
        playbackTag.setStroke(2, whiteColor);
        // This drawable replaces the black color set above, so the bar shows the parsed dark fill
        // with a 2-pixel white outline and 15-pixel corners.
        adLayout.setBackgroundDrawable(playbackTag);

        countdownText = new TextView(ctx);
        countdownText.setText("30");
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (width * 30 / 1920f));
        countdownText.setTextColor(Color.WHITE);
        adLayout.addView(countdownText);

        TextView splitterText = new TextView(ctx);
        splitterText.setText("|");
        splitterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (width * 30 / 1920f));
        splitterText.setTextColor(Color.BLACK);
        splitterText.setAlpha(0.6f);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the width-scaled sizes.
        params.setMargins(10, 3, 10, 3);
        splitterText.setLayoutParams(params);
        splitterText.setGravity(Gravity.CENTER);
        splitterText.getPaint().setFakeBoldText(true);
        adLayout.addView(splitterText);

        adText = new TextView(ctx);
        adText.setText("正在播放广告");
        adText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (width * 34 / 1920f));
        adText.setTextColor(Color.WHITE);
        adLayout.addView(adText);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 20, 0);
        this.addView(adLayout, params);
    }

    public void setWindowParams(WindowManager.LayoutParams params) {

    }
}
