package com.tm.monitoring;

/**
 * Outcome of the realtime messages (category 26200, channel 4) of a session.
 */
public final class RealtimeSession {
	private int sent = 0;
	private int failedInRow = 0;

	public synchronized void onSendSuccess() {
		sent++;
		failedInRow = 0;
	}

	public synchronized void onSendFailure() {
		failedInRow++;
	}
}
