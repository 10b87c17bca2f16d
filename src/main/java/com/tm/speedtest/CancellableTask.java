package com.tm.speedtest;

/**
 * A worker run on its own thread that can be asked to stop early.
 */
public abstract class CancellableTask implements Runnable {

	public abstract void cancel();
}
