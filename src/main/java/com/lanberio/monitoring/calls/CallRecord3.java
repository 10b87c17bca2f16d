/*
 * Collects the data of one call and serialises it as tagged text. At construction it captures the
 * wall-clock and elapsed-realtime start, the roaming and operator details, and an optional task
 * ticket rebuilt from three stored preference values. The pre-, in- and post-call segments are set
 * in that order. Each setter stamps its segment's start by converting the current elapsed time to
 * wall time. It then hands the segment's start values to the previous segment as end values.
 * updateTimespanForMsisdn compares the call's number with a previous one, and appendRecord and
 * appendTicketRecord write the two output records.
 */
package com.lanberio.monitoring.calls;

import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.config.ConfigProvider;
import com.tm.autotest.TaskTicket;
import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;
import com.tm.util.DateUtil;

public final class CallRecord3 {

   /**
    * Wall-clock and monotonic start taken together at construction. toWallTime uses this pair to
    * turn later elapsedRealtime readings into wall time.
    */
   private long startTimeMillis;
   private long elapsedStartMillis;
   private CallTicket preCall;
   private InCallSegment inCall;
   private PostCallSegment postCall;
   /**
    * Stays null, like the four operator strings, when no TelephonyManager is available.
    * appendTicketRecord then omits those tags.
    */
   private Boolean roaming;
   private String networkOperator;
   private String simOperator;
   private String networkCountryIso;
   private String simCountryIso;
   private CallLogEntry session;
   private CallEventLog timeline;
   private CallStateHolder callState;
   /**
    * Seconds since the previous call ended. It holds -1 unless updateTimespanForMsisdn found the
    * same number.
    */
   private int timespanSeconds;
   /**
    * 0 means unknown, 1 means same number as the previous call, and 2 means a different number.
    */
   private int msisdnMatch;
   /**
    * Picks the segments appendTicketRecord writes: 2 writes the pre- and in-call data, 3 writes
    * the post-call data, and the initial -1 writes neither.
    */
   private int callType;
   private String deviceId;
   private TaskTicket ticket;
   private String debugDump;

   public CallRecord3() {

      deviceId = null;
      ticket = null;

      startTimeMillis = System.currentTimeMillis();
      // elapsedRealtime is Android's monotonic clock, so offsets from it are unaffected by
      // wall-clock changes during the call.
      elapsedStartMillis = SystemClock.elapsedRealtime();

      preCall = null;
      inCall = null;
      postCall = null;
      callState = new CallStateHolder();
      session = null;
      timeline = null;
      timespanSeconds = -1;
      msisdnMatch = 0;
      callType = -1;
      debugDump = null;

      final TelephonyManager tm;
      if ( (tm = Monitor.getTelephonyManager()) != null ) {
         roaming = Monitor.isRoaming();
         networkOperator = tm.getNetworkOperator();
         networkCountryIso = tm.getNetworkCountryIso();
         simOperator = tm.getSimOperator();
         simCountryIso = tm.getSimCountryIso();
      }

      // deviceId was set to null just above, so this branch runs on every construction.
      if ( deviceId == null ) {
         deviceId = ConfigProvider.getVersionTag(Monitor.getContext());
      }

      final int type = PrefsStore.readInt("CALL_TICKET_TYPE", -1);
      long taskId = PrefsStore.readLong("CALL_TICKET_TASK_ID", -1L);
      long initTime = PrefsStore.readLong("CALL_TICKET_TASK_INIT", -1L);
      // A ticket is rebuilt only when all three stored values are present, meaning none is the -1
      // default.
      if (type != -1 && taskId != -1 && initTime != -1) {
         TaskTicket ticket;
         (ticket = new TaskTicket()).type = TaskTicket.TicketType.getValues()[type];
         ticket.taskId = taskId;
         ticket.initTime = initTime;

         this.ticket = ticket;
      }
      // Runs whether or not a ticket was restored.
      TaskTicket.saveTicket(null);
   }

   public final CallTicket getPreCall() {
      return preCall;
   }

   /**
    * The argument must be non-null, because its start time is set right away.
    */
   public final void setPreCall(CallTicket preCall) {
      this.preCall = preCall;
      this.preCall.setStartTime(toWallTime(SystemClock.elapsedRealtime()));
   }

   public final InCallSegment getInCall() {
      return inCall;
   }

   /**
    * Stamps the in-call start and copies the in-call start values into preCall's end values. When
    * preCall is null, no copy is made.
    */
   public final void setInCall(InCallSegment inCall) {
      this.inCall = inCall;
      this.inCall.setStartTime(toWallTime(SystemClock.elapsedRealtime()));
      if(preCall != null) {
         copyValues(preCall, this.inCall);
      }
   }

   public final PostCallSegment getPostCall() {
      return postCall;
   }

   /**
    * The post-call segment closes the in-call segment when there is one, otherwise the pre-call
    * segment. copyValues ignores a null source.
    */
   public final void setPostCall(PostCallSegment postCall) {
      this.postCall = postCall;
      final long wallTime = toWallTime(SystemClock.elapsedRealtime());
      this.postCall.setStartTime(wallTime);
      if (this.inCall == null) {
         copyValues(preCall, this.postCall);
      } else {
         copyValues(inCall, this.postCall);
      }
   }

