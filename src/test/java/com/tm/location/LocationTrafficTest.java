/*
 * Runs TMService under Robolectric while switching Wi-Fi access points and CDMA cells, and checks
 * which place LocationTraffic reports and how much traffic it credits to each place. Home and work
 * are the two BSSIDs that setUp writes to the core's shared preferences. The wifi and cell helpers
 * change the shadowed system state and idle the main looper so the service's receivers and
 * listeners see each change. Traffic comes from the shadowed TrafficStats counters and is read
 * back for the last 24 hours; restartAfterSave lets a test check that stored rows and learned
 * cells return after the service is rebuilt.
 */
package com.tm.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.lanberio.tracing.TrafficStats2;
import com.tm.android.DeviceServices;
import com.tm.location.LocationTraffic.LocationType;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.storage.PrefsStore;
import com.tm.util.TrafficDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LocationTrafficTest {

	private static final String HOME = "02:00:00:00:00:0a", WORK = "02:00:00:00:00:0b";
	private Context ctx;
	private ServiceController<TMService> service;

	@Before
	public void setUp() throws Exception {
		// the library keeps these per process; each Robolectric test is a new application
		for (Field f : new Field[] { DeviceServices.class.getDeclaredField("instance"), PrefsStore.class.getDeclaredField("prefs") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		// Counters start at zero, so the first sample sees exactly the bytes a test sets.
		ShadowTrafficStats.setTotalRxBytes(0);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		ctx = RuntimeEnvironment.getApplication();
		// Makes Wi-Fi the connected active network for every test.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// home and work as the host app sets them
		ctx.getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE).edit()
				.putString("loctraffic.bssid_home", HOME).putString("loctraffic.bssid_work", WORK).commit();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/**
	 * Sets the BSSID the WifiManager reports, broadcasts the Wi-Fi state change and runs the main
	 * looper so the service handles it before the caller asserts. A null BSSID with
	 * WIFI_STATE_DISABLED stands for leaving Wi-Fi.
	 */
	private void wifi(String bssid, int state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(info);
		ctx.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only the base station id varies: latitude, longitude, system id 7 and network id 3 are
	 * fixed, so cells 101 and 202 differ only by that id.
	 */
	private void cell(int baseStation) {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(baseStation, 4800000, 1100000, 7, 3);
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sums mobile and Wi-Fi receive and transmit bytes over every entry from 86400000 ms (24 h)
	 * before now up to now.
	 */
	private static long bytes(LocationType place) {
		long sum = 0, now = System.currentTimeMillis();
		for (TrafficStats2 s : Monitor.getInstance().getLocationTraffic().getTraffic(place, now - 86400000L, now).values())
			sum += s.mobileRx + s.mobileTx + s.wifiRx + s.wifiTx;
		return sum;
	}

	/** Stops the service, waits until the background save has written the place rows, starts it again. */
	private void restartAfterSave(LocationType place) throws Exception {
		// Taken before destroy, since Monitor.getStorage() is null once the service has stopped.
		TrafficDatabase db = Monitor.getStorage();
		service.destroy();
		TreeMap<Integer, TrafficStats2> rows = new TreeMap<>();
		// Polls up to 100 times at 50 ms, about 5 s, until the place has rows. If none appear, the
		// service is still rebuilt and the following assertions fail.
		for (int i = 0; i < 100 && rows.isEmpty(); i++) {
			Thread.sleep(50);
			db.loadTotalTraffic(rows, place);
		}
		service = Robolectric.buildService(TMService.class).create();
	}

	@Test
	public void trafficIsCreditedToThePlaceAndSurvivesARestart() throws Exception {
		service = Robolectric.buildService(TMService.class).create();
		ShadowLooper.idleMainLooper();
		wifi(HOME, WifiManager.WIFI_STATE_ENABLED);
		assertEquals(LocationType.HOME, Monitor.getInstance().getLocationTraffic().getPlace());

		ShadowTrafficStats.setTotalRxBytes(1000);
		// Advancing the clock one minute lets a traffic sample run, crediting the 1000 received
		// bytes to HOME.
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // traffic sample
		wifi(WORK, WifiManager.WIFI_STATE_ENABLED);
		// The counter goes from 1000 to 1600, so the next sample credits the 600-byte difference
		// to WORK.
		ShadowTrafficStats.setTotalRxBytes(1600);
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		wifi(null, WifiManager.WIFI_STATE_DISABLED);

		assertEquals(LocationType.SPENT_OUT, Monitor.getInstance().getLocationTraffic().getPlace());
		assertEquals(1000, bytes(LocationType.HOME));
		assertEquals(600, bytes(LocationType.WORK));

		// Waits for WORK rows, then checks that both totals read back unchanged from storage.
		restartAfterSave(LocationType.WORK);
		assertEquals(1000, bytes(LocationType.HOME));
		assertEquals(600, bytes(LocationType.WORK));
	}

	@Test
	public void cellsLearnedAtHomeClassifyTheNewCellAndReloadAfterARestart() throws Exception {
		service = Robolectric.buildService(TMService.class).create();
		cell(101);
		wifi(HOME, WifiManager.WIFI_STATE_ENABLED); // learns cell 101 as a home cell
		wifi(null, WifiManager.WIFI_STATE_DISABLED);
		// Still HOME after Wi-Fi is off, because the current cell 101 was learned at home.
		assertEquals(LocationType.HOME, Monitor.getInstance().getLocationTraffic().getPlace());
		cell(202); // moved away: classified with the new cell, not the last one
		assertEquals(LocationType.SPENT_OUT, Monitor.getInstance().getLocationTraffic().getPlace());

		service.destroy();
		// The fresh service must reload the learned cells from storage for cell 101 to classify as
		// HOME again.
		service = Robolectric.buildService(TMService.class).create();
		cell(101); // the saved CDMA cell parses back
		assertEquals(LocationType.HOME, Monitor.getInstance().getLocationTraffic().getPlace());
	}
}
