package com.tm.android;

import android.net.TrafficStats;

/** Total bytes of all interfaces since boot, from android.net.TrafficStats. */
public final class TrafficStatsAdapter implements ITrafficStats {

	@Override
	public final long getRxBytes() {
		return TrafficStats.getTotalRxBytes();
	}

	@Override
	public final long getTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}
}
