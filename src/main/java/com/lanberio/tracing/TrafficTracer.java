/*
 * Keeps byte counts for each Android uid, plus a total trace and tethering traces, in one map
 * keyed by uid, with the work on it guarded by a reentrant lock. Each update reads the device
 * counters (TrafficStats, or /proc/net/dev on certain models) and turns them into deltas against
 * the previous reading. It feeds those deltas, together with per-uid counters, into UidTraffic
 * entries. Running deltas go to preferences about once a minute. shouldSerialize snapshots the map
 * so that serialize can save it to the database, and restoreState rebuilds the map from the
 * database and those preferences.
 */
package com.lanberio.tracing;

import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.tm.config.FeatureFlags;
import com.tm.monitoring.CallStatistics;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.UidTrafficStats;
import com.tm.netstats.ProcNetCounters;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.tm.util.DataUtils;
import com.tm.util.DateUtil;
import com.tm.util.DeviceUtils;
import com.tm.util.IDBSerialization;
import com.tm.util.TrafficDatabase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Backup runs in two steps: shouldSerialize takes a copy and starts a new delta period, then
 * serialize writes the copy and drops it; discard drops it without writing.
 */
public final class TrafficTracer implements IDBSerialization {
   /**
    * Taken by reset, dumpState, updateTraffic, buildSummaries, copyTraces and restoreState around
    * their work on the traces and counters.
    */
   private final ReentrantLock lock = new ReentrantLock();
   /**
    * Fixed entries from initDefaultTraces use uids 1, 5, 7, 8, 10, 11, 1013 and 1019; other uids
    * are added on their first sampled traffic or on restore.
    */
   private final Hashtable<Integer, UidTraffic> traces;
   /**
    * Rebuilt on each updateTraces run from uids above 12 whose totals have any nonzero field, and
    * written by persistState as bck.dapps.
    */
   private final SparseArray<ByteCounts> appStats;
   /**
    * Parallel to summaryNames: index i in both lists refers to the same summary, and
    * buildSummaries rebuilds both together.
    */
   private List<AppTraffic> summaries;
   private List<String> summaryNames;
   /**
    * Size of the last non-null uid list given to updateTraffic; used only in the dumpState record.
    */
   private int registeredUidCount;
   /**
    * Passed to dumpTo and getMonthlyReport as their level argument.
    */
   private int detailLevel = 1;
   /**
    * Compared with ChecksumMode.SECOND in buildSummaries to choose the current-month report over
    * the monthly one.
    */
   private int groupMode;
   private boolean screenOn;
   /**
    * When true, readTrafficCounters parses /proc/net/dev through procCounters instead of calling
    * TrafficStats.
    */
   private boolean legacyProcNet;
   private ProcNetCounters procCounters;
   private Hashtable<Integer, UidTraffic> backupTraces;
   /**
    * One reusable reading buffer, overwritten by every readTrafficCounters call on it.
    */
   private Snapshot snapshot;
   /**
    * Counter values from the previous update. A value of -1 means there is no baseline yet, and
    * for the mobile pair zero also counts as no baseline.
    */
   private long lastTotalRx;
   private long lastMobileRx;
   private long lastTotalTx;
   private long lastMobileTx;
   /**
    * Deltas added since the last backup or reset: the mobile pair from the mobile branch of
    * doUpdate, the total pair from its Wi-Fi branch. They are persisted as bck.dmr, bck.dmt,
    * bck.dwr and bck.dwt.
    */
   private long mobileRxAccum;
   private long mobileTxAccum;
   private long totalRxAccum;
   private long totalTxAccum;
   /**
    * elapsedRealtime of the last persistState call made from doUpdate.
    */
   private long lastUpdateTime;
   /**
    * The fields down to dbFailureCount are reported in dumpState; counts and durations are cleared
    * there after each written record, and -1 means nothing measured.
    */
   private Date lastBackupDate;
   private int backupDuration;
   private int dbOperationDuration;
   private Date lastResetDate;
   private long lastUpdateDuration;
   /**
    * countDbOperation updates dbCountTrue and dbCountFalse, and restoreState updates
    * dbSuccessCount and dbFailureCount.
    */
   private int dbCountTrue;
   private int dbSuccessCount;
   private int dbCountFalse;
   private int dbFailureCount;
   /**
    * Read once from FeatureFlags in the constructor; if all four are false, doUpdate does nothing.
    */
   boolean mobileAppsTracking;
   boolean wifiAppsTracking;
   boolean mobileTotalTracking;
   boolean wifiTotalTracking;
   private TetheringTracker tetheringStats;

   /**
    * The baselines start at -1, so the first update only records readings and adds zero bytes to
    * the total trace.
    */
   public TrafficTracer() {
      this.backupTraces = null;
      this.groupMode = DataUtils.ChecksumMode.copyValues()[0];
      this.legacyProcNet = false;
      this.procCounters = null;
      this.snapshot = null;
      this.lastTotalRx = -1L;
      this.lastMobileRx = -1L;
      this.lastTotalTx = -1L;
      this.lastMobileTx = -1L;
      this.mobileRxAccum = 0L;
      this.mobileTxAccum = 0L;
      this.totalRxAccum = 0L;
      this.totalTxAccum = 0L;
      this.lastUpdateTime = 0L;
      this.backupDuration = -1;
      this.dbOperationDuration = -1;
      this.tetheringStats = null;
      // On these models the counters are read from /proc/net/dev instead of TrafficStats
      if(Build.MODEL != null && (Build.MODEL.startsWith("GT-S5570") || Build.MODEL.startsWith("GT-S5660") || Build.MODEL.startsWith("GT-S5670") || Build.MODEL.startsWith("GT-S5830"))) {
         this.legacyProcNet = true;
         // A single instance, reset before each parse.
         this.procCounters = new ProcNetCounters();
      } else {
         this.legacyProcNet = false;
      }

      this.snapshot = new Snapshot();
      this.traces = new Hashtable<>(30);
      this.mobileAppsTracking = FeatureFlags.getDataAppsMobile();
      this.wifiAppsTracking = FeatureFlags.getDataAppsWifi();
      this.mobileTotalTracking = FeatureFlags.getDataTotalMobile();
      this.wifiTotalTracking = FeatureFlags.getDataTotalWifi();
      this.initDefaultTraces();
      // The "power" service is the PowerManager; isScreenOn sets the starting state, which
      // setScreenOn changes later.
      PowerManager pm = (PowerManager)Monitor.getContext().getSystemService("power");
      this.screenOn = pm.isScreenOn();
      this.appStats = new SparseArray<>(10);
      this.tetheringStats = new TetheringTracker();
   }

