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

public final class CallStatsTracker
{
	/**
	 * Type codes 3 and 4 are not defined here, so collectCounters ignores records of those types.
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
	int				durationHome;
	int				durationWork;

	// totals over all locations for direction 0 (count, duration, failed)
	int				countSpentOut;
	int				countHome;
	int				countWork;

	// per-location records, direction 1
	final CdrRecord	spentOutFirstStat		= new CdrRecord(SPENT_OUT_COUNT, 1);
	final CdrRecord	spentOutSecondStat		= new CdrRecord(SPENT_OUT_DURATION, 1);
	final CdrRecord	spentOutThirdStat		= new CdrRecord(SPENT_OUT_FAILED, 1);
	final CdrRecord	homeFirstStat			= new CdrRecord(HOME_COUNT, 1);
	final CdrRecord	homeSecondStat			= new CdrRecord(HOME_DURATION, 1);
	final CdrRecord	homeThirdStat			= new CdrRecord(HOME_FAILED, 1);
	final CdrRecord	workFirstStat			= new CdrRecord(WORK_COUNT, 1);
	final CdrRecord	workSecondStat			= new CdrRecord(WORK_DURATION, 1);
	final CdrRecord	workThirdStat			= new CdrRecord(WORK_FAILED, 1);
	final CdrRecord	roamingFirstStat		= new CdrRecord(ROAMING_COUNT, 1);
	final CdrRecord	roamingSecondStat		= new CdrRecord(ROAMING_DURATION, 1);
	final CdrRecord	roamingThirdStat		= new CdrRecord(ROAMING_FAILED, 1);

	// per-location records, direction 0
	final CdrRecord	spentOutFirstAltStat	= new CdrRecord(SPENT_OUT_COUNT, 0);
	final CdrRecord	spentOutSecondAltStat	= new CdrRecord(SPENT_OUT_DURATION, 0);
	final CdrRecord	spentOutThirdAltStat	= new CdrRecord(SPENT_OUT_FAILED, 0);
	final CdrRecord	homeFirstAltStat		= new CdrRecord(HOME_COUNT, 0);
	final CdrRecord	homeSecondAltStat		= new CdrRecord(HOME_DURATION, 0);
	final CdrRecord	homeThirdAltStat		= new CdrRecord(HOME_FAILED, 0);
	final CdrRecord	workFirstAltStat		= new CdrRecord(WORK_COUNT, 0);
	final CdrRecord	workSecondAltStat		= new CdrRecord(WORK_DURATION, 0);
	final CdrRecord	workThirdAltStat		= new CdrRecord(WORK_FAILED, 0);
	final CdrRecord	roamingFirstAltStat		= new CdrRecord(ROAMING_COUNT, 0);
	final CdrRecord	roamingSecondAltStat	= new CdrRecord(ROAMING_DURATION, 0);
	final CdrRecord	roamingThirdAltStat		= new CdrRecord(ROAMING_FAILED, 0);

	public CallStatsTracker()
	{
		// lastUpdate still holds its default 0 here, so the stored timestamp decides the starting
		// point.
		lastUpdate = Monitor.getStorage().maxTimestamp(lastUpdate, new int[] { SPENT_OUT_COUNT, HOME_COUNT, ROAMING_COUNT, WORK_COUNT });
		// The field initializer has already set pendingStats to null, so this branch runs whenever
		// storage exists and the else branch only when it does not.
		if (pendingStats == null && Monitor.getStorage() != null)
		{
			final CdrRecord[] pending = Monitor.getStorage().loadCdrGroupTwo();
			// Copying into a LinkedList makes the list growable; the fixed-size list from
			// Arrays.asList would throw when mergePendingStats adds to it.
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

		spentOutFirstStat.value = 0;
		spentOutSecondStat.value = 0;
		spentOutThirdStat.value = 0;
		homeFirstStat.value = 0;
		homeSecondStat.value = 0;
		homeThirdStat.value = 0;
		workFirstStat.value = 0;
		workSecondStat.value = 0;
		workThirdStat.value = 0;
		roamingFirstStat.value = 0;
		roamingSecondStat.value = 0;
		roamingThirdStat.value = 0;
		spentOutFirstAltStat.value = 0;
		spentOutSecondAltStat.value = 0;
		spentOutThirdAltStat.value = 0;
		homeFirstAltStat.value = 0;
		homeSecondAltStat.value = 0;
		homeThirdAltStat.value = 0;
		workFirstAltStat.value = 0;
		workSecondAltStat.value = 0;
		workThirdAltStat.value = 0;
		roamingFirstAltStat.value = 0;
		roamingSecondAltStat.value = 0;
		roamingThirdAltStat.value = 0;
	}


	/**
	 * Resets the per-location records and reloads the running totals.
	 */
	private void restoreState()
	{
		final long now = System.currentTimeMillis();

		final long storedTime = Monitor.getStorage().maxTimestamp(lastUpdate, new int[] { SPENT_OUT_COUNT, HOME_COUNT, ROAMING_COUNT, WORK_COUNT });
		// Takes the later of the in-memory and stored time but never a time in the future. For
		// example, now=1000, lastUpdate=0 and stored=1200 give 1000.
		this.lastUpdate = Math.min(now, Math.max(lastUpdate, storedTime));

		// Neither source had a time, so the window starts now and earlier calls are not collected.
		if (lastUpdate == 0)
		{
			lastUpdate = now;
		}

		// All 24 records are restamped to now and zeroed, so they start a fresh day. The running
		// totals are refilled below rather than zeroed here.
		this.spentOutFirstStat.timestamp = now;
		this.spentOutSecondStat.timestamp = now;
		this.spentOutThirdStat.timestamp = now;
		this.spentOutFirstStat.value = 0;
		this.spentOutSecondStat.value = 0;
		this.spentOutThirdStat.value = 0;
		this.homeFirstStat.timestamp = now;
		this.homeSecondStat.timestamp = now;
		this.homeThirdStat.timestamp = now;
		this.homeFirstStat.value = 0;
		this.homeSecondStat.value = 0;
		this.homeThirdStat.value = 0;
		this.workFirstStat.timestamp = now;
		this.workSecondStat.timestamp = now;
		this.workThirdStat.timestamp = now;
		this.workFirstStat.value = 0;
		this.workSecondStat.value = 0;
		this.workThirdStat.value = 0;
		this.roamingFirstStat.timestamp = now;
		this.roamingSecondStat.timestamp = now;
		this.roamingThirdStat.timestamp = now;
		this.roamingFirstStat.value = 0;
		this.roamingSecondStat.value = 0;
		this.roamingThirdStat.value = 0;

		this.spentOutFirstAltStat.timestamp = now;
		this.spentOutSecondAltStat.timestamp = now;
		this.spentOutThirdAltStat.timestamp = now;
		this.spentOutFirstAltStat.value = 0;
		this.spentOutSecondAltStat.value = 0;
		this.spentOutThirdAltStat.value = 0;
		this.homeFirstAltStat.timestamp = now;
		this.homeSecondAltStat.timestamp = now;
		this.homeThirdAltStat.timestamp = now;
		this.homeFirstAltStat.value = 0;
		this.homeSecondAltStat.value = 0;
		this.homeThirdAltStat.value = 0;
		this.workFirstAltStat.timestamp = now;
		this.workSecondAltStat.timestamp = now;
		this.workThirdAltStat.timestamp = now;
		this.workFirstAltStat.value = 0;
		this.workSecondAltStat.value = 0;
		this.workThirdAltStat.value = 0;
		this.roamingFirstAltStat.timestamp = now;
		this.roamingSecondAltStat.timestamp = now;
		this.roamingThirdAltStat.timestamp = now;
		this.roamingFirstAltStat.value = 0;
		this.roamingSecondAltStat.value = 0;
		this.roamingThirdAltStat.value = 0;

		// Without a provider the six totals keep their previous values. Entries 0 to 2 fill the
		// count fields and entries 3 to 5 fill the duration fields, in the order SpentOut, Home,
		// Work.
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
		final long now = System.currentTimeMillis();
		int dropped = 0;

		final CdrRecord[] stats;
		// From SDK 16 the call-log entry of each call is turned into records. Older versions scan all
		// calls that started after lastUpdate.
		if (Build.VERSION.SDK_INT >= 16)
		{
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
			stats = collectStatsInRange(Monitor.getCore().getCallMonitor().getCalls(), lastUpdate, now);
		}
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
			// Only the first record's day is compared with lastUpdate. If it differs, the batch is
			// handled as belonging to a new day even when later records fall on the old one.
			if (DateUtil.getStartOfDay(firstStatTime) != DateUtil.getStartOfDay(lastUpdate))
			{
				final CdrRecord[] dispStats = new CdrRecord[]
					{
					this.spentOutFirstStat,
					this.spentOutSecondStat,
					this.spentOutThirdStat,
					this.homeFirstStat,
					this.homeSecondStat,
					this.homeThirdStat,
					this.workFirstStat,
					this.workSecondStat,
					this.workThirdStat,
					this.roamingFirstStat,
					this.roamingSecondStat,
					this.roamingThirdStat,
					this.spentOutFirstAltStat,
					this.spentOutSecondAltStat,
					this.spentOutThirdAltStat,
					this.homeFirstAltStat,
					this.homeSecondAltStat,
					this.homeThirdAltStat,
					this.workFirstAltStat,
					this.workSecondAltStat,
					this.workThirdAltStat,
					this.roamingFirstAltStat,
					this.roamingSecondAltStat,
					this.roamingThirdAltStat
					};
				// The finished day's records are stored before the new batch, so the two are written
				// separately.
				Monitor.getStorage().saveCdr(dispStats);
				Monitor.getStorage().saveCdr(stats);
				// merge stats with "pending" ones
				mergePendingStats(stats);
				restoreState();
				Monitor.getService().flushServiceStats();
				return(dropped);
			}

			// lastUpdate takes the first record's time, not the latest one. On older SDKs the next
			// window therefore starts just after this record.
			lastUpdate = firstStatTime;
			for (final CdrRecord stat : stats)
			{
				final int cdr = stat.type;
				final int lat = stat.direction;
				final long val = stat.value;
				// Direction 1 records feed the duration fields and direction 0 records feed the
				// count fields. Within each group, first, second and third records go to SpentOut,
				// Home and Work. Records with any other direction are ignored. The compound +=
				// narrows the long value to int without an error.
				if (1 == lat)
				{
					if (cdr == SPENT_OUT_COUNT)
					{
						durationSpentOut += val;
						spentOutFirstStat.value += val;
					}
					else if (SPENT_OUT_DURATION == cdr)
					{
						durationHome += val;
						spentOutSecondStat.value += val;
					}
					else if (SPENT_OUT_FAILED == cdr)
					{
						durationWork += val;
						spentOutThirdStat.value += val;
					}
					else if (HOME_COUNT == cdr)
					{
						durationSpentOut += val;
						homeFirstStat.value += val;
					}
					else if (HOME_DURATION == cdr)
					{
						durationHome += val;
						homeSecondStat.value += val;
					}
					else if (HOME_FAILED == cdr)
					{
						durationWork += val;
						homeThirdStat.value += val;
					}
					else if (WORK_COUNT == cdr)
					{
						durationSpentOut += val;
						workFirstStat.value += val;
					}
					else if (WORK_DURATION == cdr)
					{
						durationHome += val;
						workSecondStat.value += val;
					}
					else if (WORK_FAILED == cdr)
					{
						durationWork += val;
						workThirdStat.value += val;
					}
					else if (ROAMING_COUNT == cdr)
					{
						durationSpentOut += val;
						roamingFirstStat.value += val;
					}
					else if (ROAMING_DURATION == cdr)
					{
						durationHome += val;
						roamingSecondStat.value += val;
					}
					else if (ROAMING_FAILED == cdr)
					{
						durationWork += val;
						roamingThirdStat.value += val;
					}
				}
				else if (lat == 0)
				{
					if (cdr == SPENT_OUT_COUNT)
					{
						countSpentOut += val;
						spentOutFirstAltStat.value += val;
					}
					else if (SPENT_OUT_DURATION == cdr)
					{
						countHome += val;
						spentOutSecondAltStat.value += val;
					}
					else if (SPENT_OUT_FAILED == cdr)
					{
						countWork += val;
						spentOutThirdAltStat.value += val;
					}
					else if (HOME_COUNT == cdr)
					{
						countSpentOut += val;
						homeFirstAltStat.value += val;
					}
					else if (HOME_DURATION == cdr)
					{
						countHome += val;
						homeSecondAltStat.value += val;
					}
					else if (HOME_FAILED == cdr)
					{
						countWork += val;
						homeThirdAltStat.value += val;
					}
					else if (WORK_COUNT == cdr)
					{
						countSpentOut += val;
						workFirstAltStat.value += val;
					}
					else if (WORK_DURATION == cdr)
					{
						countHome += val;
						workSecondAltStat.value += val;
					}
					else if (WORK_FAILED == cdr)
					{
						countWork += val;
						workThirdAltStat.value += val;
					}
					else if (ROAMING_COUNT == cdr)
					{
						countSpentOut += val;
						roamingFirstAltStat.value += val;
					}
					else if (ROAMING_DURATION == cdr)
					{
						countHome += val;
						roamingSecondAltStat.value += val;
					}
					else if (ROAMING_FAILED == cdr)
					{
						countWork += val;
						roamingThirdAltStat.value += val;
					}
				}
			}
			final CdrRecord[] dispStats = new CdrRecord[]
				{
				this.spentOutFirstStat,
				this.spentOutSecondStat,
				this.spentOutThirdStat,
				this.homeFirstStat,
				this.homeSecondStat,
				this.homeThirdStat,
				this.workFirstStat,
				this.workSecondStat,
				this.workThirdStat,
				this.roamingFirstStat,
				this.roamingSecondStat,
				this.roamingThirdStat,
				this.spentOutFirstAltStat,
				this.spentOutSecondAltStat,
				this.spentOutThirdAltStat,
				this.homeFirstAltStat,
				this.homeSecondAltStat,
				this.homeThirdAltStat,
				this.workFirstAltStat,
				this.workSecondAltStat,
				this.workThirdAltStat,
				this.roamingFirstAltStat,
				this.roamingSecondAltStat,
				this.roamingThirdAltStat
				};
			// All 24 records are stored on every pass, including zero ones. The merge below skips
			// the zero ones.
			Monitor.getStorage().saveCdr(dispStats);
			// merge stats with "pending" ones
			mergePendingStats(dispStats);
			Monitor.getService().flushServiceStats();
		}
		// Feedback is triggered only on the older SDK path when no SPENT_OUT_FAILED record was
		// counted, which includes an empty batch.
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
		final long startTime = call.getStartTime();
		final long duration = call.getDuration();
		final int type = call.getType();

