package com.lanberio.tracing;

/**
 * Mobile and Wi-Fi byte counters of one period (a day, a place, a total).
 */
public final class TrafficStats2 {
	public long mobileRx;
	public long mobileTx;
	public long wifiRx;
	public long wifiTx;

	public final void add(TrafficStats2 other) {
		this.mobileRx += other.mobileRx;
		this.mobileTx += other.mobileTx;
		this.wifiRx += other.wifiRx;
		this.wifiTx += other.wifiTx;
	}

	public final void copyFrom(TrafficStats2 other) {
		this.mobileRx = other.mobileRx;
		this.mobileTx = other.mobileTx;
		this.wifiRx = other.wifiRx;
		this.wifiTx = other.wifiTx;
	}
}
