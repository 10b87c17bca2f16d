package com.tm.signal;

/**
 * How often a signal level (dBm) was seen for one source id on one date: a SignalStrength row.
 */
public final class SignalStrengthRecord {
	private final int date;
	private final int id;
	private final int dbmValue;
	private final int count;

	public SignalStrengthRecord(int date, int id, int dbmValue, int count) {
		this.date = date;
		this.id = id;
		this.dbmValue = dbmValue;
		this.count = count;
	}

	public int getDate() { return date; }
	public int getId() { return id; }
	public int getDbmValue() { return dbmValue; }
	public int getCount() { return count; }
}
