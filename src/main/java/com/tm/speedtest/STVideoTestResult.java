package com.tm.speedtest;

/**
 * Measurements of a video playback test, read by the runner for its Video record.
 */
public interface STVideoTestResult {

	int getBufferingTime();

	int getDuration();

	String getErrorMessage();

	int getPlayDuration();

	int getPosition();

	int getStartupDelay();

	int[] getBufferPercents();

	int[] getPositionSamples();

	int[] getPlaybackSamples();

	int[] getElapsedSamples();
}
