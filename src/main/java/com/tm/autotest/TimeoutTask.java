package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.monitoring.Monitor;

public final class TimeoutTask extends AsyncTask<Object, Object, Object> {

	AutoTestTaskListener listener;
	AutoTestTask2 task;

	TimeoutTask(final AutoTestTaskListener listener, final AutoTestTask2 task) {
		this.listener = listener;
		this.task = task;
	}

	/**
	 * Waits for the task's timeout, then interrupts its thread and reports the abort. A timeout of
	 * -1 disables this.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			long taskTimeoutSec = task.timeOutSec;
			if (taskTimeoutSec != -1) {
				// Seconds to milliseconds, e.g. 30 s gives now + 30000 ms.
				long timeoutAt = System.currentTimeMillis() + (taskTimeoutSec * 1000);
				if (timeoutAt > 0) { // We have something to wait for
					// Polls every 500 ms. The interrupt of cancel(true), when the task ends first,
					// ends the wait without a report.
					while (System.currentTimeMillis() < timeoutAt) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException ie) {
							return null;
						}
					}
					Thread thread = task.thread;
					// With no thread set, the task is neither marked nor reported.
					if (thread != null) {
						thread.interrupt();
						task.state = AutoTestTask2.TaskState.EXTERNAL_TIMEOUT;
						if (listener != null) {
							listener.onTaskAborted(task);
						}
					}
				}
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
		return null;
	}
}
