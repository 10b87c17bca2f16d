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

	public static Context getApplicationContext() {
		return Monitor.getContext();
	}

	/**
	 * The server can switch the library off through the configuration key core.flag.disabled.
	 */
	public static boolean isCoreLibDisabledRemotely() {
		return Monitor.getInstance() != null
				&& Monitor.getRuntimeConfig().getBooleanFlag("core.flag.disabled", false);
	}
}
