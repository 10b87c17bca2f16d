/*
 * Starts and stops scheduled automatic tests and collects their output. start loads a saved
 * configuration, and only if loading succeeds does it hand it to the scheduler, arm its tasks and
 * attach a new statistics observer; stop tears this down. Speed-test records pushed in by
 * addResult are buffered under a lock, and appendTo drains them together with the scheduler's task
 * log.
 */
package com.tm.autotest;

public final class AutoTestManager {

	AutoTestStats taskMonitor;
	AutoTestScheduler scheduler;

	public AutoTestManager() {
		scheduler = new AutoTestScheduler();
	}

	public final void start() {
		AutoTestState config = new AutoTestState();
		if (config.load()) {
			if (scheduler == null) {
				scheduler = new AutoTestScheduler();
			}
			scheduler.setConfig(config);
			scheduler.startTasks();
			taskMonitor = new AutoTestStats();
			scheduler.setObserver(taskMonitor);
		}
	}

	public final void stop() {
		if (scheduler != null) {
			// cancelTasks must run before reset, because it walks config.tasks to cancel alarms
			// and unregister the receiver, and reset empties that list.
			scheduler.cancelTasks();
			scheduler.reset();
		}
		if (taskMonitor != null) {
			taskMonitor.flush();
		}
	}

	/** Speed-test records of automatic runs; the next appendTo writes them once. */
	private final StringBuilder results = new StringBuilder();

	public final void addResult(final StringBuilder record) {
		synchronized (results) {
			results.append(record);
		}
	}

	public final void appendTo(final StringBuilder sb) {
		synchronized (results) {
			sb.append(results);
			results.setLength(0);
		}
		if (scheduler == null || scheduler.getTaskLog() == null) {
			return;
		}
		scheduler.getTaskLog().writeTo(sb);
	}

	public final void logEvent(AutoTestEvent event) {
		if (scheduler == null || scheduler.getTaskLog() == null) {
			return;
		}
		scheduler.getTaskLog().logEvent(event);
	}
}
