/*
 * Holds one scheduled test task: its type, id, period, timeout, wake lock flag and optional
 * per-type settings, read from and written back to JSON under the KEY_TASK_ keys. The scheduler
 * also keeps run state here (runner snapshot, thread, timeout watcher, started and finished
 * flags), and reset clears it between runs. getTaskKey builds the broadcast action the alarms use,
 * and appendTo writes a compact tag{value} description of the settings.
 */
package com.tm.autotest;

import android.text.TextUtils;

import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public final class AutoTestTask2 {

	private final String keyTaskType = "KEY_TASK_TYPE";
	private final String keyTaskId = "KEY_TASK_ID";
	private final String keyRandomIdx = "KEY_TASK_RANDOM_IDX";
	private final String keyExecutionPeriod = "KEY_TASK_EXECUTION_PERIOD";
	private final String keyTimeOutSec = "KEY_TASK_TIME_OUT_SEC";
	private final String keyWakelockOn = "KEY_TASK_WAKELOCK_ON";

	private final String keyCallConfig = "KEY_TASK_CALL_CONFIG";
	private final String keyStConfig = "KEY_TASK_ST_CONFIG";
	private final String keyDataTransConfig = "KEY_TASK_DATA_TRANS_CONFIG";

	private String packageName = "com.tm.autotest";

	// allows targeting this exact instance by PendingIntent
	private int randomIdx = 0;

	public long taskId;
	public long executionPeriod;

	AutoTestSnapshot runner;
	Thread thread = null;
	TimeoutTask asyncTask = null;
	/**
	 * onTaskStarted sets started; after a finish or abort, reset returns both flags to false, so
	 * started && !finished marks a task that is running now.
	 */
	boolean started = false;
	boolean finished = false;

	/**
	 * Stays -1 when the JSON has no timeout key.
	 */
	public long timeOutSec = -1;
	public TaskState state = TaskState.INIT;
	public int resultCode = ResultCodes.ok;

	public static final class ResultCodes {

		public static final int ok = 1;
		public static final int batteryLow = 2;
		public static final int codeThree = 3;
		public static final int noNetwork = 4;
		public static final int noCallPermission = 5;
		public static final int wrongNetworkType = 6;
		public static final int transferTooSoon = 7;
		private static final int[] allCodes = new int[] {
				ok,
				batteryLow,
				codeThree,
				noNetwork,
				noCallPermission,
				wrongNetworkType,
				transferTooSoon
		};
	}

	public enum TaskState {
		INIT,
		SUCCESS,
		BLOCKED,
		EXTERNAL_TIMEOUT,
		RUN_CONDITION_FAILED,
		INNER_EXCEPTION,
	}

	public int blockingTaskId = -1;

	public boolean wakelockOn = false;

	public enum TaskType {
		UNDEFINED,
		AUTOSPEEDTEST,
		CALLEVENT,
		DATA_TRANSMISSION_TASK,
	};

	protected TaskType taskType;

	public AutoSpeedTestConfig speedTestConfig;
	public CallSettings callConfig;
	public TestConfig dataTransConfig;

	public AutoTestTask2(JSONObject JSONTask) {
		try {
			if (JSONTask.has(keyTaskType)) {
				// The stored value is an enum ordinal, so reordering TaskType changes the meaning
				// of saved configurations. An out-of-range value throws, is logged, and leaves
				// this field and all later fields at their defaults.
				taskType = TaskType.values()[JSONTask.getInt(keyTaskType)];
			}
			if (JSONTask.has(keyTaskId)) {
				taskId = JSONTask.getLong(keyTaskId);
			}
			if (JSONTask.has(keyRandomIdx)) {
				randomIdx = JSONTask.getInt(keyRandomIdx);
			}
			if (JSONTask.has(keyExecutionPeriod)) {
				executionPeriod = JSONTask.getLong(keyExecutionPeriod);
			}
			if (JSONTask.has(keyTimeOutSec)) {
				timeOutSec = JSONTask.getLong(keyTimeOutSec);
			}

			if (JSONTask.has(keyCallConfig)) {
				callConfig = new CallSettings(JSONTask.getJSONObject(keyCallConfig));
			}

			if (JSONTask.has(keyStConfig)) {
				speedTestConfig = new AutoSpeedTestConfig(JSONTask.getJSONObject(keyStConfig));
			}

			if (JSONTask.has(keyDataTransConfig)) {
				dataTransConfig = new TestConfig(JSONTask.getJSONObject(keyDataTransConfig));
			}

			if (JSONTask.has(keyWakelockOn)) {
				// Only 1 counts as on; any other number, or a value that is not a number, gives
				// false.
				wakelockOn = JSONTask.optInt(keyWakelockOn, 0) == 1;
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}

	/**
	 * cancel(true) may interrupt the timeout watcher; the controller thread is only dropped, not
	 * stopped.
	 */
	public final void reset() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
		asyncTask = null;
		thread = null;
		state = TaskState.INIT;
		finished = false;
		started = false;
	}

	/**
	 * An AUTOSPEEDTEST task with randomIdx 3 gives com.tm.autotest.AUTOSPEEDTEST.3; randomIdx
	 * keeps apart the keys of tasks of the same type.
	 */
	final String getTaskKey() {
		return packageName + "." + taskType.toString() + "." + randomIdx;
	}

	/**
	 * Writes every scalar field but only the sub-configs that are present, matching the keys the
	 * constructor reads back.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(keyTaskType, taskType.ordinal());
			json.put(keyTaskId, taskId);
			json.put(keyRandomIdx, randomIdx);
			json.put(keyExecutionPeriod, executionPeriod);
			json.put(keyTimeOutSec, timeOutSec);
			json.put(keyWakelockOn, wakelockOn ? 1 : 0);

			if (speedTestConfig != null) {
				json.put(keyStConfig, speedTestConfig.toJson());
			}
			if (callConfig != null) {
				json.put(keyCallConfig, callConfig.toJson());
			}
			if (dataTransConfig != null) {
				json.put(keyDataTransConfig, dataTransConfig.toJson());
			}
		} catch (JSONException ex) {
			Monitor.logException(ex);
		}
		return json;
	}

	/**
	 * An AUTOSPEEDTEST task (ordinal 1) with id 42, period 60000, no timeout and no sub-configs
	 * appends tt{1}ti{42}rnd{0}ex{60000}to{-1}wl{0}. The return value is the whole buffer,
	 * including anything it held before.
	 */
	final String appendTo(final StringBuilder buf) {
		buf.append("tt{")
				.append(taskType.ordinal())
				.append("}")
				.append("ti{")
				.append(taskId)
				.append("}")
				.append("rnd{")
				.append(randomIdx)
				.append("}")
				.append("ex{")
				.append(executionPeriod)
				.append("}")
				.append("to{")
				.append(timeOutSec)
				.append("}")
				.append("wl{")
				.append(wakelockOn ? "1" : "0")
				.append("}");

		if (speedTestConfig != null) {
			buf.append("stCfg{bl{")
					.append(speedTestConfig.getInt("tm.core.st.auto.battlimit", -1))
					.append("}vUrl{")
					.append(speedTestConfig.getVideoUrl())
					.append("}");
			buf.append("}");
		}

		if (callConfig != null) {
			// ct is getGenType() minus one. GenType.ONE selects the mo duration and a single
			// number; any other type selects the mt duration and the numbers joined by |.
			buf.append("callCfg{ct{")
					.append(callConfig.getGenType() - 1)
					.append("}mute{")
					.append(callConfig.getBoolean("tm.core.call.mute", false) ? 1 : 0)
					.append("}bl{")
					.append(callConfig.getInt("tm.core.call.battlimit", -1))
					.append("}");
			if (callConfig.getGenType() == CallSettings.GenType.ONE) {
				buf.append("dur{")
						.append(callConfig.getLong("tm.core.call.mo.dur", 0L))
						.append("}msisdn{")
						.append(callConfig.getMoNumber())
						.append("}");
			} else {
				buf.append("dur{")
						.append(callConfig.getLong("tm.core.call.mt.dur", 0L))
						.append("}msisdn{")
						.append(TextUtils.join("|", callConfig.getMtNumbers()))
						.append("}");
			}
			buf.append("}");
		}

		if (dataTransConfig != null) {
			dataTransConfig.appendTo(buf);
		}
		return buf.toString();
	}

	public final TaskType getType() {
		return taskType;
	}
}
