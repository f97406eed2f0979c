/*
 * Builds the full-screen overlay for the casting environment check; MdnsManager shows and removes
 * it. The constructor starts ScreenCheckTask on a new thread, and that task uses fetchNetworkText
 * and downloadBytes to fill imageBytes. Meanwhile the constructor builds a title, an animated GIF
 * and a background from bundled assets. After 3 s it posts message 101 to ScreenCheckHandler,
 * which shows the result and removes the view one second later; the back key removes the view at
 * once.
 */
package com.hpplay.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.hpplay.happyplay.MdnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class ScreenCheckView extends LinearLayout {
	private WindowManager windowManager;
	byte[] imageBytes;
	/**
	 * These are static, so each new instance overwrites the size seen by every other reader.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private TextView titleView;
	private GifView gifView;
	private LinearLayout.LayoutParams titleParams;
	private LinearLayout.LayoutParams gifParams;
	Handler handler = new ScreenCheckHandler(this);

	public ScreenCheckView(Context context) {
		super(context);
		// Started before any layout work, so the network fetch overlaps with building the view.
		Thread checkThread = new Thread(new ScreenCheckTask(this));
		checkThread.start();
		this.windowManager = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		int width = this.windowManager.getDefaultDisplay().getWidth();
		int height = this.windowManager.getDefaultDisplay().getHeight();
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		screenWidth = width;
		screenHeight = height;
		titleView = new TextView(context);
		titleView.setText("正在检测您的投屏环境，请稍后...");
		titleView.setTextSize(25.0F);
		titleView.setGravity(Gravity.CENTER);
		titleView.getPaint().setFakeBoldText(true);
		// A tenth of the screen height goes above and below the title; on a display 1080 pixels
		// high that is 108 px each.
		titleView.setPadding(0, screenHeight / 10, 0, screenHeight / 10);

		gifView = new GifView(context);
		AssetManager assetManager = getContext().getAssets();
		try {
			gifView.setGifImage(assetManager.open("read.gif"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		gifView.setGifImageType(GifView.GifImageType.COVER);

		Bitmap bitmap = loadAssetBitmap("big_back.png");
		setBackground(new BitmapDrawable(bitmap));

		titleParams = new LinearLayout.LayoutParams(screenWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT, 49.0F);
		addView(titleView, titleParams);

		gifParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Leaves a quarter of the screen height below the GIF, for example 270 px on a display
		// 1080 pixels high.
		gifParams.bottomMargin = (screenHeight / 4);
		addView(gifView, gifParams);

		// Uses a fixed 3000 ms, so the result step runs then whether or not the background task
		// has finished.
		handler.sendEmptyMessageDelayed(101, 3000L);
	}

	private Bitmap loadAssetBitmap(String fileName) {
		Bitmap bitmap = null;
		InputStream istream;
		AssetManager assetManager = getContext().getAssets();
		try {
			istream = assetManager.open(fileName);
			bitmap = BitmapFactory.decodeStream(istream);
			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static String fetchNetworkText() {
		// The response is capped at 1,048,576 bytes, read in 4096-byte chunks; reading stops at
		// the cap or at end of stream.
		byte[] resultBytes = new byte[1048576];
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(
					"http://api.screencast.example/?c=tv&a=tv_network&type=3");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				// The body is read only when the final URL equals the requested one, so a
				// redirected response leaves the result empty.
				if (conn.getURL().toString().equals(url.toString())) {
					InputStream inputStream = conn.getInputStream();
					byte[] tmpBuffer = new byte[4096];
					int j = 0;
					int len = 0;
					while (j < resultBytes.length
							&& (len = inputStream.read(tmpBuffer, 0, Math.min(
									tmpBuffer.length, resultBytes.length - j))) > 0) {
						System.arraycopy(tmpBuffer, 0, resultBytes, j, len);
						j += len;
					}
					byte[] data = new byte[j];
					System.arraycopy(resultBytes, 0, data, 0, j);
					// Copies only the j bytes actually read, then decodes them with the platform
					// default charset; the trimmed text is returned, or "" after any failure.
					result = new String(data);
					inputStream.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result.trim();
	}

	/**
	 * Uses the same capped read as fetchNetworkText but returns the whole fixed-size buffer. Bytes
	 * past those read stay zero, as does the entire buffer on failure, so the array length never
	 * shows how much arrived.
	 */
	public static byte[] downloadBytes(String url) {
		byte[] resultBytes = new byte[1048576];
		HttpURLConnection conn = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				if (conn.getURL().toString().equals(url)) {
					InputStream inputStream = conn.getInputStream();
					byte[] tmpBuffer = new byte[4096];
					int j = 0;
					int len = 0;
					while (j < resultBytes.length
							&& (len = inputStream.read(tmpBuffer, 0, Math.min(
									tmpBuffer.length, resultBytes.length - j))) > 0) {
						System.arraycopy(tmpBuffer, 0, resultBytes, j, len);
						j += len;
					}
					inputStream.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return resultBytes;
	}

	public final void setWindowParams(WindowManager.LayoutParams layoutParams) {

	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
		switch (keyEvent.getKeyCode()) {
		// Back removes the overlay through MdnsManager, and the event is still passed on to the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			MdnsManager.removeScreenCheckView(getContext());
			break;
		}
		return super.dispatchKeyEvent(keyEvent);
	}
}
