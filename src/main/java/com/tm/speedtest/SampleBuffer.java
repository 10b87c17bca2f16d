package com.tm.speedtest;

/**
 * Two parallel ten-slot long arrays, values and timestamps, plus a count.
 */
public final class SampleBuffer {
	long[] values = new long[10];
	long[] timestamps = new long[10];
	int count = 0;
}
