/*
 * Turns finished calls into call records, keyed by place and direction, and keeps daily running
 * totals of them. collectCounters is the entry point. It builds a batch either from each call's
 * call-log entry through buildCallStats or, below platform version 16, by grouping calls per day
 * through collectStatsInRange. It then adds the batch into twenty-four field records and six int
 * totals. When the batch's first record falls on another day than lastUpdate, the finished day and
 * the batch are saved and restoreState zeroes the fields. Saved records are also copied into
 * pendingStats, which getPendingStats returns.
 */
package com.lanberio.monitoring.calls;

import android.os.Build;

import com.tm.android.DeviceServices;
import com.tm.location.LocationTraffic.LocationType;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.NetworkInfoProvider;
import com.tm.monitoring.feedback.FeedbackController;
import com.tm.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Each record is identified by a type constant and a direction of 1 or 0. Both directions share
 * the same type numbers, so only the direction separates the two records of each pair.
 */
public final class CallStatsTracker
{
	/**
	 * Type numbers for the SPENT_OUT place, in count, summed duration, failed order. The other
	 * places use 5 to 13 in the same order.
	 */
	private static final int	SPENT_OUT_COUNT		= 0;
	private static final int	SPENT_OUT_DURATION	= 1;
	private static final int	SPENT_OUT_FAILED	= 2;

	private static final int	HOME_COUNT			= 5;
	private static final int	HOME_DURATION		= 6;
	private static final int	HOME_FAILED			= 7;

	private static final int	WORK_COUNT			= 8;
	private static final int	WORK_DURATION		= 9;
	private static final int	WORK_FAILED			= 10;

	private static final int	ROAMING_COUNT		= 11;
	private static final int	ROAMING_DURATION	= 12;
	private static final int	ROAMING_FAILED		= 13;

	// time for last statistics update
	long			lastUpdate;

	// totals over all locations for direction 1 (count, duration, failed)
	int				durationSpentOut;
	/**
	 * collectCounters adds direction-1 values into these: each count type into durationSpentOut,
	 * each duration type into durationHome and each failed type into durationWork, whatever the
	 * place. restoreState instead loads them from the month's call totals.
	 */
	int				durationHome;
	int				durationWork;

	// totals over all locations for direction 0 (count, duration, failed)
	int				countSpentOut;
	/**
	 * Direction-0 values go here by the same rule: count types into countSpentOut, duration types
	 * into countHome and failed types into countWork.
	 */
	int				countHome;
	int				countWork;

	// per-location records, direction 1
	final CdrRecord	spentOutCountStat		= new CdrRecord(SPENT_OUT_COUNT, 1);
	/**
	 * These direction-1 records hold the current day's sums. restoreState zeroes them and stamps
	 * them with the current time, and collectCounters saves them by reference in one array with
	 * the Alt records.
	 */
	final CdrRecord	spentOutDurationStat		= new CdrRecord(SPENT_OUT_DURATION, 1);
	final CdrRecord	spentOutFailedStat		= new CdrRecord(SPENT_OUT_FAILED, 1);
	final CdrRecord	homeCountStat			= new CdrRecord(HOME_COUNT, 1);
	final CdrRecord	homeDurationStat			= new CdrRecord(HOME_DURATION, 1);
	final CdrRecord	homeFailedStat			= new CdrRecord(HOME_FAILED, 1);
	final CdrRecord	workCountStat			= new CdrRecord(WORK_COUNT, 1);
	final CdrRecord	workDurationStat			= new CdrRecord(WORK_DURATION, 1);
	final CdrRecord	workFailedStat			= new CdrRecord(WORK_FAILED, 1);
	final CdrRecord	roamingCountStat		= new CdrRecord(ROAMING_COUNT, 1);
	final CdrRecord	roamingDurationStat		= new CdrRecord(ROAMING_DURATION, 1);
	final CdrRecord	roamingFailedStat		= new CdrRecord(ROAMING_FAILED, 1);

	// per-location records, direction 0
	final CdrRecord	spentOutCountAltStat	= new CdrRecord(SPENT_OUT_COUNT, 0);
	/**
	 * The direction-0 counterparts of the records above, filled by the same steps.
	 */
	final CdrRecord	spentOutDurationAltStat	= new CdrRecord(SPENT_OUT_DURATION, 0);
	final CdrRecord	spentOutFailedAltStat	= new CdrRecord(SPENT_OUT_FAILED, 0);
	final CdrRecord	homeCountAltStat		= new CdrRecord(HOME_COUNT, 0);
	final CdrRecord	homeDurationAltStat		= new CdrRecord(HOME_DURATION, 0);
	final CdrRecord	homeFailedAltStat		= new CdrRecord(HOME_FAILED, 0);
	final CdrRecord	workCountAltStat		= new CdrRecord(WORK_COUNT, 0);
	final CdrRecord	workDurationAltStat		= new CdrRecord(WORK_DURATION, 0);
	final CdrRecord	workFailedAltStat		= new CdrRecord(WORK_FAILED, 0);
	final CdrRecord	roamingCountAltStat		= new CdrRecord(ROAMING_COUNT, 0);
	final CdrRecord	roamingDurationAltStat	= new CdrRecord(ROAMING_DURATION, 0);
	final CdrRecord	roamingFailedAltStat		= new CdrRecord(ROAMING_FAILED, 0);

