/*
 * Builds per-day SMS counts from the monitor's stored CDR records and offers helpers to pick and
 * combine them. requestSmsCounters runs the work in an AsyncTask. Its doInBackground pre-fills one
 * SMSStats per day from the start of startTime's day up to endTime, then folds each in-range
 * record into that day's incoming or outgoing SMSCounts. onPostExecute hands the list to the
 * listener. getStats and getValue select a direction and a counter from one SMSStats, and
 * aggregate merges several days into one.
 */
package com.tm.monitoring.sms;

import android.os.AsyncTask;
import android.os.Build;

import com.tm.limits.Limit.CounterType;
import com.tm.limits.LimitConstants;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.Monitor;
import com.tm.util.AsyncDataRequest;
import com.tm.util.DateUtil;
import com.tm.util.RODataRequest;

import java.util.ArrayList;
import java.util.List;

public final class SMSHelper {

    /**
     * One day's counts, or after aggregate a span of days: date is a start-of-day timestamp,
     * lastDate the last merged day, and days the number of days covered, which stays 1 for a
     * single day.
     */
    public final class SMSStats{
        long date = 0;
        long lastDate = 0;
        long days = 1;
        SMSCounts incoming = new SMSCounts();
        SMSCounts outgoing = new SMSCounts();
    }

    public interface SMSCounterRequestStateListener {
        void onResult(final List<SMSHelper.SMSStats> result);
    }

    public final synchronized RODataRequest requestSmsCounters(SMSCounterRequestStateListener resultListener, final long startTime, final long endTime) {
        final AsyncTask task = new AsyncTask() {
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected final Object doInBackground(final Object[] params) {
                final List data =  new ArrayList();

                // Slots start at midnight of startTime's day so every record can be matched
                // through getStartOfDay; e.g. startTime 15:00 on day D and endTime 09:00 on D+2
                // give slots D, D+1 and D+2.
                long period = DateUtil.getStartOfDay(startTime);

                while (period < endTime) {
                    final SMSStats smsStats = new SMSStats();
                    smsStats.date = DateUtil.getStartOfDay(period);
                    data.add(smsStats);
                    period += DateUtil.DAY_MILLIS;
                }

                final Monitor instance = Monitor.getInstance();

                // Without a monitor instance no records are read and the list holds only empty day
                // slots.
                final CdrRecord[] cdrRecords = (instance != null) ? instance.getCdrRecords() : null;

                final boolean hasRecords = (cdrRecords != null) && (cdrRecords.length > 0);
                if (hasRecords) {
                    for (final CdrRecord cdrRecord : cdrRecords) {
                        // Both bounds are inclusive here, unlike the day slots, which end before
                        // endTime.
                        if ((cdrRecord.timestamp < startTime) || (cdrRecord.timestamp > endTime)) {
                            continue;
                        }

                        // The list is empty only when startTime's start of day is not before
                        // endTime; a matching record then opens its own slot instead of being
                        // dropped.
                        if (data.isEmpty()) {
                            addNew(data, cdrRecord);
                        } else {
                            final SMSStats smsStats = findByDate(data, cdrRecord.timestamp);
                            if (smsStats != null) {
                                accumulate(cdrRecord, smsStats);
                            } else {
                                // A record whose day has no slot gets a new slot appended at the
                                // end.
                                addNew(data, cdrRecord);
                            }
                        }
                    }
                }
                return data;
            }

            private SMSStats findByDate(List<SMSStats> data, long timestamp) {
                final long date = DateUtil.getStartOfDay(timestamp);
                for (final SMSStats smsData : data) {
                    if (smsData.date == date) {
                        return smsData;
                    }
                }
                return null;
            }

            private void addNew(List<SMSStats> data, CdrRecord cdrRecord) {
                final SMSStats smsStats = new SMSStats();
                smsStats.date = DateUtil.getStartOfDay(cdrRecord.timestamp);
                accumulate(cdrRecord, smsStats);
                data.add(smsStats);
            }

            private void accumulate(CdrRecord cdrRecord, SMSStats smsStats) {
                // Direction 1 counts as incoming and every other value as outgoing.
                SMSCounts counts = (cdrRecord.direction == 1) ? smsStats.incoming : smsStats.outgoing;
                // Type 3 adds only to total, while 14, 15 and 16 add to home, work or roaming and
                // also to total, so total covers all four; other types are ignored. E.g. type 14
                // value 2 plus type 3 value 5 leave home 2 and total 7.
                switch (cdrRecord.type) {
                    case 3:
                        counts.total += cdrRecord.value;
                        break;
                    case 14:
                        counts.home += cdrRecord.value;
                        counts.total += cdrRecord.value;
                        break;
                    case 15:
                        counts.work += cdrRecord.value;
                        counts.total += cdrRecord.value;
                        break;
                    case 16:
                        counts.roaming += cdrRecord.value;
                        counts.total += cdrRecord.value;
                        break;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (resultListener != null) {
                    resultListener.onResult((List)result);
                }
            }
        };

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
            task.execute();
        else
            task.execute(AsyncTask.THREAD_POOL_EXECUTOR);

        return new AsyncDataRequest(task);
    }

    /**
     * Picks one counter for a limit's counter type; NON_ROAMING is derived, e.g. total 10 and
     * roaming 3 give 7, and an unknown type falls back to total.
     */
    public static long getValue(SMSCounts stats, int counterType) {
        long value;
        if (counterType == CounterType.TOTAL) {
            value =  stats.total;
        } else if (counterType == CounterType.ROAMING) {
            value = stats.roaming;
        } else if (counterType == CounterType.NON_ROAMING) {
            value = stats.total - stats.roaming;
        } else if (counterType == CounterType.HOME) {
            value = stats.home;
        } else if (counterType == CounterType.WORK) {
            value = stats.work;
        } else {
            value = stats.total;
        }
        return value;
    }

    /**
     * Any direction other than INCOMING or OUTGOING yields a new SMSCounts into which both sides
     * are added, not one of the objects held by stats.
     */
    public static SMSCounts getStats(SMSStats stats, int direction) {
        SMSCounts out = stats.outgoing;
        SMSCounts in = stats.incoming;
        if (direction == LimitConstants.Direction.INCOMING) {
            return in;
        } else if (direction == LimitConstants.Direction.OUTGOING) {
            return out;
        }
        SMSCounts both = new SMSCounts();
        both.add(out);
        both.add(in);
        return both;
    }

    /**
     * Merges the days whose date lies in [start, end], both ends inclusive; date becomes the first
     * match's date and lastDate the last match in list order. When nothing matches or data is
     * null, days and date both stay 0.
     */
    public final SMSStats aggregate(final List<SMSStats> data, final long start, final long end) {
        final SMSStats smsStats = new SMSStats();
        // Reset from the default of 1 so days equals the number of merged entries.
        smsStats.days = 0;
        if ((data != null)) {
            for (final SMSStats ds : data) {
                if ((ds.date >= start) && (ds.date <= end)) {
                    if (smsStats.date == 0) {
                        smsStats.date = ds.date;
                    }
                    smsStats.incoming.add(ds.incoming);
                    smsStats.outgoing.add(ds.outgoing);
                    smsStats.lastDate = ds.date;
                    smsStats.days++;
                }
            }
        }

        return smsStats;
    }
}
