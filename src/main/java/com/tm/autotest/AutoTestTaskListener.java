package com.tm.autotest;

/**
 * Receives the life-cycle events of an auto-test task.
 */
public interface AutoTestTaskListener {

	enum TaskEvent {;
		public final static int STARTED = 1;
		public final static int ABORTED = 2;
		public final static int FINISHED = 3;
		public final static int BLOCKED = 4;
	}

	void onTaskStarted(AutoTestTask2 task);

	void onTaskAborted(AutoTestTask2 task);

	void onTaskFinished(AutoTestTask2 task);

	void onTaskBlocked(AutoTestTask2 task);
}