	/**
	 * Reads the newest stored timestamp among the four count types into lastUpdate, then loads the
	 * stored pending group. pendingStats is still null here because its field initializer runs
	 * before this body, so the loading branch runs whenever storage exists; without storage an
	 * empty ArrayList is used. restoreState comes last because it reads lastUpdate again.
	 */
	public CallStatsTracker()
	{
		lastUpdate = Monitor.getStorage().maxTimestamp(lastUpdate, new int[] { SPENT_OUT_COUNT, HOME_COUNT, ROAMING_COUNT, WORK_COUNT });
		if (pendingStats == null && Monitor.getStorage() != null)
		{
			final CdrRecord[] pending = Monitor.getStorage().loadCdrGroupTwo();
			// The records are moved into a LinkedList so mergePendingStats can append to it; the
			// list from Arrays.asList has a fixed size.
			pendingStats = new LinkedList<CdrRecord>(Arrays.asList(pending));
		}
		else
		{
			pendingStats = new ArrayList<CdrRecord>();
		}
		restoreState();
	}


	/**
	 * Resets call statistics counters.
	 */
	public final void resetCounters()
	{
		durationSpentOut = 0;
		durationHome = 0;
		durationWork = 0;

		countSpentOut = 0;
		countHome = 0;
		countWork = 0;

		spentOutCountStat.value = 0;
		spentOutDurationStat.value = 0;
		spentOutFailedStat.value = 0;
		homeCountStat.value = 0;
		homeDurationStat.value = 0;
		homeFailedStat.value = 0;
		workCountStat.value = 0;
		workDurationStat.value = 0;
		workFailedStat.value = 0;
		roamingCountStat.value = 0;
		roamingDurationStat.value = 0;
		roamingFailedStat.value = 0;
		spentOutCountAltStat.value = 0;
		spentOutDurationAltStat.value = 0;
		spentOutFailedAltStat.value = 0;
		homeCountAltStat.value = 0;
		homeDurationAltStat.value = 0;
		homeFailedAltStat.value = 0;
		workCountAltStat.value = 0;
		workDurationAltStat.value = 0;
		workFailedAltStat.value = 0;
		roamingCountAltStat.value = 0;
		roamingDurationAltStat.value = 0;
		roamingFailedAltStat.value = 0;
	}


	/**
	 * Resets the per-location records and reloads the running totals.
	 */
	private void restoreState()
	{
		final long now = System.currentTimeMillis();

		final long storedTime = Monitor.getStorage().maxTimestamp(lastUpdate, new int[] { SPENT_OUT_COUNT, HOME_COUNT, ROAMING_COUNT, WORK_COUNT });
		// lastUpdate is clamped between the stored maximum and now. With lastUpdate 400,
		// storedTime 700 and now 1000 it becomes 700; a stored 1500 is capped to 1000.
		this.lastUpdate = Math.min(now, Math.max(lastUpdate, storedTime));

		// A zero lastUpdate would fall on another day than any real record, and collectCounters
		// would then treat the first batch as a day change.
		if (lastUpdate == 0)
		{
			lastUpdate = now;
		}

		// Every field record gets the same timestamp and value 0, so all of one day's saves share
		// that timestamp. mergePendingStats relies on this, as it matches entries on timestamp,
		// type and direction.
		this.spentOutCountStat.timestamp = now;
		this.spentOutDurationStat.timestamp = now;
		this.spentOutFailedStat.timestamp = now;
		this.spentOutCountStat.value = 0;
		this.spentOutDurationStat.value = 0;
		this.spentOutFailedStat.value = 0;
		this.homeCountStat.timestamp = now;
		this.homeDurationStat.timestamp = now;
		this.homeFailedStat.timestamp = now;
		this.homeCountStat.value = 0;
		this.homeDurationStat.value = 0;
		this.homeFailedStat.value = 0;
		this.workCountStat.timestamp = now;
		this.workDurationStat.timestamp = now;
		this.workFailedStat.timestamp = now;
		this.workCountStat.value = 0;
		this.workDurationStat.value = 0;
		this.workFailedStat.value = 0;
		this.roamingCountStat.timestamp = now;
		this.roamingDurationStat.timestamp = now;
		this.roamingFailedStat.timestamp = now;
		this.roamingCountStat.value = 0;
		this.roamingDurationStat.value = 0;
		this.roamingFailedStat.value = 0;

		this.spentOutCountAltStat.timestamp = now;
		this.spentOutDurationAltStat.timestamp = now;
		this.spentOutFailedAltStat.timestamp = now;
		this.spentOutCountAltStat.value = 0;
		this.spentOutDurationAltStat.value = 0;
		this.spentOutFailedAltStat.value = 0;
		this.homeCountAltStat.timestamp = now;
		this.homeDurationAltStat.timestamp = now;
		this.homeFailedAltStat.timestamp = now;
		this.homeCountAltStat.value = 0;
		this.homeDurationAltStat.value = 0;
		this.homeFailedAltStat.value = 0;
		this.workCountAltStat.timestamp = now;
		this.workDurationAltStat.timestamp = now;
		this.workFailedAltStat.timestamp = now;
		this.workCountAltStat.value = 0;
		this.workDurationAltStat.value = 0;
		this.workFailedAltStat.value = 0;
		this.roamingCountAltStat.timestamp = now;
		this.roamingDurationAltStat.timestamp = now;
		this.roamingFailedAltStat.timestamp = now;
		this.roamingCountAltStat.value = 0;
		this.roamingDurationAltStat.value = 0;
		this.roamingFailedAltStat.value = 0;

		// The totals cover the month so far, from the month's start to the clock's current time.
		// Indexes 0 to 2 of the result go to the count fields and 3 to 5 to the duration fields.
		// Without a provider the totals keep their previous values.
		if (NetworkInfoProvider.getInstance() != null)
		{
			final int[] stats = NetworkInfoProvider.getCallTotals(DateUtil.getMonthStart(DeviceServices.getClock()), DeviceServices.getClock().currentTimeMillis());
			countSpentOut = stats[0];
			countHome = stats[1];
			countWork = stats[2];

			durationSpentOut = stats[3];
			durationHome = stats[4];
			durationWork = stats[5];
		}
	}


