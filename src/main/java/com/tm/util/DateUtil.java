/*
 * Computes local-time boundaries from a clock or timestamp: the first of the month, the start of a
 * 30-day window, and the first and last millisecond of a day. It also selects the day-of-year keys
 * of a TreeMap that fall in the last 30 days, handling the wrap at the start of the year, and
 * encodes a timestamp with its zone offset as hex text.
 */
package com.tm.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public final class DateUtil
{
  /**
   * 24 * 60 * 60 * 1000 milliseconds.
   */
  public static long DAY_MILLIS = 86400000;
  
  public static long getMonthStart(IClock clock)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(clock.currentTimeMillis());
    // DAY_OF_MONTH is at least 1, so the day becomes the 1st.
    if (calendar.get(Calendar.DAY_OF_MONTH) > 0)
    {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
    }
    else
    {
      calendar.add(Calendar.MONTH, -1);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
    }
    // Clearing the time of day gives local midnight.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
  
  public static long getWindowStart(IClock clock)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(clock.currentTimeMillis());
    // Back 29 days to midnight makes a 30-day window including today.
    calendar.add(Calendar.DAY_OF_YEAR, -29);
    
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
  
  public static Set<Integer> getRecentDayKeys(TreeMap<Integer, ?> tree)
  {
    Calendar calendar = Calendar.getInstance();
    // Uses the system clock rather than an IClock; the keys are day-of-year numbers from 1 to 366.
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    int upperKey = calendar.get(Calendar.DAY_OF_YEAR);
    
    calendar.add(Calendar.DAY_OF_YEAR, -30);
    int lowerKey = calendar.get(Calendar.DAY_OF_YEAR);
    
    Set<Integer> trailKeys = null;
    if (lowerKey <= upperKey)
    {
      // Includes lowerKey and excludes upperKey; the result is a view backed by the tree.
      trailKeys = tree.subMap(Integer.valueOf(lowerKey), Integer.valueOf(upperKey)).keySet();
    }
    else
    {
      // the 30-day window wraps around the start of the year
      trailKeys = new HashSet();
      // For example, on day 10 this takes keys below 10 plus keys from day 345 (346 after a leap
      // year) onward.
      trailKeys.addAll(tree.headMap(Integer.valueOf(upperKey)).keySet());
      trailKeys.addAll(tree.tailMap(Integer.valueOf(lowerKey)).keySet());
    }
    return trailKeys;
  }
  
  public static long getStartOfDay(long timestamp)
  {
    int offset = TimeZone.getDefault().getOffset(timestamp);
    long localTime = timestamp + offset;
    // Shifts to local time, cuts to a day boundary and shifts back: with offset 3600000 and
    // timestamp 90000000, the local time is 93600000, minus its remainder 7200000 gives 86400000,
    // and minus the offset gives 82800000.
    return localTime - localTime % DAY_MILLIS - offset;
  }
  
  public static long getEndOfDay(long timestamp)
  {
    return getStartOfDay(timestamp) + DAY_MILLIS - 1L;
  }
  
  public static String formatDate(Date date)
  {
    if (date == null) {
      return "null";
    }
    return formatTimestamp(date.getTime());
  }
  
  public static String formatTimestamp(long timestamp)
  {
    int offset = TimeZone.getDefault().getOffset(timestamp);
    // Timestamp 255 with offset 0 gives ff#0; a negative offset prints as 32-bit two's complement
    // hex.
    return Long.toHexString(timestamp) + "#" + Integer.toHexString(offset);
  }
}
