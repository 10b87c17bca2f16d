/*
 * Checks that creating TMService starts the monitoring core and its parts, with Monitor, storage
 * and location traffic available. It then checks that destroying the service stops the core,
 * clears Monitor.getInstance() and marks the service stopped.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TMServiceTest {

	@Test
	public void serviceStartsAndStopsTheMonitoring() {
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		// Kept in a local so the core can still be asserted as stopped after destroy, when
		// Monitor.getInstance() is null.
		MonitoringCore core = Monitor.getCore();
		assertNotNull(core);
		assertTrue(core.isRunning());
		assertNotNull(Monitor.getStorage());
		assertNotNull(core.getTrace());
		assertNotNull(core.getCallMonitor());
		assertNotNull(core.getAutoTest());
		assertNotNull(Monitor.getInstance().getLocationTraffic());
		assertFalse(TMService.isStopped());

		service.destroy();
		assertFalse(core.isRunning());
		assertNull(Monitor.getInstance());
		assertTrue(TMService.isStopped());
	}
}
