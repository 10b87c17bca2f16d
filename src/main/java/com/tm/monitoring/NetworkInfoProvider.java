package com.tm.monitoring;

import com.tm.util.TrafficDatabase;

/**
 * Call totals from the stored daily call counters (CdrStatistics); there is a provider while the
 * database is open.
 */
public final class NetworkInfoProvider {

	private static final NetworkInfoProvider instance = new NetworkInfoProvider();

	public static NetworkInfoProvider getInstance() {
		return Monitor.getStorage() != null ? instance : null;
	}

	/**
	 * Calls between start and end, both directions: counts spent out, home, work, then durations
	 * spent out, home, work (CDR types 0, 5, 8 and 1, 6, 9).
	 */
	public static int[] getCallTotals(long start, long end) {
		final int[] types = {0, 5, 8, 1, 6, 9};
		final int[] totals = new int[6];
		final TrafficDatabase db = Monitor.getStorage();
		for (int i = 0; db != null && i < types.length; i++) {
			final int[] type = {types[i], types[i], types[i]};
			totals[i] = db.sumValues(start, end, type, 0) + db.sumValues(start, end, type, 1);
		}
		return totals;
	}
}
