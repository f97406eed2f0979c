/*
 * Builds an untitled dialog with a transparent background whose whole window is drawn at 0.6
 * alpha, sized from the static dialogWidth and dialogHeight and placed 20 dp in from the
 * bottom-right corner.
 */
package com.hpplay.happyplay;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class CornerDialog extends Dialog
{
  /**
   * Both sizes are read once in the constructor, so they must be set before a dialog is built;
   * left at 0 they give a zero-sized window.
   */
  static int dialogHeight;
  static int dialogWidth;

  public CornerDialog(Context context)
  {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The x and y below are offsets from the right and bottom edges.
    getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    attributes.width = dialogWidth;
    attributes.height = dialogHeight;
    attributes.dimAmount = 0.6F;
    attributes.token = getWindow().getAttributes().token;
    attributes.alpha = 0.6F;
    attributes.x = dp(context, 20);
    attributes.y = dp(context, 20);
    getWindow().setAttributes(attributes);
  }

  public final void setContentView(View view)
  {
    super.setContentView(view);
  }

  /**
   * Rounds to the nearest pixel: 20 dp at density 1.33 is 26.6 + 0.5 = 27.1, cast to 27.
   */
  public static int dp(Context context, int value)
  {
    return (int)(value * context.getResources().getDisplayMetrics().density + 0.5F);
  }
}
