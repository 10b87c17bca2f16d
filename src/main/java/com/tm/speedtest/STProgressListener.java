package com.tm.speedtest;

/**
 * Receives the runner's events: code is the message code, progress a percentage, value the
 * measured value that goes with it.
 */
public interface STProgressListener {

	void onProgress(int code, int progress, int value);
}
