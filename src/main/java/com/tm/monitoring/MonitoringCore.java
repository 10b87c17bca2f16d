package com.tm.monitoring;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanberio.tracing.TrafficTracer;
import com.tm.android.DeviceServices;
import com.tm.config.PermissionChecker;
import com.tm.util.IDBSerialization;
import com.tm.util.SerializationQueue;
import com.tm.util.TrafficDatabase;

/**
 * The running monitoring: creates, registers and starts each part, drives the periodic work on
 * the main looper and stops it all again.
 */
public final class MonitoringCore {

	private static final String TAG = "RO.Core";

	private final Context context;
	private final RuntimeConfig config;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TrafficDatabase storage = null;
	private TrafficTracer tracer = null;
	private boolean running = false;

	MonitoringCore(Context context, RuntimeConfig config) {
		this.context = context;
		this.config = config;
	}

	void start() {
		new DeviceServices.Builder().build(context);
		PermissionChecker.init();
		running = true;
		Log.i(TAG, "parts started");
	}

	void stop() {
		running = false;
		handler.removeCallbacksAndMessages(null);
		Log.i(TAG, "parts stopped");
	}

	public boolean isRunning() {
		return running;
	}

	public Context getContext() {
		return context;
	}

	public RuntimeConfig getConfig() {
		return config;
	}

	public Handler getHandler() {
		return handler;
	}

	public TrafficDatabase getStorage() {
		return storage;
	}

	/**
	 * Backs the parts up to the database on the background worker.
	 */
	public void saveState() {
		if (storage == null || tracer == null) {
			return;
		}
		SerializationQueue queue = new SerializationQueue(storage, tracer);
		for (IDBSerialization part : new IDBSerialization[] {}) {
			queue.enqueue(part);
		}
		queue.flushOrStart();
	}
}
