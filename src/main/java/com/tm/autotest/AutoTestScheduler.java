/*
 * Turns a test configuration into alarm-driven runs of speed, call and data-transmission tests on
 * Android. startTasks registers this receiver for each task's action key, arms alarms and may hold
 * a wake lock. Each alarm broadcast reaches onReceive, which finds the task by key and id, builds
 * a controller on its own looper thread plus a timeout watcher, and rearms the alarm. Controllers
 * report back through the listener callbacks, which log the result, reset the task and, in queued
 * mode, arm the next task in list order. cancelTasks undoes registration, alarms and timestamps,
 * and it needs config to still hold the old task list.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.tm.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public final class AutoTestScheduler extends BroadcastReceiver implements AutoTestTaskListener {

	/**
	 * Its task list drives receiver registration, alarm lookup and queuing; it is replaced only
	 * through setConfig.
	 */
	private AutoTestState config;
	private Context context;
	private TaskLog taskLog;
	/**
	 * Static, so notifyListeners calls from every scheduler instance serialise on one monitor.
	 */
	private static final Object lock = new Object();
	private List<AutoTestTaskListener> listeners;
	private AutoTestStats observer;

	public AutoTestScheduler() {
		context = Monitor.getContext();
		taskLog = new TaskLog();
		listeners = new ArrayList<>();
	}

	public final void setObserver(AutoTestStats taskMonitor) {
		this.observer = taskMonitor;
	}

	public final void setConfig(AutoTestState config) {
		// Cancels the old configuration's alarms and receiver first, because once the field is
		// replaced the old task list can no longer be reached.
		cancelTasks();
		this.config = config;
		this.config.save();
		taskLog.config = this.config;
	}

	/**
	 * Does nothing without a config or with an empty task list; otherwise each task's key becomes
	 * an action this receiver accepts.
	 */
	public final void startTasks() {
		if (config == null) {
			return;
		}

		List<AutoTestTask2> tasks = config.tasks;
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		// Register for intents
		IntentFilter filter = new IntentFilter();
		for (AutoTestTask2 task : tasks) {
			filter.addAction(task.getTaskKey());
		}
		if (context != null) {
			// From API 33 the not-exported flag limits this dynamic receiver to broadcasts from
			// the app itself, which matches the package set on each alarm intent.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, filter);
			}
		}

		// acquire wake if desired
		if (config.wakelockOn) {
			acquireWakeLock();
		}

		// Schedule alarm(s)
		if (config.tasksQueued) {
			// Queued mode arms only the first task; startNextTask arms the others one at a time as
			// each task ends.
			scheduleAlarm(tasks.get(0));
		} else {
			for (AutoTestTask2 task : tasks) {
				scheduleAlarm(task);
			}
		}

		// store the configuration description in the task log
		taskLog.configString = config.describe();

		// record start and stop timestamps for every task
		for (AutoTestTask2 task : tasks) {
			// Both keys get the current time, so a task's stored start and stop are equal until it
			// runs.
			recordStart(task);
			recordStop(task);
		}
	}

	/**
	 * Skips everything, including the wake lock release, when there is no config or the task list
	 * is empty.
	 */
	final void cancelTasks() {
		if (config == null) {
			return;
		}

		List<AutoTestTask2> tasks = config.tasks;
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		// Cancel alarms
		for (AutoTestTask2 task : tasks) {
			// Rebuilding the intent with the same action, package and request code yields a
			// PendingIntent equal to the scheduled one, so the alarm can be cancelled; extras take
			// no part in that match.
			PendingIntent pi = createAlarmIntent(task);
			if (pi != null) {
				DeviceUtils.getAlarmManager().cancel(pi);
			}
			new StringBuilder("canceled alarm for task: ").append(task.taskType.toString());
		}

		// unregister the intent filter
		try {
			if (context != null) {
				// Unregistering a receiver that is not registered throws; the catch logs the error
				// so cancellation goes on.
				context.unregisterReceiver(this);
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}

		if (!listeners.isEmpty()) {
			listeners.clear();
		}

		// reset the recorded start/stop timestamps
		clearTimestamps();

		// release wake if needed
		if (config.wakelockOn) {
			releaseWakeLock();
		}
	}

	private static void scheduleAlarm(AutoTestTask2 task) {
		DeviceUtils.scheduleAlarm(createAlarmIntent(task), task.executionPeriod);
	}

	private static PendingIntent createAlarmIntent(AutoTestTask2 task) {
		Context ctx = Monitor.getContext();
		Intent intent = new Intent(task.getTaskKey());
		if (ctx != null) {
			intent.setPackage(ctx.getPackageName());
		}
		intent.putExtra("TASK_EXTRA", task.taskId);
		// The request code is always 1, so the PendingIntents of different tasks differ only by
		// their action, which is the task key including randomIdx.
		return PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Ignores broadcasts whose action matches no configured task key, or that carry no TASK_EXTRA
	 * id, or whose id matches no task.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			// matching task key found
			boolean exists = false;
			if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
				for (AutoTestTask2 task : config.tasks) {
					if (task.getTaskKey().equals(action)) {
						exists = true;
						break;
					}
				}
			}
			if (!exists) {
				return;
			}
			if (!intent.hasExtra("TASK_EXTRA")) {
				return;
			}
			// retrieve the matching task
			long triggeringTaskId = intent.getLongExtra("TASK_EXTRA", 0);
			AutoTestTask2 triggeringTask = null;
			if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
				for (AutoTestTask2 cfgTask : config.tasks) {
					if (cfgTask.taskId == triggeringTaskId) {
						triggeringTask = cfgTask;
						break;
					}
				}
			}
			if (triggeringTask == null) {
				return;
			}

			// copy local reference
			AutoTestTask2 task = triggeringTask;
			// A run still going on from an earlier alarm goes on; only the next alarm is armed.
			if (task.started) {
				if (!config.tasksQueued) {
					scheduleAlarm(task);
				}
				return;
			}

			// Acquire wakelock if needed
			if (task.wakelockOn || config.wakelockOn) {
				acquireWakeLock();
			}

			// Stays null when the task cannot start or its type is UNDEFINED or unhandled, which
			// skips starting a thread and the timeout watcher below.
			InterruptibleThread taskThread = null;
			switch (task.taskType) {
			case CALLEVENT:
				task.runner = new CallTask(task);
				if (canStart(task)) {
					final CallController cc = new CallController(this, task, taskLog);
					taskThread = new InterruptibleThread(new Runnable() {

						@Override
						public void run() {
							// prepare and loop give the controller a message queue on this thread;
							// loop blocks until the looper quits.
							Looper.prepare();
							cc.start();
							Looper.loop();
						}
					});
					taskThread.callController = cc;
				} else {
					// canStart returns false when the task is blocked by a running queued task;
					// this is reported as an abort, which logs an entry and, in queued mode, arms
					// the next task.
					onTaskAborted(task);
				}
				break;
			case DATA_TRANSMISSION_TASK:
				task.runner = new AutoTestSnapshot(task);
				if (canStart(task)) {
					final AutoTestTask atc = new AutoTestTask(this, task);
					taskThread = new InterruptibleThread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();
							atc.execute();
							Looper.loop();
						}
					});
					taskThread.dataTransmissionController = atc;
				} else {
					onTaskAborted(task);
				}
				break;
			case UNDEFINED:
				break;
			case AUTOSPEEDTEST:
				task.runner = new AutoTestSession(task);
				if (canStart(task)) {
					final AutoTestController ctrl = new AutoTestController(this, task);
					taskThread = new InterruptibleThread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();
							ctrl.start();
							Looper.loop();
						}
					});
					taskThread.speedTestController = ctrl;
				} else {
					onTaskAborted(task);
				}
				break;
			default:
				task.runner = new AutoTestSnapshot(task);
				break;
			}
			// copy out local references
			task.thread = taskThread;
			// The watcher is attached even when no thread runs, so task.reset can cancel it later.
			TimeoutTask taskTO = new TimeoutTask(this, task);
			task.asyncTask = taskTO;
			if (taskThread != null) {
				taskThread.start();
				// own pool thread: the wait must not hold up the serial AsyncTask queue of the app
				taskTO.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// With no thread, no callback will release a per-task wake lock, so it is released
				// here.
				releaseWakeLockIfNeeded(task, config);
			}

			// reschedule alarm
			if (!config.tasksQueued) {
				scheduleAlarm(task);
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}

	/**
	 * Returns false for a task that has already started. In queued mode, a task that has not
	 * started is blocked by the first task that is started but not finished. For example, with
	 * tasks [A running, B], an alarm for B records A's type and id on B's runner, sets B to
	 * BLOCKED and returns false.
	 */
	private boolean canStart(AutoTestTask2 task) {
		boolean tasksQueued = config == null ? false : config.tasksQueued;
		if (!task.started) {
			if (!tasksQueued) {
				return true;
			}

			// queued tasks: look for a started task that has not finished yet
			AutoTestTask2 blocking = null;
			if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
				for (AutoTestTask2 t : config.tasks) {
					if (t.started && !t.finished) {
						blocking = t;
						break;
					}
				}
			}
			if (blocking == null) {
				return true;
			} else {
				task.runner.blockingTaskType = blocking.taskType;
				task.runner.blockingTaskId = blocking.taskId;
				task.state = AutoTestTask2.TaskState.BLOCKED;
				return false;
			}
		}
		return false;
	}

	/**
	 * Listeners are told before started is set; then the runner captures the task, the start time
	 * is stored and the observer counts an attempt.
	 */
	@Override
	public final void onTaskStarted(AutoTestTask2 task) {
		if (task != null) {
			notifyListeners(AutoTestTaskListener.TaskEvent.STARTED, task);
			task.started = true;
			task.runner.captureFrom(task);
			new StringBuilder("task started: ").append(task.runner.toSemicolonString());
			recordStart(task);
			if (observer != null) {
				observer.record(task, AutoTestStats.CountType.ATTEMPT);
			}
		}
	}

	/**
	 * Follows the same sequence as onTaskFinished but counts a failure; onReceive also calls it
	 * when canStart refuses a task.
	 */
	@Override
	public final void onTaskAborted(AutoTestTask2 task) {
		if (taskLog == null || task == null) {
			return;
		}
		notifyListeners(AutoTestTaskListener.TaskEvent.ABORTED, task);
		task.finished = true; // aborted is also finished...
		task.runner.captureFrom(task);
		taskLog.addEntry(task.runner);
		new StringBuilder("task aborted - addLogEntry: ").append(task.runner.toSemicolonString());
		// reset clears started and finished straight after logging, so canStart sees this task as
		// idle and no longer blocking.
		task.reset();
		// kick off the next task
		if (config.tasksQueued) {
			startNextTask(task);
		}
		recordStop(task);
		releaseWakeLockIfNeeded(task, config);
		if (observer != null) {
			observer.record(task, AutoTestStats.CountType.FAIL);
		}
	}

	@Override
	public final void onTaskFinished(AutoTestTask2 task) {
		if (taskLog == null || task == null) {
			return;
		}
		notifyListeners(AutoTestTaskListener.TaskEvent.FINISHED, task);
		task.finished = true;
		task.runner.captureFrom(task);
		taskLog.addEntry(task.runner);
		new StringBuilder("task finished - addLogEntry: ").append(task.runner.toSemicolonString());
		task.reset();
		// kick off the next task
		if (config.tasksQueued) {
			startNextTask(task);
		}
		recordStop(task);
		releaseWakeLockIfNeeded(task, config);
		if (observer != null) {
			observer.record(task, AutoTestStats.CountType.SUCCESS);
		}
	}

	@Override
	public final void onTaskBlocked(AutoTestTask2 task) {
		if (task != null) {
			notifyListeners(AutoTestTaskListener.TaskEvent.BLOCKED, task);
		}
	}

	/**
	 * Arms the task after this one and wraps to the first: with three tasks, index 2 arms index 0
	 * and index 0 arms index 1. indexOf uses equals, which AutoTestTask2 does not override, so a
	 * task that is not in the list gives -1 and arms index 0.
	 */
	private void startNextTask(AutoTestTask2 task) {
		if (task == null || config == null || config.tasks == null || config.tasks.isEmpty()) {
			return;
		}
		int idx = config.tasks.indexOf(task);
		if (idx == config.tasks.size() - 1) {
			scheduleAlarm(config.tasks.get(0));
		} else {
			scheduleAlarm(config.tasks.get(idx + 1));
		}
	}

	public final TaskLog getTaskLog() {
		return taskLog;
	}

	/**
	 * Empties the task list and turns queuing off, so a later cancelTasks finds nothing to cancel;
	 * call cancelTasks first. It also overwrites the stored autotest configuration.
	 */
	public final void reset() {
		if (config != null) {
			if (config.tasks != null && !config.tasks.isEmpty()) {
				config.tasks.clear();
			}
			config.tasksQueued = false;
		}
		PrefsStore.setAutotestCfg("");
		// do NOT reset TaskLog!
	}

	/**
	 * Dispatches one TaskEvent code to each listener under the shared lock; an unknown code
	 * notifies no listener.
	 */
	private void notifyListeners(int action, AutoTestTask2 task) {
		synchronized (lock) {
			if (!listeners.isEmpty()) {
				for (AutoTestTaskListener l : listeners) {
					if (action == AutoTestTaskListener.TaskEvent.STARTED) {
						l.onTaskStarted(task);
					} else if (action == AutoTestTaskListener.TaskEvent.ABORTED) {
						l.onTaskAborted(task);
					} else if (action == AutoTestTaskListener.TaskEvent.FINISHED) {
						l.onTaskFinished(task);
					} else if (action == AutoTestTaskListener.TaskEvent.BLOCKED) {
						l.onTaskBlocked(task);
					}
				}
			}
		}
	}

	/**
	 * Appended to the task type name to form preference keys, for example AUTOSPEEDTEST_start_ts.
	 */
	private String startSuffix = "_start_ts";
	private String stopSuffix = "_stop_ts";

	private void recordStart(AutoTestTask2 task) {
		PrefsEditor edit = new PrefsEditor();
		edit.putLong(task.taskType.toString() + startSuffix, System.currentTimeMillis());
		edit.commit();
	}

	private void recordStop(AutoTestTask2 task) {
		PrefsEditor edit = new PrefsEditor();
		edit.putLong(task.taskType.toString() + stopSuffix, System.currentTimeMillis());
		edit.commit();
	}

	/**
	 * Writes 0 to both keys of every TaskType, not only the configured ones, and commits once per
	 * type.
	 */
	private void clearTimestamps() {
		PrefsEditor e = new PrefsEditor();
		for (AutoTestTask2.TaskType t : AutoTestTask2.TaskType.values()) {
			e.putLong(t.toString() + startSuffix, 0);
			e.putLong(t.toString() + stopSuffix, 0);
			e.commit();
		}
	}

	/**
	 * Releases only a lock taken for this task alone; a config-wide lock stays held until
	 * cancelTasks.
	 */
	private void releaseWakeLockIfNeeded(AutoTestTask2 task, AutoTestState config) {
		if (task.wakelockOn && !config.wakelockOn) {
			releaseWakeLock();
		}
	}

	/**
	 * One field shared by all tasks; acquireWakeLock releases the held lock before creating
	 * another.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private void acquireWakeLock() {
		try {
			PowerManager powerManager = (PowerManager) Monitor.getContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				releaseWakeLock();
				if (wakeLock == null) {
					// FULL_WAKE_LOCK keeps the screen on at full brightness as well as the CPU.
					wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
					wakeLock.acquire();
				}
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}

	private void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				wakeLock.release();
				// Nulling the field after release lets the next acquireWakeLock create a new lock.
				wakeLock = null;
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
}
