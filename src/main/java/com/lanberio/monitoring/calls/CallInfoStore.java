package com.lanberio.monitoring.calls;

import java.util.HashMap;

/**
 * Holds call info entries keyed by string, plus an optional number and timestamp. The map starts
 * with a capacity of two.
 */
public final class CallInfoStore {
   
   private String number;
   private Long timestamp;
   private HashMap<String, CallInfoEntry> entries;

   public CallInfoStore() {
      this.entries = new HashMap<String, CallInfoEntry>(2);
   }

   /**
    * Set phone number of this store
    *
    * @param number (optional) String
    */
   public final void setNumber(String number) {
      this.number = number;
   }

   /**
    * Set timestamp for this instance
    *
    * @param timestamp Long
    */
   public final void setTimestamp(Long timestamp) {
      this.timestamp = timestamp;
   }

   public final HashMap<String, CallInfoEntry> getEntries() {
      return entries;
   }

   /**
    * Add CallInfoEntry to this HashMap unless the key already exists
    *
    * @param key key
    * @param entry CallInfoEntry
    */
   public final void addEntry(String key, CallInfoEntry entry) {
      // The first entry stored for a key wins. Later ones with the same key are dropped, never
      // replacing it.
      if (entries.containsKey(key)) {
         return;
      }
      entries.put(key, entry);
   }
}
