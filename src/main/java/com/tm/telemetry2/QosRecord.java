package com.tm.telemetry2;

/**
 * Seconds per service state for one day of year, as read from and written to the QOS table.
 */
public final class QosRecord{

	int inServiceSeconds;
	int emergencyOnlySeconds;
	int outOfServiceSeconds;
	int powerOffSeconds;

	/**
	 * @return the inServiceSeconds
	 */
	public final int getInServiceSeconds() {
		return inServiceSeconds;
	}

	/**
	 * @return the emergencyOnlySeconds
	 */
	public final int getEmergencyOnlySeconds() {
		return emergencyOnlySeconds;
	}

	/**
	 * @return the outOfServiceSeconds
	 */
	public final int getOutOfServiceSeconds() {
		return outOfServiceSeconds;
	}

	/**
	 * @return the powerOffSeconds
	 */
	public final int getPowerOffSeconds() {
		return powerOffSeconds;
	}
}
