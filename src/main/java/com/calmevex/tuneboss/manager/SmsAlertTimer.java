/*
 * Counts down for a given time, logs the whole seconds left on each tick and does nothing when it
 * finishes.
 */
package com.calmevex.tuneboss.manager;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

public class SmsAlertTimer extends CountDownTimer {
	Context context;
	private static BtApp mBtApp; 
	
	public SmsAlertTimer(long millisInFuture, long countDownInterval, Context context) {
		super(millisInFuture, countDownInterval);
		this.context = context;
		mBtApp = ((BtApp) this.context.getApplicationContext());
	}

    @Override
    public void onFinish() {
  }

    @Override
    public void onTick(long millisUntilDone) {
    	// Integer division truncates, so 2999 ms logs as 2.
    	Log.d("SMS Timer", "SMS Coundown : Seconds until finihed - " + millisUntilDone/1000);
    }
}
