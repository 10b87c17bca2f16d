/*
 * Queues time and redial events on a Handler, matches each one to the scheduled task that is
 * active now, counts occurrences in stored preferences, and turns the rule's notification action
 * into an ROEvent. The event goes to the registered listeners at once, or later through an alarm
 * whose broadcast this same receiver handles when the rule's allowed hours or minimum delay push
 * it back. The constructor registers the receiver for the delayed action, sendEvent feeds
 * handleMessage, and pendingRoEvents records scheduled alarms so cancelQueuedEvents can cancel
 * them.
 */
package com.tm.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tm.corelib.ROEvent;
import com.tm.corelib.ROEventListener;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.tm.tasks.EventManager;
import com.tm.tasks.NotificationAction;
import com.tm.tasks.ScheduledEvent;
import com.tm.tasks.TaskRule;
import com.tm.util.DataUtils;
import com.tm.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Timed events engine. Handles time and redial events and delivers the
 * resulting notification events.
 */
public final class TimedEventEngine extends BroadcastReceiver implements
		Handler.Callback {

	/**
	 * Static, so it is shared by every engine instance; addListener and notifyListeners both guard
	 * it with listenersLock.
	 */
	private final static ArrayList<ROEventListener> roEventListeners = new ArrayList<>();
	private static final Object listenersLock = new Object();
	private Handler eventHandler = null;
	/**
	 * Events handed to alarms; cancelQueuedEvents rebuilds a PendingIntent from each entry to
	 * cancel it.
	 */
	List<ROEvent> pendingRoEvents = new ArrayList<>();

	EventManager taskScheduler = null;
	/**
	 * Reused by dispatchRuleEvent to compute today's start and end hours; it is only touched from
	 * handleMessage.
	 */
	Calendar calendar = null;
	private Context appContext = null;

	/**
	 * Held only while listeners are being notified; acquireWakeLock replaces any earlier lock and
	 * releaseWakeLock sets it back to null.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Create a new time event engine
	 */
	TimedEventEngine()
	{
		// The Handler is bound to the looper of the constructing thread, so handleMessage runs on
		// that thread.
		this.eventHandler = new Handler(this);
		this.taskScheduler = Monitor.getCore().getEventManager();

		this.calendar = Calendar.getInstance();
		this.calendar.setTimeInMillis(System.currentTimeMillis());

		this.appContext = Monitor.getContext();

		IntentFilter intentFilter = new IntentFilter();
		// Only the app-prefixed delayed action is received, which is the action createAlarmIntent
		// puts on each alarm intent.
		intentFilter.addAction(DataUtils.withAppPrefix("TM_EVENT_DELAYED"));
		// From API 33 a receiver flag must be passed; NOT_EXPORTED means broadcasts from other
		// apps are not delivered here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			Monitor.getContext().registerReceiver(this, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			Monitor.getContext().registerReceiver(this, intentFilter);
		}
	}

	/**
	 * The one way for a host app to receive the notification events.
	 */
	public static void addListener(ROEventListener listener)
	{
		synchronized (listenersLock)
		{
			// Duplicate registrations are ignored, so each listener is called once per event.
			if (!roEventListeners.contains(listener))
			{
				roEventListeners.add(listener);
			}
		}
	}

	/**
	 * Sends an event to this engine.
	 *
	 * @param event The event to be sent
	 */
    final void sendEvent(EventMessage event)
	{
		if (eventHandler != null)
		{
			Message sendMsg = new Message();
			// The what code carries the event ID, which handleMessage reads back as an EventType
			// ordinal.
			sendMsg.what = event.getID();

			if (event.getData() != null)
			{
				sendMsg.setData(event.getData());
			}

			// Message already exists?
			if (event.getType() != EventMessage.EventType.TIME_EVENT
					|| !eventHandler.hasMessages(event.getID()))
			{
				// A TIME_EVENT whose ID is already queued is dropped, so a repeating timer keeps
				// at most one pending message; other types are always queued.
				eventHandler.sendMessage(sendMsg);
			}
		}
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		try
		{
			// A msg.what outside the EventType range throws here and is only logged by the catch
			// below.

			// What type of message?
			EventMessage.EventType eventType = EventMessage.EventType.values()[msg.what];
			Bundle eventData = msg.getData();

			switch (eventType)
			{
			case TIME_EVENT:

				EventMessage eventMessage = new EventMessage(eventType,
						eventData);

				// Picks the first active "event_task" whose rule type string equals the ID; for
				// example, ID 3 matches rule type "3".
				ScheduledEvent activeTask = findActiveTask("event_task",
						eventMessage.getID());

				if (activeTask != null && activeTask.hasTaskRule
						&& activeTask.hasTaskAction && !activeTask.isDone())
				{
					TaskRule rule = activeTask.rule;

					// Example with numEvents 3 and recurrency 2: occurrences 1 and 2 do nothing;
					// occurrence 3 fires and sets the stored recurrency count to 1; occurrence 6
					// reaches 2, which marks the task done and skips dispatch.
					boolean tmCountHit = checkTmEventCount(activeTask.id,
							rule.numEvents);
					boolean roCountHit = false;
					if (tmCountHit)
					{
						roCountHit = checkRoEventCount(activeTask.id,
								rule.recurrency);
					}

					// With recurrency 1, this occurrence marks the task done whether or not the
					// event count was reached.
					if (roCountHit || (rule.recurrency == 1))
					{
						// Do not perform task again if recurrency threshold was reached
						activeTask.markDone();
					}

					// in all other cases.. send event
					if (tmCountHit && !roCountHit)
					{
						dispatchRuleEvent(activeTask, rule);

						// A positive interval re-arms the same ID after that many seconds and
						// replaces any queued copy; for example, 90 becomes 90000 ms.
						if (rule.intervalSec > 0)
						{
							eventHandler.removeMessages(eventMessage.getID());
							eventHandler.sendEmptyMessageDelayed(
									eventMessage.getID(), rule.intervalSec * 1000L);
						}
					}
				}
				break;
			case REDIALING_EVENT:

				eventMessage = new EventMessage(eventType, eventData);

				// Without data both stay 0, which is accepted only if redialMinDurSec is 0 or
				// less.
				int dur = 0;
				int timespan = 0;

				if (eventMessage.getData() != null)
				{
					dur = eventMessage.getData().getInt("CALL_DUR", 0);
					timespan = eventMessage.getData().getInt("CALL_TIMESPAN",
							0);
				}

				activeTask = findActiveTask("event_task", eventMessage.getID());

				if (activeTask != null && activeTask.hasTaskRule
						&& activeTask.hasTaskAction && !activeTask.isDone())
				{
					TaskRule rule = activeTask.rule;

					// All three bounds are inclusive, in seconds.
					boolean redialAccept = dur >= rule.redialMinDurSec
							&& dur <= rule.redialMaxDurSec
							&& timespan <= rule.redialTimespanSec;

					if (redialAccept)
					{
						boolean tmCountHit = checkTmEventCount(activeTask.id,
								rule.numEvents);
						boolean roCountHit = false;
						if (tmCountHit)
						{
							roCountHit = checkRoEventCount(activeTask.id,
									rule.recurrency);
						}

						if (roCountHit || (rule.recurrency == 1))
						{
							// Do not perform task again if recurrency
							// threshold was reached
							activeTask.markDone();
						}

						// Send event only if the TM event count was reached
						// and the recurrency threshold was not
						if (tmCountHit && !roCountHit)
						{
							dispatchRuleEvent(activeTask, rule);
						}
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e)
		{
			Monitor.logException(e);
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	private void dispatchRuleEvent(ScheduledEvent activeTask, TaskRule rule)
	{
		ROEvent toastEvent = null;
		NotificationAction action = activeTask.action;

		// Only the "notif" action type produces an event; any other type dispatches nothing.
		if (action != null && action.type.equals("notif"))
		{
			toastEvent = new ROEvent();
			toastEvent.setType(ROEvent.ROEventType.NOTIFICATION);

			toastEvent.setNotificationTickerText(action.tickerText);
			toastEvent.setNotificationTitle(action.title);
			toastEvent.setNotificationSummary(action.summary);
			toastEvent.setEventContent(action.content);
			toastEvent.setNotificationToneEnabled(action.tone);
		}

		if (toastEvent != null)
		{
			int hourStart = rule.hourStart;
			int hourEnd = rule.hourEnd;

			long currentTime = System.currentTimeMillis();
			long startTime = 0L;
			long endTime = 0L;

			// Seconds and minutes are zeroed so the window runs from hourStart:00 to hourEnd:00
			// today; milliseconds are not reset.
			calendar.setTimeInMillis(currentTime);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);

			calendar.set(Calendar.HOUR_OF_DAY, hourStart);
			startTime = calendar.getTimeInMillis();

			calendar.set(Calendar.HOUR_OF_DAY, hourEnd);
			endTime = calendar.getTimeInMillis();

			long delayForDay = 0;

			// outside the allowed hours?
			if (currentTime > endTime || currentTime < startTime)
			{
				// Example with a window of 9 to 18: at 07:30 the wait is 1.5 h until 09:00; at
				// 20:00 the else branch waits until 09:00 the next day, about 13 h.
				if (currentTime < startTime)
				{
					delayForDay = Math.abs(startTime - currentTime);
				} else
				{
					// move to the start hour of the next day
					calendar.set(Calendar.HOUR_OF_DAY, hourStart);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					delayForDay = Math.abs(calendar.getTimeInMillis()
							- currentTime);
				}
			}

			// .. delay event notification in milliseconds
			long delay = Math.max(delayForDay, rule.timeDelayMin * 60L * 1000);

			// Release the delayed event after a specified timespan
			if (delay > 0)
			{
				// The delay is the larger of the window wait and timeDelayMin minutes; for
				// example, 30 minutes inside the window gives 1,800,000 ms and goes through an
				// alarm.
				PendingIntent alarmIntent = createAlarmIntent(toastEvent);
				DeviceUtils.scheduleAlarm(alarmIntent, delay);
				// Recorded so cancelQueuedEvents can cancel the alarm; ROEvent equality decides
				// what counts as a duplicate.
				if (!pendingRoEvents.contains(toastEvent))
				{
					pendingRoEvents.add(toastEvent);
				}
			} else
			{
				// Acquire a wake lock ourselves if reporting is disabled
				if (!Monitor.getCore().isReportingEnabled())
				{
					acquireWakeLock();
				}

				notifyListeners(toastEvent);

				// Runs even when no lock was taken here, since releaseWakeLock accepts a null
				// lock.
				releaseWakeLock();
			}
		}
	}

	private static PendingIntent createAlarmIntent(ROEvent toastEvent) {
		Intent alarmIntent = new Intent(
				DataUtils.withAppPrefix("TM_EVENT_DELAYED"));
		// The explicit package keeps the broadcast inside this app.
		alarmIntent.setPackage(Monitor.getContext().getPackageName());

		// The event travels as a Parcelable extra and onReceive reads it back under the same key.
		alarmIntent.putExtra("TM_EVENT_DELAYED_EXTRA", toastEvent);
		// Request code per content, so a second delayed event does not replace the first.
		return PendingIntent.getBroadcast(
				Monitor.getContext(), toastEvent.hashCode(), alarmIntent,
				PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try
		{
			if (intent != null) {
				String action = intent.getAction();

				if (action.equals(DataUtils.withAppPrefix("TM_EVENT_DELAYED"))
						&& intent.hasExtra("TM_EVENT_DELAYED_EXTRA")) {
					// The wake lock covers only the synchronous listener calls.
					acquireWakeLock();
					notifyListeners((ROEvent) intent
							.getParcelableExtra("TM_EVENT_DELAYED_EXTRA"));
					releaseWakeLock();
				}
			}
		} catch (Exception e)
		{
			Monitor.logException(e);
		}
	}

	/**
	 * Acquires a wake lock so the device wakes up to deliver a received RO event.
	 */
	private void acquireWakeLock()
	{
		try
		{
			if (wakeLock != null)
			{
				// Any earlier lock is released first, so at most one is held.
				wakeLock.release();
			}
			PowerManager pMgr = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			if (pMgr != null)
			{
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
				// ON_AFTER_RELEASE keeps it on briefly after release.
				wakeLock = pMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
				        | PowerManager.ON_AFTER_RELEASE,
				        "TMEventEngine Wakelock");
				// Acquired without a timeout, so it is held until releaseWakeLock.
				wakeLock.acquire();
			}
		}
		catch (Exception e)
		{
			Monitor.logException(e);
		}
	}

	private void releaseWakeLock()
	{
		try
		{
			if (wakeLock != null)
			{
				wakeLock.release();
			}
			wakeLock = null;
		}
		catch(Exception e)
		{
			Monitor.logException(e);
		}
	}


	private static boolean checkRoEventCount(String eventID, int recurrency)
	{
		boolean recurrencyHit = false;
		String roCountKey = eventID + "_roEventCount";

		// A recurrency of 1 or less never counts and never reports a hit.
		if (recurrency > 1)
		{
			int count = PrefsStore.readInt(roCountKey, 0);
			count++;

			// check for named event
			if (count >= recurrency)
			{
				recurrencyHit = true;
				// Resetting on a hit restarts the cycle; for example, with recurrency 3 the stored
				// count goes 1, 2, then hits and returns to 0.
				count = 0;
			}

			// store current count
			PrefsEditor featureEditor = new PrefsEditor();
			featureEditor.putInt(roCountKey, count);
			featureEditor.commit();
		}
		return recurrencyHit;
	}

	private static boolean checkTmEventCount(String eventID, int trigger)
	{
		boolean countHit = false;
		String eventCountKey = eventID + "_tmEventCount";

		// Example with trigger 3 and a stored value of 2: the count becomes 3, hits, and 0 is
		// stored.
		if (trigger > 1)
		{
			int count = PrefsStore.readInt(eventCountKey, 0);

			count++;

			// check for named event
			if (count >= trigger)
			{
				countHit = true;
				count = 0;
			}

			// store current count
			PrefsEditor featureEditor = new PrefsEditor();
			featureEditor.putInt(eventCountKey, count);
			featureEditor.commit();
		} else
		{
			// A trigger of 1 or less fires on every occurrence without reading or writing the
			// stored counter.
			countHit = true;
		}
		return countHit;
	}

	/**
	 * Find active task
	 *
	 * @param t
	 *            task type
	 * @param type
	 *            rule type
	 * @return schedule event
	 */
	private ScheduledEvent findActiveTask(String t, int type)
	{
		ScheduledEvent activeTask = null;

		if (taskScheduler != null)
		{
			// check for active task
			List<ScheduledEvent> tasksToProcess = taskScheduler
					.getEventsAt(System.currentTimeMillis());

			// Only tasks that the event manager reports as active at the current time are
			// searched.
			if (!tasksToProcess.isEmpty())
			{
				for (ScheduledEvent task : tasksToProcess)
				{
					if (task != null && task.type.equals(t)
							&& task.hasTaskRule
							&& task.rule.type.equals(String.valueOf(type)))
					{
						activeTask = task;
						// The first match in list order wins.
						break;
					}
				}
			}
		}
		return activeTask;
	}

	private static void notifyListeners(final ROEvent event)
	{
		synchronized (listenersLock)
		{
			// Callbacks run while the lock is held, so an addListener call from another thread
			// waits until every listener has returned.
			for (ROEventListener listener : roEventListeners)
			{
				listener.onValidatedEvent(event);
			}
		}
	}

	final void cancelQueuedEvents()
	{
		// Handler message codes are EventType ordinals, the same codes that sendEvent and
		// handleMessage use.
		for (EventMessage.EventType type : EventMessage.EventType.values())
		{
			if (eventHandler != null && eventHandler.hasMessages(type.ordinal()))
			{
				eventHandler.removeMessages(type.ordinal());
                // Alarms are cancelled inside the queued-message check, so they are cancelled only
                // if some message type still had queued messages.
                if (!pendingRoEvents.isEmpty())
                {
                	for (ROEvent roEvent : pendingRoEvents)
                	{
                		// The rebuilt intent uses the same action, package and hash-based request
                		// code, so AlarmManager.cancel matches the scheduled alarm.
                		PendingIntent alarmIntent = createAlarmIntent(roEvent);
                		if (alarmIntent != null)
            			{
	            			AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
	            			alarmManager.cancel(alarmIntent);
            			}
					}
                	pendingRoEvents.clear();
                }
			}
		}
    }
}
