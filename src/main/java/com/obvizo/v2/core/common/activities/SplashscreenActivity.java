package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launch screen. The music notification opens it with an internal link as the data.
 */
public class SplashscreenActivity extends Activity {
}
