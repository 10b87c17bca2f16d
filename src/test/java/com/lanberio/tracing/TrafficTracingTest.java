/*
 * Runs TMService against faked traffic counters and checks the per-app and per-device traffic. It
 * covers how a minute's growth is split into mobile and Wi-Fi by the active network, what the
 * report carries, and whether the figures survive a restart through the backup. UidCounters adds
 * per-uid counters to Robolectric's TrafficStats shadow. setUp installs one app under uid 10123
 * and starts on mobile. Each minute() step lets one minute of main-looper time pass for the
 * service. Results are read through TraceHelper, whose callbacks are delivered once the main
 * looper is idled.
 */
package com.lanberio.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;

import com.tm.limits.Limit;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.storage.PrefsStore;
import com.tm.util.DateUtil;
import com.tm.util.SerializationQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficTracingTest.UidCounters.class)
public class TrafficTracingTest {
	private static final int UID = 10123;
	private static final long DAY = 86400000L;

	/** Robolectric's TrafficStats with per-uid counters, as the kernel keeps them. */
	@Implements(TrafficStats.class)
	public static class UidCounters extends ShadowTrafficStats {
		/**
		 * Static, so it is shared by every test in the class; a uid missing from it reads as
		 * TrafficStats.UNSUPPORTED.
		 */
		static final Map<Integer, long[]> uids = new HashMap<>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			long[] c = uids.get(uid);
			return c != null ? c[0] : TrafficStats.UNSUPPORTED;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			long[] c = uids.get(uid);
			return c != null ? c[1] : TrafficStats.UNSUPPORTED;
		}
	}

	@Before
	public void setUp() {
		// Runs AsyncTask work inline on the calling thread, so loads are done before the looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.browser";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.uid = UID;
		// Registering the package and mapping the uid to its name lets the report name the app as
		// pck{com.example.browser}.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(app);
		pm.setPackagesForUid(UID, app.packageName);
		pm.setNameForUid(UID, app.packageName);
		network(ConnectivityManager.TYPE_MOBILE);
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Sets the counters the phone would show: the app's, the total and the mobile part. */
	private static void counters(long appRx, long appTx, int rx, int tx, int mobileRx, int mobileTx) {
		UidCounters.uids.put(UID, new long[] { appRx, appTx });
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static void minute() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	private static AppTraffic app(int uid, long from, long to) {
		List<AppTraffic> out = new ArrayList<>();
		// out stays empty until the main looper is idled below. The AssertionError names the uid
		// and how many apps did come back.
		new TraceHelper().loadAppData(out::addAll, from, to);
		shadowOf(Looper.getMainLooper()).idle();
		for (AppTraffic a : out) {
			if (a.getUid() == uid) {
				return a;
			}
		}
		throw new AssertionError("no traffic of uid " + uid + " in " + out.size());
	}

	private static TrafficStats2 today() {
		DailyTrafficHistory history = Monitor.getInstance().getDailyHistory();
		// Records the current figures into the history before the query, so today's window
		// reflects the counters set so far. from and to are both now, a zero-length span inside
		// today.
		history.recordTodayAndYesterday();
		return history.getTrafficBetween(now(), now());
	}

	/** The backup runs on the queue's worker thread; waits until it wrote the database. */
	private static void awaitBackup() throws Exception {
		Field worker = SerializationQueue.class.getDeclaredField("worker");
		worker.setAccessible(true);
		Thread t = (Thread) worker.get(null);
		// A null worker means there is nothing to wait for. join gives up after 10 s and the test
		// goes on regardless.
		if (t != null) {
			t.join(10000);
		}
	}

	@Test
	public void appTrafficIsTracedReportedAndRestoredAfterRestart() throws Exception {
		// The worked numbers behind the expectations below. The device's mobile total counts from
		// the counters at start: 15000 - 10000 = 5000. Its Wi-Fi total counts only the last
		// minute: 20000 - 18000 = 2000. The app's mobile figures are its whole counters at the end
		// of the mobile minute, 3000 and 600. Its Wi-Fi figures are the last minute's growth: 4500
		// - 4000 = 500 and 750 - 700 = 50.
		counters(1000, 100, 10000, 2000, 10000, 2000);
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		counters(3000, 600, 15000, 3000, 15000, 3000);
		minute();
		// on Wi-Fi from here: the mobile counters stand still
		network(ConnectivityManager.TYPE_WIFI);
		counters(4000, 700, 18000, 3500, 15000, 3000);
		minute();
		counters(4500, 750, 20000, 4000, 15000, 3000);
		minute();

		AppTraffic browser = app(UID, now() - DAY, now() + DAY);
		assertEquals(3000, browser.getMobileRx());
		assertEquals(600, browser.getMobileTx());
		assertEquals(500, browser.getWifiRx());
		assertEquals(50, browser.getWifiTx());
		assertEquals(5000, today().mobileRx);
		assertEquals(2000, today().wifiRx);
		// the pseudo-uid records carry their labels; the per-app backup keeps Wi-Fi and mobile apart
		assertEquals("System Traffic", app(6, now() - DAY, now() + DAY).getLabel());
		// Matching the values 500, 50, 3000 and 600 above, each app's backup entry reads
		// uid|wifiRx|wifiTx|mobileRx|mobileTx#.
		assertEquals(UID + "|500|50|3000|600#", PrefsStore.readString("bck.dapps", ""));

		StringBuilder report = new StringBuilder();
		Monitor.getCore().appendTrace(report);
		assertTrue(report.toString(), report.indexOf("AppData{v{3}") >= 0);
		assertTrue(report.toString(), report.indexOf("pck{com.example.browser}uid{" + UID + "}") >= 0);
		// once reported, a query over less than a day (from yesterday's last millisecond) reads each day it touches
		assertEquals(3000, app(UID, DateUtil.getStartOfDay(now()) - 1, now()).getMobileRx());

		// The service is stopped and the backup thread awaited before a new service is created, so
		// the second instance reads what the first one wrote. The repeated asserts then show the
		// figures came back unchanged.
		service.destroy();
		awaitBackup();
		service = Robolectric.buildService(TMService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		browser = app(UID, now() - DAY, now() + DAY);
		assertEquals(3000, browser.getMobileRx());
		assertEquals(600, browser.getMobileTx());
		assertEquals(500, browser.getWifiRx());
		assertEquals(5000, today().mobileRx);
		assertEquals(2000, today().wifiRx);

		// the host app's day list
		List<TraceHelper.TrafficSample> days = new ArrayList<>();
		TraceHelper helper = new TraceHelper();
		helper.loadTotalTraffic(days::addAll, now() - DAY, now() + DAY);
		shadowOf(Looper.getMainLooper()).idle();
		// Sums every sample in the day list; its TOTAL mobileRx must equal the 5000 found for
		// today.
		TraceHelper.TrafficSample sum = helper.sumTraffic(days, 0, Long.MAX_VALUE);
		assertEquals(5000, TraceHelper.getTrafficByType(sum, Limit.CounterType.TOTAL).mobileRx);
		service.destroy();
	}
}