		final ArrayList<CdrRecord> result = new ArrayList<CdrRecord>();

		CdrRecord spentOutFirstStat = null;
		CdrRecord spentOutSecondStat = null;
		CdrRecord spentOutThirdStat = null;
		CdrRecord homeFirstStat = null;
		CdrRecord homeSecondStat = null;
		CdrRecord homeThirdStat = null;
		CdrRecord workFirstStat = null;
		CdrRecord workSecondStat = null;
		CdrRecord workThirdStat = null;
		CdrRecord roamingFirstStat = null;
		CdrRecord roamingSecondStat = null;
		CdrRecord roamingThirdStat = null;

		try
		{
			if (place == LocationType.SPENT_OUT)
			{
				if (type == 1)
				{
					spentOutFirstStat = new CdrRecord(SPENT_OUT_COUNT, 1);
					spentOutFirstStat.value += 1;

					spentOutSecondStat = new CdrRecord(SPENT_OUT_DURATION, 1);
					// The cast to int truncates durations above Integer.MAX_VALUE.
					spentOutSecondStat.value = (int) duration;
				}
				else if (type == 2)
				{
					spentOutFirstStat = new CdrRecord(SPENT_OUT_COUNT, 0);
					spentOutFirstStat.value += 1;

					spentOutSecondStat = new CdrRecord(SPENT_OUT_DURATION, 0);
					spentOutSecondStat.value = (int) duration;
				}
				else if (type == 3)
				{
					spentOutThirdStat = new CdrRecord(SPENT_OUT_FAILED, 1);
					spentOutThirdStat.value += 1;
				}
				// The failed record never receives startTime here. It passes the filter below only
				// if its constructed timestamp is already positive.
				if (spentOutFirstStat != null)
				{
					spentOutFirstStat.timestamp = startTime;
				}
				if (spentOutSecondStat != null)
				{
					spentOutSecondStat.timestamp = startTime;
				}
				if (spentOutFirstStat != null)
				{
					result.add(spentOutFirstStat);
				}
				if (spentOutSecondStat != null)
				{
					result.add(spentOutSecondStat);
				}
				if (spentOutThirdStat != null)
				{
					result.add(spentOutThirdStat);
				}
			}
			else if (place == LocationType.HOME)
			{
				if (type == 1)
				{
					homeFirstStat = new CdrRecord(HOME_COUNT, 1);
					homeFirstStat.value += 1;

					homeSecondStat = new CdrRecord(HOME_DURATION, 1);
					homeSecondStat.value = (int) duration;
				}
				else if (type == 2)
				{
					homeFirstStat = new CdrRecord(HOME_COUNT, 0);
					homeFirstStat.value += 1;

					homeSecondStat = new CdrRecord(HOME_DURATION, 0);
					homeSecondStat.value = (int) duration;
				}
				else if (type == 3)
				{
					homeThirdStat = new CdrRecord(HOME_FAILED, 1);
					homeThirdStat.value += 1;
				}
				if (homeFirstStat != null)
				{
					homeFirstStat.timestamp = startTime;
				}
				if (homeSecondStat != null)
				{
					homeSecondStat.timestamp = startTime;
				}
				if (homeFirstStat != null)
				{
					result.add(homeFirstStat);
				}
				if (homeSecondStat != null)
				{
					result.add(homeSecondStat);
				}
				if (homeThirdStat != null)
				{
					result.add(homeThirdStat);
				}
			}
			else if (place == LocationType.WORK)
			{
				if (type == 1)
				{
					workFirstStat = new CdrRecord(WORK_COUNT, 1);
					workFirstStat.value += 1;

					workSecondStat = new CdrRecord(WORK_DURATION, 1);
					workSecondStat.value = (int) duration;
				}
				else if (type == 2)
				{
					workFirstStat = new CdrRecord(WORK_COUNT, 0);
					workFirstStat.value += 1;

					workSecondStat = new CdrRecord(WORK_DURATION, 0);
					workSecondStat.value = (int) duration;
				}
				else if (type == 3)
				{
					workThirdStat = new CdrRecord(WORK_FAILED, 1);
					workThirdStat.value += 1;
				}
				if (workFirstStat != null)
				{
					workFirstStat.timestamp = startTime;
				}
				if (workSecondStat != null)
				{
					workSecondStat.timestamp = startTime;
				}
				if (workFirstStat != null)
				{
					result.add(workFirstStat);
				}
				if (workSecondStat != null)
				{
					result.add(workSecondStat);
				}
				if (workThirdStat != null)
				{
					result.add(workThirdStat);
				}
			}
			else if (place == LocationType.ROAMING)
			{
				if (type == 1)
				{
					roamingFirstStat = new CdrRecord(ROAMING_COUNT, 1);
					roamingFirstStat.value += 1;

					roamingSecondStat = new CdrRecord(ROAMING_DURATION, 1);
					roamingSecondStat.value = (int) duration;
				}
				else if (type == 2)
				{
					roamingFirstStat = new CdrRecord(ROAMING_COUNT, 0);
					roamingFirstStat.value += 1;

					roamingSecondStat = new CdrRecord(ROAMING_DURATION, 0);
					roamingSecondStat.value = (int) duration;
				}
				else if (type == 3)
				{
					roamingThirdStat = new CdrRecord(ROAMING_FAILED, 1);
					roamingThirdStat.value += 1;
				}
				if (roamingFirstStat != null)
				{
					roamingFirstStat.timestamp = startTime;
				}
				if (roamingSecondStat != null)
				{
					roamingSecondStat.timestamp = startTime;
				}
				if (roamingFirstStat != null)
				{
					result.add(roamingFirstStat);
				}
				if (roamingSecondStat != null)
				{
					result.add(roamingSecondStat);
				}
				if (roamingThirdStat != null)
				{
					result.add(roamingThirdStat);
				}
			}
		}
		catch (final Exception e)
		{
			// Do nothing
		}
		// Drops records with a zero value or a non-positive timestamp. Records built from a call
		// with zero duration therefore disappear.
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
	 * Builds per-day records for calls that started strictly between start and end; calls at
	 * exactly start or end are excluded. An empty call array gives an empty array, never null.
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

