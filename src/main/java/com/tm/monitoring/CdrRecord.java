package com.tm.monitoring;

/**
 * One call/SMS statistics counter: a row of CdrStatistics (dtTs, iType, iDir, iValue).
 */
public final class CdrRecord {
	public long timestamp;
	public int type;
	public int direction;
	public int value;

	public CdrRecord() {
	}

	/** A new counter of the given type and direction, stamped now. */
	public CdrRecord(int type, int direction) {
		this.type = type;
		this.direction = direction;
		this.timestamp = System.currentTimeMillis();
	}
}
