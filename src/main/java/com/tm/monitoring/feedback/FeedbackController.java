package com.tm.monitoring.feedback;

import android.location.Location;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the feedback tickets of the FeedbackTickets table. Each event opens a ticket of the event's
 * type (0: service back after an outage, 1: calls counted without failure) and saves the list.
 */
public final class FeedbackController {

	private final List<FeedbackTicket> tickets = new ArrayList<FeedbackTicket>();

	public FeedbackController() {
		Monitor.getStorage().loadFeedback(tickets);
	}

	public synchronized void trigger(int type) {
		final FeedbackTicket ticket = new FeedbackTicket();
		ticket.setTimestamp(System.currentTimeMillis());
		ticket.setTicketId(UUID.randomUUID().toString());
		ticket.setType(type);
		ticket.setComment("");
		final Location location = Monitor.getLastLocation();
		if (location != null) {
			ticket.setLatitude(location.getLatitude());
			ticket.setLongitude(location.getLongitude());
		}
		final TelephonyManager tm = Monitor.getTelephonyManager();
		ticket.setProvider(tm != null ? String.valueOf(tm.getNetworkOperator()) : "");
		ticket.setProviderName(tm != null ? String.valueOf(tm.getNetworkOperatorName()) : "");
		tickets.add(ticket);
		Monitor.getStorage().saveFeedback(tickets);
	}
}