   /**
    * Clears every trace, per-app ones included, and reinstalls the fixed entries. Only the uid 8
    * entry gets roaming set to true, and buildSummaries skips roaming traces, so the entry created
    * here is left out of the summaries.
    */
   private void initDefaultTraces() {
      this.traces.clear();
      UidTraffic total = new UidTraffic(1, "Total Traffic");
      total.roaming = false;
      this.traces.put(Integer.valueOf(total.getUid()), total);
      UidTraffic hotspotTethering = new UidTraffic(5, "Tethering Traffic (WiFi Hotspot)");
      hotspotTethering.roaming = false;
      this.traces.put(Integer.valueOf(hotspotTethering.getUid()), hotspotTethering);
      UidTraffic usbTethering = new UidTraffic(7, "Tethering Traffic (USB)");
      usbTethering.roaming = false;
      this.traces.put(Integer.valueOf(usbTethering.getUid()), usbTethering);
      UidTraffic bluetoothTethering = new UidTraffic(10, "Tethering Traffic (BlueTooth)");
      bluetoothTethering.roaming = false;
      this.traces.put(Integer.valueOf(bluetoothTethering.getUid()), bluetoothTethering);
      UidTraffic unknownTethering = new UidTraffic(11, "Tethering Traffic (Unknown)");
      unknownTethering.roaming = false;
      this.traces.put(Integer.valueOf(unknownTethering.getUid()), unknownTethering);
      UidTraffic traffic = new UidTraffic(8, "DEBUG ONLY: SET_TRAFFIC");
      traffic.roaming = true;
      this.traces.put(Integer.valueOf(traffic.getUid()), traffic);
      UidTraffic mediaServer = new UidTraffic(1013, "Android Media Server");
      mediaServer.roaming = false;
      this.traces.put(Integer.valueOf(mediaServer.getUid()), mediaServer);
      UidTraffic drmServer = new UidTraffic(1019, "Android DRM Server");
      drmServer.roaming = false;
      this.traces.put(Integer.valueOf(drmServer.getUid()), drmServer);
   }

   public final int getTraceCount() {
      return this.traces == null?0:this.traces.size();
   }

   /**
    * Records the latest duration and tallies success or failure. dumpState reports these as
    * dlDBbckT and the first two DBstats fields, then clears them.
    */
   public final void countDbOperation(int duration, boolean success) {
      this.dbOperationDuration = duration;
      if(success) {
         ++this.dbCountTrue;
      } else {
         ++this.dbCountFalse;
      }

   }

   /**
    * Drops all traces and pending deltas and stores -1 mobile baselines and zero deltas, so a
    * later restoreState adds nothing for that period. Total baselines are kept, so the next update
    * computes total deltas from the last reading, while mobile deltas start again at zero.
    */
   public final void reset() {
      this.lock.lock();

      try {
         this.totalRxAccum = 0L;
         this.totalTxAccum = 0L;
         this.mobileRxAccum = 0L;
         this.mobileTxAccum = 0L;
         this.lastMobileRx = -1L;
         this.lastMobileTx = -1L;

         try {
            // A preferences failure is only logged; the traces are still reset below.
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("bck.mr", -1L);
            editor.putLong("bck.mt", -1L);
            editor.putLong("bck.dmr", 0L);
            editor.putLong("bck.dmt", 0L);
            editor.putLong("bck.dwr", 0L);
            editor.putLong("bck.dwt", 0L);
            editor.commit();
         } catch (Exception e) {
            Monitor.logException(e);
         }

         this.initDefaultTraces();
         // Tells the core that the counters changed after the traces were replaced.
         Monitor.getCore().onCountersChanged();
      } finally {
         this.lock.unlock();
      }

   }

   /**
    * Stale uids are dropped and entries normalized first, and normalizing also runs an update. A
    * record is appended only if at least one trace writes something; otherwise nothing is appended
    * and the diagnostic counters keep accumulating.
    */
   public final void dumpState(StringBuilder out) {
      this.lock.lock();

      try {
         long start = SystemClock.elapsedRealtime();
         this.removeStaleUids();
         this.normalizeTraces();
         PackageManager packageManager = Monitor.getContext().getPackageManager();
         StringBuilder traceDump = new StringBuilder();

         for (UidTraffic uidTraffic : traces.values()) {
            uidTraffic.dumpTo(traceDump, this.detailLevel, packageManager);
         }

         if(traceDump.length() > 0) {
            out.append("AppData{v{3}");
            if(this.traces != null) {
               out.append("UIDs{" + this.traces.size() + "}");
            }

            if(this.summaries != null) {
               out.append("UIDsVis{" + this.summaries.size() + "}");
            }

            out.append("UIDsReg{" + this.registeredUidCount + "}");
            out.append("dtDBbck{" + DateUtil.formatDate(this.lastBackupDate) + "}");
            out.append("dtDBrst{" + DateUtil.formatDate(this.lastResetDate) + "}");
            out.append("dlDBbck{" + this.backupDuration + "}");
            out.append("dlDBbckT{" + this.dbOperationDuration + "}");
            out.append("dlDBrst{" + this.lastUpdateDuration + "}");
            out.append("DBstats{" + this.dbCountTrue + "#" + this.dbCountFalse + "#" + this.dbSuccessCount + "#" + this.dbFailureCount + "}");
            // Clearing here makes each record report only the activity since the previous written
            // record.
            this.dbCountFalse = this.dbCountTrue = this.dbFailureCount = this.dbSuccessCount = 0;
            this.backupDuration = this.dbOperationDuration = -1;
            this.lastUpdateDuration = -1L;
            out.append(traceDump.toString());
            out.append("dl{" + (SystemClock.elapsedRealtime() - start) + "}");
            if(this.tetheringStats != null){
               out.append("tif{" + this.tetheringStats.getKnownInterfaces() + "}");
            }
            out.append("}");
         }

      } catch (Exception e) {
         Monitor.logException(e);
         // An exception appends a closing brace and the message, possibly after a partly written
         // record.
         out.append("}" + "exception" + "{" + e.getMessage() + "}");
      } finally {
         this.lock.unlock();
      }

   }

   /**
    * Passes a null uid list, so with a nonzero mode doUpdate fills the list from the map keys;
    * with mode 0 it would return without reading anything.
    */
   private void updateAll(long ts, boolean mobile, int mode) {
      this.doUpdate(null, ts, mobile, mode);
   }

   /**
    * Periodic entry point with mode 0. A null list returns in doUpdate before any counter is read,
    * but only a non-null list updates registeredUidCount.
    */
   public final void updateTraffic(ArrayList<Integer> uids, long ts, boolean mobile) {
      this.lock.lock();

      try {
         if(uids != null) {
            this.registeredUidCount = uids.size();
         }

         this.doUpdate(uids, ts, mobile, 0);
      } finally {
         this.lock.unlock();
      }

   }

