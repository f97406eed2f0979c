/*
 * Builds the network-check screen entirely in its constructor: a bold title at the top, a weighted
 * middle RelativeLayout holding the icon with a block of labels aligned to its bottom edge, and a
 * footer image. The delay and frame-rate figures are read once from the shared AirPlaySession when
 * the view is built, so later changes to them do not show. Sizes are scaled from a 1920x1080
 * design through the static screen size, which each construction overwrites and which scale reads.
 */
package com.hpplay.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.MdnsManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen network-check result: a title, an icon with delay and frame-rate figures beside it,
 * and a footer image. Back closes it; Enter or centre confirms through MdnsManager.
 */
public final class NetCheckView extends LinearLayout{
	/**
	 * Shared by every instance and set in the constructor; scale reads screenHeight, so it must be
	 * stored before any margin is computed.
	 */
	public static int screenHeight, screenWidth;
	
    private WindowManager windowManager;
    /**
     * Package-visible so NetCheckHandler can change the title.
     */
    TextView titleText;
	private TextView routerLabel;
	private TextView delayLabel,delayValue,fpsLabel,fpsValue,fpsUnit;
	
	private ImageView footerImage,iconView;
	private int keyCount=1;
	private RelativeLayout outerLayout,netLayout;
    
    
    /**
     * Singleton session state that supplies delayMs and fpsLimit for the value labels.
     */
    private AirPlaySession state=AirPlaySession.getInstance();
	public NetCheckView(final Context context) {
		super(context);
		NetCheckHandler handler =new NetCheckHandler(this);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// These locals shadow the static fields until they are copied into them below.
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		LinearLayout.LayoutParams params;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
        // If loadAsset returns null for this asset, the background shows no image.
        setBackground(new BitmapDrawable(loadAsset("big_back.png")));
        
		// Must come before the first scale call; otherwise margins would be scaled by the previous
		// instance's height, or left unscaled while the height is zero.
		NetCheckView.screenWidth = screenWidth;
		NetCheckView.screenHeight = screenHeight;
		
		
		titleText =new TextView(context);
		titleText.setText("检测完成，您的路由器信号不佳！");
		titleText.setTextSize(25);
		titleText.setGravity(Gravity.CENTER);
		titleText.getPaint().setFakeBoldText(true);
		
		iconView =new ImageView(context);
        iconView.setImageBitmap(loadAsset("netcheck.png"));
        // Id 301 is the id that netLayout's ALIGN_BOTTOM rule refers to.
        iconView.setId(301);
        
        
      
        int strokeColor=Color.parseColor("#cc3333");
        int fillColor=Color.parseColor("#cc3333");
        // gd and gdv are separate instances because a drawable's bounds are set by the single view
        // it backs.
        GradientDrawable gd=new GradientDrawable();
        gd.setColor(fillColor);
        gd.setCornerRadius(5);
        gd.setStroke(3, strokeColor);
        
        GradientDrawable gdv=new GradientDrawable();
        gdv.setColor(fillColor);
        gdv.setCornerRadius(5);
        gdv.setStroke(3, strokeColor);
        
        
        routerLabel=new TextView(context);
        routerLabel.setText("您的路由器:");
        // Label sizes are raw pixels and are not scaled, unlike the title, which uses the default
        // scaled-pixel unit.
        routerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37);
        routerLabel.setGravity(Gravity.CENTER);
        routerLabel.setId(302);
        routerLabel.getPaint().setFakeBoldText(true);
        
        
        delayLabel=new TextView(context);
        delayValue=new TextView(context);
        fpsLabel=new TextView(context);
        fpsValue=new TextView(context);
        fpsUnit=new TextView(context);
        
