package com.tm.calc;

/**
 * Brings measured and server-supplied values into their valid ranges: rates in kbit/s, times in
 * ms. Values outside a range are clipped, so converting a value twice gives the same result.
 */
public final class ValueConverter {
	private static int maxRate;
	private static int maxTime;

	/**
	 * Sets the range limits, 10 Gbit/s and 60 s; callers run it before converting.
	 */
	public static void init() {
		maxRate = 10000000;
		maxTime = 60000;
	}

	public static int toDownloadRate(int kbit) {
		return clip(kbit, maxRate);
	}

	public static int toUploadRate(int kbit) {
		return clip(kbit, maxRate);
	}

	public static int toPingTime(int ms) {
		return clip(ms, maxTime);
	}

	public static int toDownloadScore(int kbit) {
		return clip(kbit, maxRate);
	}

	public static int toUploadScore(int kbit) {
		return clip(kbit, maxRate);
	}

	public static int toPingScore(int ms) {
		return clip(ms, maxTime);
	}

	public static int toVideoLoadScore(int ms) {
		return clip(ms, maxTime);
	}

	public static int toVideoStartScore(int ms) {
		return clip(ms, maxTime);
	}

	private static int clip(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}
}
