package com.lanberio.monitoring.calls;

import com.tm.location.LocationTraffic.LocationType;

/**
 * A finished call as the call monitor hands it to CallStatsTracker: its call-log entry, the place
 * it was made at, its start, its talk time in seconds and the state it began with
 * (1 ringing = incoming, 2 off-hook = outgoing).
 */
public final class FinishedCall {

   public CallLogEntry callLogEntry;
   public LocationType place;
   public long startTime;
   public int talkSeconds;
   public int state;

   public FinishedCall(CallLogEntry callLogEntry, LocationType place, long startTime, int state) {
      this.callLogEntry = callLogEntry;
      this.place = place;
      this.startTime = startTime;
      this.talkSeconds = callLogEntry != null ? callLogEntry.getDuration() : 0;
      this.state = state;
   }

   public final boolean isRinging() {
      return state == 1;
   }

   public final boolean isConnected() {
      return state == 2;
   }
}