		CdrRecord spentOutFirstStat = new CdrRecord(SPENT_OUT_COUNT, 1);
		CdrRecord spentOutSecondStat = new CdrRecord(SPENT_OUT_DURATION, 1);
		CdrRecord spentOutThirdStat = new CdrRecord(SPENT_OUT_FAILED, 1);
		CdrRecord homeFirstStat = new CdrRecord(HOME_COUNT, 1);
		CdrRecord homeSecondStat = new CdrRecord(HOME_DURATION, 1);
		CdrRecord homeThirdStat = new CdrRecord(HOME_FAILED, 1);
		CdrRecord workFirstStat = new CdrRecord(WORK_COUNT, 1);
		CdrRecord workSecondStat = new CdrRecord(WORK_DURATION, 1);
		CdrRecord workThirdStat = new CdrRecord(WORK_FAILED, 1);
		CdrRecord roamingFirstStat = new CdrRecord(ROAMING_COUNT, 1);
		CdrRecord roamingSecondStat = new CdrRecord(ROAMING_DURATION, 1);
		CdrRecord roamingThirdStat = new CdrRecord(ROAMING_FAILED, 1);

		CdrRecord spentOutFirstAltStat = new CdrRecord(SPENT_OUT_COUNT, 0);
		CdrRecord spentOutSecondAltStat = new CdrRecord(SPENT_OUT_DURATION, 0);
		CdrRecord spentOutThirdAltStat = new CdrRecord(SPENT_OUT_FAILED, 0);
		CdrRecord homeFirstAltStat = new CdrRecord(HOME_COUNT, 0);
		CdrRecord homeSecondAltStat = new CdrRecord(HOME_DURATION, 0);
		CdrRecord homeThirdAltStat = new CdrRecord(HOME_FAILED, 0);
		CdrRecord workFirstAltStat = new CdrRecord(WORK_COUNT, 0);
		CdrRecord workSecondAltStat = new CdrRecord(WORK_DURATION, 0);
		CdrRecord workThirdAltStat = new CdrRecord(WORK_FAILED, 0);
		CdrRecord roamingFirstAltStat = new CdrRecord(ROAMING_COUNT, 0);
		CdrRecord roamingSecondAltStat = new CdrRecord(ROAMING_DURATION, 0);
		CdrRecord roamingThirdAltStat = new CdrRecord(ROAMING_FAILED, 0);

