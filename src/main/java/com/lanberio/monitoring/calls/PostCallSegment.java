/*
 * A call segment that, on top of its parent's data, holds a CircularEventLog created with each
 * instance. write puts the serialised log as STt{...} between the parent's "start" and "end"
 * blocks, in that fixed order.
 */
package com.lanberio.monitoring.calls;

import com.tm.telemetry2.CircularEventLog;

public final class PostCallSegment extends CallRecord {

   private CircularEventLog stats;

   public PostCallSegment(long rxBytes, long txBytes, CallCellSnapshot cell, int networkType, String signalStrength, StringBuilder wifi, int wifiState) {
      super(rxBytes, txBytes, cell, networkType, signalStrength, wifi, wifiState);

      this.stats = new CircularEventLog();
   }

   public final CircularEventLog getStats() {
      return stats;
   }

   public final void write(StringBuilder sb) {
      super.appendTo(sb, "start");
      sb.append(new StringBuilder("STt{").append(stats.serialize()).append("}").toString());
      super.appendTo(sb, "end");
   }
}
