/*
 * Runs one automated voice-call test: it reads the call settings from the task, schedules start
 * and stop broadcasts through alarms, and on those broadcasts places or ends a call through the
 * hidden telephony interface reached by reflection. The CallStateListener caches the latest
 * service and call state, which the receiver checks before dialing. The constructor must run
 * before start, which registers the receiver; the stop broadcast hangs up, and completeCall or
 * abortCall unregisters and reports to the task listener. The ticket of the current call sits in a
 * static field shared by all instances.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.Monitor;
import com.tm.util.DeviceUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class CallController {

	final CallReceiver receiver = new CallReceiver();
	IntentFilter filter;
	private IntentFilter phoneStateFilter;
	private Context context;
	private String[] mtNumbers = {""};
	private String moNumber = "";
	int callType;
	public long duration = 0;

	final CallStateListener stateListener = new CallStateListener();

	private PendingIntent startIntent;
	private PendingIntent stopIntent;
	private AutoTestTask2 task;
	private AutoTestTaskListener taskListener;
	private CallSettings settings;

	private TaskLog taskLog;

	/**
	 * Static, so getCurrentTicket and the start and end events carry the ticket of the last call
	 * started by any controller.
	 */
	private static TaskTicket currentTicket = null;

	public CallController(@NonNull AutoTestTaskListener taskListener, @NonNull AutoTestTask2 task, @NonNull TaskLog taskLog) {

		this.context = Monitor.getContext();
		this.task = task;
		this.taskListener = taskListener;
		this.taskLog = taskLog;

		// With a null task or listener construction stops here, leaving settings, filters and
		// intents null; start then sees no battery limit and schedules no alarms because
		// startIntent is null.
		if (this.task == null || this.taskListener == null) {
			return;
		}

		this.settings = this.task.callConfig;

		this.callType = settings.getGenType();
		// Durations are configured in seconds and held here in milliseconds, e.g. 30 becomes
		// 30000; type ONE uses the outgoing duration, any other type the incoming one.
		this.duration = (this.callType == CallSettings.GenType.ONE) ?
			settings.getLong("tm.core.call.mo.dur", 0) * 1000:
			settings.getLong("tm.core.call.mt.dur", 0) * 1000;

		this.mtNumbers = settings.getMtNumbers();
		this.moNumber = settings.getMoNumber();

		((CallTask) this.task.runner).mtNumbers =
			this.callType == CallSettings.GenType.ONE ? new String[]{this.moNumber} : this.mtNumbers;

		// The phone-state filter is registered without a permission; the generator actions in
		// filter require the sender to hold CALL_PHONE.
		this.phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		this.filter = new IntentFilter("com.tm.qos.Callgenerator.start.force");
		this.filter.addAction("com.tm.qos.Callgenerator.start");
		this.filter.addAction("com.tm.qos.Callgenerator.stop");

		final Intent intent = new Intent("com.tm.qos.Callgenerator.start");
		intent.putExtra("CALL_INTENT_EXTRA_TASK_ID", this.task.taskId);
		intent.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", this.task.runner.createdTime);
		// Both PendingIntents use request code 1 but differ by action, so they stay distinct;
		// FLAG_UPDATE_CURRENT replaces the start intent's extras with this task's id and creation
		// time.
		this.startIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		this.stopIntent = PendingIntent.getBroadcast(context, 1, new Intent("com.tm.qos.Callgenerator.stop"),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Listening begins here, before start, so the cached states can already be filled when the
		// start broadcast arrives; only abortCall and completeCall turn it off.
		Monitor.getTelephonyManager().listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public final void start() {
		// Result codes: noCallPermission without the CALL_PHONE permission, batteryLow when the battery
		// is below the limit and not plugged, ok to run.
		int code = AutoTestTask2.ResultCodes.ok;

		if (!DeviceUtils.hasPermission(Manifest.permission.CALL_PHONE)) {
			code = AutoTestTask2.ResultCodes.noCallPermission;
		} else {
			// A limit of -1 means no check. Example: limit 20 and level 15 unplugged gives
			// batteryLow, while level 15 on USB gives ok.
			int batLimit = this.settings != null ? this.settings.getInt("tm.core.call.battlimit", -1) : -1;
			if (batLimit != -1) {
				int ps = BatteryInfo.getPlugged();
				int current = BatteryInfo.getLevel();
				if (current < batLimit) {
					// When charging by AC, USB or wireless, the battery limit is waived.
					if (ps == BatteryManager.BATTERY_PLUGGED_AC || ps == BatteryManager.BATTERY_PLUGGED_USB || ps == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
						code = AutoTestTask2.ResultCodes.ok;
					} else {
						code = AutoTestTask2.ResultCodes.batteryLow;
					}
				} else {
					code = AutoTestTask2.ResultCodes.ok;
				}
			} else {
				code = AutoTestTask2.ResultCodes.ok;
			}
		}

		// A failed check aborts before any receiver is registered or alarm scheduled, so nothing
		// has to be undone.
		if (code != AutoTestTask2.ResultCodes.ok) {
			if (this.task != null) {
				this.task.state = AutoTestTask2.TaskState.RUN_CONDITION_FAILED;
				this.task.resultCode = code;
				if (this.taskListener != null) {
					this.taskListener.onTaskAborted(this.task);
				}
			}
			return;
		}

		try {
			// The same receiver is registered under both filters; a single unregisterReceiver
			// later removes both registrations.
			context.registerReceiver(receiver, phoneStateFilter);
			if (Build.VERSION.SDK_INT >= 33) {
				// The flags overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps
				// from delivering to this registration.
				context.registerReceiver(receiver, filter, Manifest.permission.CALL_PHONE, null, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter, Manifest.permission.CALL_PHONE, null);
			}
		} catch (IllegalArgumentException iae) {
		}
		if (this.startIntent != null) {
			try {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF,
					AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
					AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM,
					AudioManager.STREAM_VOICE_CALL};
				// Every listed stream is set to index 5, or to 0 when the mute setting is on; flag
				// 0 asks for no volume UI.
				int value = 5;
				if (this.settings != null) {
					if (this.settings.getBoolean("tm.core.call.mute", false)) {
						value = 0;
					}
				}
				for (int stream : streams) {
					am.setStreamVolume(stream, value, 0);
				}
				// The stop alarm is offset from the start alarm by the call duration; any
				// exception in this block marks the task INNER_EXCEPTION and aborts it.
				DeviceUtils.scheduleAlarm(this.startIntent, 1);
				DeviceUtils.scheduleAlarm(this.stopIntent, 1 + this.duration);
				if (this.taskListener != null) {
					this.taskListener.onTaskStarted(this.task);
				}
			} catch (Exception e) {
				Monitor.logException(e);
				this.task.state = AutoTestTask2.TaskState.INNER_EXCEPTION;
				if (this.taskListener != null) {
					this.taskListener.onTaskAborted(this.task);
				}
			}
		}
	}

	private Object telephony = null;

	/**
	 * Cached after the first successful lookup; a failed lookup leaves the field null, so the next
	 * call tries again.
	 */
	private Object getTelephony() {
		if (telephony == null) {
			telephony = fetchTelephony();
		}
		return telephony;
	}

	/**
	 * Invokes the TelephonyManager's non-public getITelephony by reflection; any failure is logged
	 * and gives null.
	 */
	private static Object fetchTelephony() {
		Object result = null;
		try {
			final TelephonyManager tm = Monitor.getTelephonyManager();
			final Class<?> c = Class.forName(tm.getClass().getName());
			final Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			result = m.invoke(tm);
		} catch (Exception e) {
			Monitor.logException(e);
		}
		return result;
	}

	private static Class<?> resolveClass(Object telephony) {
		Class<?> result = null;
		try {
			if (telephony != null) {
				result = Class.forName(telephony.getClass().getName());
			}
		} catch (ClassNotFoundException e) {
			Monitor.logException(e);
		}
		return result;
	}

	/**
	 * Gives the TelephonyManager call state, or -1 when there is no manager or the query throws.
	 */
	private static int readCallState() {
		int result = -1;
		try {
			TelephonyManager tm = Monitor.getTelephonyManager();
			if (tm != null) {
				result = tm.getCallState();
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}

		return result;
	}

	public static TaskTicket getCurrentTicket() {
		return currentTicket;
	}

	/**
	 * Stores the end time and state on a CallTask runner, reports the task blocked and logs the
	 * end event with the current ticket, all before the hidden endCall is invoked; a failed
	 * invocation is only logged.
	 */
	private void endCall() {
		if (this.task != null && this.task.runner != null) {
			if (this.task.runner instanceof CallTask) {
				CallTask target = (CallTask) this.task.runner;
				target.callEndTime = System.currentTimeMillis();
				target.endState = readCallState();
			}
		}
		if (this.taskListener != null && this.task != null) {
			this.taskListener.onTaskBlocked(task);
		}
		if (taskLog != null) {
			taskLog.logEvent(new AutoTestEvent(AutoTestEvent.EventType.APC_INVOKE_CALL_END,
				System.currentTimeMillis(), currentTicket));
		}
		final Object target = getTelephony();
		final Class<?> c = resolveClass(target);
		if (c != null) {
			try {
				final Method m = c.getDeclaredMethod("endCall");
				Log.e("Call", "End Call...");
				m.invoke(target);
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
	 * ignoring it lets this run after a failed registration.
	 */
	private void abortCall() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException iae) {
		}
		Monitor.getTelephonyManager().listen(stateListener, PhoneStateListener.LISTEN_NONE);
		if (task != null && taskListener != null) {
			task.state = AutoTestTask2.TaskState.RUN_CONDITION_FAILED;
			taskListener.onTaskAborted(task);
		}
	}

	/**
	 * Missing extras become 0; a null intent yields a ticket with default fields and no type set.
	 */
	private static TaskTicket ticketFromIntent(final Intent intent) {
		TaskTicket ticket = new TaskTicket();
		if (intent != null) {
			ticket.type = TaskTicket.TicketType.TWO;
			ticket.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ?
				intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
			ticket.initTime = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ?
				intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
		}
		return ticket;
	}

	/**
	 * currentTicket is set first so the start event logged below carries this ticket.
	 */
	private void startCall(final String number, final TaskTicket ticket) {
		currentTicket = ticket;
		if (this.task != null && this.task.runner != null) {
			if (this.task.runner instanceof CallTask) {
				CallTask target = (CallTask) this.task.runner;
				target.callStartTime = System.currentTimeMillis();
				target.startState = readCallState();
			}
		}
		if (taskLog != null) {
			taskLog.logEvent(new AutoTestEvent(AutoTestEvent.EventType.APC_INVOKE_CALL_START,
				System.currentTimeMillis(), currentTicket));
		}

		if (taskListener != null && this.task != null) {
			taskListener.onTaskBlocked(task);
		}

		final Object target = getTelephony();
		final Class<?> c = resolveClass(target);
		final int sdkVersion = DeviceUtils.getSdkVersion();
		Class<?>[] classes = new Class[]{String.class};
		// From SDK 18 the hidden call method takes two strings, the calling package and the number.
		if (sdkVersion >= 18) {
			classes = new Class[]{String.class, String.class};
		}
		if (c != null) {
			try {
				final Method m = c.getDeclaredMethod("call", classes);
				Log.e("Call", "Start Call...");
				if (sdkVersion >= 18) {
					m.invoke(target, context.getPackageName(), number);
				} else {
					m.invoke(target, number);
				}
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
	}

	/**
	 * Mirrors abortCall but marks the task SUCCESS and reports it finished.
	 */
	private void completeCall() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException iae) {
		}
		Monitor.getTelephonyManager().listen(stateListener, PhoneStateListener.LISTEN_NONE);
		task.state = AutoTestTask2.TaskState.SUCCESS;
		if (taskListener != null) {
			taskListener.onTaskFinished(task);
		}
	}

	/**
	 * Only keeps the latest callback values; the receiver reads them when the start broadcast
	 * arrives.
	 */
	final class CallStateListener extends PhoneStateListener {
		ServiceState serviceState;
		int callState;

		public final void onServiceStateChanged(final ServiceState serviceState) {
			try {
				this.serviceState = serviceState;
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}

		public final void onCallStateChanged(final int state, final String incomingNumber) {
			try {
				this.callState = state;
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
	}

	final class CallReceiver extends BroadcastReceiver {

		public final void onReceive(final Context context, final Intent intent) {
			try {
				final String action = intent.getAction();
				if (action.equals("android.intent.action.PHONE_STATE")) {
					if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// Only a ringing call from one of mtNumbers is answered; the stop alarm is
						// then set the call duration from now, reusing stopIntent.
						if (Arrays.asList(mtNumbers).contains(intent.getStringExtra("incoming_number"))) {
							// Answer the ringing call via a headset button press and schedule its end
							final Intent button = new Intent("android.intent.action.MEDIA_BUTTON");
							button.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
							CallController.this.context.sendOrderedBroadcast(button, null);
							AlarmManager alarmManager = (AlarmManager) CallController.this.context
								.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CallController.this.duration,
								CallController.this.stopIntent);
						}
					}
				} else if (action.equals("com.tm.qos.Callgenerator.start")) {
					// Before the first service-state callback, serviceState is null and counts as
					// not in service.
					final int serviceState = stateListener.serviceState != null ? stateListener.serviceState.getState() : -1;
					final int listenerCallState = stateListener.callState;
					final TelephonyManager telephonyManager = Monitor.getTelephonyManager();
					final int systemCallState = telephonyManager != null ? telephonyManager.getCallState() : -1;
					// The system call state wins when above 0, i.e. ringing or off-hook; otherwise
					// the listener's value is used, e.g. system 0 with listener 2 counts as
					// off-hook.
					final int callState = systemCallState > 0 ? systemCallState : listenerCallState;
					// A busy line is hung up and then falls through to abortCall; in service and
					// idle dials and returns; any other case, such as no service, aborts.
					if (callState != TelephonyManager.CALL_STATE_IDLE) {
						endCall();
					} else if (serviceState == ServiceState.STATE_IN_SERVICE && callState == TelephonyManager.CALL_STATE_IDLE) {
						final TaskTicket ticket = ticketFromIntent(intent);
						TaskTicket.saveTicket(ticket);
						startCall(moNumber, ticket);
						return;
					}
					abortCall();
				} else if (action.equals("com.tm.qos.Callgenerator.start.force")) {
					// The forced action dials without checking service or call state.
					final TaskTicket ticket = ticketFromIntent(intent);
					TaskTicket.saveTicket(ticket);
					startCall(moNumber, ticket);
				} else if (action.equals("com.tm.qos.Callgenerator.stop")) {
					// Hangs up first, then unregisters and reports success.
					endCall();
					completeCall();
				}
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
	}

}
