/*
 * An empty interface: it declares no methods, so implementers owe nothing.
 */
package com.tm.monitoring.feedback;

public interface TMFeedbackTicketStateListener {
}
