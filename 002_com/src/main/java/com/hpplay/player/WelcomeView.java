/*
 * Welcome overlay that shows one asset image placed by fractions of the screen size. It removes
 * itself through MdnsManager when the handler's 3-second message arrives or when Back is pressed.
 * The screen size is stored in static fields shared by all instances.
 */
package com.hpplay.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hpplay.happyplay.MdnsManager;

import java.io.IOException;
import java.io.InputStream;

public final class WelcomeView extends LinearLayout {
	public static int screenHeight, screenWidth;
	private ImageView iconView;
	private LinearLayout.LayoutParams iconParams;
	private WindowManager windowManager;
	/**
	 * WelcomeHandler bound to this view; it carries the delayed removal message.
	 */
	private Handler handler;

	public WelcomeView(Context context) {
		super(context);
		handler = new WelcomeHandler(this);

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		setOrientation(LinearLayout.VERTICAL);
		WelcomeView.screenWidth = screenWidth;
		WelcomeView.screenHeight = screenHeight;
		
		iconView =new ImageView(context);
        iconView.setImageBitmap(loadAsset("wanghao.png"));
        iconParams =new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 80.0f);
        // Example on a 1920x1080 screen: the top margin is 1080*5/8 = 675 pixels and the left
        // margin is 1920/3 = 640 pixels.
        iconParams.topMargin=(screenHeight*5/8);
        iconParams.leftMargin=screenWidth/3;
        addView(iconView,iconParams);
        
        
        // This message is not removed when Back closes the view first, so MdnsManager.removeWelcomeView can run
        // a second time.
        handler.sendEmptyMessageDelayed(103, 3000);
	}

	/**
	 * Returns null if the asset cannot be opened, and the image view then shows nothing.
	 */
	private Bitmap loadAsset(String imageName) {
		AssetManager am = getContext().getAssets();
		InputStream is = null;
		Bitmap bm = null;

		try {
			is = am.open(imageName);
			bm = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on down events, and the event still passes on to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			MdnsManager.removeWelcomeView(getContext());
		}
		return super.dispatchKeyEvent(event);
	}

	public final void applyLayoutParams(WindowManager.LayoutParams params) {
	}
}
