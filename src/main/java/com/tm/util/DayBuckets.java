package com.tm.util;

import com.lanberio.tracing.TrafficStats2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utility class for handling daily traffic statistics buckets.
 * Provides methods to:
 * - Extract day keys affected by a time interval
 * - Map day-of-year buckets onto consecutive calendar days
 */
public final class DayBuckets {

    private static IClock clock = new DefaultClock();

    /**
     * Returns a set of day-of-year keys (1..365/366) that intersect [start, end].
     * Handles year wrap-around (e.g., Dec 31 -> Jan 1).
     *
     * @param data   Map of day-of-year -> traffic stats
     * @param start  Start of time interval (milliseconds)
     * @param end    End of time interval (milliseconds)
     * @param c      Calendar instance for date manipulation
     * @return Set of integer keys representing affected days
     */
    public static Set<Integer> getDayKeys(TreeMap<Integer, TrafficStats2> data, long start, long end, Calendar c) {
        Set<Integer> keys;

        // This moves c, which is left holding end; the time zone of c decides where each day
        // begins.
        c.setTimeInMillis(start);
        int s = c.get(Calendar.DAY_OF_YEAR);
        c.setTimeInMillis(end);
        int e = c.get(Calendar.DAY_OF_YEAR);

        // Only the day of year is compared, so the years of start and end play no part. This
        // branch returns a live view backed by data, and the other branch returns a separate set.
        if (s <= e) {
            // Normal case: interval within same year
            keys = data.subMap(s, e + 1).keySet();
        } else {
            // Wrap-around case: e.g., Dec 31 to Jan 1
            keys = new HashSet<>();
            // Example: a start on day 364 and an end on day 2 give the keys up to 2 plus the keys
            // from 364 on.
            keys.addAll(data.headMap(e + 1).keySet());  // Beginning of year to end date
            keys.addAll(data.tailMap(s).keySet());      // Start date to end of year
        }

        return keys;
    }

    /**
     * Maps day-of-year traffic statistics onto consecutive calendar days.
     * Covers every day from start-of-day(start) whose start lies before `end`, in ascending order.
     * Missing days are filled with empty TrafficStats2 objects.
     *
     * @param data   Map of day-of-year -> traffic stats
     * @param start  Start of time interval (milliseconds)
     * @param end    End of time interval (milliseconds)
     * @return TreeMap with day start timestamps as keys and TrafficStats2 as values
     */
    public static TreeMap<Long, TrafficStats2> groupByDay(TreeMap<Integer, TrafficStats2> data, long start, long end) {
        TreeMap<Long, TrafficStats2> result = new TreeMap<>();

        // Normalize start to beginning of day
        final long startTs = DateUtil.getStartOfDay(start);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTs);

        // If end is at or before the start of that day, the loop never runs and the map is empty.
        long dayStart = startTs;

        // Iterate day by day until end is covered
        while (dayStart < end) {
            // The lookup ignores the year, so in a range longer than a year the same bucket fills
            // that day of each year.
            int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
            TrafficStats2 v = data.get(dayOfYear);

            if (v == null) {
                // Fill missing days with empty stats
                v = new TrafficStats2();
            }

            // Use current day start timestamp as key
            result.put(c.getTimeInMillis(), v);

            // Adding to DAY_OF_YEAR rolls into the next year and keeps local wall-clock time, so a
            // step can be 23 or 25 hours across a DST change.
            c.add(Calendar.DAY_OF_YEAR, 1);
            dayStart = c.getTimeInMillis();
        }

        return result;
    }
}
