package com.tm.util;

/**
 * What HttpRequests.runInBackground hands to MessageSender for one message.
 */
public final class ConnectionSettings {
	/** The message text; null only drains the queue. */
	public String message;
	/** Message type: 102 is tried even without a connection, 103 carries no sequence number. */
	public int type;
	/** Channel of the message, written into the payload. */
	public int channel;
	/** Prepends the formatted header with the send time. */
	public boolean timestampEnabled;
	/** Keeps the message in TxMessages when it was not sent. */
	public boolean queueWhenOffline;
	public ServerHelperResponseListener listener;
	/** Connect timeout in ms; 0 or less means none. */
	public int connectTimeout;
	/** Only queues the message, without trying to send it now. */
	public boolean skipImmediateSend;
	/** Server route: 26200 realtime, 1 in-call realtime, 2 Tag, else primary/secondary. */
	public int category;
	/** Header prepended to the message when no time header is asked for. */
	public String header;

	/** Settings of a report upload: queued while it cannot be sent. */
	public static ConnectionSettings defaults() {
		ConnectionSettings settings = new ConnectionSettings();
		settings.queueWhenOffline = true;
		return settings;
	}
}
