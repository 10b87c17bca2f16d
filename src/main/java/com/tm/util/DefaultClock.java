/*
 * Implements IClock by passing straight through to the wall clock and the boot-based elapsed
 * clock.
 */
package com.tm.util;

import android.os.SystemClock;

/** The system clocks. */
public final class DefaultClock implements IClock {

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}
}
