package com.tm.util;

import android.os.AsyncTask;

/**
 * A data request run by an AsyncTask.
 */
public final class AsyncDataRequest implements RODataRequest {
	private final AsyncTask<?, ?, ?> task;

	public AsyncDataRequest(AsyncTask<?, ?, ?> task) {
		this.task = task;
	}
}
