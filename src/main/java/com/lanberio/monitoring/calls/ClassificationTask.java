/*
 * Runs classifyNumber on every non-null entry of the first map passed in, on AsyncTask's
 * background thread, and returns that same map. Back on the main thread, onPostExecute has
 * CallLogTrace dump the map into text and sends it through Monitor under "CaTv2". Only params[0]
 * is read.
 */
package com.lanberio.monitoring.calls;

import android.os.AsyncTask;

import com.tm.monitoring.Monitor;

import java.util.HashMap;
import java.util.Iterator;

public final class ClassificationTask extends AsyncTask <HashMap<Long, CallLogEntry>, Integer, HashMap<Long, CallLogEntry>> {

   private final String tag = "RO.PHONENUMBER.CLASSIFIER.AsyncTask";

   @Override
   protected final HashMap<Long, CallLogEntry> doInBackground(HashMap<Long, CallLogEntry>... params) {

      if (params != null && params[0] != null) {
         for (final Iterator<CallLogEntry> it = params[0].values().iterator(); it.hasNext();) {
            final CallLogEntry callLogEntry = it.next();
            if (callLogEntry != null) {
               callLogEntry.classifyNumber();
            }
         }
         return params[0];
      }
      // A null argument array or first map yields null, and onPostExecute then sends nothing.
      return null;
   }

   @Override
   protected final void onPostExecute(HashMap<Long, CallLogEntry> result) {
      if (result != null) {
         final CallLogTrace callsTrace = CallLogTrace.getInstance();
         final StringBuilder sb = new StringBuilder();
         callsTrace.dumpEntries(sb, result);
         Monitor.getInstance().sendMessage("CaTv2", sb.toString());
      }
   }
}
