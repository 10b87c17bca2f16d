package com.lanberio.monitoring.calls;

import android.telephony.CellLocation;

import com.tm.signal.SignalInfo;
import com.tm.util.CellInfo;
import com.tm.util.DateUtil;

/**
 * The serving cell at one moment of a call: operator, data flag, cell, radio network type and the
 * last signal sample.
 */
public final class CallCellSnapshot {

   private final long time;
   private final String operator;
   private final boolean dataFlag;
   private final CellInfo cell = new CellInfo();
   private final int networkType;
   private final SignalInfo signal;
   private final int signalValue;

   public CallCellSnapshot(long time, String operator, boolean dataFlag, CellLocation location, int networkType, SignalInfo signal, int signalValue) {
      this.time = time;
      this.operator = operator;
      this.dataFlag = dataFlag;
      this.cell.update(location);
      this.networkType = networkType;
      this.signal = signal;
      this.signalValue = signalValue;
   }

   /**
    * Writes CI{time|operator|data flag|cell|network type|signal value} and the signal report, if
    * any.
    */
   public final void appendTo(StringBuilder sb) {
      sb.append("CI{").append(DateUtil.formatTimestamp(time)).append("|").append(operator)
            .append("|").append(dataFlag ? "1" : "0").append("|").append(cell)
            .append("|").append(networkType).append("|").append(signalValue);
      if (signal != null)
         sb.append("|").append(signal.toReport());
      sb.append("}");
   }
}
