package com.tm.monitoring;

import android.os.Bundle;

/**
 * An event handed to the {@link TimedEventEngine}; its id is its type's ordinal.
 */
public final class EventMessage {

	public enum EventType {
		TIME_EVENT, REDIALING_EVENT
	}

	private final EventType type;
	private final Bundle data;

	public EventMessage(EventType type) {
		this(type, null);
	}

	public EventMessage(EventType type, Bundle data) {
		this.type = type;
		this.data = data;
	}

	public EventType getType() {
		return type;
	}

	public int getID() {
		return type.ordinal();
	}

	public Bundle getData() {
		return data;
	}
}
