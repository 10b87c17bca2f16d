package com.tm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tm.monitoring.Monitor;

/**
 * Asks one provider for location updates and keeps the latest fix until stopped.
 */
public final class LocationRequester implements LocationListener {
	private final LocationManager locationManager;
	private Location location;

	public LocationRequester(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestUpdates(String provider) {
		try {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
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
}