   public final int getTimespanSeconds() {
      return timespanSeconds;
   }

   public final CallLogEntry getSession() {
      return session;
   }

   public final void setSession(CallLogEntry session) {
      this.session = session;
   }

   /**
    * Prefers the session's hashed number over the pre-call number, and returns null when neither
    * exists.
    */
   public final String getMsisdn() {
      if (this.session != null) {
         return session.getHashedNumber();
      }
      if (this.preCall != null) {
         return preCall.getNumber();
      }
      return null;
   }

   public final long getStartTimeMillis() {
      return startTimeMillis;
   }

   /**
    * Picks the first available of: post-call start, in-call end, pre-call end. Returns -1 when no
    * segment is set.
    */
   public final long getCallEndTime() {
      if (this.postCall != null) {
         return postCall.getStartTime();
      }
      if (this.inCall != null) {
         return inCall.getEndTime();
      }
      if (this.preCall != null) {
         return preCall.getEndTime();
      }
      return -1;
   }

   public final CallEventLog getTimeline() {
      return timeline;
   }

   public final void setTimeline(CallEventLog timeline) {
      this.timeline = timeline;
   }

   public final int getCallType() {
      return callType;
   }

   public final void setCallType(int callType) {
      this.callType = callType;
   }

   public final void setDebugDump(String debugDump) {
      this.debugDump = debugDump;
   }

   /**
    * Sets msisdnMatch to 0 (unknown), 1 (same) or 2 (different). Only on a match is
    * timespanSeconds set to the rounded seconds between the previous end and this start. For
    * example, 10,500 ms minus 4,000 ms gives 6.5, which rounds to 7.
    */
   public final void updateTimespanForMsisdn(String prevMSISDN, long prevEndTime) {
      // A null number, a -1 end or this fixed marker value resets both fields to unknown.
      if (prevMSISDN == null || prevEndTime == -1 || prevMSISDN.equals("19475306dcfaf8")) {
         timespanSeconds = -1;
         msisdnMatch = 0;
         return;
      }

      // Lengths that differ are compared on the trailing (shorter length − 2) characters. For
      // example, current "4915112345678" (13 chars) against previous "015112345678" (12 chars)
      // compares the last 10 characters, "5112345678" on both sides, which gives 1.
      final String currentMSISDN = getMsisdn();
      new StringBuilder("isTheSameMSISDN() currentMSISDN: ").append(currentMSISDN).append(" prevMSISDN: ").append(prevMSISDN);
      // 0 = unknown, 1 = same number, 2 = different number
      int result = 0;
      if (currentMSISDN != null && prevMSISDN != null) {
         int currentLength = currentMSISDN.length();
         int prevLength = prevMSISDN.length();
         if (prevLength != currentLength) {
            // compare only the trailing digits when the lengths differ
            int lastDigits = prevLength;
            if (currentLength < prevLength) {
               lastDigits = currentLength;
            }
            // When the shorter number has fewer than 3 characters, the result stays 0.
            if (lastDigits >= 3) {
               result = currentMSISDN.substring(currentLength - (lastDigits - 2)).equals(prevMSISDN.substring(prevLength - (lastDigits - 2))) ? 1 : 2;
            }
         } else {
            result = currentMSISDN.equals(prevMSISDN) ? 1 : 2;
         }
      }

      msisdnMatch = result;
      if (msisdnMatch == 1) {
         // Example: a start of 10,500 ms and a previous end of 4,000 ms give round(6.5) = 7.
         timespanSeconds = Math.round((startTimeMillis - prevEndTime) / 1000f);
      } else {
         timespanSeconds = -1;
      }
   }

   /**
    * Writes TCRL{...} with start times, session, timeline, TR and CT. It reads
    * postCall.getStartTime(), so postCall must be set before this is called.
    */
   public final void appendRecord(StringBuilder sb) {
      sb.append("TCRL{");
      sb.append(new StringBuilder("Tabs{").append(DateUtil.formatTimestamp(startTimeMillis)).append("}").toString());
      sb.append(new StringBuilder("Tref{").append(DateUtil.formatTimestamp(elapsedStartMillis)).append("}").toString());
      if (session != null) {
         this.session.appendTo(sb);
      }
      if (timeline != null) {
         timeline.appendLog(sb);
      }
      // TR is written only when the numbers matched, because timespanSeconds is -1 otherwise.
      if (msisdnMatch == 1) {
         sb.append(new StringBuilder("TR{").append(timespanSeconds).append("}").toString());
      }

      // Stores the post-call start and the current number in preferences.
      PrefsStore.setLastNrHashTimestamp(postCall.getStartTime());
      PrefsStore.setLastNrHash(getMsisdn());

      final StringBuilder sb2 = new StringBuilder("Last MSISDN stored in LocalPreferences: ");
      String string2;
      if (getMsisdn() != null) {
         string2 = getMsisdn();
      } else {
         string2 = "NULL";
      }
      sb2.append(string2);
      StringBuilder sb3 = new StringBuilder("CT{");
      // CT starts as 2 without a pre-call segment and as 1 with one.
      if (this.preCall == null) {
         callState.setState(2);
      }
      else {
         callState.setState(1);
      }
      // The state is cleared when there is no in-call segment, or when the data shows no
      // connection. With both timeline and session, that means no cell time and zero duration.
      // With only one of them, that one's test alone decides. With neither, the state is kept.
      if (this.inCall == null) {
         this.callState.clearState();
      }
      else {
         if (this.timeline != null && this.session != null) {
            if (this.timeline.getEarliestCellTime() == -1 && this.session.getDuration() == 0) {
               this.callState.clearState();
            }
         }
         else if (this.timeline != null && this.session == null) {
            if (this.timeline.getEarliestCellTime() == -1) {
               this.callState.clearState();
            }
         }
         else if (this.timeline == null && this.session != null) {
            if (this.session.getDuration() == 0) {
               this.callState.clearState();
            }
         }
      }
      sb.append(sb3.append(this.callState.getState().intValue()).append("}").toString());
      if (this.debugDump != null) {
         sb.append(new StringBuilder("sDebugRLdump{").append(this.debugDump).append("}").toString());
      }
      sb.append("}");
   }

