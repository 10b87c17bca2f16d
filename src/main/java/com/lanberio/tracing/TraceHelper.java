/*
 * Loads traffic data off the UI thread for display. loadAppData builds a per-application list for
 * a time range from the per-uid traces. loadTotalTraffic builds one TrafficSample per day from the
 * daily history and location traffic. Each starts an AsyncTask whose doInBackground collects the
 * list and whose onPostExecute hands it to the listener on the UI thread, then returns an
 * AsyncDataRequest wrapping the task. The static helpers pick a counter set from a sample and a
 * single value from that set, and sumTraffic folds daily samples into one sample for a range.
 */
package com.lanberio.tracing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.tm.limits.Limit.CounterType;
import com.tm.limits.DataLimitLevel;
import com.tm.location.LocationTraffic;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.util.AsyncDataRequest;
import com.tm.util.DayBuckets;
import com.tm.util.RODataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TraceHelper
{

	private final static String TAG = new StringBuilder("RO.").append(TraceHelper.class.getSimpleName()).toString();

	public interface TotalTrafficRequestStateListener
	{
		void onTotalTraffic(List<TrafficSample> trafficSamples);
	}

	public interface AppDataRequestStateListener
	{
		void onAppData(List<AppTraffic> data);
	}

	/**
	 * synchronized only covers creating and starting the task; the collection runs later on a
	 * background thread, so the work of two calls can overlap.
	 */
	public synchronized RODataRequest loadAppData(final AppDataRequestStateListener listener, final long start, final long end)
	{

		AsyncTask<Object, Void, List<AppTraffic>> pushTask = new AsyncTask<Object, Void, List<AppTraffic>>()
		{
			AppDataRequestStateListener taskListener = listener;
			long taskStart = start;
			long taskEnd = end;

			/**
			 * Runs on the UI thread before {@link #doInBackground}.
			 * 
			 * @see #onPostExecute
			 * @see #doInBackground
			 */
			@Override
			protected final void onPreExecute()
			{
				super.onPreExecute();
			}

			/**
			 * Builds a "System Traffic" sample from the absolute difference between the total
			 * record (uid 1) and the sum of all other records.
			 * 
			 * @param known
			 *            the application samples collected so far.
			 * @return the "System Traffic" sample, or null if there is no total record.
			 */
			private AppTraffic buildSystemTraffic(List<AppTraffic> known)
			{
				long sumRx = 0;
				long sumTx = 0;
				long sumWifiRx = 0;
				long sumWifiTx = 0;

				AppTraffic totalSystemSample = null;
				AppTraffic known_total = null;

				if (!known.isEmpty())
				{
					for (AppTraffic sample : known)
					{
						// The uid 1 record is held aside as the total, with the last one winning
						// if several appear; every other record is added to the sums.
						if (sample.getUid() == 1)
						{
							known_total = sample;
						}
						else
						{
							sumRx += sample.getMobileRx();
							sumTx += sample.getMobileTx();
							sumWifiRx += sample.getWifiRx();
							sumWifiTx += sample.getWifiTx();
						}
					}
				}

				if (known_total != null)
				{
					AppInfo appInfo = new AppInfo("System Traffic");
					totalSystemSample = new AppTraffic(6, false, appInfo);
					// Example: total mobileRx 1000 with the others summing to 700 gives 300;
					// because of Math.abs, others summing to 1200 would give 200 as well.
					totalSystemSample.addMobileRx(Math.abs(known_total.getMobileRx() - sumRx));
					totalSystemSample.addMobileTx(Math.abs(known_total.getMobileTx() - sumTx));
					totalSystemSample.addWifiRx(Math.abs(known_total.getWifiRx() - sumWifiRx));
					totalSystemSample.addWifiTx(Math.abs(known_total.getWifiTx() - sumWifiTx));
				}

				return totalSystemSample;
			}

			@Override
			protected final void onPostExecute(java.util.List<AppTraffic> result)
			{
				super.onPostExecute(result);
				if (taskListener != null)
				{
					taskListener.onAppData(result);
				}
			}

			protected final java.util.List<AppTraffic> doInBackground(Object[] args)
			{
				// When the monitoring core is missing, the result is an empty list, and the
				// listener still receives it.
				final List<AppTraffic> buffer = new ArrayList<AppTraffic>();

				Context context = Monitor.getContext();
				MonitoringCore am = Monitor.getCore();
				if (am != null)
				{
					/**
					 * Collect mobile data usage.
					 */
					TrafficStats2 session = new TrafficStats2();

					DailyTrafficHistory totalTraffic = Monitor.getInstance().getDailyHistory();
					if (totalTraffic != null)
					{
						totalTraffic.recordTodayAndYesterday();
						session = totalTraffic.getTrafficBetween(taskStart, taskEnd);
					}

					/**
					 * Append the traffic information for each application.
					 */
					List<UidTraffic> apps = am.getTrace().getTraces();
					if (!apps.isEmpty())
					{
						for (UidTraffic record : apps)
						{
							AppTraffic trace = record.getReportBetween(taskStart, taskEnd, context);

							// Record 1 holds the total, record 2 is left out
							if (record.getUid() == 1)
							{
								long totalTrafficTotal = trace.getMobileTotal() + trace.getWifiTotal();
								long totalTrafficSession = session.mobileRx + session.mobileTx + session.wifiRx
										+ session.wifiTx;
								// The larger total wins. If the daily history for the range (rx
								// plus tx on both networks) exceeds the uid 1 report, a copy with
								// the same uid, system flag and AppInfo is filled from the session
								// counters. Example: report 800 bytes and session 1000 bytes gives
								// the session values.
								if (totalTrafficSession > totalTrafficTotal)
								{
									AppTraffic totalTrafficSample = new AppTraffic(trace.getUid(), trace.isSystem(),
											trace.getAppInfo());
									totalTrafficSample.addMobileRx(session.mobileRx);
									totalTrafficSample.addMobileTx(session.mobileTx);
									totalTrafficSample.addWifiRx(session.wifiRx);
									totalTrafficSample.addWifiTx(session.wifiTx);
									buffer.add(totalTrafficSample);
								}
								else
								{
									buffer.add(trace);
								}
							}
							else if (record.getUid() != 2)
							{
								buffer.add(trace);
							}
						}
					}
					// Runs after the loop so the system sample is derived from the final buffer,
					// including a replaced uid 1 entry; nothing is added when no uid 1 record
					// exists.
					AppTraffic systemSample = buildSystemTraffic(buffer);
					if (systemSample != null)
					{
						buffer.add(systemSample);
					}
				}
				return buffer;
			}
		};

		// executeOnExecutor exists only from API level 11, so level 11 and below use execute();
		// above it, the thread pool executor lets tasks run concurrently.
		if (Build.VERSION.SDK_INT <= 11)
		{
			pushTask.execute();
		}
		else
		{
			pushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// The handle refers to the running task; the data itself arrives only through the
		// listener.
		return new AsyncDataRequest(pushTask);
	}

	/**
	 * Traffic for one period. timestamp is the day key, or the first matched day in sumTraffic;
	 * lastTimestamp is the last matched day; delta holds total minus roaming. Being an inner
	 * class, each instance belongs to a TraceHelper.
	 */
	public final class TrafficSample
	{
		long timestamp = 0;
		long lastTimestamp = 0;
		long sampleCount = 1;
		TrafficStats2 total = new TrafficStats2();
		TrafficStats2 roaming = new TrafficStats2();
		TrafficStats2 delta = new TrafficStats2();
		TrafficStats2 work = new TrafficStats2();
		TrafficStats2 home = new TrafficStats2();
		TrafficStats2 spentOut = new TrafficStats2();
	}

	public synchronized RODataRequest loadTotalTraffic(final TotalTrafficRequestStateListener listener,
			final long start, final long end)
	{
		AsyncTask<Object, Void, List<TrafficSample>> task = new AsyncTask<Object, Void, List<TrafficSample>>()
		{
			TotalTrafficRequestStateListener taskListener = listener;
			long taskStart = start;
			long taskEnd = end;

			/**
			 * Runs on the UI thread before {@link #doInBackground}.
			 * 
			 * @see #onPostExecute
			 * @see #doInBackground
			 */
			@Override
			protected final void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected final void onPostExecute(java.util.List<TrafficSample> result)
			{
				super.onPostExecute(result);
				if (taskListener != null)
				{
					taskListener.onTotalTraffic(result);
				}
			}

			protected final java.util.List<TrafficSample> doInBackground(Object[] args)
			{
				final List<TrafficSample> buffer = new ArrayList<TrafficSample>();
				/**
				 * Collect mobile data usage.
				 */
				if ((Monitor.getCore()) != null)
				{
					Monitor.getInstance().isDeviceRooted();
					DailyTrafficHistory totalTraffic = Monitor.getInstance().getDailyHistory();
					if (totalTraffic != null)
					{
						totalTraffic.recordTodayAndYesterday();

						// Each day key becomes one TrafficSample, and TreeMap iteration yields
						// them in ascending key order.
						TreeMap<Long, TrafficStats2> sumByDays = DayBuckets.groupByDay(
								totalTraffic.dailyTraffic, taskStart, taskEnd);
						TreeMap<Long, TrafficStats2> roamingByDays = null;
						TreeMap<Long, TrafficStats2> workByDays = null;
						TreeMap<Long, TrafficStats2> homeByDays = null;
						TreeMap<Long, TrafficStats2> spentOutByDays = null;
						// Without location traffic, the four per-location maps stay null and each
						// sample keeps its freshly created roaming, work, home and spent-out sets.
						LocationTraffic lt = Monitor.getInstance().getLocationTraffic();
						if (lt != null)
						{
							roamingByDays = lt.getTraffic(LocationTraffic.LocationType.ROAMING, taskStart, taskEnd);
							workByDays = lt.getTraffic(LocationTraffic.LocationType.WORK, taskStart, taskEnd);
							homeByDays = lt.getTraffic(LocationTraffic.LocationType.HOME, taskStart, taskEnd);
							spentOutByDays = lt.getTraffic(LocationTraffic.LocationType.SPENT_OUT, taskStart, taskEnd);
						}

						for (Map.Entry<Long, TrafficStats2> day : sumByDays.entrySet())
						{
							TrafficSample d = new TrafficSample();
							d.timestamp = day.getKey();
							d.total = day.getValue();

							if (roamingByDays != null)
							{
								d.roaming = roamingByDays.get(d.timestamp);
							}
							if (workByDays != null)
							{
								d.work = workByDays.get(d.timestamp);
							}
							if (homeByDays != null)
							{
								d.home = homeByDays.get(d.timestamp);
							}
							if (spentOutByDays != null)
							{
								d.spentOut = spentOutByDays.get(d.timestamp);
							}

							// delta = total - roaming
							d.delta.copyFrom(d.total);
							// copyFrom first overwrites delta with total, so the subtractions
							// start from the day's total; with total mobileRx 500 and roaming 120,
							// delta mobileRx ends at 380.
							TrafficStats2 roaming = d.roaming;
							d.delta.mobileRx -= roaming.mobileRx;
							d.delta.mobileTx -= roaming.mobileTx;
							d.delta.wifiRx -= roaming.wifiRx;
							d.delta.wifiTx -= roaming.wifiTx;
							buffer.add(d);
						}
					}
				}
				return buffer;
			}
		};
		if (Build.VERSION.SDK_INT <= 11)
		{
			task.execute();
		}
		else
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return new AsyncDataRequest(task);
	}

	/**
	 * Maps a counter type to one of the sample's own sets, not a copy, so changing the result
	 * changes the sample. NON_ROAMING gives delta, and any type not listed falls back to total.
	 * The freshly created result is replaced in every branch.
	 */
	public static TrafficStats2 getTrafficByType(TrafficSample sample, int type)
	{
		TrafficStats2 result = new TrafficStats2();
		switch (type)
		{
		case CounterType.TOTAL:
			result = sample.total;
			break;
		case CounterType.NON_ROAMING:
			result = sample.delta;
			break;
		case CounterType.ROAMING:
			result = sample.roaming;
			break;
		case CounterType.HOME:
			result = sample.home;
			break;
		case CounterType.WORK:
			result = sample.work;
			break;
		default:
			result = sample.total;
		}
		return result;
	}

	/**
	 * limitType RX or TX selects one direction and any other value sums both; a direction equal to
	 * MOBILE reads the mobile counters and any other value the wifi ones. Example: a type other
	 * than RX or TX with wifi rx 300 and tx 200 gives 500.
	 */
	public static long getTrafficValue(TrafficStats2 traffic, int limitType, int direction)
	{
		long result = 0;
		if (limitType == DataLimitLevel.LimitType.RX)
		{
			result = direction == DataLimitLevel.Network.MOBILE ? traffic.mobileRx : traffic.wifiRx;
		}
		else if (limitType == DataLimitLevel.LimitType.TX)
		{
			result = direction == DataLimitLevel.Network.MOBILE ? traffic.mobileTx : traffic.wifiTx;
		}
		else
		{
			result = direction == DataLimitLevel.Network.MOBILE ? (traffic.mobileRx + traffic.mobileTx)
					: (traffic.wifiRx + traffic.wifiTx);
		}
		return result;
	}

	/**
	 * Summing up traffic counters for a given time period.
	 * 
	 * @param sourceSamples
	 *            - source time series
	 * @param startTime
	 *            - start time for sampling {@link System#currentTimeMillis()}
	 * @param endTime
	 *            - end time for sampling {@link System#currentTimeMillis()}
	 * @return summary sample for time period
	 */
	public final TrafficSample sumTraffic(List<TrafficSample> sourceSamples, long startTime, long endTime)
	{
		// Samples match by timestamp with both bounds inclusive. timestamp keeps the first match
		// in list order and lastTimestamp the last, so they span the range only when the list is
		// sorted by time. A null or empty list yields a fresh sample.
		TrafficSample result = new TrafficSample();
		if (sourceSamples != null)
		{
			for (TrafficSample ms : sourceSamples)
			{
				if (ms.timestamp >= startTime && ms.timestamp <= endTime)
				{
					result.total.add(ms.total);
					result.roaming.add(ms.roaming);
					result.delta.add(ms.delta);
					result.work.add(ms.work);
					result.home.add(ms.home);
					result.spentOut.add(ms.spentOut);

					// 0 means no match yet; a matched sample whose own timestamp is 0 leaves it
					// unset for the next match.
					if (result.timestamp == 0)
					{
						result.timestamp = ms.timestamp;
					}
					result.lastTimestamp = ms.timestamp;
					result.sampleCount++;
				}
			}
		}
		return result;
	}
}