		// This first set is never filled. The first call in the window always differs from
		// currentDayStart 0 and gets a fresh set, so this set is removed by the final filter.
		tmp.add(spentOutFirstStat);
		tmp.add(spentOutSecondStat);
		tmp.add(spentOutThirdStat);
		tmp.add(homeFirstStat);
		tmp.add(homeSecondStat);
		tmp.add(homeThirdStat);
		tmp.add(workFirstStat);
		tmp.add(workSecondStat);
		tmp.add(workThirdStat);
		tmp.add(roamingFirstStat);
		tmp.add(roamingSecondStat);
		tmp.add(roamingThirdStat);
		tmp.add(spentOutFirstAltStat);
		tmp.add(spentOutSecondAltStat);
		tmp.add(spentOutThirdAltStat);
		tmp.add(homeFirstAltStat);
		tmp.add(homeSecondAltStat);
		tmp.add(homeThirdAltStat);
		tmp.add(workFirstAltStat);
		tmp.add(workSecondAltStat);
		tmp.add(workThirdAltStat);
		tmp.add(roamingFirstAltStat);
		tmp.add(roamingSecondAltStat);
		tmp.add(roamingThirdAltStat);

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
				// A fresh set of 24 records is added whenever the day changes from the previous
				// call in the window. If calls arrive out of order, one day can end up with
				// several sets.
				if (currentDayStart != dayStart)
				{
					currentDayStart = dayStart;

					spentOutFirstStat = new CdrRecord(SPENT_OUT_COUNT, 1);
					spentOutSecondStat = new CdrRecord(SPENT_OUT_DURATION, 1);
					spentOutThirdStat = new CdrRecord(SPENT_OUT_FAILED, 1);
					homeFirstStat = new CdrRecord(HOME_COUNT, 1);
					homeSecondStat = new CdrRecord(HOME_DURATION, 1);
					homeThirdStat = new CdrRecord(HOME_FAILED, 1);
					workFirstStat = new CdrRecord(WORK_COUNT, 1);
					workSecondStat = new CdrRecord(WORK_DURATION, 1);
					workThirdStat = new CdrRecord(WORK_FAILED, 1);
					roamingFirstStat = new CdrRecord(ROAMING_COUNT, 1);
					roamingSecondStat = new CdrRecord(ROAMING_DURATION, 1);
					roamingThirdStat = new CdrRecord(ROAMING_FAILED, 1);

					spentOutFirstAltStat = new CdrRecord(SPENT_OUT_COUNT, 0);
					spentOutSecondAltStat = new CdrRecord(SPENT_OUT_DURATION, 0);
					spentOutThirdAltStat = new CdrRecord(SPENT_OUT_FAILED, 0);
					homeFirstAltStat = new CdrRecord(HOME_COUNT, 0);
					homeSecondAltStat = new CdrRecord(HOME_DURATION, 0);
					homeThirdAltStat = new CdrRecord(HOME_FAILED, 0);
					workFirstAltStat = new CdrRecord(WORK_COUNT, 0);
					workSecondAltStat = new CdrRecord(WORK_DURATION, 0);
					workThirdAltStat = new CdrRecord(WORK_FAILED, 0);
					roamingFirstAltStat = new CdrRecord(ROAMING_COUNT, 0);
					roamingSecondAltStat = new CdrRecord(ROAMING_DURATION, 0);
					roamingThirdAltStat = new CdrRecord(ROAMING_FAILED, 0);

					tmp.add(spentOutFirstStat);
					tmp.add(spentOutSecondStat);
					tmp.add(spentOutThirdStat);
					tmp.add(homeFirstStat);
					tmp.add(homeSecondStat);
					tmp.add(homeThirdStat);
					tmp.add(workFirstStat);
					tmp.add(workSecondStat);
					tmp.add(workThirdStat);
					tmp.add(roamingFirstStat);
					tmp.add(roamingSecondStat);
					tmp.add(roamingThirdStat);
					tmp.add(spentOutFirstAltStat);
					tmp.add(spentOutSecondAltStat);
					tmp.add(spentOutThirdAltStat);
					tmp.add(homeFirstAltStat);
					tmp.add(homeSecondAltStat);
					tmp.add(homeThirdAltStat);
					tmp.add(workFirstAltStat);
					tmp.add(workSecondAltStat);
					tmp.add(workThirdAltStat);
					tmp.add(roamingFirstAltStat);
					tmp.add(roamingSecondAltStat);
					tmp.add(roamingThirdAltStat);
				}

