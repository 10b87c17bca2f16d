package com.tm.netstats;

/**
 * Interface byte counters summed from /proc/net/dev; a negative value means no such interface
 * was seen.
 */
public final class ProcNetCounters {
	public long wifiRx, wifiTx, mobileRx, mobileTx;

	public ProcNetCounters() {
		reset();
	}

	public void reset() {
		wifiRx = wifiTx = mobileRx = mobileTx = -1L;
	}

	public long getMobileRxBytes() {
		return Math.max(mobileRx, 0L);
	}

	public long getMobileTxBytes() {
		return Math.max(mobileTx, 0L);
	}
}
