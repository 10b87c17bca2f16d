package com.tm.limits;

public final class LimitConstants {

	/** Any other value means both directions. */
	public static final class Direction {
		public static final int INCOMING = 1;
		public static final int OUTGOING = 2;
	}
}
