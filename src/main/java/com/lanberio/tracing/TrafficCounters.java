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
	boolean screenOn, foreground, complete;
	// rx/tx contain total app. traffic
	long rxBytes, txBytes;
	// rxForegroundEnd/txForegroundEnd are the counter values used for the foreground traffic.
	long rxForegroundEnd, txForegroundEnd;
	// sample time (in milliseconds)
	long sampleTime, timestamp;

	int type;
	boolean fromCache;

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
		counter.screenOn = screenOn;
		counter.note = note;
		counter.tracked = tracked;
		counter.foreground = foreground;
		counter.complete = complete;
		counter.fromCache = fromCache;
		counter.rxForegroundEnd = rxForegroundEnd;
		counter.timestamp = timestamp;
		counter.startTime = startTime;
		counter.rxBase = rxBase;
		counter.txBase = txBase;
		counter.type = type;
		counter.txForegroundEnd = txForegroundEnd;
		counter.sampleTime = sampleTime;
		counter.valid = valid;
		return counter;
	}

	long rxBase, txBase;

	// Enables the foreground counters
	boolean tracked;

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
	 * @param foreground true for a process in foreground
	 * 
	 * @param screenOn true if the screen is/was on
	 */
	public TrafficCounters(long start, long rxBase, long txBase, boolean foreground, boolean screenOn)
	{
		// timestamp starts at start. The foreground end counters stay 0, so the foreground getters
		// return 0 until they are set.
		this.startTime = start;
		this.timestamp = start;
		this.txBytes = 0;
		this.rxBytes = 0;
		this.rxBase = rxBase;
		this.txBase = txBase;
		this.foreground = foreground;
		this.tracked = false;
		this.screenOn = screenOn;
		this.complete = false;
		this.sampleTime = 0;

		// set the type to 0 and fromCache to false for an instantiated instance.
		this.type = 0;
		this.fromCache = false;
	}

	/*
	 * Instantiates a new traffic counters from stored values.
	 */
	public TrafficCounters(long curTimestamp, long startTimestamp, long rxBytes, long rxBase, long txBytes,
			long txBase, int conf, long sampleTimestamp, int type, boolean fromCache)
	{
		this.timestamp = curTimestamp;
		this.startTime = startTimestamp;
		this.rxBytes = rxBytes;
		this.rxBase = rxBase;
		this.txBytes = txBytes;
		this.txBase = txBase;

		this.rxForegroundEnd = 0;
		this.txForegroundEnd = 0;
		// A restored counter is always complete and valid. Its foreground end counters are zeroed,
		// so restored foreground readings are 0.
		this.complete = true;
		this.sampleTime = sampleTimestamp;

		this.type = type;
		this.fromCache = fromCache;

		// conf encodes the foreground, screen and tracked flags
		switch (conf)
		{
		case 0:
			this.foreground = false;
			this.screenOn = true;
			this.tracked = false;
			break;
		case 1:
			this.foreground = false;
			this.screenOn = false;
			this.tracked = false;
			break;
		case 2:
			this.foreground = true;
			this.screenOn = true;
			this.tracked = false;
			break;
		case 3:
			this.foreground = true;
			this.screenOn = false;
			this.tracked = false;
			break;
		case 4:
			this.foreground = false;
			this.screenOn = true;
			this.tracked = true;
			break;
		case 5:
			this.foreground = false;
			this.screenOn = false;
			this.tracked = true;
			break;
		case 6:
			this.foreground = true;
			this.screenOn = true;
			this.tracked = true;
			break;
		case 7:
			this.foreground = true;
			this.screenOn = false;
			this.tracked = true;
			break;

		// Any other value
		default:
			this.foreground = true;
			this.screenOn = true;
			this.tracked = true;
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
		if (tracked && rxForegroundEnd > 0)
		{
			return rxForegroundEnd - rxBytes;
		}
		return 0;
	}

	/**
	 * Returns the number of transmitted bytes while in foreground.
	 */
	final long getForegroundTx()
	{
		if (tracked && txForegroundEnd > 0)
		{
			return txForegroundEnd - txBytes;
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
		date.setTimeInMillis(timestamp);
		return date;
	}
}
