package com.lanberio.monitoring.calls;

/**
 * The call state written as CT{} in a call record: 1 incoming, 2 outgoing, 0 once cleared (not
 * connected).
 */
public final class CallStateHolder {

   private Integer state = 0;

   public final void setState(int state) {
      this.state = state;
   }

   public final void clearState() {
      this.state = 0;
   }

   public final Integer getState() {
      return state;
   }
}
