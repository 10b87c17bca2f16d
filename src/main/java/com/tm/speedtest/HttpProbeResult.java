package com.tm.speedtest;

/**
 * Timing of one HTTP request made by HttpTimingProbe; times in ms, sizes in bytes.
 */
public final class HttpProbeResult {
	String summary;
	int totalTime;
	int handshakeTime;
	int contentLength;
	int statusCode;
	int headerLength;
	int bytesRead;
	int errorCode;
	String errorMessage;
}
