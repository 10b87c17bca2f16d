package com.tm.telemetry;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Byte counters of one network interface from /sys/class/net/<iface>/statistics.
 */
public final class NetworkStatsReader {

	public static long getRxBytes(String iface) {
		return read(iface, "rx_bytes");
	}

	public static long getTxBytes(String iface) {
		return read(iface, "tx_bytes");
	}

	/** -1 when the counter cannot be read. */
	private static long read(String iface, String counter) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/statistics/" + counter))) {
			return Long.parseLong(reader.readLine().trim());
		} catch (Exception e) {
			return -1L;
		}
	}
}
