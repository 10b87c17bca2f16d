package com.lanberio.monitoring.calls;

import com.tm.location.LocationTraffic.LocationType;

/**
 * A finished call as the call monitor hands it to CallStatsTracker: its call-log entry, the place
 * it was made at, its start, its talk time in seconds (dataUsage) and the state it began with
 * (1 ringing = incoming, 2 off-hook = outgoing).
 */
public final class CallRecord2 {

   public CallLogEntry lastTrace;
   public LocationType budgetState;
   public long startTime;
   public int dataUsage;
   public int state;

   public CallRecord2(CallLogEntry lastTrace, LocationType budgetState, long startTime, int state) {
      this.lastTrace = lastTrace;
      this.budgetState = budgetState;
      this.startTime = startTime;
      this.dataUsage = lastTrace != null ? lastTrace.getDuration() : 0;
      this.state = state;
   }

   public final boolean isRinging() {
      return state == 1;
   }

   public final boolean isConnected() {
      return state == 2;
   }
}
