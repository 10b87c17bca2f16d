/*
 * Checks that saving the core state writes a day's traffic totals to storage, where a freshly
 * built history can read them back. The test plants totals for a day five days back in the live
 * daily history and calls saveState. It then polls loads until the values appear, because the
 * write completes in the background.
 */
package com.lanberio.tracing;

import static org.junit.Assert.assertEquals;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSaveTest {

	@Test
	public void backgroundSaveWritesTheDailyTotalsThatALoadReadsBack() throws Exception {
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -5);
		TrafficStats2 stats = new TrafficStats2();
		stats.mobileRx = 1000;
		stats.wifiTx = 2000;
		Monitor.getCore().getDailyHistory().dailyTraffic.put(day.get(Calendar.DAY_OF_YEAR), stats);

		Monitor.getCore().saveState();

		long start = DateUtil.getStartOfDay(day.getTimeInMillis());
		TrafficStats2 back = null;
		// Polls up to 100 times at 50 ms, about 5 s. If the day never loads, back stays null or
		// zero and the assertions below fail.
		for (int i = 0; i < 100 && (back == null || back.mobileRx == 0); i++) {
			Thread.sleep(50);
			DailyTrafficHistory loaded = new DailyTrafficHistory(Monitor.getCore().getTrace());
			loaded.loadFromDatabase(Monitor.getStorage());
			back = loaded.getTrafficBetween(start, DateUtil.getEndOfDay(start));
		}
		assertEquals(1000, back.mobileRx);
		assertEquals(2000, back.wifiTx);
		service.destroy();
	}
}
