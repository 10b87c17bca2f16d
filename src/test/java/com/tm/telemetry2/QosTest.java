/*
 * Tests how TMService tracks time in and out of service and reports outages, using Robolectric's
 * main looper clock. The setup clears a statically cached preferences field, sets the SIM to
 * ready, creates the service and opens a CollectorServer on the port of the runtime primary URL.
 * The state helper pushes a ServiceState through the shadow TelephonyManager and then advances the
 * looper, so every duration is looper time. outageReported waits one second of real time for
 * uploads and then looks for a Ser{ entry among the messages received.
 */
package com.tm.telemetry2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

import backend.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class QosTest {
	private ServiceController<TMService> service;
	private CollectorServer collector;
	private ShadowTelephonyManager phone;

	@Before
	public void startService() throws Exception {
		// the preferences of the previous test's application are cached statically
		java.lang.reflect.Field prefs = com.tm.storage.PrefsStore.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		// The field is static, so the target is null; clearing it makes the next read use this
		// test's application.
		prefs.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		service = Robolectric.buildService(TMService.class).create();
		// The port is read from Monitor's runtime config only after the service has been created.
		collector = new CollectorServer(new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort()).start();
	}

	@After
	public void stopService() {
		collector.stop();
		if (service != null) {
			service.destroy();
		}
	}

	private void state(int state, Duration then) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		phone.setServiceState(serviceState);
		shadowOf(Looper.getMainLooper()).idleFor(then);
	}

	private boolean outageReported() throws InterruptedException {
		Thread.sleep(1000);
		for (CollectorServer.Message m : collector.getMessages()) {
			if (m.text().contains("Ser{")) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Config(instrumentedPackages = { "com.tm." })
	public void timeInServiceAddsUpPerDayAndSurvivesARestart() {
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_YEAR, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// The clock starts at 23:50, ten minutes before tomorrow's midnight.
		SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis() - Duration.ofMinutes(10).toMillis());
		// 20 minutes in service cross midnight: 10 minutes fall on the day before and 10 on the
		// new day. Then come 5 minutes (300 s) out of service, and a return to service with no
		// time passing.
		state(ServiceState.STATE_IN_SERVICE, Duration.ofMinutes(20));
		state(ServiceState.STATE_OUT_OF_SERVICE, Duration.ofMinutes(5));
		state(ServiceState.STATE_IN_SERVICE, Duration.ZERO);
		// The service is destroyed and created again, so the checks below read totals that
		// survived a restart.
		service.destroy();

		service = Robolectric.buildService(TMService.class).create();
		// the ten minutes before midnight are the day before's, kept in the database
		midnight.add(Calendar.DAY_OF_YEAR, -1);
		Cursor day = Monitor.getStorage().query("QOS", null, null, null, null);
		assertTrue(day.moveToFirst());
		assertEquals(midnight.get(Calendar.DAY_OF_YEAR), day.getInt(1));
		// 600 is the ten in-service minutes before midnight, in seconds.
		assertEquals(600, day.getInt(2));
		assertEquals(0, day.getInt(3));
		day.close();
		// the rest is today's, kept in the preferences
		StringBuilder report = new StringBuilder();
		Monitor.getCore().appendTrace(report);
		assertTrue(report.toString(), report.toString().contains("qos{1200#0#300#0#"));
	}

	@Test
	public void onlyAnOutageOverTwoMinutesIsReported() throws Exception {
		state(ServiceState.STATE_IN_SERVICE, Duration.ofMinutes(1));
		state(ServiceState.STATE_OUT_OF_SERVICE, Duration.ofSeconds(90));
		state(ServiceState.STATE_EMERGENCY_ONLY, Duration.ofSeconds(2)); // its entry waits ten seconds
		state(ServiceState.STATE_IN_SERVICE, Duration.ofSeconds(20));
		// 90 s out of service plus 2 s emergency-only stays under two minutes, so no Ser{ entry is
		// sent.
		assertFalse(outageReported());

		// Three minutes out of service is over the limit, so the outage is reported once service
		// returns.
		state(ServiceState.STATE_OUT_OF_SERVICE, Duration.ofMinutes(3));
		state(ServiceState.STATE_IN_SERVICE, Duration.ofSeconds(20));
		assertTrue(outageReported());
		// the short outage's entries went with it
		for (CollectorServer.Message m : collector.getMessages()) {
			assertFalse(m.text(), m.text().contains("LNS{"));
		}
	}
}
