/*
 * Tracks how long the phone spends in each telephony service state, files the totals into per-day
 * records and reports them. onServiceStateChanged is the entry point: each event charges the time
 * since the previous event to the previous state, and accumulateTime splits that time at midnight,
 * stores the finished day's counters in dailyRecords keyed by day of year and zeroes them.
 * shouldSerialize must run before serialize, since it saves the live counters to preferences and
 * hands serialize a copy of the day map. refreshState books time up to now, so writeDailyReport
 * and buildConnectReport call it before reading the counters.
 */
package com.tm.telemetry2;

import android.database.Cursor;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.feedback.FeedbackController;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.tm.util.DateUtil;
import com.tm.util.IDBSerialization;
import com.tm.util.TrafficDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public final class QosTracker implements IDBSerialization{

	/**
	 * Wall-clock start of the current state; accumulateTime compares only its day of year with
	 * currentCalendar to detect a midnight crossing. currentCalendar is shared scratch reused by
	 * several methods, so its value is only meaningful right after it is set.
	 */
	private final Calendar stateChangeCalendar = new GregorianCalendar();
	private final Calendar currentCalendar = new GregorianCalendar();

	private boolean trackingEnabled = true;

	/**
	 * Start of the current state on the SystemClock.elapsedRealtime timebase, so durations are not
	 * affected by wall-clock changes.
	 */
	long stateStartTime;
	/**
	 * -1 means no state is being timed, either before the first event or while the SIM is not
	 * ready.
	 */
	int currentState;

	/**
	 * Running milliseconds per state for the current day; moved into a daily record and zeroed at
	 * each day change.
	 */
	long inServiceMillis;
	long emergencyOnlyMillis;
	long outOfServiceMillis;
	long powerOffMillis;

	/**
	 * Sorted by day of year so accumulateTime can drop whole key ranges; values are per-day totals
	 * in seconds.
	 */
	final TreeMap<Integer, QosRecord> dailyRecords = new TreeMap<Integer, QosRecord>();
	/**
	 * Set by shouldSerialize and consumed once by serialize; null means there is nothing to
	 * write.
	 */
	private TreeMap<Integer, QosRecord> pendingRecords = null;
	private final TelephonyManager telephonyManager;

	/**
	 * Creates a new {Link QosTracker}.
	 */
	public QosTracker() {
		telephonyManager = Monitor.getTelephonyManager();

		// Restores the counters saved by shouldSerialize or reset, so the current day's time
		// survives a restart.
		inServiceMillis = PrefsStore.readLong("qos.inservice", 0);
		emergencyOnlyMillis = PrefsStore.readLong("qos.emergencyonly", 0);
		outOfServiceMillis = PrefsStore.readLong("qos.outofservice", 0);
		powerOffMillis = PrefsStore.readLong("qos.poweroff", 0);
		stateStartTime = 0;
		currentState = -1;
	}

	@Override
	public final void serialize(TrafficDatabase db) {
		try {
			if (pendingRecords != null) {
				db.saveQos(pendingRecords);
			}
			// Reached only if saveQos did not throw; after a failed save the copy stays pending
			// for the next call.
			pendingRecords = null;
		} catch (Exception e) {}
	}

	@Override
	public final boolean shouldSerialize() {
		PrefsEditor edit = new PrefsEditor();
		edit.putLong("qos.inservice", inServiceMillis);
		edit.putLong("qos.emergencyonly", emergencyOnlyMillis);
		edit.putLong("qos.outofservice", outOfServiceMillis);
		edit.putLong("qos.poweroff", powerOffMillis);
		edit.commit();

		// published once complete, as the serialization thread may clear the earlier copy meanwhile
		TreeMap<Integer, QosRecord> records = new TreeMap<Integer, QosRecord>();
		// Only the map is copied; its QosRecord values are the same objects, which the code here
		// never changes after storing them.
		Iterator<Integer> iter = dailyRecords.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			records.put(key, dailyRecords.get(key));
		}
		pendingRecords = records;

		// Always true, so every call saves the counters and prepares a fresh copy.
		return true;
	}

	@Override
	public final void discard() {
		pendingRecords = null;
	}

	/**
	 * Merges the QOS rows into dailyRecords, replacing days already present; a failure is logged
	 * and keeps the rows read before it.
	 */
	public final void loadRecords(TrafficDatabase db) {
		try {
			Cursor cursor = null;
			try {
				cursor = db.query("QOS", null, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					do {
						QosRecord value = new QosRecord();
						// Column 1 holds the day key and columns 2 to 5 hold in-service,
						// out-of-service, emergency-only and power-off seconds, an order that
						// differs from the field order.
						value.inServiceSeconds = cursor.getInt(2);
						value.outOfServiceSeconds = cursor.getInt(3);
						value.emergencyOnlySeconds = cursor.getInt(4);
						value.powerOffSeconds = cursor.getInt(5);

						dailyRecords.put(Integer.valueOf(cursor.getInt(1)), value);
					}
					while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Monitor.logException(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Takes the current elapsedRealtime and returns the part of the time since stateStartTime that
	 * belongs to today; the caller adds it to the current state's counter. When the state began on
	 * an earlier day, the earlier part is added here, that day is closed into a record and the
	 * counters restart from zero.
	 */
	private long accumulateTime(long elapsed) {
		currentCalendar.setTimeInMillis(System.currentTimeMillis());

		// With no day change the whole duration is returned and no record is written.
		if (stateChangeCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
			return elapsed - stateStartTime;
		}

		// The state spans a day change: split the time between the previous day and today
		final long startDayTime;
		final long spreadTime;
		// olddelta is the time since today's midnight. Example: the state began 23:00 yesterday
		// and it is now 01:00, with 7,200,000 ms elapsed. calcdelta = 7,200,000 and olddelta =
		// 3,600,000, so startDayTime = 7,200,000 × 3,600,000 / 7,200,000 = 3,600,000 ms for
		// yesterday, and spreadTime = 3,600,000 ms for today.
		final long olddelta = (currentCalendar.get(Calendar.HOUR_OF_DAY) * 3600000) + (currentCalendar.get(Calendar.MINUTE) * 60000) + (currentCalendar.get(Calendar.SECOND) * 1000);
		final long calcdelta = currentCalendar.getTimeInMillis() - stateChangeCalendar.getTimeInMillis();
		// A negative wall-clock span means the clock now reads earlier than the state's start;
		// then all time is charged to today.
		if (calcdelta < 0) {
			startDayTime = 0;
			spreadTime = elapsed - stateStartTime;
		} else {
			final long duration = elapsed - stateStartTime;
			final long startDaySpan = (calcdelta - olddelta);
			// The monotonic duration is scaled by the share of the wall-clock span lying before
			// today's midnight; a span over more than one midnight books all of that share to the
			// start day.
			startDayTime = duration * startDaySpan / calcdelta;
			spreadTime = duration - startDayTime;
		}

		switch (currentState) {
		case ServiceState.STATE_IN_SERVICE:
			inServiceMillis += startDayTime;
			break;
		case ServiceState.STATE_EMERGENCY_ONLY:
			emergencyOnlyMillis += startDayTime;
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			outOfServiceMillis += startDayTime;
			break;
		case ServiceState.STATE_POWER_OFF:
			powerOffMillis += startDayTime;
			break;
		}

		// Put daily value into database cache and update daily trackers
		QosRecord value = new QosRecord();
		value.inServiceSeconds = (int) (inServiceMillis / 1000);
		value.emergencyOnlySeconds = (int) (emergencyOnlyMillis / 1000);
		value.outOfServiceSeconds = (int) (outOfServiceMillis / 1000);
		value.powerOffSeconds = (int) (powerOffMillis / 1000);

		// Filed under the day the state started, replacing any record already held for that day.
		final Integer datekey = stateChangeCalendar.get(Calendar.DAY_OF_YEAR);
		dailyRecords.put(datekey, value);

		try {
			// These keys hold the baseline that buildConnectReport subtracts. Storing the negated
			// unreported amount before the counters are zeroed carries it into the next report.
			// Example: a counter of 5,000 ms with baseline 2,000 ms stores -3,000; if the counter
			// then reaches 1,000 ms, the next report computes 1,000 - (-3,000) = 4,000 ms.
			final long oldinservice = PrefsStore.readLong("qos_connect.inservice", 0);
			final long oldemergency = PrefsStore.readLong("qos_connect.emergencyonly", 0);
			final long oldoos = PrefsStore.readLong("qos_connect.outofservice", 0);
			final long oldoff = PrefsStore.readLong("qos_connect.poweroff", 0);


			final long newinservice = inServiceMillis - oldinservice;
			final long newemergency = emergencyOnlyMillis - oldemergency;
			final long newoos = outOfServiceMillis - oldoos;
			final long newoff = powerOffMillis - oldoff;

			final PrefsEditor edit = new PrefsEditor();
			edit.putLong("qos_connect.inservice", -newinservice);
			edit.putLong("qos_connect.emergencyonly", -newemergency);
			edit.putLong("qos_connect.outofservice", -newoos);
			edit.putLong("qos_connect.poweroff", -newoff);
			edit.commit();
		} catch (Exception e) {
			Monitor.logException(e);
		}

		// Reset all time counters
		emergencyOnlyMillis = 0;
		inServiceMillis = 0;
		outOfServiceMillis = 0;
		powerOffMillis = 0;

		// Clean up old records that we no longer need anymore
		final int day = getDayOfYear();
		final Set<Integer> keys = new HashSet<Integer>();

		// Keeps about the last 60 days and removes today's key. Example: on day 30 keys 30 to 334
		// are removed, leaving 1 to 29 and the previous year's days from 335; on day 100 keys
		// below 40 and from 100 up are removed.
		if (day > 60) {
			keys.addAll(dailyRecords.headMap(day - 60).keySet());
			keys.addAll(dailyRecords.tailMap(day).keySet());
		}
		else {
			keys.addAll(dailyRecords.subMap(day, day + 305).keySet());
		}
		for (Integer key : keys) {
			dailyRecords.remove(key);
		}

		return spreadTime;
	}

	private int getDayOfYear() {
		currentCalendar.setTimeInMillis(System.currentTimeMillis());
		return currentCalendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Replays the current state as a new event, so elapsed time is booked and a day change is
	 * closed without changing the state.
	 */
	public final void refreshState() {
		ServiceState tmpserv = new ServiceState();
		tmpserv.setState(currentState);
		onServiceStateChanged(tmpserv);
	}

	public final void onServiceStateChanged(ServiceState state) {
		try {
			// Without a ready SIM the state drops to -1, so the time since the last event is
			// charged to no state; timing restarts at the next event with a ready SIM.
			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
				// Ignore event for non-existing sim card
				currentState = -1;
				return;
			}
			if (!trackingEnabled) {
				currentState = state.getState();
				stateStartTime = SystemClock.elapsedRealtime();
				stateChangeCalendar.setTimeInMillis(System.currentTimeMillis());
				return;
			}
			// The first event after construction or after a SIM loss only starts the timer.
			if (currentState == -1) {
				currentState = state.getState();
				stateStartTime = SystemClock.elapsedRealtime();
				stateChangeCalendar.setTimeInMillis(System.currentTimeMillis());
				return;
			}

			final long elapsed = SystemClock.elapsedRealtime();
			final long spreadTime = accumulateTime(elapsed);

			switch (currentState) {
			case ServiceState.STATE_IN_SERVICE:
				inServiceMillis += spreadTime;
				break;
			case ServiceState.STATE_EMERGENCY_ONLY:
				emergencyOnlyMillis += spreadTime;
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				outOfServiceMillis += spreadTime;
				break;
			case ServiceState.STATE_POWER_OFF:
				powerOffMillis += spreadTime;
				break;
			}

			// Returning to service from out-of-service or emergency-only triggers feedback with
			// argument 0.
			if ((currentState == ServiceState.STATE_OUT_OF_SERVICE || currentState == ServiceState.STATE_EMERGENCY_ONLY) &&
					state.getState() == ServiceState.STATE_IN_SERVICE) {
				MonitoringCore monitoringCore = Monitor.getCore();
				if (monitoringCore != null) {
					FeedbackController fb = monitoringCore.getFeedbackController();
					if (fb != null) {
						fb.trigger(0);
					}
				}
			}

			// The new state starts at the same elapsed value used for accumulation, so no time
			// falls between two states.
			currentState = state.getState();
			stateStartTime = elapsed;
			stateChangeCalendar.setTimeInMillis(System.currentTimeMillis());
		}
		catch (Exception e) {
			Monitor.logException(e);
		}
	}

	public final Double getInServicePercentage() {
		long inService = 0;
		long total = 0;

		Iterator<Integer> iter = DateUtil.getRecentDayKeys(dailyRecords).iterator();
		while (iter.hasNext()) {
			QosRecord value = dailyRecords.get(iter.next());
			// Power-off time is left out of the total. Example: 3,000 s in service, 500 s
			// emergency-only and 500 s out of service give 75%.
			total += (value.inServiceSeconds + value.emergencyOnlySeconds + value.outOfServiceSeconds) * 1000;
			inService += value.inServiceSeconds * 1000;
		}

		total += (emergencyOnlyMillis + inServiceMillis + outOfServiceMillis);
		inService += inServiceMillis;

		if (total > 0) {
			return Double.valueOf(100.0 * inService / total);
		}

		// Null rather than zero when no service time is recorded at all.
		return null;
	}

	public final void reset() {
		inServiceMillis = 0;
		emergencyOnlyMillis = 0;
		outOfServiceMillis = 0;
		powerOffMillis = 0;

		PrefsEditor edit = new PrefsEditor();
		edit.putLong("qos.inservice", inServiceMillis);
		edit.putLong("qos.emergencyonly", emergencyOnlyMillis);
		edit.putLong("qos.outofservice", outOfServiceMillis);
		edit.putLong("qos.poweroff", powerOffMillis);
		edit.commit();

		dailyRecords.clear();

		// currentState is kept and its timer restarts now, so time before the reset is charged to
		// no state.
		stateStartTime = SystemClock.elapsedRealtime();
		stateChangeCalendar.setTimeInMillis(System.currentTimeMillis());
	}

	public final void writeDailyReport(StringBuilder s) {
		// Flush current state
		refreshState();

		// Try to write report for yesterday
		final long previousDay = System.currentTimeMillis() - DateUtil.DAY_MILLIS;
		// Yesterday's record is present once its day change has been booked; refreshState above
		// books it if the current state began before midnight.
		currentCalendar.setTimeInMillis(previousDay);
		final int dayofyear = currentCalendar.get(Calendar.DAY_OF_YEAR);
		QosRecord qosRecord = dailyRecords.get(dayofyear);

		if (qosRecord != null) {
			s.append("QOS{v{2}");
			// The entry is stamped 23:00 of yesterday, and its fields follow in-service,
			// emergency-only, out-of-service, power-off order.
			currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
			currentCalendar.set(Calendar.MINUTE, 0);
			currentCalendar.set(Calendar.SECOND, 0);
			currentCalendar.set(Calendar.MILLISECOND, 0);
			s.append("e{");
			s.append(DateUtil.formatTimestamp(currentCalendar.getTimeInMillis()));
			s.append("#").append(qosRecord.inServiceSeconds).append("#").append(qosRecord.emergencyOnlySeconds).append("#").append(qosRecord.outOfServiceSeconds).append("#").append(qosRecord.powerOffSeconds);
			s.append("}");
			s.append("}");
		}
	}

	public StringBuilder buildConnectReport() {

		// Flush current state
		refreshState();

		final StringBuilder output = new StringBuilder();
		output.append("qos{");
		try {
			{
				final long oldinservice = PrefsStore.readLong("qos_connect.inservice", 0);
				// Each value is the seconds gained since the previous connect report; the current
				// counters then become the new baseline.
				final long newinservice = (int) ((inServiceMillis - oldinservice) / 1000);
				final long oldemergency = PrefsStore.readLong("qos_connect.emergencyonly", 0);
				final long newemergency = (int) ((emergencyOnlyMillis - oldemergency) / 1000);
				final long oldoos = PrefsStore.readLong("qos_connect.outofservice", 0);
				final long newoos = (int) ((outOfServiceMillis - oldoos) / 1000);
				final long oldoff = PrefsStore.readLong("qos_connect.poweroff", 0);
				final long newoff = (int) ((powerOffMillis - oldoff) / 1000);

				PrefsEditor edit = new PrefsEditor();
				edit.putLong("qos_connect.inservice", inServiceMillis);
				edit.putLong("qos_connect.emergencyonly", emergencyOnlyMillis);
				edit.putLong("qos_connect.outofservice", outOfServiceMillis);
				edit.putLong("qos_connect.poweroff", powerOffMillis);
				edit.commit();

				// Ends with the current state, -1 when none is being timed.
				output.append(newinservice + "#" + newemergency + "#" + newoos + "#" + newoff + '#' + currentState);
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}

		finally {
			// Added in finally, so the braces stay balanced even if reading preferences fails.
			output.append("}");
		}

		return output;
	}
}
