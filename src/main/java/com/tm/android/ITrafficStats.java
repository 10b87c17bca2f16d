package com.tm.android;

/** Device traffic counters, replaceable in tests. */
public interface ITrafficStats {

	long getRxBytes();

	long getTxBytes();
}
