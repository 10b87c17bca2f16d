/*
 * Keeps the set of app UIDs that showed network traffic, refreshed by an AsyncTask and re-run
 * every 20 minutes through a Handler message. refreshTrafficStats loads the installed packages in
 * onPreExecute, sums each UID's rx and tx bytes in doInBackground, and swaps in a new SparseArray
 * under the static lock; onPostExecute posts message 100, which handleMessage turns into the next
 * refresh. getInstalledPackagesByUid reads under the same lock and returns the installed packages
 * whose UID is in the current set. Below API level 22 nothing runs, and the cycle starts only
 * after a first refreshTrafficStats call.
 */
package com.lanberio.tracing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.UidTrafficStats;
import com.tm.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class UidTrafficCache implements Handler.Callback {

    /**
     * UID to rx+tx byte total at the last refresh; replaced as a whole object on each refresh, not
     * updated in place.
     */
    private SparseArray<Long> uidTraffic;
    private List<PackageInfo> installedPackages;
    private int apiLevel;

    private Handler handler;
    private Context context;

    /**
     * Static, so it is shared by every instance, and guards both the swap and the reads of
     * uidTraffic.
     */
    private static final Object lock = new Object();

    public UidTrafficCache(Context context) {
        this.context = context;
        this.handler = new Handler(this);
        this.uidTraffic = new SparseArray<>();
        this.installedPackages = new ArrayList<>();
        this.apiLevel = DeviceUtils.getSdkVersion();
    }

    /**
     * Returns an empty map until a refresh has recorded at least one UID; otherwise a new map of
     * UID to package for every UID present in uidTraffic.
     */
    public final HashMap<Integer, PackageInfo> getInstalledPackagesByUid() {
        HashMap<Integer, PackageInfo> retMap = new HashMap<>();
        synchronized (lock) {
            if (this.uidTraffic != null && this.uidTraffic.size() > 0 && this.installedPackages != null && !installedPackages.isEmpty()) {
                for (PackageInfo pi : installedPackages) {
                    int uid = pi.applicationInfo.uid;
                    if (this.uidTraffic.indexOfKey(uid) >= 0) {
                        retMap.put(uid, pi);
                    }
                }
            }
        }
        return retMap;
    }

    public final void refreshTrafficStats() {
        // Returning here means no task runs and no delayed message is ever posted.
        if (apiLevel < 22) return;

        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                try {
                    super.onPreExecute();
                    if (context != null) {
                        PackageManager packageManager = context.getPackageManager();
                        installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
                    } else {
                        // Cancelling means onPostExecute is not called, so no further refresh is
                        // scheduled.
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    Monitor.logException(e);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    if (installedPackages != null && !installedPackages.isEmpty() && uidTraffic != null) {
                        int currentUidTrafficSize = uidTraffic.size();
                        SparseArray<Long> sa = new SparseArray<>();
                        int emptyPackages = 0;

                        for (PackageInfo pi : installedPackages) {
                            int uid = pi.applicationInfo.uid;
                            long trafficTotal = UidTrafficStats.getUidRxBytes(uid) + UidTrafficStats.getUidTxBytes(uid);
                            if (trafficTotal > 0) {
                                // With an empty previous set, up to 50 UIDs with any traffic are
                                // taken. Otherwise a known UID is kept only if its total grew; for
                                // example, a stored 1000 and a new 1500 keeps it with 1500, while
                                // a new 1000 drops it. Unknown UIDs with traffic are always added.
                                // If no UID grew, the next set is empty and the following refresh
                                // applies the 50 limit again.
                                if (currentUidTrafficSize == 0) {
                                    int limit = 50;
                                    if (emptyPackages < limit) {
                                        sa.put(uid, trafficTotal);
                                        emptyPackages++;
                                    }
                                } else {
                                    if (uidTraffic.indexOfKey(uid) >= 0) {
                                        long diff = trafficTotal - uidTraffic.get(uid);
                                        if (diff > 0) {
                                            sa.put(uid, trafficTotal);
                                        }
                                    } else {
                                        sa.put(uid, trafficTotal);
                                    }
                                }
                            }
                        }
                        // The new array is built outside the lock, and only the swap is locked, so
                        // readers see either the old set or the new one.
                        synchronized (lock) {
                            uidTraffic.clear();
                            uidTraffic = sa;
                        }
                    }
                } catch (Exception e) {
                    Monitor.logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                try {
                    super.onPostExecute(o);
                    // Message 100 matches the case in handleMessage, which starts the next refresh
                    // and keeps the 20-minute cycle going.
                    if (handler != null) {
                        // refresh again in 20 minutes
                        handler.sendEmptyMessageDelayed(100, 20 * 60 * 1000);
                    }
                } catch (Exception e) {
                    Monitor.logException(e);
                }
            }
        }.execute();
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            final int msg = message.what;
            switch (msg) {
                case 100:
                    this.refreshTrafficStats();
                    break;
                default:
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a Handler created with only a callback.
        return false;
    }
}
