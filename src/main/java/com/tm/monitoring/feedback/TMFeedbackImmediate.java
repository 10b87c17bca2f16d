package com.tm.monitoring.feedback;

import android.os.Handler;

import com.tm.util.HttpRequests;

import java.util.Locale;

/**
 * Asks the QoS feedback service at once how speed tests near a place compare. The reply JSON
 * reaches the handler as message 601 (an empty object on failure).
 */
public final class TMFeedbackImmediate {
	private final Handler handler;

	public TMFeedbackImmediate(Handler handler) {
		this.handler = handler;
	}

	public void send(double latitude, double longitude) {
		HttpRequests.sendFeedback(String.format(Locale.US, "?lat=%.5f&lon=%.5f", latitude, longitude), "GET", "s2", handler, 5000);
	}
}
