package com.calmevex.tuneboss.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's MAC address in
 * EXTRA_DEVICE_ADDRESS; leaving without a tap returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private ArrayAdapter<String> mPairedDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Null on a device without Bluetooth; the list then shows only the "none paired" row.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = null;
		if (btAdapter != null) {
			pairedDevices = btAdapter.getBondedDevices();
		}

		if (pairedDevices != null && pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// The row ends with the 17-char address, which the click listener cuts back out.
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			mPairedDevicesArrayAdapter.add(noDevices);
		}
	}

	// The on-click listener for all devices in the ListView
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The MAC address is the last 17 chars of the row
			String info = av.getItemAtPosition(position).toString();
			// A row shorter than 17 chars cannot end in an address.
			if (info.length() < 17) {
				return;
			}
			String address = info.substring(info.length() - 17);
			// The "none paired" row carries no address
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				return;
			}

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

			// The result is set before finish() so the caller receives RESULT_OK and the address.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
}
