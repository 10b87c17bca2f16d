/*
 * Keeps listeners in a copy-on-write list and calls each one, in registration order and on the
 * caller's thread, for every sample passed in.
 */
package com.tm.observer;

import com.tm.signal.SignalInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners told about each evaluated signal strength sample.
 */
public final class ListenerRegistry {
	private final CopyOnWriteArrayList<ROSignalStrengthEvaluatedChangedListener> listeners = new CopyOnWriteArrayList<>();

	public void register(ROSignalStrengthEvaluatedChangedListener listener) {
		// A listener registered twice is stored once, so it still hears each sample only once.
		listeners.addIfAbsent(listener);
	}

	public void unregister(ROSignalStrengthEvaluatedChangedListener listener) {
		listeners.remove(listener);
	}

	public void notifySignalStrengthChanged(SignalInfo signal) {
		for (ROSignalStrengthEvaluatedChangedListener listener : listeners) {
			listener.onSignalStrengthChanged(signal);
		}
	}
}
