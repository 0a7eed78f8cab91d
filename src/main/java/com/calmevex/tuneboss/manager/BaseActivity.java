package com.calmevex.tuneboss.manager;

import android.app.Activity;

/**
 * Common base of the app's pages. It adds nothing to android.app.Activity, so every page's
 * overrides (protected onCreate/onStart/onResume/onPause/onDestroy, public onActivityResult,
 * onBackPressed, ...) keep the access the framework gives them.
 */
public class BaseActivity extends Activity {
}
