package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.autotest.AutoTestTask2.ResultCodes;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.storage.PrefsStore;
import com.tm.util.ConnectionSettings;
import com.tm.util.DeviceUtils;
import com.tm.util.HttpRequests;
import com.tm.util.ServerHelperResponseListener;

import org.json.JSONObject;

/**
 * 即真正执行测量任务的类
 * DataTransmissionController是一个具体的自动化测试任务，实现了ServerHelperResponseListener，当服务器返回JSON数据时认定自动化测试任务已经成功完成
 */
public final class AutoTestTask implements ServerHelperResponseListener {
	private AutoTestTask2 task;
	private TestConfig config;
	private AutoTestTaskListener listener;

	/**
	 * 即构造函数，需要传入AutoTestTaskListener 即自动化测试异步任务的监听者
	 * @param listener AutoTestTaskListener 即自动化测试异步任务的监听者
	 * @param task AutoTestTask2 即真正执行测量任务所需的参数
	 */
	public AutoTestTask(AutoTestTaskListener listener, AutoTestTask2 task) {
		this.task = task;
		this.listener = listener;
		// config stays null unless both task and listener are given. The checks in runCondition
		// then fall back to -1 defaults.
		if (this.task != null && this.listener != null) {
			this.config = this.task.dataTransConfig;
		}
		else{
			return;
		}
	}

	/**
	 * 即执行任务的方法，处理测试条件失败的情况，并且将数据返送到服务器
	 */
	public final void execute() {

		// Only ResultCodes.ok starts a transfer. If Monitor or its MonitoringCore is null, nothing is
		// sent and the task is reported aborted.
		int resultCode = runCondition();

		if (resultCode == AutoTestTask2.ResultCodes.ok) {
			if (Monitor.getInstance() != null) {
				StringBuilder sb = new StringBuilder(500000);
				MonitoringCore mc = Monitor.getCore();
				if (mc != null) {

					if (this.listener != null) {
						this.listener.onTaskStarted(this.task);
					}
					mc.appendTrace(sb);
					mc.getAutoTest().appendTo(sb);

					final ConnectionSettings args = ConnectionSettings.defaults();

					// The trace and the auto-test dump travel as the message. Replies come
					// back through the callbacks on this object.
					args.message = sb.toString();
					args.listener = this;
					if (this.config != null) {
						// connectTimeout receives the configured data timeout, or -1 when it is unset.
						args.connectTimeout = this.config.getInt(TestConfig.TM_CORE_DATA_TIMEOUT, -1);
					}
					HttpRequests.runInBackground(args);
					return;
				}
			}
			if (this.listener != null && this.task != null) {
				this.task.state = AutoTestTask2.TaskState.INNER_EXCEPTION;
				this.listener.onTaskAborted(this.task);
			}
		} else if (this.task != null) {
			this.task.state = AutoTestTask2.TaskState.RUN_CONDITION_FAILED;
			this.task.resultCode = resultCode;
			if (this.listener != null) {
				this.listener.onTaskAborted(this.task);
			}
		}
	}

	@Override
	public final void onStringReceived(String response) {
		if (this.listener != null) {
			this.listener.onTaskAborted(this.task);
		}
	}

	@Override
	public final void onFailure() {
		if (this.listener != null) {
			this.listener.onTaskAborted(this.task);
		}
	}

	@Override
	public final void onTimeReceived(long timeResponse) {


	}

	@Override
	public final void onDelayReceived(long delayResponse) {


	}

	@Override
	public final void onJsonReceived(JSONObject response) {
		// Only a JSON reply counts as success. Its time is stored and feeds the minimum-interval
		// check in runCondition.
		this.task.state = AutoTestTask2.TaskState.SUCCESS;
		if (this.listener != null) {
			this.listener.onTaskFinished(this.task);
		}
		PrefsStore.setAutoTestMsgTrans(System.currentTimeMillis());
	}


