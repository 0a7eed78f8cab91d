/*
 * The host's part of a phone under Robolectric: Bluetooth switched on and the app's permissions
 * granted, as a user would have done before opening the app; no hardware menu key, so the options
 * menu opens from the action bar as on current phones.
 */
package com.calmevex.tuneboss.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.shadows.ShadowViewConfiguration;

public class Host {

	public static void setUp(Application app) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}
}
