package com.tm.limits;

public final class DataLimitLevel {

	/** Any other value means rx plus tx. */
	public static final class LimitType {
		public static final int RX = 1;
		public static final int TX = 2;
	}

	/** Any other value means Wi-Fi. */
	public static final class Network {
		public static final int MOBILE = 1;
	}
}