				boolean isOverNetwork = false;
				final int talkSeconds = cdr.talkSeconds;
				// Keeps bits 8 to 11 of state. The values 0x200, 0x300 and 1024 (0x400) mark the
				// call for the third record.
				final int dm = cdr.state & 0xF00;
				if ((dm == 0x200) || (dm == 0x300) || (dm == 1024))
				{
					isOverNetwork = true;
				}

				// The ringing check comes before the connected check, so a record reporting both
				// is counted with direction 1 only. Calls with no talk time, or at any other
				// place, add nothing. The second record sums talkSeconds, and all three
				// records take the latest call's start time.
				if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.SPENT_OUT))
				{
					spentOutFirstStat.value += 1;
					spentOutSecondStat.value += talkSeconds;
					if (isOverNetwork)
					{
						spentOutThirdStat.value += 1;
					}
					spentOutFirstStat.timestamp = startTime;
					spentOutSecondStat.timestamp = startTime;
					spentOutThirdStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.SPENT_OUT))
				{
					spentOutFirstAltStat.value += 1;
					spentOutSecondAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						spentOutThirdAltStat.value += 1;
					}
					spentOutFirstAltStat.timestamp = startTime;
					spentOutSecondAltStat.timestamp = startTime;
					spentOutThirdAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.HOME))
				{
					homeFirstStat.value += 1;
					homeSecondStat.value += talkSeconds;
					if (isOverNetwork)
					{
						homeThirdStat.value += 1;
					}
					homeFirstStat.timestamp = startTime;
					homeSecondStat.timestamp = startTime;
					homeThirdStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.HOME))
				{
					homeFirstAltStat.value += 1;
					homeSecondAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						homeThirdAltStat.value += 1;
					}
					homeFirstAltStat.timestamp = startTime;
					homeSecondAltStat.timestamp = startTime;
					homeThirdAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.WORK))
				{
					workFirstStat.value += 1;
					workSecondStat.value += talkSeconds;
					if (isOverNetwork)
					{
						workThirdStat.value += 1;
					}
					workFirstStat.timestamp = startTime;
					workSecondStat.timestamp = startTime;
					workThirdStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.WORK))
				{
					workFirstAltStat.value += 1;
					workSecondAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						workThirdAltStat.value += 1;
					}
					workFirstAltStat.timestamp = startTime;
					workSecondAltStat.timestamp = startTime;
					workThirdAltStat.timestamp = startTime;
				}
				else if (cdr.isRinging() && (talkSeconds > 0) && (cdr.place == LocationType.ROAMING))
				{
					roamingFirstStat.value += 1;
					roamingSecondStat.value += talkSeconds;
					if (isOverNetwork)
					{
						roamingThirdStat.value += 1;
					}
					roamingFirstStat.timestamp = startTime;
					roamingSecondStat.timestamp = startTime;
					roamingThirdStat.timestamp = startTime;
				}
				else if (cdr.isConnected() && (talkSeconds > 0) && (cdr.place == LocationType.ROAMING))
				{
					roamingFirstAltStat.value += 1;
					roamingSecondAltStat.value += talkSeconds;
					if (isOverNetwork)
					{
						roamingThirdAltStat.value += 1;
					}
					roamingFirstAltStat.timestamp = startTime;
					roamingSecondAltStat.timestamp = startTime;
					roamingThirdAltStat.timestamp = startTime;
				}
			}
		}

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
		// When every record was filtered out, the preset empty array is returned.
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
	 * Returns null, not an empty array, when nothing is pending. The array is a new one, but its
	 * elements are the pending records themselves.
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
							add = ((item.timestamp != c.timestamp) || (item.type != c.type) || (item.direction != c.direction));
							if (!add)
							{
								item.value = c.value;
								break;
							}// stat already in confirmation list
						}
						if (add)
						{// no such stat record in confirmation list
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
			// An exception stops the merge there; records added before it stay in the list.
			Monitor.logException(e);
		}
	}
}
