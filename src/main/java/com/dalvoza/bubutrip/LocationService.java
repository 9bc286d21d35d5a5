/*
 * Saves the device's location to the location_now preferences as lat and lng strings, then stops
 * the service. On start it takes the newest last-known fix from the GPS and network providers.
 * Only when neither provider has a fix does it ask each enabled provider for updates on the main
 * looper. The first fix that arrives is saved, the updates are removed and the service stops.
 */
package com.dalvoza.bubutrip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 取得目前位置，存入 location_now (lat / lng)，供搜尋鄰近景點使用
 */
public class LocationService extends Service implements LocationListener {
	public static final String LOCATION_NOW = "location_now";

	private String TAG;
	private LocationManager locationManager;
	private boolean isRequesting = false;

	@Override
	public void onCreate() {
		super.onCreate();
		TAG = getClass().getSimpleName();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while updates are already requested is ignored, so the listener is not
		// registered twice.
		if (isRequesting)
			return START_NOT_STICKY;

		Location location = getLastKnownLocation();
		if (location != null) {
			saveLocation(location);
			stopSelf();
			return START_NOT_STICKY;
		}

		// 沒有最後位置，等待下一次定位
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager != null && locationManager.isProviderEnabled(provider)) {
					// Each enabled provider is registered with zero minimum time and distance, so
					// its first fix is delivered as soon as it exists.
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					isRequesting = true;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException:" + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException:" + e.getMessage());
		}

		// With no enabled provider, or with permission refused, there is nothing to wait for, so
		// the service stops at once.
		if (!isRequesting)
			stopSelf();
		return START_NOT_STICKY;
	}

	private Location getLastKnownLocation() {
		if (locationManager == null)
			return null;
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the latest timestamp; a network fix stamped later than the
				// GPS fix replaces it.
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException:" + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException:" + e.getMessage());
			}
		}
		return best;
	}

	private void saveLocation(Location location) {
		SharedPreferences preferences = getSharedPreferences(LOCATION_NOW, MODE_PRIVATE);
		// commit writes synchronously, so the values are stored before the stopSelf that follows
		// each call.
		preferences.edit()
				.putString("lat", "" + location.getLatitude())
				.putString("lng", "" + location.getLongitude())
				.commit();
	}

	private void stopUpdates() {
		if (isRequesting && locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException:" + e.getMessage());
			}
		}
		// Cleared even if removal threw, so a later start may request updates again.
		isRequesting = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			saveLocation(location);
			stopUpdates();
			stopSelf();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		stopUpdates();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
