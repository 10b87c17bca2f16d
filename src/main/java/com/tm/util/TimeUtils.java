package com.tm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Readable local date and time for log lines.
 */
public final class TimeUtils {

	public static String formatTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(ms));
	}

	public static String formatDateTime(long ms) {
		return formatTime(ms);
	}
}
