/*
 * Shared speed-test constants: descending speed thresholds ending at zero, and a five-count ping
 * command whose target comes from runtime configuration.
 */
package com.tm.speedtest;

import com.tm.monitoring.Monitor;

public interface STConstants {

	public static final int[] SPEED_THRESHOLDS = {
		54000, 18000, 6000, 2000, 1000, 500, 0
	};

	public static final String[] PING_COMMANDS = 
		{ "ping", "-c 5", Monitor.getRuntimeConfig().getSpeedTestConfig().getPingIcmpUrl() };
	
}
