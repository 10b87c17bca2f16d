package com.tm.limits;

import com.tm.monitoring.MonitoringListenerRegistry;

/**
 * The limits of the running core: re-checked after each traffic sample (refresh) and recomputed
 * after new counts were recorded (reset); both tell the limit listeners.
 */
public final class Limits {
	private final MonitoringListenerRegistry registry;

	public Limits(MonitoringListenerRegistry registry) {
		this.registry = registry;
	}

	public void refresh() {
		registry.notifyLimitListenersOnRefresh();
	}

	public void reset() {
		registry.notifyLimitListeners();
	}
}
