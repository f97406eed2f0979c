/*
 * Shows one photo pushed over AirPlay or DLNA, full screen, and reacts to slideshow broadcasts
 * until the sender stops or the user backs out. Every intent, both the launching one and each
 * broadcast caught by PlaybackReceiver, goes through handleIntent. handleIntent stores the image
 * URL, media type and session id, then starts a loader thread, schedules a delayed close or
 * finishes. The receiver is registered only between onResume and onPause, and onPause also
 * finishes the activity. The photoViewerActive and hasPhotoSession flags in AirPlaySession are
 * raised in onCreate and onResume and cleared in onPause and onDestroy.
 */
package com.hpplay.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class Photo extends Activity {
	ImageView imageView;
	/**
	 * Starts as AIRPLAY and is overwritten by the TYPE extra of each intent that carries extras.
	 */
	private String mediaType = "AIRPLAY";
	Bitmap bitmap = null;
	String imageUrl = "";
	private AlphaAnimation fadeAnimation = null;
	private AirPlaySession appState;
	private IntentFilter intentFilter = null;
	private PlaybackReceiver playbackReceiver = new PlaybackReceiver();
	private FrameLayout rootLayout;
	private TextView infoText;
	private String sessionId = "";
	Handler handler = new PhotoHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 特定渠道保持屏幕常亮
		if (AppConfig.channel.equals("letv")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.rootLayout = new FrameLayout(this);
		ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(
				-1, -1);
		this.rootLayout.setLayoutParams(rootLayoutParams);
		this.rootLayout.setBackgroundColor(Color.BLACK);
		this.imageView = new ImageView(this);
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
				-1, -1, 17);
		this.imageView.setLayoutParams(imageViewParams);
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView.setBackgroundColor(Color.BLACK);
		this.rootLayout.addView(this.imageView);
		// 初始化提示信息
		this.infoText = new TextView(this);
		FrameLayout.LayoutParams infoTextParams = new FrameLayout.LayoutParams(
				-2, -2, 85);
		this.infoText.setLayoutParams(infoTextParams);
		this.infoText.setTextColor(Color.WHITE);
		this.rootLayout.addView(this.infoText);

		setContentView(this.rootLayout);

		// 加载图片的动画
		this.fadeAnimation = new AlphaAnimation(0.0F, 1.0F);
		this.fadeAnimation.setDuration(500L);

		this.appState = AirPlaySession.getInstance();
		this.appState.photoViewerActive = true;
		this.appState.hasPhotoSession = true;
		// Runs after infoText is created, because handleIntent writes the SOURCE extra into it.
		handleIntent(getIntent());

		Properties properties = new Properties();
		properties.setProperty("start", "PhotoActivitystart");
		StatService.trackCustomKVEvent(this, "photo", properties);
		Properties eventProperties = new Properties();
		eventProperties.setProperty("start", "ServiceLinkStart");
		StatService.trackCustomKVEvent(this, "ServiceLink", eventProperties);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();

		// An intent without an action cannot be routed, so the activity closes at once.
		if (action == null) {
			this.imageView = null;
			finish();
			return;
		}

		// Without extras, the URL, type and session id from the previous intent stay in place.
		if (bundle != null) {
			this.imageUrl = bundle.getString("IMAGE");
			this.mediaType = bundle.getString("TYPE");
			this.sessionId = bundle.getString("SESSIONID", "");
			this.infoText.setText(bundle.getString("SOURCE", ""));
		}

		// Under DLNA a stop is delayed by 4000 ms as message 2, and a following C_IMAGE cancels
		// it, so a slideshow that moves to the next picture within four seconds keeps the viewer
		// open; under AirPlay a stop closes it immediately.
		if (action.equals("com.hpplaysdk.photo.STOP_SLIDER")) {
			if (this.mediaType.equals("DLNA"))
				this.handler.sendEmptyMessageDelayed(2, 4000L);
			else
				releaseAndFinish();
		} else if (this.mediaType.equals("DLNA")
				&& action.equals("com.hpplaysdk.photo.C_IMAGE")) {
			if (this.handler.hasMessages(2))
				this.handler.removeMessages(2);
			if (this.handler.hasMessages(2))
				this.handler.removeMessages(2);
			new PhotoLoadThread(this).start();
		} else if (this.mediaType.equals("AIRPLAY"))
			new PhotoDecodeThread(this).start();
		else
			releaseAndFinish();
	}

	/**
	 * Makes two requests: the first decodes only the image bounds, which consumes the stream, and
	 * the second decodes the pixels at the chosen sample size. Returns null on a malformed URL or
	 * any I/O error.
	 */
	static Bitmap downloadBitmap(String url) {
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) imageUrl
					.openConnection();
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			connection.disconnect();

			int scale;
			// Finds the smallest shift that brings the height to at most 1920 and the width to at
			// most 1080. Example: 3000 wide by 4000 high needs shift 2, because 4000>>1 is still
			// 2000; that gives inSampleSize 4 and a 750 by 1000 bitmap.
			for (scale = 0; ((options.outHeight >> scale) > 1920)
					|| ((options.outWidth >> scale) > 1080); scale++) {
			}
			options.inSampleSize = (1 << scale);
			options.inJustDecodeBounds = false;
			imageUrl = new URL(url);
			connection = (HttpURLConnection) imageUrl.openConnection();
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			connection.connect();
			inputStream = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null,
					options);
			inputStream.close();
			connection.disconnect();
			return bitmap;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return null;
	}

	final void releaseAndFinish() {
		this.bitmap = null;
		this.fadeAnimation = null;
		this.imageView = null;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("PhotoPlayer", "onPause");
		this.appState.photoViewerActive = false;
		this.appState.hasPhotoSession = false;
		// Pairs with the registration in onResume, so every pause balances exactly one
		// registration.
		unregisterReceiver(this.playbackReceiver);
		StatService.onPause(this);

		// Finishing on every pause means the viewer is always rebuilt from a fresh intent rather
		// than resumed.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("PhotoPlayer", "onResume");
		this.appState.photoViewerActive = true;
		this.appState.hasPhotoSession = true;
		this.intentFilter = new IntentFilter();
		this.intentFilter.addAction("com.hpplaysdk.photo.C_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.P_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.N_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.STOP_SLIDER");
		this.intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_STOP");
		registerReceiver(this.playbackReceiver, this.intentFilter);
		StatService.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Properties properties = new Properties();
		properties.setProperty("stop", "PhotoActivitystop");
		StatService.trackCustomKVEvent(this, "photo", properties);
		StatService.onStop(this);
		Logger.debug("PhotoPlayer", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("PhotoPlayer", "onDestroy");
		this.appState.photoViewerActive = false;
		this.appState.hasPhotoSession = false;
	}

	@Override
	public void onBackPressed() {
		Intent intent;
		if (this.mediaType.equals("AIRPLAY"))
			intent = new Intent("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER");
		else
			intent = new Intent("com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER");

		// The stop broadcast carries the session id from the last intent that had extras; it is
		// empty when no SESSIONID was supplied.
		Bundle bundle = new Bundle();
		bundle.putString("STATUS", "stopped");
		bundle.putString("REASON", "ended");
		bundle.putString("SESSIONID", this.sessionId);
		intent.putExtras(bundle);
		sendBroadcast(intent);
		super.onBackPressed();
		this.imageView = null;
		finish();
	}

	class PlaybackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
	}
}