	/**
	 * Collects call stats from the call monitor's records and stores them.
	 *
	 * @return Number of collected records of type SPENT_OUT_FAILED
	 */
	public final int collectCounters()
	{
		// now is the upper end of the window scanned by collectStatsInRange on older versions.
		final long now = System.currentTimeMillis();
		// Counts every record of type SPENT_OUT_FAILED in the batch, whatever its direction. If
		// none is found on an older version, a feedback trigger fires at the end.
		int dropped = 0;

		final CdrRecord[] stats;
		// From SDK 16 the call-log entry of each call is turned into records. Older versions scan all
		// calls that started after lastUpdate.
		if (Build.VERSION.SDK_INT >= 16)
		{
			// Each call's own place is passed with its log entry, so it picks the record types.
			// Records are appended in call order, so stats[0] is the first call's first record.
			final FinishedCall[] calls = Monitor.getCore().getCallMonitor().getCalls();
			final ArrayList<CdrRecord> tmp = new ArrayList<CdrRecord>();
			for (final FinishedCall call : calls)
			{
				// Calls with no call-log entry, a negative duration or no start time produce no records; a
				// missed call (duration 0) gives its failed record.
				if (call != null
						&& call.callLogEntry != null
						&& call.callLogEntry.getDuration() >= 0
						&& call.callLogEntry.getStartTime() > 0)
				{
					final List<CdrRecord> parsed = buildCallStats(call.callLogEntry, call.place);
					tmp.addAll(parsed);
				}
			}
			stats = new CdrRecord[tmp.size()];
			tmp.toArray(stats);
		}
		else
		{
			// Only calls that started strictly after lastUpdate and strictly before now are
			// grouped.
			stats = collectStatsInRange(Monitor.getCore().getCallMonitor().getCalls(), lastUpdate, now);
		}
		// An empty batch saves nothing and leaves lastUpdate and the field records as they were.
		if (stats.length > 0)
		{
			for (final CdrRecord stat : stats)
			{
				if (stat.type == SPENT_OUT_FAILED)
				{
					dropped++;
				}
			}

			// A new day: store the finished day's records, store the new ones and start over
			final long firstStatTime = stats[0].timestamp;
			// Only the first record decides the day. If it falls on another day than lastUpdate,
			// the whole batch takes the new-day path, even when later records share lastUpdate's
			// day. Example: lastUpdate at 23:50 and a first record at 00:05 the next day take this
			// branch.
			if (DateUtil.getStartOfDay(firstStatTime) != DateUtil.getStartOfDay(lastUpdate))
			{
				// The field records still hold the finished day's sums here. The array holds
				// references, not copies, so saveCdr must run before restoreState zeroes them.
				final CdrRecord[] dispStats = new CdrRecord[]
					{
					this.spentOutCountStat,
					this.spentOutDurationStat,
					this.spentOutFailedStat,
					this.homeCountStat,
					this.homeDurationStat,
					this.homeFailedStat,
					this.workCountStat,
					this.workDurationStat,
					this.workFailedStat,
					this.roamingCountStat,
					this.roamingDurationStat,
					this.roamingFailedStat,
					this.spentOutCountAltStat,
					this.spentOutDurationAltStat,
					this.spentOutFailedAltStat,
					this.homeCountAltStat,
					this.homeDurationAltStat,
					this.homeFailedAltStat,
					this.workCountAltStat,
					this.workDurationAltStat,
					this.workFailedAltStat,
					this.roamingCountAltStat,
					this.roamingDurationAltStat,
					this.roamingFailedAltStat
					};
				// The finished day's records are stored before the new batch, so the two are written
				// separately.
				Monitor.getStorage().saveCdr(dispStats);
				// The new batch is saved as built, without being added to the field records or the
				// running totals, and the fields then restart at zero.
				Monitor.getStorage().saveCdr(stats);
				// merge stats with "pending" ones
				mergePendingStats(stats);
				// On this path only the new batch goes to pendingStats, not the finished day's
				// field records. restoreState also moves lastUpdate, which is not set to
				// firstStatTime here.
				restoreState();
				Monitor.getService().flushServiceStats();
				return(dropped);
			}

			// lastUpdate takes the first record's start time, not the last one's, and the next
			// call's day check compares against it.
			lastUpdate = firstStatTime;
			for (final CdrRecord stat : stats)
			{
				final int cdr = stat.type;
				final int lat = stat.direction;
				final long val = stat.value;
				// Direction 1 feeds the duration totals and the plain field records. A record with
				// any other direction or type adds nothing. Example: a HOME_DURATION record of 90
				// with direction 1 adds 90 to durationHome and to homeDurationStat.
				if (1 == lat)
				{
					if (cdr == SPENT_OUT_COUNT)
					{
						// val is a long and the totals are ints, so the compound += narrows each
						// sum with an implicit cast to int.
						durationSpentOut += val;
						spentOutCountStat.value += val;
					}
					else if (SPENT_OUT_DURATION == cdr)
					{
						durationHome += val;
						spentOutDurationStat.value += val;
					}
					else if (SPENT_OUT_FAILED == cdr)
					{
						durationWork += val;
						spentOutFailedStat.value += val;
					}
					else if (HOME_COUNT == cdr)
					{
						durationSpentOut += val;
						homeCountStat.value += val;
					}
					else if (HOME_DURATION == cdr)
					{
						durationHome += val;
						homeDurationStat.value += val;
					}
					else if (HOME_FAILED == cdr)
					{
						durationWork += val;
						homeFailedStat.value += val;
					}
					else if (WORK_COUNT == cdr)
					{
						durationSpentOut += val;
						workCountStat.value += val;
					}
					else if (WORK_DURATION == cdr)
					{
						durationHome += val;
						workDurationStat.value += val;
					}
					else if (WORK_FAILED == cdr)
					{
						durationWork += val;
						workFailedStat.value += val;
					}
					else if (ROAMING_COUNT == cdr)
					{
						durationSpentOut += val;
						roamingCountStat.value += val;
					}
					else if (ROAMING_DURATION == cdr)
					{
						durationHome += val;
						roamingDurationStat.value += val;
					}
					else if (ROAMING_FAILED == cdr)
					{
						durationWork += val;
						roamingFailedStat.value += val;
					}
				}
				else if (lat == 0)
				{
					// Mirrors the direction-1 branch, using the count totals and the Alt records
					// with the same mapping from type to total.
					if (cdr == SPENT_OUT_COUNT)
					{
						countSpentOut += val;
						spentOutCountAltStat.value += val;
					}
					else if (SPENT_OUT_DURATION == cdr)
					{
						countHome += val;
						spentOutDurationAltStat.value += val;
					}
					else if (SPENT_OUT_FAILED == cdr)
					{
						countWork += val;
						spentOutFailedAltStat.value += val;
					}
					else if (HOME_COUNT == cdr)
					{
						countSpentOut += val;
						homeCountAltStat.value += val;
					}
					else if (HOME_DURATION == cdr)
					{
						countHome += val;
						homeDurationAltStat.value += val;
					}
					else if (HOME_FAILED == cdr)
					{
						countWork += val;
						homeFailedAltStat.value += val;
					}
					else if (WORK_COUNT == cdr)
					{
						countSpentOut += val;
						workCountAltStat.value += val;
					}
					else if (WORK_DURATION == cdr)
					{
						countHome += val;
						workDurationAltStat.value += val;
					}
					else if (WORK_FAILED == cdr)
					{
						countWork += val;
						workFailedAltStat.value += val;
					}
					else if (ROAMING_COUNT == cdr)
					{
						countSpentOut += val;
						roamingCountAltStat.value += val;
					}
					else if (ROAMING_DURATION == cdr)
					{
						countHome += val;
						roamingDurationAltStat.value += val;
					}
					else if (ROAMING_FAILED == cdr)
					{
						countWork += val;
						roamingFailedAltStat.value += val;
					}
				}
			}
			// The same twenty-four references are saved after each update. Each value is the day's
			// running sum, so every save writes the whole day so far under the timestamp
			// restoreState gave it.
			final CdrRecord[] dispStats = new CdrRecord[]
				{
				this.spentOutCountStat,
				this.spentOutDurationStat,
				this.spentOutFailedStat,
				this.homeCountStat,
				this.homeDurationStat,
				this.homeFailedStat,
				this.workCountStat,
				this.workDurationStat,
				this.workFailedStat,
				this.roamingCountStat,
				this.roamingDurationStat,
				this.roamingFailedStat,
				this.spentOutCountAltStat,
				this.spentOutDurationAltStat,
				this.spentOutFailedAltStat,
				this.homeCountAltStat,
				this.homeDurationAltStat,
				this.homeFailedAltStat,
				this.workCountAltStat,
				this.workDurationAltStat,
				this.workFailedAltStat,
				this.roamingCountAltStat,
				this.roamingDurationAltStat,
				this.roamingFailedAltStat
				};
			// mergePendingStats then overwrites the value of the matching pending entry rather
			// than adding a second one, since timestamp, type and direction stay the same within a
			// day.
			Monitor.getStorage().saveCdr(dispStats);
			// merge stats with "pending" ones
			mergePendingStats(dispStats);
			// flushServiceStats runs on both paths that save records.
			Monitor.getService().flushServiceStats();
		}
		// Below version 16, a batch without SPENT_OUT_FAILED records, an empty one included, fires
		// feedback trigger 1. A null core or controller skips the trigger.
		if (dropped == 0 && Build.VERSION.SDK_INT < 16)
		{
			final MonitoringCore mc = Monitor.getCore();
			if (mc != null)
			{
				final FeedbackController feedBack = mc.getFeedbackController();
				if (feedBack != null)
				{
					feedBack.trigger(1);
				}
			}
		}
		return(dropped);
	}


