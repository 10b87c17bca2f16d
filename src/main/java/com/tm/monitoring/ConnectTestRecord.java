package com.tm.monitoring;

/**
 * Result of one connection set-up test: a row of the ConnectTest table.
 */
public final class ConnectTestRecord {
	private final long timestamp;
	private final String networkOperator;
	private final int networkType;
	private final Object cell;
	private final long location;
	private final int signal;
	private final int delay;
	private final int responseCode;
	private final int errorCode;

	public ConnectTestRecord(long timestamp, String networkOperator, int networkType, Object cell,
			long location, int signal, int delay, int responseCode, int errorCode) {
		this.timestamp = timestamp;
		this.networkOperator = networkOperator;
		this.networkType = networkType;
		this.cell = cell;
		this.location = location;
		this.signal = signal;
		this.delay = delay;
		this.responseCode = responseCode;
		this.errorCode = errorCode;
	}

	public long getTimestamp() { return timestamp; }
	public String getNetworkOperator() { return networkOperator; }
	public int getNetworkType() { return networkType; }
	public Object getCell() { return cell; }
	public long getLocation() { return location; }
	public int getSignal() { return signal; }
	public int getDelay() { return delay; }
	public int getResponseCode() { return responseCode; }
	public int getErrorCode() { return errorCode; }
}
