package com.lanberio.monitoring.calls;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton that reads the phone's call log. Rows are kept by their id until logSummary hands
 * them to a ClassificationTask, which logs them; the append time is persisted so a row is logged
 * once.
 */
public final class CallLogTrace {

   private static CallLogTrace instance = null;

   private final HashMap<Long, CallLogEntry> entries = new HashMap<Long, CallLogEntry>();
   private long lastAppendTs;

   public static synchronized CallLogTrace getInstance() {
      if (instance == null)
         instance = new CallLogTrace();
      return instance;
   }

   private CallLogTrace() {
      // As in RilLogTrace, -1 (never stored) starts from now instead of the whole history.
      long ts = PrefsStore.getLastCallLogAppend();
      lastAppendTs = (ts == -1) ? System.currentTimeMillis() : ts;
   }

   /**
    * Reads the call log, only rows dated from the last append on when onlyNew is set.
    */
   public final synchronized void loadCallLog(boolean onlyNew) {
      Context context = Monitor.getContext();
      if (context == null)
         return;
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
               new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
               onlyNew ? CallLog.Calls.DATE + " >= ?" : null,
               onlyNew ? new String[]{String.valueOf(lastAppendTs)} : null, null);
         while (cursor != null && cursor.moveToNext()) {
            if (!entries.containsKey(cursor.getLong(0)))
               entries.put(cursor.getLong(0), new CallLogEntry(cursor.getString(1), cursor.getLong(2), cursor.getInt(3), cursor.getInt(4)));
         }
      } catch (Exception e) {
         Monitor.logException(e);
      } finally {
         if (cursor != null)
            cursor.close();
      }
   }

   /**
    * The entry whose start lies closest to startTs, at most 10 s away, or null.
    */
   public final synchronized CallLogEntry findMatchingEntry(long startTs) {
      CallLogEntry match = null;
      for (CallLogEntry entry : entries.values()) {
         long diff = Math.abs(entry.getStartTime() - startTs);
         if (diff <= 10000L && (match == null || diff < Math.abs(match.getStartTime() - startTs)))
            match = entry;
      }
      return match;
   }

   /**
    * Hands the rows read so far to a ClassificationTask and moves the append time past them.
    */
   public final synchronized void logSummary() {
      if (entries.isEmpty())
         return;
      HashMap<Long, CallLogEntry> batch = new HashMap<Long, CallLogEntry>(entries);
      for (CallLogEntry entry : batch.values())
         lastAppendTs = Math.max(lastAppendTs, entry.getStartTime() + 1);
      PrefsStore.setLastCallLogAppend(lastAppendTs);
      entries.clear();
      new ClassificationTask().execute(batch);
   }

   public final void dumpEntries(StringBuilder sb, HashMap<Long, CallLogEntry> map) {
      sb.append("CLT{");
      for (Iterator<CallLogEntry> it = map.values().iterator(); it.hasNext(); )
         it.next().appendTo(sb);
      sb.append("}");
   }
}