	/**
	 * 检查运行条件：网络连接、电池电量、网络制式、网络子类型、排除的RAT子类型以及最小传输间隔
	 * @return 条件全部满足时为AutoTestTask.ResultCodes.ok，否则为对应的失败代码
	 */
	private int runCondition() {
		// Each later check runs only while value is still ResultCodes.ok, so the first failing check
		// decides the returned code.
		int value = AutoTestTask2.ResultCodes.ok;
		/**
		 * 即用于判断网络是否可用
		 */
		if (!DeviceUtils.isNetworkConnected()) {
			value = AutoTestTask2.ResultCodes.noNetwork;
		} else {
			/**
			 * 若this.config不为空，则获取key为“tm.core.data.battlimit”的值；
			   若this.config为空，则将-1赋值给battLimit；
			 */
			int battLimit = (this.config != null) ? this.config.getInt(TestConfig.TM_CORE_DATA_BATTLIMIT, -1) : -1;
			// A limit of -1 disables this check. Below the limit it fails only when the device is
			// not charging by AC, USB or wireless.
			if (battLimit != -1) {   //电量阈值检查
				final int plugged = BatteryInfo.getPlugged();   //获得电池的充电方式
				/**即检查电池电量。当测量任务配置了剩余电量阈值，
				 * 电池电量低于阈值且电池充电状态不为AC充电、USB充电、无线充电时条件失败；
				 */
				if (BatteryInfo.getLevel() < battLimit) {
					//后一个判断条件即检查电池是否处于充电状态
					if (plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB && plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
						value = AutoTestTask2.ResultCodes.batteryLow;
					} else {
						value = AutoTestTask2.ResultCodes.ok;
					}
				} else {
					value = AutoTestTask2.ResultCodes.ok;
				}
			} else {
				value = AutoTestTask2.ResultCodes.ok;
			}
		}
		/**
		 * 检查网络制式（family）
		 */
		if (value == ResultCodes.ok) {
			// A family of -1 skips the check. Otherwise the device must be on a mobile network
			// whose generation equals it.
			int family = (this.config != null) ? this.config.getInt(TestConfig.TM_CORE_DATA_CONN_RAT_FAMILIY, -1) : -1;
			value = (family == -1) ? ResultCodes.ok : (DeviceUtils.isMobileNetwork() && DeviceUtils.getNetworkGeneration(DeviceUtils.getNetworkType()) == family) ? ResultCodes.ok : ResultCodes.wrongNetworkType;
		}


		/**
		 * 检查网络子类型
		 */
		if (value == ResultCodes.ok) {
			int subType = (this.config != null) ? this.config.getInt(TestConfig.TM_CORE_DATA_CONN_RAT_SUBTYPE, -1) : -1;
			value = (subType == -1) ? ResultCodes.ok : (DeviceUtils.isMobileNetwork() && DeviceUtils.getNetworkType() == subType) ? ResultCodes.ok : ResultCodes.wrongNetworkType;
		}

		/**
		 * 检查排除的RAT子类型
		 */
		if (value == ResultCodes.ok) {
			/**当前移动网络子类型在排除列表中时条件失败*/
			int[] excl = (this.config != null) ? this.config.getRatSubtypes() : new int[0];
			// Passes with an empty list or off mobile networks. The loop leaves censored true only
			// when the current type is found.
			boolean censored = excl.length != 0 && DeviceUtils.isMobileNetwork();
			int i, type = -1;
			if (censored) {
				type = DeviceUtils.getNetworkType();
				for (i = 0; i < excl.length; i++) {
					if (excl[i] == type) {
						censored = true;
						break;
					} else {
						censored = false;
					}
				}
			}
			value = (censored) ? ResultCodes.wrongNetworkType : ResultCodes.ok;
		}


		/**
		 * 检查最小传输间隔
		 */
		if (value == ResultCodes.ok) {
			// Passes only when elapsed time is strictly greater than the delay. Last send at
			// 1,000,000 ms, delay 60,000, now 1,060,000 gives transferTooSoon. Without config the delay
			// is -1, so any non-negative gap passes.
			long lastAutoTestMsgTrans = PrefsStore.getAutoTestMsgTrans();
			/**
			 *即检查距上次传输是否已超过最小时间间隔
			 */
			value = (System.currentTimeMillis() - lastAutoTestMsgTrans > ((this.config != null) ? this.config.getTransDelay() : -1)) ? ResultCodes.ok : ResultCodes.transferTooSoon;
		}
		return value;
	}


}
