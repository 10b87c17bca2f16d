package com.tm.limits;

/**
 * Usage limits (data, voice, SMS) and the counters they are checked against.
 */
public final class Limit {

	/** Which part of a counter a value is taken from; NON_ROAMING is total minus roaming. */
	public static final class CounterType {
		public static final int TOTAL = 0;
		public static final int NON_ROAMING = 1;
		public static final int ROAMING = 2;
		public static final int HOME = 3;
		public static final int WORK = 4;
	}
}
