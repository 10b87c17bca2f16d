package com.lanberio.monitoring.calls;

/**
 * Pre-call segment: from ringing to off-hook or hang-up. It also keeps the hashed number of the
 * call.
 */
public final class CallTicket extends CallRecord {

   private final String number;

   public CallTicket(long rxBytes, long txBytes, CallCellSnapshot cell, String number, int networkType, String signalStrength, StringBuilder wifi, int wifiState) {
      super(rxBytes, txBytes, cell, networkType, signalStrength, wifi, wifiState);
      this.number = number;
   }

   public final String getNumber() {
      return number;
   }

   public final void write(StringBuilder sb) {
      super.appendTo(sb, "start");
      super.appendTo(sb, "end");
   }
}