	/**
	 * Builds records for one call. Call type 1 gives a count and a duration record with direction
	 * 1, and type 2 gives the same with direction 0. Type 3 gives only a failed-count record with
	 * direction 1. Any other type, or a place that is not one of the four handled, gives an
	 * empty list.
	 */
	private static List<CdrRecord> buildCallStats(final CallLogEntry call, final LocationType place)
	{
		// Count and duration records are stamped with this start time, so a call is filed under
		// the day it started.
		final long startTime = call.getStartTime();
		final long duration = call.getDuration();
		final int type = call.getType();

		final ArrayList<CdrRecord> result = new ArrayList<CdrRecord>();

		CdrRecord spentOutCountStat = null;
		CdrRecord spentOutDurationStat = null;
		CdrRecord spentOutFailedStat = null;
		CdrRecord homeCountStat = null;
		CdrRecord homeDurationStat = null;
		CdrRecord homeFailedStat = null;
		CdrRecord workCountStat = null;
		CdrRecord workDurationStat = null;
		CdrRecord workFailedStat = null;
		CdrRecord roamingCountStat = null;
		CdrRecord roamingDurationStat = null;
		CdrRecord roamingFailedStat = null;

		// Any exception stops building but keeps the records already added, and the caller still
		// gets the filtered list.
		try
		{
			if (place == LocationType.SPENT_OUT)
			{
				if (type == 1)
				{
					spentOutCountStat = new CdrRecord(SPENT_OUT_COUNT, 1);
					spentOutCountStat.value += 1;

					spentOutDurationStat = new CdrRecord(SPENT_OUT_DURATION, 1);
					// The (int) cast keeps only the low 32 bits of the long duration. Example: a
					// type 1 call lasting 90 gives a count record of 1 and a duration record of
					// 90, both with direction 1.
					spentOutDurationStat.value = (int) duration;
				}
				else if (type == 2)
				{
					spentOutCountStat = new CdrRecord(SPENT_OUT_COUNT, 0);
					spentOutCountStat.value += 1;

					spentOutDurationStat = new CdrRecord(SPENT_OUT_DURATION, 0);
					spentOutDurationStat.value = (int) duration;
				}
				else if (type == 3)
				{
					// Only count and duration records are stamped with startTime below. The failed
					// record keeps the timestamp the constructor gave it, and the final filter
					// needs that to be positive.
					spentOutFailedStat = new CdrRecord(SPENT_OUT_FAILED, 1);
					spentOutFailedStat.value += 1;
				}
				if (spentOutCountStat != null)
				{
					spentOutCountStat.timestamp = startTime;
				}
				if (spentOutDurationStat != null)
				{
					spentOutDurationStat.timestamp = startTime;
				}
				if (spentOutCountStat != null)
				{
					result.add(spentOutCountStat);
				}
				if (spentOutDurationStat != null)
				{
					result.add(spentOutDurationStat);
				}
				if (spentOutFailedStat != null)
				{
					result.add(spentOutFailedStat);
				}
			}
			else if (place == LocationType.HOME)
			{
				if (type == 1)
				{
					homeCountStat = new CdrRecord(HOME_COUNT, 1);
					homeCountStat.value += 1;

					homeDurationStat = new CdrRecord(HOME_DURATION, 1);
					homeDurationStat.value = (int) duration;
				}
				else if (type == 2)
				{
					homeCountStat = new CdrRecord(HOME_COUNT, 0);
					homeCountStat.value += 1;

					homeDurationStat = new CdrRecord(HOME_DURATION, 0);
					homeDurationStat.value = (int) duration;
				}
				else if (type == 3)
				{
					homeFailedStat = new CdrRecord(HOME_FAILED, 1);
					homeFailedStat.value += 1;
				}
				if (homeCountStat != null)
				{
					homeCountStat.timestamp = startTime;
				}
				if (homeDurationStat != null)
				{
					homeDurationStat.timestamp = startTime;
				}
				if (homeCountStat != null)
				{
					result.add(homeCountStat);
				}
				if (homeDurationStat != null)
				{
					result.add(homeDurationStat);
				}
				if (homeFailedStat != null)
				{
					result.add(homeFailedStat);
				}
			}
			else if (place == LocationType.WORK)
			{
				if (type == 1)
				{
					workCountStat = new CdrRecord(WORK_COUNT, 1);
					workCountStat.value += 1;

					workDurationStat = new CdrRecord(WORK_DURATION, 1);
					workDurationStat.value = (int) duration;
				}
				else if (type == 2)
				{
					workCountStat = new CdrRecord(WORK_COUNT, 0);
					workCountStat.value += 1;

					workDurationStat = new CdrRecord(WORK_DURATION, 0);
					workDurationStat.value = (int) duration;
				}
				else if (type == 3)
				{
					workFailedStat = new CdrRecord(WORK_FAILED, 1);
					workFailedStat.value += 1;
				}
				if (workCountStat != null)
				{
					workCountStat.timestamp = startTime;
				}
				if (workDurationStat != null)
				{
					workDurationStat.timestamp = startTime;
				}
				if (workCountStat != null)
				{
					result.add(workCountStat);
				}
				if (workDurationStat != null)
				{
					result.add(workDurationStat);
				}
				if (workFailedStat != null)
				{
					result.add(workFailedStat);
				}
			}
			else if (place == LocationType.ROAMING)
			{
				if (type == 1)
				{
					roamingCountStat = new CdrRecord(ROAMING_COUNT, 1);
					roamingCountStat.value += 1;

					roamingDurationStat = new CdrRecord(ROAMING_DURATION, 1);
					roamingDurationStat.value = (int) duration;
				}
				else if (type == 2)
				{
					roamingCountStat = new CdrRecord(ROAMING_COUNT, 0);
					roamingCountStat.value += 1;

					roamingDurationStat = new CdrRecord(ROAMING_DURATION, 0);
					roamingDurationStat.value = (int) duration;
				}
				else if (type == 3)
				{
					roamingFailedStat = new CdrRecord(ROAMING_FAILED, 1);
					roamingFailedStat.value += 1;
				}
				if (roamingCountStat != null)
				{
					roamingCountStat.timestamp = startTime;
				}
				if (roamingDurationStat != null)
				{
					roamingDurationStat.timestamp = startTime;
				}
				if (roamingCountStat != null)
				{
					result.add(roamingCountStat);
				}
				if (roamingDurationStat != null)
				{
					result.add(roamingDurationStat);
				}
				if (roamingFailedStat != null)
				{
					result.add(roamingFailedStat);
				}
			}
		}
		catch (final Exception e)
		{
			// Do nothing
		}
		// Records with a zero value or a non-positive timestamp are dropped. A type 1 call of
		// duration 0 therefore keeps only its count record.
		final int length = result.size();
		final List<CdrRecord> res2 = new ArrayList<CdrRecord>();
		for (int i = 0; i < length; i++)
		{
			final CdrRecord stat = result.get(i);
			if ((stat.value > 0) && (stat.timestamp > 0))
			{
				res2.add(stat);
			}
		}
		return(res2);
	}