   /**
    * Writes T{...} with start times, operator details inside Roa{}, the optional ticket, and then
    * segments chosen by callType. reason is written as ra{} only for type 2.
    */
   public final void appendTicketRecord(StringBuilder sb, int reason) {
      sb.append("T{");

      sb.append(new StringBuilder("Tabs{").append(DateUtil.formatTimestamp(startTimeMillis)).append("}").toString());
      sb.append(new StringBuilder("Tref{").append(DateUtil.formatTimestamp(elapsedStartMillis)).append("}").toString());

      final StringBuilder sb2 = new StringBuilder("Roa{");
      final StringBuilder sb3 = new StringBuilder();
      if (roaming != null) {
         sb3.append(new StringBuilder("RoS{").append(roaming ? "1" : "0").append("}").toString());
      }
      if (networkOperator != null) {
         sb3.append(new StringBuilder("NwO{").append(networkOperator).append("}").toString());
      }
      if (networkCountryIso != null) {
         sb3.append(new StringBuilder("NwCC{").append(networkCountryIso).append("}").toString());
      }
      if (simOperator != null) {
         sb3.append(new StringBuilder("SimO{").append(simOperator).append("}").toString());
      }
      if (simCountryIso != null) {
         sb3.append(new StringBuilder("SimCC{").append(simCountryIso).append("}").toString());
      }
      sb.append(sb2.append(sb3.toString()).append("}").toString());
      if (this.ticket != null) {
         // The ticket type is written minus one, followed by its task id and init time.
         sb.append("cTr{v{1}type{").append(ticket.type - 1).append("}id{").append(ticket.taskId).append("}ts{").append(DateUtil.formatTimestamp(ticket.initTime)).append("}}");
      }
      if (callType == 2) {
         if (this.preCall != null) {
            sb.append("Pre{");
            this.preCall.write(sb);
            sb.append("}");
         }
         if (this.inCall != null) {
            sb.append("In{");
            this.inCall.write(sb);
            sb.append("}");
         }
         if (deviceId != null) {
            sb.append(new StringBuilder("vfu{").append(deviceId).append("}").toString());
         }

         sb.append(new StringBuilder("ra{").append(reason).append("}").toString());

         // Without an in-call segment, tsOFF is written from -1 and du is 0.
         long startTime = -1;
         int duration = 0;
         if (inCall != null) {
            startTime = inCall.getStartTime();
            duration = inCall.getDurationSeconds();
         }
         sb.append(new StringBuilder("tsOFF{").append(DateUtil.formatTimestamp(startTime)).append("}").toString());
         sb.append(new StringBuilder("du{").append(duration).append("}").toString());
      }
      if (callType == 3 && postCall != null) {
         sb.append("Post{");
         postCall.write(sb);
         sb.append("}");
      }

      sb.append("}");
   }

   /**
    * Example: startTimeMillis 1,000,000 and elapsedStartMillis 50,000 map a reference of 53,500 to
    * 1,003,500.
    */
   public final long toWallTime(long currentReference) {
      return startTimeMillis + (currentReference - elapsedStartMillis);
   }

   public final int getSessionDuration() {
      if (session != null) {
         return session.getDuration();
      }
      return 0;
   }

   /**
    * Copies the start values of "to" into the end values of "from" (end time, byte counters,
    * signal, wifi and network type). A null "from" is skipped, but "to" must be non-null.
    */
   private static void copyValues(CallRecord from, CallRecord to) {
      if (from != null) {
         from.setEndTime(to.getStartTime());
         from.setRxBytesEnd(to.getRxBytesStart());
         from.setTxBytesEnd(to.getTxBytesStart());
         from.setEndSignal(to.getStartSignal());
         from.setWifiEnd(to.getWifiStart());
         from.setEndNetworkType(to.getStartNetworkType());
      }
   }
}
