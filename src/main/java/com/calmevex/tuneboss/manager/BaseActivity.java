package com.calmevex.tuneboss.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Common base of the app's pages. Its only addition to android.app.Activity is that a page's
 * receiver takes only the app's own broadcasts, which from API 33 must be said at registration.
 * Every page's overrides (protected onCreate/onStart/onResume/onPause/onDestroy, public
 * onActivityResult, onBackPressed, ...) keep the access the framework gives them.
 */
public class BaseActivity extends Activity {

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The three-argument call reaches the inherited overload, not this override, so it does
		// not recurse. Below API 33 the flag is not passed.
		if (Build.VERSION.SDK_INT >= 33)
			return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		return super.registerReceiver(receiver, filter);
	}
}
