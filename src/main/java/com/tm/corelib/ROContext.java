package com.tm.corelib;

import android.content.Context;

import com.tm.monitoring.Monitor;

/**
 * The library's view of its host: the application context and the remote switch.
 */
public final class ROContext {

	/**
	 * Told when a report record could not be sent and its anonymisation mode was dropped.
	 */
	public interface DeanonymisationModeChanged {
		void onModeStateChanged();
	}

	private ROContext() {
	}

	/** The last context of a running monitor, so that a stopped service can be started again. */
	private static Context context = null;

	public static Context getApplicationContext() {
		Context current = Monitor.getContext();
		if (current != null) {
			context = current;
		}
		return context;
	}

	/**
	 * The server can switch the library off through the configuration key core.flag.disabled.
	 */
	public static boolean isCoreLibDisabledRemotely() {
		return Monitor.getInstance() != null
				&& Monitor.getRuntimeConfig().getBooleanFlag("core.flag.disabled", false);
	}
}
