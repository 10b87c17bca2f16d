package com.lanberio.monitoring.calls;

import com.tm.util.DateUtil;
import com.tm.util.PayloadCodec;

/**
 * One call-log row: start time, talk duration in seconds and type (1 incoming, 2 outgoing,
 * 3 missed). The number leaves only as a hash of its last 6 digits, as CallTracker hashes it.
 */
public final class CallLogEntry {

   private final long startTime;
   private final int duration;
   private final int type;
   private final String hashedNumber;
   private String number;
   private int numberClass = -1;
   private long endTime = -1L;

   public CallLogEntry(String number, long startTime, int duration, int type) {
      this.number = number;
      this.startTime = startTime;
      this.duration = duration;
      this.type = type;
      this.hashedNumber = (number == null || number.length() == 0) ? null
            : Long.toHexString(PayloadCodec.hashToLong(number.substring(Math.max(0, number.length() - 6))));
   }

   /**
    * Sets the number class (0 none, 1 international, 2 national, 3 short, 4 local) and then
    * forgets the plain number.
    */
   public final void classifyNumber() {
      if (number == null)
         return;
      String n = number.replaceAll("[^+0-9]", "");
      if (n.length() == 0)
         numberClass = 0;
      else if (n.startsWith("+") || n.startsWith("00"))
         numberClass = 1;
      else if (n.startsWith("0"))
         numberClass = 2;
      else if (n.length() <= 6)
         numberClass = 3;
      else
         numberClass = 4;
      number = null;
   }

   public final String getHashedNumber() {
      return hashedNumber;
   }

   public final int getDuration() {
      return duration;
   }

   public final long getStartTime() {
      return startTime;
   }

   public final int getType() {
      return type;
   }

   public final void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public final void appendTo(StringBuilder sb) {
      sb.append("CL{ts{").append(DateUtil.formatTimestamp(startTime)).append("}du{").append(duration)
            .append("}ty{").append(type).append("}");
      if (hashedNumber != null)
         sb.append("nr{").append(hashedNumber).append("}");
      if (endTime != -1L)
         sb.append("te{").append(DateUtil.formatTimestamp(endTime)).append("}");
      if (numberClass != -1)
         sb.append("nc{").append(numberClass).append("}");
      sb.append("}");
   }
}
