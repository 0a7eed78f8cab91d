/*
 * Stand-in for the phone's insecure RFCOMM link under Robolectric, whose BluetoothDevice shadow has
 * no createInsecureRfcommSocketToServiceRecord: the insecure call hands out the same shared socket
 * as the secure one, so the unit stand-in hears either. Registered in robolectric.properties.
 */
package com.calmevex.tuneboss.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowInsecureBluetoothDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
