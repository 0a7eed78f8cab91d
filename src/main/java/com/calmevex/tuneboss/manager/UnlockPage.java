package com.calmevex.tuneboss.manager;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Sends the session password to the unit to unlock the bike; the reply goes to the menu page,
 * which shows "Bike Unlock Successful". The request goes once the menu is back in front (onStop),
 * as the menu's receiver is registered only while it is resumed.
 */
public class UnlockPage extends BaseActivity {

	private Button sendUnlockBtn;
	/**
	 * Only the button sets this, so leaving the page any other way sends nothing.
	 */
	private boolean unlockTapped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.unlock_page);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String value = extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}

		sendUnlockBtn = (Button) findViewById(R.id.sendUnlockBtn);

		sendUnlockBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				unlockTapped = true;
				finish();

			}

		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (unlockTapped) {
			// Cleared before sending, so a later stop of this page cannot send the password a
			// second time.
			unlockTapped = false;
			BtApp.currentRequesterPage = BtApp.MENU_PAGE;
			((BtApp) getApplicationContext()).sendPassword(BtApp.sessionActivePassword);
		}
	}
}
