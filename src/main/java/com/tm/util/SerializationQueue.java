/*
 * Buffers items that want to be written to the traffic database and writes them on a background
 * thread. enqueue accepts only non-null items whose shouldSerialize returns true. flushOrStart
 * either starts a worker that executes run or, if one is still alive, discards the whole backlog.
 * run takes the queued items, serializes each against the database, then reports timing and
 * success to the tracer and the call statistics.
 */
package com.tm.util;

import com.tm.monitoring.CallStatistics;
import com.tm.monitoring.Monitor;
import com.lanberio.tracing.TrafficTracer;
import java.util.ArrayList;
import java.util.List;

public final class SerializationQueue implements Runnable {
	private TrafficDatabase helper = null;
	private TrafficTracer tracer = null;
	private final List<IDBSerialization> items;
	/**
	 * Static, so a live worker started from any queue makes every instance discard instead of
	 * start.
	 */
	private static Thread worker = null;

	public SerializationQueue(TrafficDatabase dataHelper, TrafficTracer dbTracer) {
		this.items = new ArrayList<IDBSerialization>();
		this.helper = dataHelper;
		this.tracer = dbTracer;
	}

	public final synchronized boolean enqueue(IDBSerialization item) {
		if (item == null) {
			return false;
		} else if (item.shouldSerialize()) {
			this.items.add(item);
			return true;
		} else {
			return false;
		}
	}

	public final synchronized boolean flushOrStart() {
		if ((worker == null) || (!worker.isAlive())) {
			worker = new Thread(this);
			worker.start();
			return true;
		} else {
			for (int i = this.items.size() - 1; i >= 0; i--) {
				this.items.get(i).discard();
				this.items.remove(i);
			}
			return false;
		}
	}

	/**
	 * Serialises the items queued so far, taking them off the queue; the first exception stops the
	 * loop and marks the run failed.
	 */
	public final void run() {
		long startTime = System.currentTimeMillis();
		long startTimeDbNano = System.nanoTime();
		boolean success = true;
		if ((this.helper != null) && (this.helper.isWritable())) {
			try {
				List<IDBSerialization> items;
				// Copies and clears under the lock, so enqueue can continue while the slow writes
				// run unlocked.
				synchronized (this) {
					items = new ArrayList<IDBSerialization>(this.items);
					this.items.clear();
				}
				int nMax = items.size();
				for (int i = 0; i < nMax; i++)
					items.get(i).serialize(this.helper);
			} catch (Exception e) {
				success = false;
				Monitor.logException(e);
			}
		} else {
			// The items stay queued when the database is unavailable.
			success = false;
			Monitor.logException(new Exception("DataHelper null or not ready!"));
		}
		// Nanosecond time is truncated to whole milliseconds.
		this.tracer.countDbOperation((int) ((System.nanoTime() - startTimeDbNano) / 1000000.0D), success);
		int latency = (int) (System.currentTimeMillis() - startTime);
		CallStatistics callStatistics = Monitor.getCallStatistics();
		callStatistics.recordSaveStart(startTime);
		callStatistics.setSaveMillis(latency);
		if (!success)
			callStatistics.incrementSaveErrors();
	}
}
