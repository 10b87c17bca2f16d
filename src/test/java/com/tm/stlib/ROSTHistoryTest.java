/*
 * Saves three speed tests to ROSTHistory under a running TMService. It checks that they are listed
 * back with both ping values, sorted by ROSTEntryComparator by date, network and ping, and then
 * cleared.
 */
package com.tm.stlib;

import static org.junit.Assert.assertEquals;

import com.tm.monitoring.TMService;
import com.tm.speedtest.SpeedtestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ROSTHistoryTest {
	private ServiceController<TMService> service;

	@Before
	public void startService() {
		service = Robolectric.buildService(TMService.class).create();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/**
	 * Builds a result with only the fields that the sorts and ping checks read.
	 */
	private static SpeedtestResult entry(long time, String network, int down, double httpPing, double icmpPing) {
		SpeedtestResult result = new SpeedtestResult();
		result.setTime(time);
		result.setNetwork(network);
		result.setSpeedDownlink(down);
		result.setHttpPingMin(httpPing);
		result.setICMPPingMin(icmpPing);
		return result;
	}

	@Test
	public void savesListsOrdersAndClearsSpeedTests() {
		ROSTHistory.saveSpeedTest(entry(1000, "mobile", 5000, 40, 0));
		ROSTHistory.saveSpeedTest(entry(3000, "wlan", 20000, 12, 34.5));
		// Saved out of time order, so the date sort has to reorder them.
		ROSTHistory.saveSpeedTest(entry(2000, "mobile", 9000, 0, 0));

		ROSTHistoryEntry[] entries = ROSTHistory.getSpeedTests();
		assertEquals(3, entries.length);
		// both pings of a test share one column and come back apart
		ROSTHistoryEntry wlan = Arrays.stream(entries).filter(e -> e.getTime() == 3000).findFirst().get();
		assertEquals(12, wlan.getHttpPingMin(), 0);
		// The ICMP value is compared with a 1e-6 tolerance since it is stored alongside the HTTP
		// value in one column.
		assertEquals(34.5, wlan.getICMPPingMin(), 1e-6);
		// With both pings set, getPingMin gives the HTTP value, 12.
		assertEquals(12, wlan.getPingMin(), 0);

		Arrays.sort(entries, new ROSTEntryComparator(ROSTEntryComparator.ORDER_BY_DATE));
		// Newest first: 3000, 2000, 1000.
		assertEquals(3000, entries[0].getTime());
		assertEquals(1000, entries[2].getTime());
		// "mobile" ranks above "wlan"
		Arrays.sort(entries, new ROSTEntryComparator(ROSTEntryComparator.ORDER_BY_NETWORK));
		assertEquals("wlan", entries[2].getNetwork());
		// lowest ping first, and a test without ping ahead of all
		Arrays.sort(entries, new ROSTEntryComparator(ROSTEntryComparator.ORDER_BY_PING));
		// The 2000 entry has both pings at 0 and comes first, then 3000 with 12 ahead of 1000 with
		// 40.
		assertEquals(2000, entries[0].getTime());
		assertEquals(3000, entries[1].getTime());

		ROSTHistory.clearSpeedTests();
		assertEquals(0, ROSTHistory.getSpeedTests().length);
	}
}
