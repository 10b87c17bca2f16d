/*
 * Builds a brace-delimited text timeline for one call from two lists of timestamps and two maps of
 * timestamped text events. The earliest-time getters scan a list and return -1 when it is null or
 * empty. buildDump uses that -1 to decide whether a list's block is written at all. The block
 * order is fixed: RAT times, cell times, rdc events, then rfc events. appendLog wraps the result
 * in RLE{...} and adds it to the caller's builder.
 */
package com.lanberio.monitoring.calls;

import com.tm.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CallEventLog {

   /**
    * List container to keep timestamps of RAT switches
    */
   private ArrayList<Long> ratTimes;
   /**
    * Second list of timestamps. In the dump it becomes one CT header holding the earliest value,
    * followed by one rct entry per non-null element.
    */
   private ArrayList<Long> cellTimes;
   /**
    * Maps an event timestamp to its text. Each entry is written as rdc{time|text}.
    */
   private HashMap<Long, String> rdcEvents;
   /**
    * Same shape as rdcEvents. Its entries are written as rfc{time|text} after all rdc entries.
    */
   private HashMap<Long, String> rfcEvents;

   /**
    * Keeps the given references rather than copies, so later changes to these collections show up
    * in the next dump. Any argument may be null; the dump then skips that block.
    */
   public CallEventLog(ArrayList<Long> ratTimes, ArrayList<Long> cellTimes, HashMap<Long, String> rdcEvents, HashMap<Long, String> rfcEvents) {
      this.ratTimes = ratTimes;
      this.cellTimes = cellTimes;
      this.rdcEvents = rdcEvents;
      this.rfcEvents = rfcEvents;
   }

   /**
    * Linear scan for the smallest value, for example [500, 200, 300] gives 200. Returns -1 for a
    * null or empty list, which buildDump treats as "no RAT block".
    */
   public final Long getEarliestRatTime() {
      if (this.ratTimes == null || this.ratTimes.size() == 0) return -1l;

      final Iterator<Long> it = this.ratTimes.iterator();
      // Seeding with element 0 and then iterating over every element, element 0 included, still
      // yields the minimum.
      Long earliestTimestamp = this.ratTimes.get(0);
      while (it.hasNext()) {
         final Long timeStamp = it.next();
         if (timeStamp < earliestTimestamp) earliestTimestamp = timeStamp;
      }
      return earliestTimestamp;
   }

   /**
    * Same scan as getEarliestRatTime but over cellTimes, with -1 on null or empty.
    */
   public final Long getEarliestCellTime() {
      if (this.cellTimes == null || this.cellTimes.size() == 0) return -1l;

      final Iterator<Long> it = this.cellTimes.iterator();
      Long earliestTimestamp = this.cellTimes.get(0);
      while (it.hasNext()) {
         final Long timeStamp = it.next();
         if (timeStamp < earliestTimestamp) earliestTimestamp = timeStamp;
      }
      return earliestTimestamp;
   }

   /**
    * The dump is wrapped in RLE{...}. For a log where every collection is empty this appends
    * RLE{}.
    */
   public final void appendLog(StringBuilder sb) {
      sb.append(new StringBuilder("RLE{").append(buildDump()).append("}").toString());
   }

   private String buildDump() {
      Long earliestRatTimestamp = 0l;
      final StringBuilder timeline = new StringBuilder();
      // A -1 result means there are no RAT times, so both the AL header and the rat entries are
      // left out.
      if ((earliestRatTimestamp = getEarliestRatTime()) != null && earliestRatTimestamp != -1) {
         timeline.append(new StringBuilder("AL{").append(DateUtil.formatTimestamp(earliestRatTimestamp)).append("}").toString());
         final Iterator<Long> itRatTimes = this.ratTimes.iterator();
         while (itRatTimes.hasNext()) {
            final Long ratTime = itRatTimes.next();
            // Null elements are skipped here, but they still take part in the earliest-time scan
            // above.
            if (ratTime != null) {
               timeline.append(new StringBuilder("rat{").append(DateUtil.formatTimestamp(ratTime)).append("}").toString());
            }
         }
      }

      Long earliestCellTimestamp = 0l;
      // As with the RAT block, a -1 earliest cell time suppresses the CT header and every rct
      // entry.
      if ((earliestCellTimestamp = getEarliestCellTime()) != null && earliestCellTimestamp != -1) {
         timeline.append(new StringBuilder("CT{").append(DateUtil.formatTimestamp(earliestCellTimestamp)).append("}").toString());
         final Iterator<Long> itCellTimes = this.cellTimes.iterator();
         while (itCellTimes.hasNext()) {
            final Long cellTime = itCellTimes.next();
            if (cellTime != null) {
               timeline.append(new StringBuilder("rct{").append(DateUtil.formatTimestamp(cellTime)).append("}").toString());
            }
         }
      }

      if (this.rdcEvents != null && !this.rdcEvents.isEmpty()) {
         // HashMap iteration order is unspecified, so rdc entries need not come out in time order.
         for (final Map.Entry<Long, String> e : this.rdcEvents.entrySet()) {
            final Map.Entry<Long, String> entry = e;
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
               // Braces are removed from the text so it cannot break the brace-delimited format,
               // for example "a{b}" is written as "ab". Entries with a null key or value are
               // dropped.
               timeline.append(new StringBuilder("rdc{").append(DateUtil.formatTimestamp(entry.getKey().longValue())).append("|").append(entry.getValue().replace("{", "").replace("}", "")).append("}").toString());
            }
         }
      }

      if (this.rfcEvents != null && !this.rfcEvents.isEmpty()) {
         for (final Map.Entry<Long, String> event : this.rfcEvents.entrySet()) {
            final Map.Entry<Long, String> entry = event;
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
               // Same formatting as the rdc entries, including brace stripping, but with the rfc
               // tag.
               timeline.append(new StringBuilder("rfc{").append(DateUtil.formatTimestamp(entry.getKey().longValue())).append("|").append(entry.getValue().replace("{", "").replace("}", "")).append("}").toString());
            }
         }
      }
      // Returns an empty string when all four collections are null or empty.
      return timeline.toString();
   }
}
