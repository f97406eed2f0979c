/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the SDK's full-screen splash ad screen. The
 * program only names it; the stand-in never shows it.
 */
package com.intowow.sdk;

import android.app.Activity;

public class SplashAdActivity extends Activity {
}
