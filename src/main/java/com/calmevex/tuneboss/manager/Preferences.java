/*
 * Shows the settings screen: onCreate lets PreferenceActivity set up the window, then inflates the
 * preference entries from R.xml.preferences.
 */
package com.calmevex.tuneboss.manager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app settings page, built from res/xml/preferences.xml.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