	/**
	 * Sums calls that start strictly between start and end into one set of twenty-four records per
	 * day, in array order. A new set starts whenever a call's day differs from the previous
	 * counted call's day, so calls that alternate between days give more than one set for a day.
	 * The result holds only records with a positive value and timestamp, and is empty when no
	 * calls are given.
	 */
	private static CdrRecord[] collectStatsInRange(final FinishedCall[] callRecords, final long start, final long end)
	{
		CdrRecord[] result = new CdrRecord[0];
		final int length = callRecords.length;
		if (length == 0)
		{
			return(result);
		}

		final ArrayList<CdrRecord> tmp = new ArrayList<CdrRecord>();

		// This first set is added before any call is read. Since currentDayStart starts at 0, the
		// first counted call starts a fresh set unless its day start is 0. These records then stay
		// at value 0 and the filter removes them.
		CdrRecord spentOutCountStat = new CdrRecord(SPENT_OUT_COUNT, 1);
		CdrRecord spentOutDurationStat = new CdrRecord(SPENT_OUT_DURATION, 1);
		CdrRecord spentOutFailedStat = new CdrRecord(SPENT_OUT_FAILED, 1);
		CdrRecord homeCountStat = new CdrRecord(HOME_COUNT, 1);
		CdrRecord homeDurationStat = new CdrRecord(HOME_DURATION, 1);
		CdrRecord homeFailedStat = new CdrRecord(HOME_FAILED, 1);
		CdrRecord workCountStat = new CdrRecord(WORK_COUNT, 1);
		CdrRecord workDurationStat = new CdrRecord(WORK_DURATION, 1);
		CdrRecord workFailedStat = new CdrRecord(WORK_FAILED, 1);
		CdrRecord roamingCountStat = new CdrRecord(ROAMING_COUNT, 1);
		CdrRecord roamingDurationStat = new CdrRecord(ROAMING_DURATION, 1);
		CdrRecord roamingFailedStat = new CdrRecord(ROAMING_FAILED, 1);

		CdrRecord spentOutCountAltStat = new CdrRecord(SPENT_OUT_COUNT, 0);
		CdrRecord spentOutDurationAltStat = new CdrRecord(SPENT_OUT_DURATION, 0);
		CdrRecord spentOutFailedAltStat = new CdrRecord(SPENT_OUT_FAILED, 0);
		CdrRecord homeCountAltStat = new CdrRecord(HOME_COUNT, 0);
		CdrRecord homeDurationAltStat = new CdrRecord(HOME_DURATION, 0);
		CdrRecord homeFailedAltStat = new CdrRecord(HOME_FAILED, 0);
		CdrRecord workCountAltStat = new CdrRecord(WORK_COUNT, 0);
		CdrRecord workDurationAltStat = new CdrRecord(WORK_DURATION, 0);
		CdrRecord workFailedAltStat = new CdrRecord(WORK_FAILED, 0);
		CdrRecord roamingCountAltStat = new CdrRecord(ROAMING_COUNT, 0);
		CdrRecord roamingDurationAltStat = new CdrRecord(ROAMING_DURATION, 0);
		CdrRecord roamingFailedAltStat = new CdrRecord(ROAMING_FAILED, 0);

		tmp.add(spentOutCountStat);
		tmp.add(spentOutDurationStat);
		tmp.add(spentOutFailedStat);
		tmp.add(homeCountStat);
		tmp.add(homeDurationStat);
		tmp.add(homeFailedStat);
		tmp.add(workCountStat);
		tmp.add(workDurationStat);
		tmp.add(workFailedStat);
		tmp.add(roamingCountStat);
		tmp.add(roamingDurationStat);
		tmp.add(roamingFailedStat);
		tmp.add(spentOutCountAltStat);
		tmp.add(spentOutDurationAltStat);
		tmp.add(spentOutFailedAltStat);
		tmp.add(homeCountAltStat);
		tmp.add(homeDurationAltStat);
		tmp.add(homeFailedAltStat);
		tmp.add(workCountAltStat);
		tmp.add(workDurationAltStat);
		tmp.add(workFailedAltStat);
		tmp.add(roamingCountAltStat);
		tmp.add(roamingDurationAltStat);
		tmp.add(roamingFailedAltStat);

		long currentDayStart = 0;

		for (int i = 0; i < length; i++)
		{
			final FinishedCall cdr = callRecords[i];

			final long startTime = cdr.startTime;

			// only calls that started inside the update window are counted
			if (start < startTime && startTime < end)
			{
				// a new day starts a fresh set of records
				final long dayStart = DateUtil.getStartOfDay(startTime);
				// Example: calls on day D, D, D+1 give two sets. Calls on D, D+1, D give three,
				// with day D split over two sets.
				if (currentDayStart != dayStart)
				{
					currentDayStart = dayStart;

					spentOutCountStat = new CdrRecord(SPENT_OUT_COUNT, 1);
					spentOutDurationStat = new CdrRecord(SPENT_OUT_DURATION, 1);
					spentOutFailedStat = new CdrRecord(SPENT_OUT_FAILED, 1);
					homeCountStat = new CdrRecord(HOME_COUNT, 1);
					homeDurationStat = new CdrRecord(HOME_DURATION, 1);
					homeFailedStat = new CdrRecord(HOME_FAILED, 1);
					workCountStat = new CdrRecord(WORK_COUNT, 1);
					workDurationStat = new CdrRecord(WORK_DURATION, 1);
					workFailedStat = new CdrRecord(WORK_FAILED, 1);
					roamingCountStat = new CdrRecord(ROAMING_COUNT, 1);
					roamingDurationStat = new CdrRecord(ROAMING_DURATION, 1);
					roamingFailedStat = new CdrRecord(ROAMING_FAILED, 1);

					spentOutCountAltStat = new CdrRecord(SPENT_OUT_COUNT, 0);
					spentOutDurationAltStat = new CdrRecord(SPENT_OUT_DURATION, 0);
					spentOutFailedAltStat = new CdrRecord(SPENT_OUT_FAILED, 0);
					homeCountAltStat = new CdrRecord(HOME_COUNT, 0);
					homeDurationAltStat = new CdrRecord(HOME_DURATION, 0);
					homeFailedAltStat = new CdrRecord(HOME_FAILED, 0);
					workCountAltStat = new CdrRecord(WORK_COUNT, 0);
					workDurationAltStat = new CdrRecord(WORK_DURATION, 0);
					workFailedAltStat = new CdrRecord(WORK_FAILED, 0);
					roamingCountAltStat = new CdrRecord(ROAMING_COUNT, 0);
					roamingDurationAltStat = new CdrRecord(ROAMING_DURATION, 0);
					roamingFailedAltStat = new CdrRecord(ROAMING_FAILED, 0);

					tmp.add(spentOutCountStat);
					tmp.add(spentOutDurationStat);
					tmp.add(spentOutFailedStat);
					tmp.add(homeCountStat);
					tmp.add(homeDurationStat);
					tmp.add(homeFailedStat);
					tmp.add(workCountStat);
					tmp.add(workDurationStat);
					tmp.add(workFailedStat);
					tmp.add(roamingCountStat);
					tmp.add(roamingDurationStat);
					tmp.add(roamingFailedStat);
					tmp.add(spentOutCountAltStat);
					tmp.add(spentOutDurationAltStat);
					tmp.add(spentOutFailedAltStat);
					tmp.add(homeCountAltStat);
					tmp.add(homeDurationAltStat);
					tmp.add(homeFailedAltStat);
					tmp.add(workCountAltStat);
					tmp.add(workDurationAltStat);
					tmp.add(workFailedAltStat);
					tmp.add(roamingCountAltStat);
					tmp.add(roamingDurationAltStat);
					tmp.add(roamingFailedAltStat);
				}

				boolean isOverNetwork = false;
				final int talkSeconds = cdr.talkSeconds;
				// Only bits 8 to 11 of state are tested. The values 0x200, 0x300 and 0x400
				// (written as 1024) set isOverNetwork, which adds 1 to the failed record of the
				// chosen set.
				final int dm = cdr.state & 0xF00;
				if ((dm == 0x200) || (dm == 0x300) || (dm == 1024))
				{
					isOverNetwork = true;
				}

				// The ringing check comes before the connected check, so a record reporting both
				// is counted with direction 1 only. Calls with no talk time, or at any other
				// place, add nothing. The duration record sums talkSeconds, and all three
				// records take the latest call's start time.
				if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.SPENT_OUT))
				{
					// The failed record is stamped even when not incremented, so it passes the
					// final filter only once some call in its set had isOverNetwork.
					spentOutCountStat.value += 1;
					spentOutDurationStat.value += talkSeconds;
					if (isOverNetwork)
					{
						spentOutFailedStat.value += 1;
					}
					spentOutCountStat.timestamp = startTime;
					spentOutDurationStat.timestamp = startTime;
					spentOutFailedStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.SPENT_OUT))
				{
					spentOutCountAltStat.value += 1;
					spentOutDurationAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						spentOutFailedAltStat.value += 1;
					}
					spentOutCountAltStat.timestamp = startTime;
					spentOutDurationAltStat.timestamp = startTime;
					spentOutFailedAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.HOME))
				{
					// Example: two ringing HOME calls on one day, with 30 and 45 seconds and the
					// second flagged, end as count 2, duration 75 and failed 1 in that day's
					// direction-1 HOME set.
					homeCountStat.value += 1;
					homeDurationStat.value += talkSeconds;
					if (isOverNetwork)
					{
						homeFailedStat.value += 1;
					}
					homeCountStat.timestamp = startTime;
					homeDurationStat.timestamp = startTime;
					homeFailedStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.HOME))
				{
					homeCountAltStat.value += 1;
					homeDurationAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						homeFailedAltStat.value += 1;
					}
					homeCountAltStat.timestamp = startTime;
					homeDurationAltStat.timestamp = startTime;
					homeFailedAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.WORK))
				{
					workCountStat.value += 1;
					workDurationStat.value += talkSeconds;
					if (isOverNetwork)
					{
						workFailedStat.value += 1;
					}
					workCountStat.timestamp = startTime;
					workDurationStat.timestamp = startTime;
					workFailedStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.WORK))
				{
					workCountAltStat.value += 1;
					workDurationAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						workFailedAltStat.value += 1;
					}
					workCountAltStat.timestamp = startTime;
					workDurationAltStat.timestamp = startTime;
					workFailedAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.ROAMING))
				{
					roamingCountStat.value += 1;
					roamingDurationStat.value += talkSeconds;
					if (isOverNetwork)
					{
						roamingFailedStat.value += 1;
					}
					roamingCountStat.timestamp = startTime;
					roamingDurationStat.timestamp = startTime;
					roamingFailedStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.ROAMING))
				{
					roamingCountAltStat.value += 1;
					roamingDurationAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						roamingFailedAltStat.value += 1;
					}
					roamingCountAltStat.timestamp = startTime;
					roamingDurationAltStat.timestamp = startTime;
					roamingFailedAltStat.timestamp = startTime;
				}
			}
		}

		// Filtering keeps tmp's order: set by set in day order, direction-1 records before
		// direction-0, place by place.
		final int length2 = tmp.size();
		final List<CdrRecord> res2 = new ArrayList<CdrRecord>();
		for (int i = 0; i < length2; i++)
		{
			final CdrRecord stat = tmp.get(i);
			if ((stat.value > 0) && (stat.timestamp > 0))
			{
				res2.add(stat);
			}
		}
		final int resultSize = res2.size();
		// When nothing is left, the zero-length array made at the start is returned.
		if (resultSize > 0)
		{
			result = new CdrRecord[resultSize];
			res2.toArray(result);
		}
		return(result);
	}

	// records not yet confirmed; new ones are merged in
	private List<CdrRecord>	pendingStats			= null;


	/**
	 * Returns a new array holding the pending records themselves, not copies, so changing an
	 * element changes the list entry. When the list is missing or empty it returns null, not an
	 * empty array.
	 */
	public final CdrRecord[] getPendingStats()
	{
		if ((pendingStats != null) && !pendingStats.isEmpty())
		{
			return(pendingStats.toArray(new CdrRecord[pendingStats.size()]));
		}
		return(null);
	}


	/**
	 * Adds a copy of each record with a positive value, as the live field records are zeroed and
	 * restamped on a new day. A pending record with the same timestamp, type and direction takes
	 * the new value instead.
	 */
	private void mergePendingStats(final CdrRecord[] cdr)
	{
		// Any exception, such as one from a null element in cdr, is logged and ends the merge;
		// records handled before it stay in the list.
		try
		{
			if (cdr != null && pendingStats != null)
			{
				for (final CdrRecord c : cdr)
				{
					if (c.value > 0)
					{
						boolean add = true;
						for (final CdrRecord item : pendingStats)
						{
							// add is recomputed for each pending item and the loop stops at the
							// first match, so afterwards it is true only if no item matched.
							// Example: pending holds HOME_COUNT, direction 1, timestamp T, value
							// 2. Merging the same key with value 3 sets it to 3, while a different
							// timestamp appends a copy.
							add = ((item.timestamp != c.timestamp) || (item.type != c.type) || (item.direction != c.direction));
							if (!add)
							{
								item.value = c.value;
								break;
							}// stat already in confirmation list
						}
						if (add)
						{// no such stat record in confirmation list
							// A copy is stored, so later changes to the field record, such as
							// restoreState zeroing it, leave the pending entry as it was.
							final CdrRecord copy = new CdrRecord(c.type, c.direction);
							copy.timestamp = c.timestamp;
							copy.value = c.value;
							pendingStats.add(copy);
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			Monitor.logException(e);
		}
	}
}
