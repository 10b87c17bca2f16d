package com.tm.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

/**
 * The tests' host app, installed with the permissions that the monitoring requires granted
 * (robolectric.properties); a test denies them again where it needs them missing.
 */
public class GrantedApplication extends Application {

	public static final String[] REQUIRED = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED };

	@Override
	public void onCreate() {
		super.onCreate();
		shadowOf(this).grantPermissions(REQUIRED);
	}
}
