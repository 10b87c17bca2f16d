/*
 * Builds a GPS fix and Robolectric telephony state: operator, LTE network type, in-service state
 * and an LTE RSRP of -100. It then records the fix in a LocationTracker and checks the exact text
 * that appendTo writes. The service is created first and destroyed at the end.
 */
package com.tm.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMService;
import com.tm.wifi.WifiStateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationRecordTest {

	@Test
	public void locationRecordCarriesFixOperatorSignalAndServiceState() {
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		ShadowTelephonyManager tm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		tm.setNetworkOperator("26201");
		tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_IN_SERVICE);
		tm.setServiceState(state);
		tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(13.5);
		fix.setLatitude(-52.25);
		fix.setTime(0x100000L);
		fix.setAccuracy(12.7f);
		fix.setSpeed(3.2f);
		LocationTracker tracker = new LocationTracker(WifiStateMonitor.getInstance());
		tracker.recordLocation(fix);
		StringBuilder sb = new StringBuilder();
		tracker.appendTo(sb);

		// lon/lat in 1e-6 degrees (hex), time, source GPS, accuracy and speed cut to whole units
		assertEquals("l{x{cdfe60#fce2ba70#100000#1#12#3}c{26201}sig{13#40#-100#2}s{0}}gps{-1}", sb.toString());
		service.destroy();
	}
}
