/*
 * A call segment that, on top of its parent's data, holds a CircularSignalLog created with each
 * instance. write puts the serialised log as SIt{...} between the parent's "start" and "end"
 * blocks, in that fixed order.
 */
package com.lanberio.monitoring.calls;

import com.tm.telemetry2.CircularSignalLog;

public final class InCallSegment extends CallRecord {
   
   private CircularSignalLog stats;

   public InCallSegment(long rxBytes, long txBytes, CallCellSnapshot cell, int networkType, String signalStrength, StringBuilder wifi, int wifiState) {
      super(rxBytes, txBytes, cell, networkType, signalStrength, wifi, wifiState);

      this.stats = new CircularSignalLog();
   }

   public final CircularSignalLog getStats() {
      return stats;
   }

   public final void write(StringBuilder sb) {
      super.appendTo(sb, "start");
      sb.append(new StringBuilder("SIt{").append(stats.serialize()).append("}").toString());
      super.appendTo(sb, "end");
   }
}
