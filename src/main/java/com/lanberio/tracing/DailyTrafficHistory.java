package com.lanberio.tracing;

import android.database.Cursor;

import com.tm.monitoring.Monitor;
import com.tm.util.DateUtil;
import com.tm.util.DayBuckets;
import com.tm.util.DefaultClock;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.TrafficDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;

/**
 * Daily traffic totals keyed by day of year. Days outside a window around today are dropped.
 */
public final class DailyTrafficHistory implements IDBSerialization {

    // Day of year => traffic stats of that day.
    TreeMap<Integer, TrafficStats2> dailyTraffic;

    // Clock used for the current time.
    private static IClock clock = new DefaultClock();

    // Source of the per-day traffic stats.
    private final TrafficTracer tracer;

    // Calendar used for day calculations.
    private final Calendar calendar;

    // Snapshot of the daily traffic, written on save.
    private TreeMap<Integer, TrafficStats2> backup;

    public static int monthPeriodId = 9;

    public DailyTrafficHistory(TrafficTracer tracer) {
        dailyTraffic = new TreeMap<>();

        backup = null;
        calendar = new GregorianCalendar();

        this.tracer = tracer;
    }

    // Stores the totals of today and yesterday.
    public void recordTodayAndYesterday() {
        // putDay moves the shared calendar, so it is reset from the clock before stepping back to
        // yesterday.
        calendar.setTimeInMillis(clock.currentTimeMillis());
        TrafficStats2 currentDayStats = tracer.getTotalStats(calendar);
        // Keys are DAY_OF_YEAR values (1 to 366), so the same day in different years shares a key.
        // The kept window stops those entries from colliding.
        putDay(calendar.get(Calendar.DAY_OF_YEAR), currentDayStats.mobileRx, currentDayStats.mobileTx, currentDayStats.wifiRx, currentDayStats.wifiTx);

        calendar.setTimeInMillis(clock.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        currentDayStats = tracer.getTotalStats(calendar);
        putDay(calendar.get(Calendar.DAY_OF_YEAR), currentDayStats.mobileRx, currentDayStats.mobileTx, currentDayStats.wifiRx, currentDayStats.wifiTx);
    }

    public TrafficStats2 getTrafficBetween(long startTime, long endTime) {
        TrafficStats2 periodRows = new TrafficStats2();
        Set<Integer> keys = DayBuckets.getDayKeys(dailyTraffic, startTime, endTime, calendar);
        if (keys != null) {
            for (Integer key : keys) {
                periodRows.add(dailyTraffic.get(key));
            }
        }

        return periodRows;
    }

    @Deprecated
    public Hashtable<String, Hashtable<String, Object>> getChartData(int period) {
        Hashtable<String, Hashtable<String, Object>> chartData = new Hashtable<>();

        long tsPeriodStart = 0;
        int periodDays = 0;

        // Any other period leaves periodDays at 0, so both series get empty arrays.
        if (period == monthPeriodId) {
            // go back a month (30 days), which results in 31 values
            tsPeriodStart = System.currentTimeMillis() - (30L * DateUtil.DAY_MILLIS);
            periodDays = 31;
        }

        // start of day always, ensuring the start day is included
        tsPeriodStart = DateUtil.getStartOfDay(tsPeriodStart);

        long[][] valueRX = new long[periodDays][2];
        long[][] valueTX = new long[periodDays][2];

        // initialize calendar fields
        calendar.setTimeInMillis(tsPeriodStart);
        TrafficStats2 periodStats;

        // Each entry is [start-of-day millis, bytes]. valueRX holds mobile rx + tx and valueTX
        // holds WiFi rx + tx, despite their names.
        for (int i = 0; i < periodDays; ++i) {
            // if there is data for this cell, set it
            periodStats = dailyTraffic.get(calendar.get(Calendar.DAY_OF_YEAR));

            valueRX[i][0] = calendar.getTimeInMillis();
            valueTX[i][0] = calendar.getTimeInMillis();

            if (periodStats != null) {
                valueRX[i][1] = periodStats.mobileRx + periodStats.mobileTx;
                valueTX[i][1] = periodStats.wifiRx + periodStats.wifiTx;
            } else {
                // otherwise, set the default value (0)
                valueRX[i][1] = 0;
                valueTX[i][1] = 0;
            }

            // advance 1 calendar *field* to the next calendar day
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Hashtable<String, Object> seriesData = new Hashtable<>();
        Hashtable<String, Object> seriesMob = new Hashtable<>();
        Hashtable<String, Object> seriesWiFi = new Hashtable<>();

        seriesMob.put("values", valueRX);
        seriesWiFi.put("values", valueTX);

        chartData.put("Series_0", seriesMob);
        chartData.put("Series_1", seriesWiFi);

        return chartData;
    }

    // Stores the stats of a day and drops the days outside the kept range.
    private void putDay(Integer dayTimestamp, long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
        TrafficStats2 dayStats = new TrafficStats2();
        dayStats.mobileRx = mobileRx;
        dayStats.mobileTx = mobileTx;
        dayStats.wifiRx = wifiRx;
        dayStats.wifiTx = wifiTx;
        dailyTraffic.put(dayTimestamp, dayStats);

        calendar.setTimeInMillis(clock.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_YEAR, -60);
        // Keys in [today - 60, today + 30) are kept. For example, on day 100 the keys below 40 and
        // from 130 up are removed. On day 20 (the year before has 365 days), minKey is 325 and
        // maxKey is 50, so the else branch removes [50, 325).
        int minKey = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.DAY_OF_YEAR, 90);
        int maxKey = calendar.get(Calendar.DAY_OF_YEAR);

        Set<Integer> garbage = new HashSet<>();
        if (minKey > 0 && maxKey > minKey) {
            garbage.addAll(dailyTraffic.headMap(minKey).keySet());
            garbage.addAll(dailyTraffic.tailMap(maxKey).keySet());
        } else {
            garbage.addAll(dailyTraffic.subMap(maxKey, minKey).keySet());
        }
        for (Integer key : garbage) {
            dailyTraffic.remove(key);
        }
    }

    public void clearAll() {
        dailyTraffic.clear();
    }

    /*
     * Interface IDBSerialization
     */

    @Override
    public void serialize(TrafficDatabase tDBTraffic) {
        try {
            // Only the snapshot taken by prepare is written; with no prior prepare nothing is
            // written. If the write throws, backup stays set.
            if (backup != null) {
                tDBTraffic.saveTotalTrafficDefault(backup);
            }
            backup = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean shouldSerialize() {
        // Refreshes today and yesterday, then deep-copies every day so the save writes a fixed
        // state while dailyTraffic keeps changing. The copy is published once complete, as the
        // serialization thread may clear the earlier one meanwhile.
        recordTodayAndYesterday();

        TreeMap<Integer, TrafficStats2> copy = new TreeMap<>();
        TrafficStats2 lastStats;
        for (Integer day : dailyTraffic.keySet()) {
            lastStats = new TrafficStats2();
            lastStats.copyFrom(dailyTraffic.get(day));
            copy.put(day, lastStats);
        }
        backup = copy;
        return true;
    }

    @Override
    public void discard() {
        backup = null;
    }

    /**
     * Merges the rows with iType = 1 into the map, overwriting days with the same key. Columns are
     * 0 for the day key and 1 to 4 for mobileRx, mobileTx, wifiRx and wifiTx. Loaded days outside
     * the window stay until the next putDay.
     */
    public void loadFromDatabase(TrafficDatabase tDBTraffic) {
        try {
            TreeMap<Integer, TrafficStats2> mTotalTraffic = this.dailyTraffic;
            TrafficStats2 item;
            Cursor cursor = null;
            Integer dayTimestamp = 0;

            try {
                cursor = tDBTraffic.query("TotalTraffic", null, "iType = 1", null, null);
                // The do/while reads a row before testing, so an empty cursor has to be skipped
                // here.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        dayTimestamp = cursor.getInt(0);
                        item = new TrafficStats2();

                        item.mobileRx = cursor.getLong(1);
                        item.mobileTx = cursor.getLong(2);
                        item.wifiRx = cursor.getLong(3);
                        item.wifiTx = cursor.getLong(4);

                        mTotalTraffic.put(dayTimestamp, item);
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
        } catch (Exception e) {
        }

    }
}
