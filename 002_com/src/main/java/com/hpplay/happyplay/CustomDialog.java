/*
 * A Dialog that each constructor sizes from fixed dp values, gives a transparent background and
 * sets to the system-alert window type. The pixel size lives in static fields shared by every
 * instance, so the most recently built dialog decides what all readers of dialogWidth and
 * dialogHeight see.
 */
package com.hpplay.happyplay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public final class CustomDialog extends Dialog
{
  static int dialogHeight;
  static int dialogWidth;

  public CustomDialog(Context context)
  {
    super(context);
    // Each construction overwrites the shared static size with 409 x 152 dp, e.g. 818 x 304 px at
    // density 2.0.
    dialogWidth = dp(context, 409);
    dialogHeight = dp(context, 152);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // No gravity is set, so the window keeps its default placement.
    getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    attributes.width = dialogWidth;
    attributes.height = dialogHeight;
    attributes.token = getWindow().getAttributes().token;
    getWindow().setAttributes(attributes);
  }

  public final void setContentView(View view)
  {
    super.setContentView(view);
  }

  public static int dp(Context context, int value)
  {
    // Adding 0.5 before the cast rounds positive values to the nearest pixel: 409 dp at density
    // 1.5 is 613.5, and 613.5 + 0.5 truncates to 614.
    return (int)(value * context.getResources().getDisplayMetrics().density + 0.5F);
  }
}
