/*
 * Full-screen two-page tutorial shown as asset images and paged with Enter, centre and Back.
 * Building the view starts a thread that fetches an address and downloads the file it names into
 * fetchedData. It also prepares a second thread, started only when the second page is confirmed,
 * which resolves the address again and requests video playback.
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

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.MdnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class TutorialView extends LinearLayout {
	public static int screenHeight, screenWidth;

	private ImageView tutorialImage;
	private LinearLayout.LayoutParams tipParams;
	private WindowManager windowManager;
    /**
     * Shared session singleton; UrlLaunchTask writes the play URL and start time into it.
     */
    AirPlaySession state =AirPlaySession.getInstance();
    private int step=1;
    private Thread urlThread;
	/**
	 * Assigned by field initialisation before the constructor body runs, so it already exists when
	 * the fetch thread started there posts to it.
	 */
	Handler handler = new TutorialHandler(this);
	byte[] fetchedData;

	public TutorialView(final Context context) {
		super(context);

		// Runs on its own thread because fetchNetworkUrl and downloadBytes block on the network.
		new Thread(new NetworkUrlFetchTask(this)).start();
		
		// Created now, but started only from dispatchKeyEvent after the second page is confirmed.
		urlThread=new Thread(new UrlLaunchTask(this));

		
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		setOrientation(LinearLayout.VERTICAL);
		TutorialView.screenWidth = screenWidth;
		TutorialView.screenHeight = screenHeight;

		tutorialImage = new ImageView(context);
		tutorialImage.setImageBitmap(loadAsset("jiaocheng1.png"));
		tipParams = new LayoutParams(screenWidth, screenHeight / 4 , 49.0f);
		tipParams.topMargin = screenHeight / 10;

		LayoutParams imageParams = new LayoutParams(screenWidth, screenHeight);
		addView(tutorialImage, imageParams);
	}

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

	public static String fetchNetworkUrl() {
		URL url;
		HttpURLConnection conn = null;
		try {
			String url_address = "http://api.castcenter.example/?c=tv&a=tv_network&type=1";
			int maxLeng = 4096;
			int len = 0;
			int position = 0;
			byte dataArr[] = new byte[maxLeng];
			byte tempArr[] = new byte[maxLeng];
			url = new URL(url_address);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.connect();
			// Returns text only for a 200 reply whose final URL still equals the request; if a
			// redirect was followed, getURL differs and the method falls through to "".
			if (conn.getResponseCode() == 200) {
				if (conn.getURL().toString().equals(url_address)) {
					InputStream dataStream = conn.getInputStream();
					// Reads at most 4096 bytes, each read limited to the space left, then decodes
					// them with the platform default charset and trims the result.
					while (position < maxLeng
							&& (len = dataStream.read(tempArr, 0, Math.min(tempArr.length, maxLeng - position))) > 0) {
						System.arraycopy(tempArr, 0, dataArr, position, len);
						position += len;
					}
					String str = new String(dataArr, 0, position);
					dataStream.close();
					return str.trim();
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
		// Returns an empty string on a non-200 reply, a redirect or an IO failure; UrlLaunchTask
		// treats "" as a network error.
		return "";
	}

	public static byte[] downloadBytes(String address) {
		URL url;
		// The returned array is always 1048576 bytes long; only the bytes actually read hold data,
		// the rest stay zero, and the count is not returned.
		int maxLeng = 1024 * 1024;
		byte dataArr[] = new byte[maxLeng];
		HttpURLConnection conn = null;
		try {
			int len = 0;
			int position = 0;
			byte tempArr[] = new byte[4096];
			url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				if (conn.getURL().toString().equals(address)) {
					InputStream dataStream = conn.getInputStream();
					while (position < maxLeng
							&& (len = dataStream.read(tempArr, 0, Math.min(tempArr.length, maxLeng - position))) > 0) {
						System.arraycopy(tempArr, 0, dataArr, position, len);
						position += len;
					}
					dataStream.close();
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
		return dataArr;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Any non-up action counts, so a held key's repeated down events can advance through both
		// pages.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event
				.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				&& event.getAction() != KeyEvent.ACTION_UP) {
			if(step==1){
				tutorialImage.setImageBitmap(loadAsset("jiaocheng2.png"));
				step =2;
			}else if(step==2){
				step=1;

                MdnsManager.removeTutorialView(getContext());
                MdnsManager.removeNetCheckView(getContext());
                if(urlThread!=null){
                	urlThread.start();
                }
				// Returning true consumes the confirming event so it is not passed on.
				return true;
			}
		}
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			// Back on page 2 returns to page 1; Back on page 1 closes the tutorial.
			if(step==2){
				tutorialImage.setImageBitmap(loadAsset("jiaocheng1.png"));
				step=1;
			}else if(step==1){
				MdnsManager.removeTutorialView(getContext());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public final void applyLayoutParams(WindowManager.LayoutParams params) {

	}
}