        delayLabel.setText("延时 ");
        delayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42);
        delayLabel.setTextColor(Color.parseColor("#ff7d00"));
        delayLabel.setBottom(302);
        delayLabel.setId(303);
        delayLabel.setGravity(Gravity.CENTER);
        delayLabel.getPaint().setFakeBoldText(true);
        
        // The value is read once here; for a delayMs of 120 this shows " 120ms ".
        delayValue.setText(" "+state.delayMs+"ms ");
        delayValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
        delayValue.setRight(303);
        delayValue.setId(304);
        delayValue.setGravity(Gravity.CENTER);
        delayValue.getPaint().setFakeBoldText(true);
        delayValue.setPadding(0, 5, 0, 5);
        delayValue.setBackground(gd);
        
        fpsLabel.setText(" 帧率 ");
        fpsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42);
        fpsLabel.setTextColor(Color.parseColor("#ff7d00"));
        fpsLabel.setRight(304);
        fpsLabel.setId(305);
        fpsLabel.getPaint().setFakeBoldText(true);
        fpsLabel.setGravity(Gravity.CENTER);
        
        fpsValue.setText(" "+state.fpsLimit+" ");
        fpsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
        fpsValue.setRight(305);
        fpsValue.setId(306);
        fpsValue.setGravity(Gravity.CENTER);
        fpsValue.getPaint().setFakeBoldText(true);
        fpsValue.setPadding(0, 5, 0, 5);
        fpsValue.setBackground(gdv);
        
        fpsUnit.setText(" 帧");
        fpsUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42);
        fpsUnit.setTextColor(Color.parseColor("#ff7d00"));
        fpsUnit.setRight(306);
        fpsUnit.setGravity(Gravity.CENTER);
        fpsUnit.getPaint().setFakeBoldText(true);
        
        
        // netLayout holds the router label and the figures row, and sits beside the icon inside
        // outerLayout.
        netLayout=new RelativeLayout(context);
        
        outerLayout =new RelativeLayout(context);
        
		footerImage = new ImageView(context);
		footerImage.setImageBitmap(loadAsset("showFion.png"));
		
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Example: on a 720-pixel-high screen, scale(100) gives 100*720/1080 = 66 pixels.
		params.topMargin=scale(100);
		addView(titleText, params);
		
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the middle section take the height left between the title and the footer.
		params.weight=1.0f;
		addView(outerLayout, params);
		outerLayout.setGravity(Gravity.CENTER);
		outerLayout.addView(iconView);
		
		
		
		RelativeLayout.LayoutParams ip=new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ip.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// This replaces the id set earlier; the BELOW rule built next calls getId() after this, so
		// it points at 6544.
		routerLabel.setId(6544);
		netLayout.addView(routerLabel,ip);
		
		
		LinearLayout lay =new LinearLayout(context);
		
		RelativeLayout.LayoutParams ipv=new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ipv.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ipv.addRule(RelativeLayout.BELOW,routerLabel.getId());
        ipv.topMargin=scale(20);
        // The params are stored on lay itself, so the plain addView(lay) below keeps them instead
        // of taking defaults.
        lay.setLayoutParams(ipv);
        lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setGravity(Gravity.CENTER);
		lay.addView(delayLabel);
		lay.addView(delayValue);
		lay.addView(fpsLabel);
		lay.addView(fpsValue);
		lay.addView(fpsUnit);
		
		netLayout.addView(lay);
		
		RelativeLayout.LayoutParams ipvv=new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// ALIGN_BOTTOM resolves because iconView and netLayout are siblings in outerLayout, so
		// their bottom edges line up.
		ipvv.addRule(RelativeLayout.ALIGN_BOTTOM,iconView.getId());
		// Example: a 1280-wide screen gives 300*1280/1920 = 200 pixels; a zero width falls back to
		// 300.
		ipvv.leftMargin=screenWidth>0?(int) (300*screenWidth/1920f):300;
		outerLayout.addView(netLayout,ipvv);
		
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin=scale(124);
		addView(footerImage, params);
	}

	/**
	 * Reads and decodes a bitmap from the app assets. A missing asset prints the IOException and
	 * returns null, as does a stream that BitmapFactory cannot decode.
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
		
		// Only key-down acts, so one press and release triggers one action; the event is passed on
		// to the superclass afterwards in every case.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				MdnsManager.removeNetCheckView(getContext());
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				Log.e("test dev","*****************onkeyNum="+keyCount);
				MdnsManager.confirmNetCheck(getContext());
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public final void applyLayoutParams(WindowManager.LayoutParams params) {
		
	}
	
	/** Scales a size given for a 1080-pixel-high screen to the actual screen height. */
	private static int scale(final int metric) {
		// Until a constructor stores a positive height, sizes pass through unchanged.
		if (screenHeight <= 0) {
			return metric;
		}
		return (int) (metric * screenHeight / 1080.0f);
	}
}
