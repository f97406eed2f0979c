/*
 * Base for the app's activities. It initialises the I2WAPI ad SDK in onCreate and reports
 * foreground changes to it. Start and resume both ask to resume the ad session, and pause and stop
 * both ask to pause it, while two flags pass only the first call of each phase to the SDK.
 */
package com.hpplay.premium;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.intowow.sdk.I2WAPI;
import com.intowow.sdk.InterstitialAd;

public class BaseActivity extends Activity {
	private boolean adResumed = false;
	private boolean adPaused = false;

	private InterstitialAd interstitialAd = null;
	private boolean interstitialDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I2WAPI.init(this, true);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("KEY_HAS_INTERSTITIAL_AD")) {
				savedInstanceState.getBoolean("KEY_HAS_INTERSTITIAL_AD");
				savedInstanceState.remove("KEY_HAS_INTERSTITIAL_AD");
			}
		}
		this.getSharedPreferences("appdemo_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.resumeAdSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumeAdSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.pauseAdSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.pauseAdSession();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



    /**
     * In a normal cycle onStart makes the SDK call and onResume finds adResumed set and skips it;
     * likewise onPause makes the pause call and onStop skips it.
     */
    private void resumeAdSession() {
        if (!this.adResumed) {
            this.adResumed = true;
            I2WAPI.onActivityResume(this);
        }
        this.adPaused = false;
    }

    private void pauseAdSession() {
        if (!this.adPaused) {
            this.adPaused = true;
            I2WAPI.onActivityPause(this);
        }
        this.adResumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always stores false; onCreate reads and removes this key without using its value.
        outState.putBoolean("KEY_HAS_INTERSTITIAL_AD", false);
        super.onSaveInstanceState(outState);
    }

}
