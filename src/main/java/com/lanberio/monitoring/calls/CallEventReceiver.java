package com.lanberio.monitoring.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.tm.monitoring.Monitor;
import com.lanberio.tracing.DebugTrace;
import com.tm.util.TimeUtils;

/**
 * This class defines a BroadcastReceiver processing incoming intents when the telephony state changes
 * (android.intent.action.PHONE_STATE) and for the telecom call settings actions.
 */
public final class CallEventReceiver extends BroadcastReceiver {

   /**
    * Both registering and handling require API 21 or later. Below that, register does nothing and
    * every intent is ignored.
    */
   private final int minSdkVersion = 21; // Build.VERSION_CODES.LOLLIPOP;

   private Context context = null;
   private boolean registered = false;

   public CallEventReceiver(Context context) {
      this.context = context;
   }

   /**
    * register the phone state receiver if api requirement fulfilled
    */
   public final void register() {

      // The flag makes repeated register calls no-ops, so the receiver is never registered twice.
      if (!this.registered && Build.VERSION.SDK_INT >= minSdkVersion) {
         final long currentTimeMillis = System.currentTimeMillis();
         DebugTrace.getInstance();
         DebugTrace.logTimed("ROTMen", currentTimeMillis);
         this.registered = true;

         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("android.intent.action.PHONE_STATE");
         intentFilter.addAction("android.telecom.action.SHOW_CALL_SETTINGS");
         intentFilter.addAction("android.telecom.action.SHOW_CALL_ACCESSIBILITY_SETTINGS");
         // From API 33 a receiver for broadcasts of others (here the system's) must say so.
         if (Build.VERSION.SDK_INT >= 33)
            this.context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
         else
            this.context.registerReceiver(this, intentFilter);
      }

   }

   /**
    * un-register the phone state receiver if it is registered
    */
   public final void unregister() {

      // Unregistering only after a register keeps unregisterReceiver from throwing for a receiver
      // that is not registered.
      if (this.registered) {
         final long currentTimeMillis = System.currentTimeMillis();
         DebugTrace.getInstance();
         DebugTrace.logTimed("ROTMdis", currentTimeMillis);
         this.registered = false;
         this.context.unregisterReceiver(this);
      }

   }

    /**
    * Handle onReceive events for the phone state and call settings intents for SDK >= 21
    *
    * @param context Context
    * @param intent  Intent
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      // Any exception, including one from an intent without an action, is caught and logged, so
      // nothing propagates out of onReceive.
      try {
         if (Build.VERSION.SDK_INT >= minSdkVersion && intent != null && (intent.getAction().equals("android.intent.action.PHONE_STATE")
            || intent.getAction().equals("android.telecom.action.SHOW_CALL_SETTINGS")
            || intent.getAction().equals("android.telecom.action.SHOW_CALL_ACCESSIBILITY_SETTINGS"))) {
            final long currentTimeMillis = System.currentTimeMillis();
            String extrasString = "";

            // collect all extras except number-related keys into the extras string
            final Bundle extras;
            if (intent != null && (extras = intent.getExtras()) != null) {
               for (final String key : extras.keySet()) {
                  // Keys containing "number" are skipped so phone numbers never reach the trace.
                  // Each remaining pair is appended as key=value#.
                  if (!key.contains("number")) {
                     final Object value = extras.get(key);
                     extrasString += String.format("%s=%s#", key, value.toString());
                  }
               }
            }
             
            // The trace entry is written only when at least one extra remained after filtering.
            if (extrasString != null && extrasString.length() > 0) {
               DebugTrace.getInstance();
               DebugTrace.logTimedWithLabel("ROTM", currentTimeMillis, extrasString);
            }

            String disconnectCause;
            if ((disconnectCause = intent.getStringExtra("android.telecom.extra.CALL_DISCONNECT_CAUSE")) != null) {
               new StringBuilder("Add disconnect cause. time: ").append(TimeUtils.formatTime(currentTimeMillis)).append(" value: ").append(disconnectCause);
            } else {
               new StringBuilder("Disconnect cause is null. time: ").append(TimeUtils.formatTime(currentTimeMillis));
            }
         }
      } catch (Exception e) {
         Monitor.logException(e);
      }
   }
}
