package com.lanberio.tracing;

import java.util.GregorianCalendar;

/**
 * Manages traffic counters for a process.
 */
public final class TrafficCounters
{
	// The relevant raw process traffic data
	// (values in Bytes)
	long startTime;
	boolean tagged, mobile, last;
	// seen: already counted by UidTraffic.getTotals
	boolean seen;
	int cellId, samples;
	// rx/tx contain total app. traffic
	long rxBytes, txBytes;
	// rxUncleansed/txUncleansed keep rxBytes/txBytes as they were before the cleaning scaled them.
	long rxUncleansed, txUncleansed;
	// sample time (in milliseconds)
	long usageTime, stopTime;

	int transferCount;
	boolean lastTransfer;

	/**
	 * Used only by copy(), which fills every field itself.
	 */
	private TrafficCounters()
	{
	}

	/**
	 * Copies field by field. A new field must be added here too, or copies lose it. note is
	 * shared, not duplicated.
	 */
	public final TrafficCounters copy()
	{
		TrafficCounters counter = new TrafficCounters();
		counter.rxBytes = rxBytes;
		counter.txBytes = txBytes;
		counter.tagged = tagged;
		counter.note = note;
		counter.cleaned = cleaned;
		counter.mobile = mobile;
		counter.last = last;
		counter.lastTransfer = lastTransfer;
		counter.rxUncleansed = rxUncleansed;
		counter.stopTime = stopTime;
		counter.startTime = startTime;
		counter.rxAtStop = rxAtStop;
		counter.txAtStop = txAtStop;
		counter.transferCount = transferCount;
		counter.txUncleansed = txUncleansed;
		counter.usageTime = usageTime;
		counter.valid = valid;
		counter.seen = seen;
		counter.cellId = cellId;
		counter.samples = samples;
		return counter;
	}

	long rxAtStop, txAtStop;

	// Enables the foreground counters
	boolean cleaned;

	// Hint if the data is valid and can be used
	boolean valid = false;

	// Optional note describing the process
	public CharSequence note = null;

	/*
	 * Instantiates a new traffic counter.
	 * 
	 * @param start The start time
	 * 
	 * @param rxBase statistically previously received bytes
	 * 
	 * @param txBase statistically previously transmitted bytes
	 * 
	 * @param mobile true for traffic over the mobile network
	 * 
	 * @param screenOn true if the screen is/was on
	 */
	public TrafficCounters(long start, long rxBase, long txBase, boolean mobile, boolean screenOn)
	{
		// stopTime starts at start. The foreground end counters stay 0, so the foreground getters
		// return 0 until they are set.
		this.startTime = start;
		this.stopTime = start;
		this.txBytes = 0;
		this.rxBytes = 0;
		this.rxAtStop = rxBase;
		this.txAtStop = txBase;
		this.mobile = mobile;
		this.cleaned = false;
		this.tagged = screenOn;
		this.last = false;
		this.usageTime = 0;

		// set the transferCount to 0 and lastTransfer to false for an instantiated instance.
		this.transferCount = 0;
		this.lastTransfer = false;
	}

	/*
	 * Instantiates a new traffic counters from stored values.
	 */
	public TrafficCounters(long startTimestamp, long curTimestamp, long rxBytes, long rxBase, long txBytes,
			long txBase, int conf, long sampleTimestamp, int type, boolean fromCache)
	{
		this.stopTime = curTimestamp;
		this.startTime = startTimestamp;
		this.rxBytes = rxBytes;
		this.rxAtStop = rxBase;
		this.txBytes = txBytes;
		this.txAtStop = txBase;

		this.rxUncleansed = 0;
		this.txUncleansed = 0;
		// A restored counter is always last and valid. Its foreground end counters are zeroed,
		// so restored foreground readings are 0.
		this.last = true;
		this.usageTime = sampleTimestamp;

		this.transferCount = type;
		this.lastTransfer = fromCache;

		// conf encodes the mobile, tagged and cleaned flags
		switch (conf)
		{
		case 0:
			this.mobile = false;
			this.tagged = true;
			this.cleaned = false;
			break;
		case 1:
			this.mobile = false;
			this.tagged = false;
			this.cleaned = false;
			break;
		case 2:
			this.mobile = true;
			this.tagged = true;
			this.cleaned = false;
			break;
		case 3:
			this.mobile = true;
			this.tagged = false;
			this.cleaned = false;
			break;
		case 4:
			this.mobile = false;
			this.tagged = true;
			this.cleaned = true;
			break;
		case 5:
			this.mobile = false;
			this.tagged = false;
			this.cleaned = true;
			break;
		case 6:
			this.mobile = true;
			this.tagged = true;
			this.cleaned = true;
			break;
		case 7:
			this.mobile = true;
			this.tagged = false;
			this.cleaned = true;
			break;

		// Any other value
		default:
			this.mobile = true;
			this.tagged = true;
			this.cleaned = true;
			break;
		}
		this.note = "";
		this.valid = true;
	}

	/**
	 * Returns the number of received bytes.
	 */
	final long getRxBytes()
	{
		// Negative or zero counts read as 0. The tx getter does the same.
		if (rxBytes > 0)
		{
			return rxBytes;
		}
		return 0;
	}

	/**
	 * Returns the number of transmitted bytes.
	 */
	final long getTxBytes()
	{
		if (txBytes > 0)
		{
			return txBytes;
		}
		return 0;
	}

	/**
	 * Returns the number of received bytes while in foreground.
	 */
	final long getForegroundRx()
	{
		// Example: rxForegroundEnd 1500 and rxBytes 1000 give 500. The result is not clamped, and
		// it is 0 unless tracked is set and the end counter is positive.
		if (cleaned && rxUncleansed > 0)
		{
			return rxUncleansed - rxBytes;
		}
		return 0;
	}

	/**
	 * Returns the number of transmitted bytes while in foreground.
	 */
	final long getForegroundTx()
	{
		if (cleaned && txUncleansed > 0)
		{
			return txUncleansed - txBytes;
		}
		return 0;
	}

	/**
	 * Returns true if there was any traffic.
	 */
	final boolean hasTraffic()
	{
		return txBytes > 0 || rxBytes > 0;
	}

	/**
	 * Converts the timestamp of this sample to a calendar time.
	 */
	final GregorianCalendar toCalendar(GregorianCalendar date)
	{

		// Mutates and returns the calendar it is given. A null argument throws.
		date.setTimeInMillis(stopTime);
		return date;
	}
}
