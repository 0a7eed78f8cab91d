/*
 * Runs a background GPS listener that stores each fix's position and time in a two-slot ring
 * buffer. It derives speed in km/h, using the provider's own speed when it has one and otherwise
 * the distance and time since the previous fix. Latitude, longitude and speed are written to
 * static fields on BtApp for other code to read. Updates are registered in onCreate and removed in
 * onDestroy.
 */
package com.calmevex.tuneboss.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

public class GPSLocationService extends Service {

	private static BtApp mBtApp;

	protected LocationManager locationManager;
	/**
	 * A zero distance and a zero time threshold ask the provider for every fix it produces.
	 */
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 0; //n*1000 = n seconds

	protected Button retrieveLocationButton;

	private LocationListener locListener;
	/**
	 * Each row holds one fix as latitude then longitude; times holds the fix time in the same
	 * slot. Entries stay null until a fix fills them.
	 */
	private Double[][] positions;
	private Integer data_points = 2;
	private Long[] times;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Toast.makeText(this, "GPS Service created ...", Toast.LENGTH_SHORT).show();

		mBtApp = ((BtApp) this.getApplicationContext());

		positions = new Double[data_points][2];
		times = new Long[data_points];
		locListener = new MyLocationListener();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 
				MINIMUM_TIME_BETWEEN_UPDATES, 
				MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, 
				locListener
				);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locListener);
		Toast.makeText(this, "GPS Service destroyed ...", Toast.LENGTH_SHORT).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// START_STICKY asks the system to recreate the service after it kills it.
		return Service.START_STICKY;
	}

	private class MyLocationListener implements LocationListener {
		/**
		 * The index of the slot the next fix is written to; it alternates 0, 1, 0, …
		 */
		Integer counter = 0;

		@Override
		public void onLocationChanged(Location loc) {
			if(loc != null){
				Double speed = 0.0;
				Double dist = 0.0;
				Long time_diff = (long) 0;

				positions[counter][0] = loc.getLatitude();
				positions[counter][1] = loc.getLongitude();
				times[counter] = loc.getTime();

				if (loc.hasSpeed()){
					speed = (double) (loc.getSpeed())*1.0;
				}else{
					try{
						// The previous slot is (counter + data_points - 1) % data_points; with
						// counter 0 that is (0+1)%2 = 1. On the first fix that slot is still null,
						// so unboxing throws, the exception is swallowed, and dist and time_diff
						// stay 0, which gives a speed of 0.
						dist = distance(
								positions[counter][0],
								positions[counter][1], 
								positions[(counter+(data_points - 1))%(data_points)][0], 
								positions[(counter+(data_points - 1))%(data_points)][1]
								);
						time_diff = times[counter] - times[(counter+(data_points - 1))%(data_points)];
					}catch(NullPointerException e){
					}
					// fix times are in milliseconds, speed is needed in m/s
					if (time_diff != 0)
						speed = dist / (time_diff / 1000.0);
				}

				// The counter advances only after both slots have been read.
				counter = (counter+1)%(data_points);

				// Converts m/s to km/h. For example, 50 m over 5000 ms is 10 m/s, which becomes 36
				// km/h.
				speed = speed * 3.6;

				BtApp.btAppLat = loc.getLatitude();
				BtApp.btAppLong = loc.getLongitude();
				BtApp.btAppSpeed = speed;
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.i(GPSLocationService.this.getResources().getString(R.string.app_name), "GPS provider disabled : " + provider);
		}
		@Override
		public void onProviderEnabled(String provider) {
			Log.i(GPSLocationService.this.getResources().getString(R.string.app_name), "GPS provider enabled : " + provider);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(GPSLocationService.this.getResources().getString(R.string.app_name), "GPS status changed : " + extras.toString());
		}

		/** calculates the distance between two locations in meters */
		private double distance(double lat1, double lng1, double lat2, double lng2) {

			double theta = lng1 - lng2;
			double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
			// Clamping to 1.0 keeps rounding just above 1 from making acos return NaN for
			// identical points.
			dist = Math.acos(Math.min(dist, 1.0));
			dist = rad2deg(dist);
			// One degree is 60 nautical miles of 1852 m each, so one degree of arc is 111120 m.
			dist = dist * 60.0 * 1852.0;
			
			return dist;
			
	    }

	    /*::  This function converts decimal degrees to radians             :*/
	    private double deg2rad(double deg) {
	      return (deg * Math.PI / 180.0);
	    }

	    /*::  This function converts radians to decimal degrees             :*/
	    private double rad2deg(double rad) {
	      return (rad * 180 / Math.PI);
	    }
		
	}//MyLocationListener

}// GPSLocationService
