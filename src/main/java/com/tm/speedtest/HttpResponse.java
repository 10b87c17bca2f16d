package com.tm.speedtest;

/**
 * Result of one ping run: raw output, target host, the rtt summary in ms and an error (0 = none).
 */
public final class HttpResponse {
	int errorCode;
	String errorMessage;
	String output;
	String target;
	double min;
	double avg;
	double max;
	double mdev;
}
