package com.tm.util;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.RuntimeConfig;

import java.util.Date;

/**
 * Headers prepended to a message: its time, and the app version.
 */
public final class HeaderFormatter {

	/** "dt{ms#offset}" in hex, as the report writes times. */
	public static String buildDateHeader(Date date) {
		return "dt{" + DateUtil.formatDate(date) + "}";
	}

	/** "hdr{vc{versionCode}dt{...}}", the time only when withDate is set. */
	public static String getFormattedHeader(boolean withDate, Date date) {
		RuntimeConfig config = Monitor.getRuntimeConfig();
		StringBuilder sb = new StringBuilder("hdr{vc{").append(config != null ? config.getVersionCode() : 0).append("}");
		if (withDate) {
			sb.append(buildDateHeader(date));
		}
		return sb.append("}").toString();
	}
}
