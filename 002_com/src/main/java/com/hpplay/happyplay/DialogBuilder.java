/*
 * Builds a two-button confirmation dialog entirely in code, without layout resources. The
 * constructor writes the dialog size into static fields of CustomDialog, the setters store
 * callbacks, and create assembles the view tree and wires click and focus handlers back to this
 * builder. Because the click handlers read the stored callbacks when a button is pressed, not when
 * create runs, a setter called after create still changes what that dialog's buttons invoke.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class DialogBuilder {
    /**
     * Read at click time by PositiveClickListener, and left package-private so that class can
     * reach it; negativeListener below is read the same way by NegativeClickListener.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    private Context context;

    public DialogBuilder(Context context) {
        this.context = context;
        // These are static fields, so every CustomDialog in the process shares the size set by
        // whichever builder was constructed last.
        CustomDialog.dialogWidth = CustomDialog.dp(this.context, 409);
        CustomDialog.dialogHeight = CustomDialog.dp(this.context, 152);
    }

    /**
     * Only the listener is kept; the button caption is fixed in create, as is the negative one.
     */
    public final DialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public final DialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public final CustomDialog create() {
        CustomDialog dialog = new CustomDialog(context);
        // Black fill, corner radius 12 and a 2-pixel translucent white border, where the 0x32
        // alpha is 50 of 255.
        GradientDrawable sbgd = new GradientDrawable();	// 创建drawable
        sbgd.setColor(0xFF000000);		// 设置颜色
        sbgd.setCornerRadius(12);
        sbgd.setStroke(2, 0x32FFFFFF);
        RelativeLayout contentLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams 	contentlayoutParmas = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        contentlayoutParmas.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.setLayoutParams(contentlayoutParmas);
        contentLayout.setBackgroundDrawable(sbgd);

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearParams);
        LinearLayout.LayoutParams messageParmas = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,CustomDialog.dp(context, 50));
        messageParmas.gravity = Gravity.CENTER_HORIZONTAL;
        // Side margins of 20 and a top margin of 30 keep the fixed message clear of the rounded
        // border.
        messageParmas.setMargins(CustomDialog.dp(context, 20),CustomDialog.dp(context, 30), CustomDialog.dp(context, 20),0);
        TextView message = new TextView(context);
        message.setTextColor(context.getResources().getColor(android.R.color.white));
        message.setTextSize(CustomDialog.dp(context,7));
        message.setText("提示：解码器更新下载软件...");
        message.setLayoutParams(messageParmas);
        linearLayout.addView(message);

        LinearLayout buttonLayout = new LinearLayout(context);
        // The width 409 matches the dialog width passed to CustomDialog.dp in the constructor.
        LinearLayout.LayoutParams  buttonLayoutParams = new LinearLayout.LayoutParams(CustomDialog.dp(context, 409),CustomDialog.dp(context, 50));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayoutParams.setMargins(CustomDialog.dp(context, 20),CustomDialog.dp(context, 10), CustomDialog.dp(context, 20), CustomDialog.dp(context, 30));

        buttonLayout.setLayoutParams(buttonLayoutParams);

        LayoutParams params = new LayoutParams(CustomDialog.dp(context, 136), CustomDialog.dp(context, 50)); //设置button参数
        Button positiveButton = new Button(context);
        positiveButton.setText("确定");
        positiveButton.setFocusable(true);
        positiveButton.setFocusableInTouchMode(true);
        positiveButton.setLayoutParams(params);

        LayoutParams paramsNagetive = new LayoutParams(CustomDialog.dp(context, 136), CustomDialog.dp(context, 50)); //设置button参数
        // This edits the positive button's params, not paramsNagetive; since the positive button
        // is added second, this left margin becomes the gap between the two buttons.
        params.leftMargin = CustomDialog.dp(context, 10);
        Button negativeButton = new Button(context);
        negativeButton.setText("取消");
        negativeButton.setFocusable(true);
        negativeButton.setFocusableInTouchMode(true);
        negativeButton.setLayoutParams(paramsNagetive);

        // Adding negative first puts Cancel on the left and OK on the right.
        buttonLayout.addView(negativeButton);
        buttonLayout.addView(positiveButton);
        linearLayout.addView(buttonLayout);

        contentLayout.addView(linearLayout);
        dialog.addContentView(contentLayout, contentlayoutParmas);

        // The handlers get the builder itself rather than its current listeners, which is why
        // later setter calls still take effect.
        positiveButton.setOnClickListener(new PositiveClickListener(this, dialog));
        negativeButton.setOnClickListener(new NegativeClickListener(this, dialog));
        positiveButton.setOnFocusChangeListener(new ButtonFocusListener(this, positiveButton));
        negativeButton.setOnFocusChangeListener(new ButtonFocusListener(this, negativeButton));

        dialog.setContentView(contentLayout);
        return dialog;
    }
}