   /**
    * Holds one reading of the four device byte counters.
    */
   private static final class Snapshot {
      long totalRx;
      long totalTx;
      long mobileRx;
      long mobileTx;

      public Snapshot() {
         reset();
      }

      final void reset() {
         totalRx = 0L;
         totalTx = 0L;
         mobileRx = 0L;
         mobileTx = 0L;
      }
   }

   /**
    * On legacy models the totals are the Wi-Fi sum plus the mobile sum, so only interfaces that
    * match a name rule below are counted.
    */
   private void readTrafficCounters(Snapshot snp) {
      snp.reset();
      if(!this.legacyProcNet) {
         snp.totalRx = TrafficStats.getTotalRxBytes();
         snp.mobileRx = TrafficStats.getMobileRxBytes();
         snp.totalTx = TrafficStats.getTotalTxBytes();
         snp.mobileTx = TrafficStats.getMobileTxBytes();
      } else {
         ProcNetCounters counters = this.procCounters;
         BufferedReader reader = null;

         try {
            // Clears the sums of the previous parse before accumulating.
            counters.reset();
            reader = new BufferedReader(new FileReader("/proc/net/dev"));

            String line;
            int colon;
            // the first two lines of /proc/net/dev are headers
            for(int lineNo = 0; (line = reader.readLine()) != null; ++lineNo) {
               // Lines whose colon is missing or first are skipped as well.
               if(lineNo >= 2 && (colon = line.indexOf(":")) > 0) {
                  int type = -1;
                  String name = line.substring(0, colon).trim();
                  // rmnet-prefixed and pdp0 lines get type 20, which the switch adds to the mobile
                  // sums. eth0 and names ending in wlan0 get type 10, which goes to the Wi-Fi
                  // sums. Any other name keeps -1 and is ignored.
                  if(name.startsWith("rmnet")) {
                     type = 20;
                  } else if(name.contentEquals("eth0")) {
                     type = 10;
                  } else if(name.endsWith("wlan0")) {
                     type = 10;
                  } else if(name.contentEquals("pdp0")) {
                     type = 20;
                  }

                  if(type >= 0) {
                     // At most ten fields are split off, so field 0 is received bytes and field 8
                     // is transmitted bytes in the /proc/net/dev layout, and the rest of the line
                     // stays in the last field.
                     String[] parts = line.substring(colon + 1).trim().split("\\s+", 10);
                     if(parts.length >= 10) {
                        // A non-numeric field throws; the catch below logs it, and the sums
                        // gathered from earlier lines are still used.
                        long rxBytes = Long.parseLong(parts[0]);
                        long txBytes = Long.parseLong(parts[8]);
                        switch(type) {
                        case 10:
                           if(rxBytes >= 0L) {
                              // A negative sum counts as unset, so the first matching interface
                              // replaces it and later ones add to it, for example eth0 and wlan0
                              // together.
                              if(counters.wifiRx >= 0L) {
                                 counters.wifiRx += rxBytes;
                              } else {
                                 counters.wifiRx = rxBytes;
                              }
                           }
                           if(txBytes >= 0L) {
                              if(counters.wifiTx >= 0L) {
                                 counters.wifiTx += txBytes;
                              } else {
                                 counters.wifiTx = txBytes;
                              }
                           }
                           break;
                        case 20:
                           if(rxBytes >= 0L) {
                              if(counters.mobileRx >= 0L) {
                                 counters.mobileRx += rxBytes;
                              } else {
                                 counters.mobileRx = rxBytes;
                              }
                           }
                           if(txBytes >= 0L) {
                              if(counters.mobileTx >= 0L) {
                                 counters.mobileTx += txBytes;
                              } else {
                                 counters.mobileTx = txBytes;
                              }
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         } catch (Exception e) {
            Monitor.logException(e);
         } finally {
            try {
               if(reader != null) {
                  reader.close();
               }
            } catch (Exception e) {
               Monitor.logException(e);
            }

         }

         ProcNetCounters current = this.procCounters;
         // A negative Wi-Fi sum counts as zero, and the mobile parts come from getMobileRxBytes
         // and getMobileTxBytes.
         snp.totalRx = (current.wifiRx >= 0L ? current.wifiRx : 0L) + current.getMobileRxBytes();
         snp.mobileRx = this.procCounters.getMobileRxBytes();
         snp.totalTx = (current.wifiTx >= 0L ? current.wifiTx : 0L) + current.getMobileTxBytes();
         snp.mobileTx = this.procCounters.getMobileTxBytes();
      }

   }

   /**
    * Reads the counters once and adds the total or mobile deltas to the total trace. It then
    * samples the uids, updates the four tethering traces, refreshes limits and persists deltas at
    * most once a minute. Any exception is logged and ends the update at that point.
    */
   private void doUpdate(ArrayList<Integer> uids, long ts, boolean mobile, int mode) {
      if(this.mobileAppsTracking || this.wifiAppsTracking || this.mobileTotalTracking || this.wifiTotalTracking) {
         if(uids == null && mode == 0) {
            return;
         }

         try {
            // -1 means no delta could be computed this round.
            long totalRxDiff = -1L;
            long mobileRxDiff = -1L;
            long totalTxDiff = -1L;
            long mobileTxDiff = -1L;
            this.readTrafficCounters(this.snapshot);
            // The total pair needs baselines of at least zero, while the mobile pair below needs
            // baselines above zero.
            if(this.lastTotalRx >= 0L && this.lastTotalTx >= 0L) {
               totalRxDiff = this.snapshot.totalRx - this.lastTotalRx;
               totalTxDiff = this.snapshot.totalTx - this.lastTotalTx;
            }

            if(this.lastMobileRx > 0L && this.lastMobileTx > 0L) {
               mobileRxDiff = this.snapshot.mobileRx - this.lastMobileRx;
               mobileTxDiff = this.snapshot.mobileTx - this.lastMobileTx;
            }

            // mobile deltas clearly above the total deltas are discarded
            if(mobileRxDiff > 1.1D * totalRxDiff || mobileTxDiff > 1.1D * totalTxDiff) {
               // Example: a total Rx delta of 1000 and a mobile Rx delta of 1200 exceed 1100, so
               // both mobile deltas are dropped and the mobile baseline is reset below. Without a
               // total baseline the total deltas are -1, so any mobile delta of -1 or more is
               // dropped as well.
               mobileRxDiff = -1L;
               mobileTxDiff = -1L;
            }

            // A delta is negative when there is no baseline or the reading is below the baseline.
            // The baseline moves to the current reading and this round counts zero.
            if(totalRxDiff < 0L || totalTxDiff < 0L) {
               this.lastTotalRx = this.snapshot.totalRx;
               this.lastTotalTx = this.snapshot.totalTx;
               totalRxDiff = 0L;
               totalTxDiff = 0L;
            }

            if(mobileRxDiff < 0L || mobileTxDiff < 0L) {
               this.lastMobileRx = this.snapshot.mobileRx;
               this.lastMobileTx = this.snapshot.mobileTx;
               mobileRxDiff = 0L;
               mobileTxDiff = 0L;
            }

            // The total trace's newest entry decides whether the deltas are counted as mobile or
            // Wi-Fi, with the mobile argument used when it has no entry. The entry is still
            // written with the current mobile flag.
            if(this.mobileTotalTracking || this.wifiTotalTracking) {
               UidTraffic total = this.traces.get(Integer.valueOf(1));
               if(total != null) {
                  TrafficCounters lastEntry = total.getLastEntry();
                  boolean onMobile = lastEntry != null ? lastEntry.mobile : mobile;
                  if(onMobile && this.mobileTotalTracking) {
                     // The mode returned by updateEntry replaces the caller's mode for the rest of
                     // this update.
                     mode = total.updateEntry(ts, mobile, mobileRxDiff, mobileTxDiff, this.screenOn, mode);
                     // The mobile baseline moves only in this branch. While on Wi-Fi it stays
                     // where it was, so the next mobile delta covers the time spent on Wi-Fi.
                     this.lastMobileRx = this.snapshot.mobileRx;
                     this.lastMobileTx = this.snapshot.mobileTx;
                     this.mobileRxAccum += mobileRxDiff;
                     this.mobileTxAccum += mobileTxDiff;
                  } else if(!onMobile && this.wifiTotalTracking) {
                     mode = total.updateEntry(ts, mobile, totalRxDiff, totalTxDiff, this.screenOn, mode);
                     // The Wi-Fi branch adds the full total deltas, not the total minus the mobile
                     // part.
                     this.totalRxAccum += totalRxDiff;
                     this.totalTxAccum += totalTxDiff;
                  }

                  // Moves in both cases, even when neither branch above ran because its tracking
                  // flag was off.
                  this.lastTotalRx = this.snapshot.totalRx;
                  this.lastTotalTx = this.snapshot.totalTx;
               } else {
                  (new StringBuilder()).append(this.getClass().getSimpleName()).append(": missing for total traffic");
               }
            }

            // Gives updateTraces a list; if mode is 0 at this point, it stays empty.
            if(uids == null) {
               uids = new ArrayList<>(this.traces.size());
            }

            // A nonzero mode adds every tracked uid not yet listed, so stored traces are sampled
            // too, as when restoreState passes 16 or normalizeTraces passes 2.
            if(mode != 0) {
               Enumeration keys = this.traces.keys();

               while(keys.hasMoreElements()) {
                  Integer uid = (Integer)keys.nextElement();
                  if(!uids.contains(uid)) {
                     uids.add(uid);
                  }
               }
            }

            this.updateTraces(ts, mobile, mode, uids);

            // Each of the uids 5, 7, 10 and 11 gets an updateEntry call on every update. Only the
            // one matching getTetheringType (1 to 4 in that order) gets the tethering byte counts,
            // and the others get zeros.
            this.tetheringStats.updateTetheringTraffic();
            if (this.tetheringStats.getTetheringType().intValue() == 1) {
               (new StringBuilder())
                          .append("WIFI-TetheringTraffic Rx: ")
                          .append(this.tetheringStats.getRxBytes())
                          .append(" Tx: ")
                          .append(this.tetheringStats.getTxBytes());
               // Hotspot bytes are always recorded as mobile, whereas the other tethering traces
               // use the mobile argument.
               addTraffic(5,this.tetheringStats.getRxBytes(),this.tetheringStats.getTxBytes(),ts,true, mode);
            }
            else{
               addTraffic(5,0L,0L,ts,true, mode);
            }
            if (this.tetheringStats.getTetheringType().intValue() == 2) {
               (new StringBuilder())
                          .append("USB-TetheringTraffic Rx: ")
                          .append(this.tetheringStats.getRxBytes())
                          .append(" Tx: ")
                          .append(this.tetheringStats.getTxBytes());
               addTraffic(7,this.tetheringStats.getRxBytes(),this.tetheringStats.getTxBytes(),ts,mobile, mode);
            }
            else{
               addTraffic(7,0L,0L,ts,mobile, mode);
            }
            if (this.tetheringStats.getTetheringType().intValue() == 3) {
               (new StringBuilder())
                          .append("BLUETOOTH-TetheringTraffic Rx: ")
                          .append(this.tetheringStats.getRxBytes())
                          .append(" Tx: ")
                          .append(this.tetheringStats.getTxBytes());
               addTraffic(10,this.tetheringStats.getRxBytes(),this.tetheringStats.getTxBytes(),ts,mobile, mode);
            }
            else{
               addTraffic(10,0L,0L,ts,mobile, mode);
            }
            if (this.tetheringStats.getTetheringType().intValue() == 4) {
               (new StringBuilder())
                          .append("UNKNOWN-TetheringTraffic Rx: ")
                          .append(this.tetheringStats.getRxBytes())
                          .append(" Tx: ")
                          .append(this.tetheringStats.getTxBytes());
               addTraffic(11,this.tetheringStats.getRxBytes(),this.tetheringStats.getTxBytes(),ts,mobile, mode);
            }
            else{
               addTraffic(11,0L,0L,ts,mobile, mode);
            }
            MonitoringCore core = Monitor.getCore();
            if(core != null) {
               core.getLimits().refresh();
            }

            Monitor.getCore().onCountersChanged();
            long now;
            // persist the accumulated counters at most once a minute
            if(Math.abs((now = SystemClock.elapsedRealtime()) - this.lastUpdateTime) > 60000L) {
               // lastUpdateTime starts at 0, so the first update persists once elapsedRealtime is
               // above a minute; Math.abs also triggers a persist if the clock value is below the
               // stored one.
               this.lastUpdateTime = now;
               this.persistState();
            }
         } catch (Exception e) {
            Monitor.logException(e);
         }
      }
   }

   /**
    * Gives a fixed trace explicit byte counts; if the trace is absent the call does nothing.
    */
   private void addTraffic(int uid,long rx,long tx, long ts,boolean mobile, int mode) {
        UidTraffic ut = traces.get(uid);
        if (ut != null) {
            ut.updateEntry(ts, mobile, rx, tx, this.screenOn, mode);
        }
    }

   /**
    * Writes the four running deltas and the per-app totals. Each bck.dapps record is
    * uid|rxWifi|txWifi|rxMobile|txMobile followed by #, for example 10123|500|20|0|0#, which is
    * the format restoreAppTraffic parses.
    */
   private void persistState() {
      try {
         PrefsEditor editor = new PrefsEditor();
         editor.putLong("bck.dmr", this.mobileRxAccum);
         editor.putLong("bck.dmt", this.mobileTxAccum);
         editor.putLong("bck.dwr", this.totalRxAccum);
         editor.putLong("bck.dwt", this.totalTxAccum);
         if(this.appStats != null) {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < this.appStats.size(); ++i) {
               int uid = this.appStats.keyAt(i);
               ByteCounts counts = this.appStats.valueAt(i);
               sb.append(uid).append("|");
               sb.append(counts.rxWifi).append("|").append(counts.txWifi).append("|");
               sb.append(counts.rxMobile).append("|").append(counts.txMobile);
               sb.append("#");
            }

            editor.putString("bck.dapps", sb.toString());
         }

         editor.commit();
      } catch (Exception e) {
         Monitor.logException(e);
      }

   }

   /**
    * Runs only when app tracking is on for the current network type. appStats is cleared first and
    * refilled only from the uids handled in this call.
    */
   private void updateTraces(long ts, boolean mobile, int mode, ArrayList<Integer> uids) {
      if(this.mobileAppsTracking && mobile || this.wifiAppsTracking && !mobile) {
         try {
            this.appStats.clear();
            long now = System.currentTimeMillis();

            for (Integer uid : uids) {
               int uid2 = uid.intValue();
               // Both reads use the same timestamp. A uid that returns -1 for both is skipped with
               // no trace created.
               long rxBytes = UidTrafficStats.getUidRxBytesAt(uid2, now);
               long txBytes = UidTrafficStats.getUidTxBytesAt(uid2, now);
               if(rxBytes != -1L || txBytes != -1L) {
                  UidTraffic trace;

                  // A failure in the lookup or in creating the trace skips only that uid.
                  try {
                     trace = this.traces.get(uid);
                  } catch (Exception e) {
                     Monitor.logException(e);
                     (new StringBuilder("Trace.update (inner3): ")).append(e.toString());
                     continue;
                  }

                  if(trace != null) {
                     trace.updateEntry(ts, mobile, rxBytes, txBytes, this.screenOn, mode);
                  } else {
                     try {
                        trace = new UidTraffic(uid2);
                        trace.resolveNames(Monitor.getContext());
                        trace.updateEntry(ts, mobile, rxBytes, txBytes, this.screenOn, mode);
                        // The trace enters the map only after resolveNames and its first
                        // updateEntry succeed, so a failure leaves the map unchanged.
                        this.traces.put(uid, trace);
                        (new StringBuilder("started trace: ")).append(trace.getIdentifier());
                     } catch (Exception e) {
                        Monitor.logException(e);
                        (new StringBuilder("Trace.update (inner6): ")).append(e.toString());
                        continue;
                     }
                  }

                  // Only uids above 12 with some nonzero byte total are kept for persistState.
                  if(uid2 > 12) {
                     ByteCounts bcp = trace.getTotals();
                     if(bcp.rxWifi > 0L || bcp.txWifi > 0L || bcp.rxMobile > 0L || bcp.txMobile > 0L) {
                        this.appStats.put(uid2, bcp);
                     }
                  }
               }
            }
         } catch (Exception e) {
            Monitor.logException(e);
            (new StringBuilder("Trace.update (inner): ")).append(e.toString());
         }
      }

   }

   /**
    * Removes traces for uids above 12 that are not system uids and that no package maps to, as
    * getNameForUid returning null shows.
    */
   private void removeStaleUids() {
      PackageManager packageMgr = Monitor.getContext().getPackageManager();
      if(packageMgr != null) {
         // Hashtable's keys() enumeration does not throw ConcurrentModificationException, so the
         // removal inside this loop lets the walk go on.
         Enumeration keys = this.traces.keys();

         while(true) {
            int uid;
            // The nested loops skip fixed uids (12 and below) and system uids, and return when the
            // keys run out.
            do {
               do {
                  if(!keys.hasMoreElements()) {
                     return;
                  }

                  uid = ((Integer)keys.nextElement()).intValue();
               } while(uid <= 12);
            } while(DeviceUtils.isSystemUid(uid));

            if(packageMgr.getNameForUid(uid) == null) {
               this.traces.remove(Integer.valueOf(uid));
            }
         }
      }
   }

   /**
    * Rebuilds the summaries first, which also normalizes and drops stale uids, then lists the
    * trace objects held in the map, not copies of them.
    */
   public final List<UidTraffic> getTraces() {
      List<UidTraffic> list = new ArrayList<>();
      this.buildSummaries();
      Enumeration uids = this.traces.keys();

      while(uids.hasMoreElements()) {
         Integer uid = (Integer)uids.nextElement();
         list.add(this.traces.get(uid));
      }

      return list;
   }

   /**
    * Summarizes each trace that is not flagged roaming and has recent traffic. Uids of 12 or more
    * are summed into apps, and the fixed uids are kept apart for the system calculation. summaries
    * and summaryNames grow in step.
    */
   public final void buildSummaries() {
      this.lock.lock();

      try {
         this.normalizeTraces();
         SystemClock.elapsedRealtime();
         // Only a running sum for the system calculation; apps is never added to summaries itself.
         AppTraffic apps = new AppTraffic(3, true, new AppInfo("DEBUG ONLY: AppSum Traffic"));
         this.removeStaleUids();
         AppTraffic total = null;
         AppTraffic hotspotTethering = null;
         AppTraffic usbTethering = null;
         AppTraffic bluetoothTethering = null;
         AppTraffic unknownTethering = null;
         AppTraffic debugTraffic = null;
         int sz = this.traces.size();
         this.summaries = new ArrayList<>(sz);
         this.summaryNames = new ArrayList<>(sz);
         Enumeration uids = this.traces.keys();

         while(uids.hasMoreElements()) {
            Integer uid = (Integer)uids.nextElement();
            UidTraffic trace = this.traces.get(uid);
            if(!trace.roaming && trace.hasRecentTraffic()) {
               AppTraffic summary;
               if(this.groupMode == DataUtils.ChecksumMode.SECOND) {
                  summary = trace.getCurrentMonthReport(Monitor.getContext());
               } else {
                  summary = trace.getMonthlyReport(this.detailLevel, Monitor.getContext());
               }

               if(trace.getUid() >= 12) {
                  apps.add(summary);
               } else if(trace.getUid() == 1) {
                  total = summary;
               } else if(trace.getUid() == 5) {
                  hotspotTethering = summary;
               } else if(trace.getUid() == 7) {
                  usbTethering = summary;
               } else if(trace.getUid() == 10) {
                  bluetoothTethering = summary;
               } else if(trace.getUid() == 11) {
                  unknownTethering = summary;
               } else if(trace.getUid() == 8) {
                  debugTraffic = summary;
               }

               this.summaries.add(summary);
               String name = summary.getLabel();
               if(name == null) {
                  name = "Package name unknown";
               }

               this.summaryNames.add(name);
            }
         }

         if(total != null) {
            // system traffic is the total minus apps and tethering
            AppTraffic system = new AppTraffic(6, false, new AppInfo("System Traffic"));
            system.copyFrom(total);
            system.subtract(apps);
            if(hotspotTethering != null) {
               system.subtract(hotspotTethering);
            }

            if(usbTethering != null) {
               system.subtract(usbTethering);
            }

            if(unknownTethering != null) {
               system.subtract(unknownTethering);
            }

            if(bluetoothTethering != null) {
               system.subtract(bluetoothTethering);
            }

            if(debugTraffic != null) {
               system.subtract(debugTraffic);
            }

            // Runs after every subtraction, so it acts on the final remainder.
            system.clampNegative();
            this.summaries.add(system);
            String name = system.getLabel();
            if(name == null) {
               name = "Package name unknown";
            }

            this.summaryNames.add(name);
         }

         // An exception is logged and leaves the lists as far as they were built.
         return;
      } catch (Exception e) {
         Monitor.logException(e);
      } finally {
         this.lock.unlock();
      }

   }

   /**
    * Under the lock, drops stale uids, normalizes, then copies each trace with the UidTraffic copy
    * constructor before calling markAllSeen on the original, so each copy holds the state from
    * before the marking.
    */
   private Hashtable<Integer, UidTraffic> copyTraces() {

      lock.lock();
      Hashtable<Integer, UidTraffic> copy;
      try {
         Integer key;
         removeStaleUids();
         normalizeTraces();
         copy = new Hashtable<>(this.traces.size());
         Enumeration<Integer> keys = traces.keys();
         while (keys.hasMoreElements()) {
            key = keys.nextElement();
            UidTraffic value = this.traces.get(key);
            copy.put(key, new UidTraffic(value));
            value.markAllSeen();
         }
      } catch (Exception e) {
         // Any failure returns null, which makes shouldSerialize report false.
         copy = null;
         return copy;
      } finally {
         lock.unlock();
      }
      return copy;
   }

   @Override
   public final void serialize(TrafficDatabase db) {
      if (db == null) {
         return;
      }
      if (this.backupTraces == null) {
         return;
      }
      db.saveTraces(this.backupTraces);
      this.backupTraces = null;
   }

   @Override
   public final boolean shouldSerialize() {
      this.backupTraces = this.copyTraces();
      if (this.backupTraces != null) {
         this.mobileRxAccum = 0L;
         this.mobileTxAccum = 0L;
         this.totalRxAccum = 0L;
         this.totalTxAccum = 0L;

         try {
            PrefsEditor editor = new PrefsEditor();
            // A baseline of zero or -1 is not written, which leaves the previously stored value in
            // place.
            if (this.lastMobileRx > 0L) {
               editor.putLong("bck.mr", this.lastMobileRx);
            }

            if (this.lastMobileTx > 0L) {
               editor.putLong("bck.mt", this.lastMobileTx);
            }

            editor.putLong("bck.dmr", this.mobileRxAccum);
            editor.putLong("bck.dmt", this.mobileTxAccum);
            editor.putLong("bck.dwr", this.totalRxAccum);
            editor.putLong("bck.dwt", this.totalTxAccum);
            // the per-app bytes are in the backup too
            editor.putString("bck.dapps", "");
            editor.commit();
         } catch (Exception e) {
            Monitor.logException(e);
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public final void discard() {
      this.backupTraces = null;
   }

   /**
    * Rebuilds the traces from the database and adds the deltas pending since the last backup as
    * entries on the total trace. It then restores per-app totals and runs a full update. Timing
    * and success feed the dumpState diagnostics and CallStatistics.
    */
   public final void restoreState(TrafficDatabase db) {
      long now = System.currentTimeMillis();
      long ns = System.nanoTime();
      boolean success = true;
      this.lastResetDate = new Date();
      this.lock.lock();

      try {
         this.initDefaultTraces();

         int count = db.getTraceCount();

         // Database rows are numbered from 1. A loaded trace for a fixed uid replaces the default
         // one from initDefaultTraces.
         for(int index = 0; index < count; ++index) {
            UidTraffic trace = new UidTraffic();
            int uid = trace.load(db, index + 1);
            this.traces.put(Integer.valueOf(uid), trace);
         }

         TrafficCounters mobileTotal = null;
         TrafficCounters wifiTotal = null;

         try {
            UidTraffic totalTrace = this.traces.get(Integer.valueOf(1));

            if(totalTrace != null) {
               long mobileRx = 0L;
               long mobileTx = 0L;
               this.mobileRxAccum = PrefsStore.readLong("bck.dmr", 0L);
               this.mobileTxAccum = PrefsStore.readLong("bck.dmt", 0L);
               this.totalRxAccum = PrefsStore.readLong("bck.dwr", 0L);
               this.totalTxAccum = PrefsStore.readLong("bck.dwt", 0L);
               long storedMobileRx = PrefsStore.readLong("bck.mr", -1L);
               long storedMobileTx = PrefsStore.readLong("bck.mt", -1L);
               // Negative stored Wi-Fi deltas count as zero.
               if(this.totalRxAccum < 0L) {
                  this.totalRxAccum = 0L;
               }

               if(this.totalTxAccum < 0L) {
                  this.totalTxAccum = 0L;
               }

               // Pending Wi-Fi bytes become one entry stamped at restore time. It is marked
               // cleaned, so normalizeTraces does not scale it.
               if(this.totalRxAccum > 0L || this.totalTxAccum > 0L) {
                  wifiTotal = new TrafficCounters(this.lastResetDate.getTime(), 0L, 0L, false, false);
                  wifiTotal.rxBytes = this.totalRxAccum;
                  wifiTotal.txBytes = this.totalTxAccum;
                  wifiTotal.cleaned = true;
               }

               this.readTrafficCounters(this.snapshot);
               // Example: stored baselines 5000/1000 and current counters 8000/1500 give 3000/500.
               // If the stored deltas add up to more than 3500, they are used instead, and any
               // negative result is then clamped to zero.
               if(storedMobileRx >= 0L && storedMobileTx >= 0L) {
                  mobileRx = this.snapshot.mobileRx - storedMobileRx;
                  mobileTx = this.snapshot.mobileTx - storedMobileTx;
               }

               if(mobileRx + mobileTx < this.mobileRxAccum + this.mobileTxAccum) {
                  mobileRx = this.mobileRxAccum;
                  mobileTx = this.mobileTxAccum;
               }

               if(mobileRx < 0L) {
                  mobileRx = 0L;
               }

               if(mobileTx < 0L) {
                  mobileTx = 0L;
               }

               if(mobileRx > 0L || mobileTx > 0L) {
                  mobileTotal = new TrafficCounters(this.lastResetDate.getTime(), 0L, 0L, true, false);
                  mobileTotal.rxBytes = mobileRx;
                  mobileTotal.txBytes = mobileTx;
                  mobileTotal.cleaned = true;
               }
            }
         } catch (Exception e) {
            // restoring the pending deltas is best effort
         }

         UidTraffic total;
         if((total = this.traces.get(Integer.valueOf(1))) != null) {
            if(wifiTotal != null) {
               total.addEntry(wifiTotal);
            }

            if(mobileTotal != null) {
               total.addEntry(mobileTotal);
            }
         }

         // Uses the time taken before the lock, so restored app entries end at the start of the
         // restore.
         this.restoreAppTraffic(now);
         // Mode 16 is nonzero, so doUpdate also samples every restored uid.
         this.updateAll(System.currentTimeMillis(), DeviceUtils.isMobileNetwork(), 16);
         Monitor.getCore().onCountersChanged();
      } catch (Exception e) {
         Monitor.logException(e);
         success = false;
         DeviceUtils.initialize();
      } finally {
         this.lock.unlock();
      }

      // These tallies appear as the last two DBstats fields in dumpState.
      if(success) {
         ++this.dbSuccessCount;
      } else {
         ++this.dbFailureCount;
      }

      // Converted from nanoseconds to milliseconds: 2,500,000 ns gives 2.
      this.lastUpdateDuration = (int)((System.nanoTime() - ns) / 1000000.0D);
      int duration = (int)(System.currentTimeMillis() - now);
      CallStatistics stats = Monitor.getCallStatistics();
      stats.recordRestoreStart(now);
      stats.setRestoreMillis(duration);
      if(!success) {
         stats.incrementRestoreErrors();
      }

   }

   /**
    * Parses the records persistState wrote. Records without exactly five fields are skipped, and a
    * uid with no trace gets a new one with resolved names.
    */
   private void restoreAppTraffic(long ts) {
      String prefState = PrefsStore.readString("bck.dapps", "");
      String[] apps;
      // An empty stored string splits into one empty element, which the length check below skips.
      if((apps = prefState.split("#")) != null && apps.length > 0) {
         for(int i = 0; i < apps.length; ++i) {
            String prefs;
            String[] values;
            if((prefs = apps[i]) != null && prefs.length() > 0 && (values = prefs.split("\\|")) != null && values.length == 5) {
               try {
                  // Malformed numbers throw NumberFormatException, and that record is skipped.
                  int uid = Integer.valueOf(values[0]).intValue();
                  long rxWifi = Long.parseLong(values[1]);
                  long txWifi = Long.parseLong(values[2]);
                  long rxMobile = Long.parseLong(values[3]);
                  long txMobile = Long.parseLong(values[4]);
                  UidTraffic trace = this.traces.get(Integer.valueOf(uid));
                  if(trace == null) {
                     trace = new UidTraffic(uid);
                     trace.resolveNames(Monitor.getContext());
                     this.traces.put(Integer.valueOf(uid), trace);
                  }

                  TrafficCounters entry;
                  // A record restores a Wi-Fi entry (conf 1) and a mobile entry (conf 3), each when
                  // it holds bytes.
                  if(rxWifi > 0 || txWifi > 0) {
                     // Covers the millisecond before ts. It is marked cleaned so normalizeTraces
                     // skips it, and marked last so mergeAdjacentSamples stops when it reaches it.
                     entry = new TrafficCounters(ts - 1L, ts, rxWifi, rxWifi, txWifi, txWifi, 1, 1L, 1, true);
                     entry.cleaned = true;
                     entry.last = true;
                     entry.valid = false;
                     trace.addEntry(entry);
                  }
                  if(rxMobile > 0 || txMobile > 0) {
                     entry = new TrafficCounters(ts - 1L, ts, rxMobile, rxMobile, txMobile, txMobile, 3, 1L, 1, true);
                     entry.cleaned = true;
                     entry.last = true;
                     entry.valid = false;
                     trace.addEntry(entry);
                  }
               } catch (NumberFormatException e) {
                  // malformed entries are skipped
               }
            }
         }
      }
   }

   // Scales app entries down so that they do not exceed the total traffic of the same interval.
   private void normalizeTraces() {
      UidTraffic total = this.traces.get(Integer.valueOf(1));
      long appsRx = 0L;
      long appsTx = 0L;
      long rxSum = 0L;
      long txSum = 0L;
      // Brings every tracked trace up to date with mode 2 before any scaling.
      this.updateAll(System.currentTimeMillis(), DeviceUtils.isMobileNetwork(), 2);
      PriorityQueue<TrafficCounters> rxQueue = new PriorityQueue<>(10, new TrafficComparator(TrafficComparator.SORT_RX));
      PriorityQueue<TrafficCounters> txQueue = new PriorityQueue<>(10, new TrafficComparator(TrafficComparator.SORT_TX));
      // The newest total entry is left out of the loop, so only finished intervals are normalized.
      ArrayList<TrafficCounters> entries = total.getEntries();

      for(int i = 0; i < entries.size() - 1; ++i) {
         TrafficCounters next;
         // Each total entry not yet cleaned is an interval from startTime up to, but not
         // including, stopTime.
         if(!(next = entries.get(i)).cleaned) {
            Enumeration keys = this.traces.keys();

            while(keys.hasMoreElements()) {
               Integer uid = (Integer)keys.nextElement();
               int uid2 = uid.intValue();
               // Uids below 12 other than the tethering ones are never scaled, and uid 1 is one of
               // them. For uid 2, uncleaned entries starting before the interval ends are only
               // marked cleaned.
               if(uid2 < 12 && uid2 != 5 && uid2 != 7 && uid2 != 10 && uid2 != 11) {
                  if(uid2 == 2) {
                     for(TrafficCounters entry : this.traces.get(uid).getEntries()) {
                        if(!entry.cleaned && entry.startTime < next.stopTime) {
                           entry.cleaned = true;
                        }
                     }
                  }
               } else {
                  for(TrafficCounters entry : this.traces.get(uid).getEntries()) {
                     // App and tethering entries starting inside the interval join both queues and
                     // the app sums.
                     if(!entry.cleaned && entry.startTime >= next.startTime && entry.startTime < next.stopTime) {
                        rxQueue.add(entry);
                        txQueue.add(entry);
                        appsRx += entry.getRxBytes();
                        appsTx += entry.getTxBytes();
                     }
                  }
               }
            }

            next.cleaned = true;
            long totalRx = next.getRxBytes();
            long totalTx = next.getTxBytes();
            long halfRx = totalRx / 2L;
            long halfTx = totalTx / 2L;
            // Rx is scaled only when the apps together exceed the interval total.
            boolean scaleRx = appsRx > totalRx;

            // Example with total 1000 and app entries 300, 400 and 600, assuming 300 is polled
            // first. 300 fits within 500 and stays. 400 would pass 500, so the ratio is
            // 1000/700≈1.43 and it becomes 280. 600 becomes 420, so the app sum equals 1000. rxSum
            // grows only for unscaled entries.
            while(rxQueue.size() > 0) {
               TrafficCounters entry = rxQueue.poll();
               if(scaleRx && rxSum + entry.getRxBytes() > halfRx) {
                  double ratio = (double)(appsRx - rxSum) / (double)(totalRx - rxSum);
                  if(ratio > 1.0D) {
                     // The unscaled value is kept in rxUncleansed before rxBytes is reduced.
                     entry.rxUncleansed = entry.rxBytes;
                     entry.rxBytes = (long)(entry.rxBytes / ratio);
                  }
               } else {
                  rxSum += entry.getRxBytes();
               }

               entry.cleaned = true;
            }

            // Tx entries are scaled whenever apps sent anything. A ratio of 1 or less leaves an
            // entry unchanged, and a remaining total of zero gives infinity, which sets it to
            // zero.
            boolean scaleTx = appsTx > 0L;

            while(txQueue.size() > 0) {
               TrafficCounters entry = txQueue.poll();
               if(scaleTx && txSum + entry.getTxBytes() > halfTx) {
                  double ratio = (double)(appsTx - txSum) / (double)(totalTx - txSum);
                  if(ratio == Double.POSITIVE_INFINITY) {
                     entry.txUncleansed = entry.txBytes;
                     entry.txBytes = 0L;
                  } else if(ratio > 1.0D) {
                     entry.txUncleansed = entry.txBytes;
                     entry.txBytes = (long)(entry.txBytes / ratio);
                  }
               } else {
                  txSum += entry.getTxBytes();
               }

               entry.cleaned = true;
            }

            // Queues and sums start fresh for the next interval.
            rxQueue.clear();
            txQueue.clear();
            appsRx = 0L;
            appsTx = 0L;
            rxSum = 0L;
            txSum = 0L;
         }
      }

      this.mergeAdjacentSamples();
   }

   // Merges processed entries of the same state that fall into the same hour.
   private void mergeAdjacentSamples() {
      Calendar prevCal = new GregorianCalendar();
      Calendar nextCal = new GregorianCalendar();
      Enumeration uids = this.traces.keys();

      while(uids.hasMoreElements()) {
         Integer uid = (Integer)uids.nextElement();
         UidTraffic trace = this.traces.get(uid);
         if(trace != null) {
            ArrayList<TrafficCounters> entries = trace.getEntries();
            int count = entries != null ? entries.size() : 0;
            TrafficCounters next;
            // Walks back from the newest entry and only when that entry is not marked last;
            // reaching an entry marked last ends the walk.
            if(entries != null && count >= 2 && !(next = entries.get(count - 1)).last) {
               nextCal.setTimeInMillis(next.startTime);
               for(int index = entries.size() - 2; index >= 0; --index) {
                  TrafficCounters prev = entries.get(index);
                  prevCal.setTimeInMillis(prev.startTime);
                  // Pairs where either entry is not cleaned are not merged but the walk still
                  // moves on.
                  if(prev.cleaned && next.cleaned) {
                     boolean same = prev.mobile == next.mobile && prev.tagged == next.tagged;
                     // Entries merge only when within an hour of each other and in the same hour
                     // of day (HOUR_OF_DAY). For example, 10:05 and 10:55
                     // merge, while 10:55 and 11:05 do not.
                     if(same && Math.abs(nextCal.getTimeInMillis() - prevCal.getTimeInMillis()) < 3600000L && nextCal.get(Calendar.HOUR_OF_DAY) == prevCal.get(Calendar.HOUR_OF_DAY)) {
                        prev.rxBytes += next.rxBytes;
                        prev.txBytes += next.txBytes;
                        prev.rxUncleansed += next.rxUncleansed;
                        prev.txUncleansed += next.txUncleansed;
                        prev.rxAtStop = next.rxAtStop;
                        prev.txAtStop = next.txAtStop;
                        prev.transferCount += next.transferCount;
                        prev.cellId = next.cellId;
                        // Touching entries share one boundary sample, so samples 3 and 4 give 6;
                        // with a gap between them they give 7.
                        if(prev.stopTime == next.startTime && next.samples > 0) {
                           prev.samples += next.samples - 1;
                        } else if(prev.stopTime != next.startTime) {
                           prev.samples += next.samples;
                        }
                        prev.stopTime = next.stopTime;

                        // prev absorbs next and then becomes next for the following step.
                        entries.remove(index + 1);
                     } else {
                        // A pair that does not merge marks next as last, so later passes stop when
                        // they reach it.
                        next.last = true;
                     }
                  }

                  if(prev.last) {
                     break;
                  }

                  // Swapping the two calendars reuses them instead of allocating new ones.
                  Calendar swap = nextCal;
                  nextCal = prevCal;
                  prevCal = swap;
                  next = prev;
               }
            }
         }
      }
   }

   /**
    * Passed to every following updateEntry call.
    */
   public final void setScreenOn(boolean on) {
      this.screenOn = on;
   }

   /**
    * Daily summary of the uid 1 trace for the day given by cal.
    */
   public final TrafficStats2 getTotalStats(Calendar cal) {
      UidTraffic total = this.traces.get(Integer.valueOf(1));
      return total.getDailySummary(cal);
   }

   /**
    * Bytes added by the Wi-Fi branch of doUpdate, or restored from preferences, since the last
    * backup or reset; not a raw device counter.
    */
   public final long getTotalRx() {
      return this.totalRxAccum;
   }

   public final long getTotalTx() {
      return this.totalTxAccum;
   }
}
