/*
 * Per-application traffic totals for a period. Received and sent byte counters are kept separately
 * for mobile and wifi, alongside the uid, a system flag and an optional AppInfo. The counters
 * start at zero and change only through the add, subtract and copy methods. Callers combine
 * records arithmetically and can clamp the result afterwards.
 */
package com.lanberio.tracing;

public final class AppTraffic
{
	private final int uid;

	public final int getUid()
	{
		return uid;
	}

	private final boolean system;

	public final boolean isSystem()
	{
		return system;
	}

	private final AppInfo appInfo;

	public final AppInfo getAppInfo()
	{
		return appInfo;
	}

	/**
	 * Returns the label from appInfo, or null when there is no appInfo.
	 */
	public final String getLabel()
	{
		return (appInfo != null ? appInfo.getLabel() : null);
	}

	private long mobileRx = 0;

	private long mobileTx = 0;

	private long wifiRx = 0;

	private long wifiTx = 0;

	/**
	 * Mobile counters go into the mobile fields and all others into the wifi fields.
	 */
	public final void addCounters(TrafficCounters trafficCounters)
	{
		if (trafficCounters.mobile)
		{
			mobileRx += trafficCounters.getRxBytes();
			mobileTx += trafficCounters.getTxBytes();
		}
		else
		{
			wifiRx += trafficCounters.getRxBytes();
			wifiTx += trafficCounters.getTxBytes();
		}
	}

	/**
	 * Replaces all four counters with those of the given record; the uid, system flag and AppInfo
	 * stay as they were.
	 */
	public final void copyFrom(AppTraffic system)
	{
		mobileRx = system.mobileRx;
		mobileTx = system.mobileTx;
		wifiRx = system.wifiRx;
		wifiTx = system.wifiTx;
	}

	public final void add(AppTraffic record)
	{
		mobileRx += record.mobileRx;
		mobileTx += record.mobileTx;
		wifiRx += record.wifiRx;
		wifiTx += record.wifiTx;
	}

	/**
	 * Counters go below zero when the subtracted record holds more; clampNegative resets such
	 * values.
	 */
	public final void subtract(AppTraffic record)
	{
		mobileRx -= record.mobileRx;
		mobileTx -= record.mobileTx;
		wifiRx -= record.wifiRx;
		wifiTx -= record.wifiTx;
	}

	public final void addBytes(TrafficBytes bytes)
	{
		mobileRx += bytes.rx;
		mobileTx += bytes.tx;
		wifiRx += bytes.rxForeground;
		wifiTx += bytes.txForeground;
	}

	public final void addMobileRx(long rx)
	{
		mobileRx += rx;
	}

	public final long getMobileRx()
	{
		return mobileRx;
	}

	public final void addMobileTx(long tx)
	{
		mobileTx += tx;
	}

	public final long getMobileTx()
	{
		return mobileTx;
	}

	public final void addWifiRx(long rx)
	{
		wifiRx += rx;
	}

	public final long getWifiRx()
	{
		return wifiRx;
	}

	public final void addWifiTx(long tx)
	{
		wifiTx += tx;
	}

	public final long getWifiTx()
	{
		return wifiTx;
	}

	public AppTraffic(int uid, boolean systemUid, AppInfo appInfo)
	{
		this.uid = uid;
		this.system = systemUid;
		this.appInfo = appInfo;
	}

	/**
	 * Makes sure we don't get negative values
	 */
	public final void clampNegative()
	{
		// Each counter is checked on its own, so a mobileRx of -50 becomes 0 while the other three
		// keep their values.
		if (mobileRx < 0)
		{
			mobileRx = 0;
		}
		if (mobileTx < 0)
		{
			mobileTx = 0;
		}
		if (wifiRx < 0)
		{
			wifiRx = 0;
		}
		if (wifiTx < 0)
		{
			wifiTx = 0;
		}
	}

	public final long getWifiTotal()
	{
		return wifiRx + wifiTx;
	}

	public final long getMobileTotal()
	{
		return mobileRx + mobileTx;
	}
}
