/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the SDK's screen for an ad's landing page. The
 * program only names it; the stand-in never shows it.
 */
package com.intowow.sdk;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
