/*
 * Passively collects location fixes and GPS status events and hands them to a
 * com.tm.location.LocationTracker built on WifiStateMonitor. The constructor registers for updates
 * only when PrefsStore.getOptInOut() returns false; a null or true result registers nothing. After
 * that, the system location callbacks drive everything, and each exception is logged rather than
 * thrown back to the framework.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;
import com.tm.util.DeviceUtils;
import com.tm.wifi.WifiStateMonitor;

public final class LocationTracker implements GpsStatus.Listener, LocationListener {

    com.tm.location.LocationTracker measurementListener;
    Location lastLocation;

    boolean enabled;

    private WifiStateMonitor dataSource;

    public LocationTracker() {
        Boolean optedOut;
        if ((optedOut = PrefsStore.getOptInOut()) != null) {
            enabled = !optedOut;
            if (enabled) {
                try {
                    dataSource = WifiStateMonitor.getInstance();
                    measurementListener = new com.tm.location.LocationTracker(dataSource);

                    LocationManager locationManager = (LocationManager) Monitor.getContext().getSystemService(Context.LOCATION_SERVICE);
                    // The passive provider delivers fixes obtained for other requesters, here with
                    // a 60000 ms minimum interval hint and no minimum distance.
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 0, this);
                    locationManager.addGpsStatusListener(this);
                } catch (Exception e) {
                    Monitor.logException(e);
                }
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        try {
            String provider = location.getProvider();
            DeviceUtils.filterLocation(provider, location);
            if (location != null) {
                // Kept as the latest fix that has passed filterLocation.
                lastLocation = location;
                if (null != measurementListener) {
                    measurementListener.recordLocation(location);
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        try {
            // measurementListener is assigned before either listener is registered, so it is set
            // whenever the constructor's registration brings a call here.
            measurementListener.onGpsEvent(event);
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
