/*
 * Detects which network interface the device is tethering through and measures the bytes received
 * and sent on it since a baseline reading. Each updateTetheringTraffic call first asks the
 * ConnectivityManager, by reflection, for tethered interfaces that exist under /sys/class/net; if
 * none is found, it probes a fixed list of names per tethering type. The result sets tetheringUid
 * (0 none, 1 WiFi, 2 USB, 3 Bluetooth, 4 found by reflection but in no list), and the interface's
 * NetworkStatsReader counters are subtracted from the baseline kept in lastCounters. Interfaces
 * found by reflection are kept in knownInterfaces and persisted in PrefsStore as one "#"-joined
 * string, which the constructor loads back.
 */
package com.lanberio.tracing;

import android.net.ConnectivityManager;

import com.tm.android.WifiManagerAdapter;
import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;
import com.tm.telemetry.NetworkStatsReader;
import com.tm.util.DeviceUtils;
import com.tm.util.MethodInvoker;
import com.tm.util.DateUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class TetheringTracker {
    final private String tag = "RO.TetheringTraffic";

    private int tetheringUid = 0;
    /**
     * Cumulative since the baseline in lastCounters, not per call; both are zeroed by
     * resetCounters and recomputed on each update that reads counters.
     */
    private long rxTetheringDelta = 0, txTetheringDelta = 0;

    private MethodInvoker reflector = null;
    /**
     * Key 1 holds the rx baseline and key 2 the tx baseline; an empty map means the next reading
     * becomes the new baseline.
     */
    private HashMap<Integer, Long> lastCounters = null;
    private WifiManagerAdapter wifiManager = null;
    private HashMap<Integer, List<String>> interfaceNames = null;
    private HashSet<String> knownInterfaces = null;
    /**
     * Sentinel for "no interface"; compared with the current interface to detect a switch between
     * calls.
     */
    private String lastInterface = "unknown";

    public TetheringTracker() {
        this.reflector = createReflector();
        this.lastCounters = new HashMap<>(2);
        this.knownInterfaces = new HashSet<>();
        // Runs after knownInterfaces is created, so the persisted names are added to that set.
        this.loadKnownInterfaces();
        this.wifiManager = (WifiManagerAdapter) Monitor.getWifiManagerAdapter();

        // Interface names per tethering type: 1 = WiFi, 2 = USB, 3 = Bluetooth
        this.interfaceNames = new HashMap<>(3);
        List<String> names = new ArrayList<>();
        names.add("wlan0");
        names.add("wl0.1");
        interfaceNames.put(1, names);

        names = new ArrayList<>();
        names.add("rndis0");
        names.add("usb0");
        interfaceNames.put(2, names);

        names = new ArrayList<>();
        names.add("bt-pan");
        names.add("bnep0");
        interfaceNames.put(3, names);

        for (Integer uid : interfaceNames.keySet()) {
            for (String interfaceName : interfaceNames.get(uid)) {
                new StringBuilder("Interface_Uid: ").append(uid).append(" Interface_Name: ").append(interfaceName);
            }
        }
    }

    public Integer getTetheringType() {
        return tetheringUid;
    }

    public long getRxBytes() {
        return rxTetheringDelta;
    }

    public long getTxBytes() {
        return txTetheringDelta;
    }

    /**
     * Joins the names with "#", the separator loadKnownInterfaces splits on, so the stored value
     * round-trips; for example a set of "a" and "b" gives "a#b" or "b#a", since HashSet order is
     * not fixed.
     */
    public String getKnownInterfaces() {
        if (knownInterfaces == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String element : knownInterfaces) {
            if (sb.length() == 0) {
                sb.append(element);
            } else {
                sb.append(new StringBuilder().append("#").append(element).toString());
            }
        }

        return sb.toString();
    }

    /**
     * Reads counters only when an interface is found and either it matches the previous call's
     * interface or no traffic has been counted yet; otherwise it resets the counters, or clears
     * the state entirely when nothing is tethered.
     */
    public void updateTetheringTraffic()
    {
        String netInterface = findTetheredInterface(this.reflector);
        // Old-fashioned (reflection)
        if (netInterface == null) {
            // New-fashioned (gambling)
            this.tetheringUid = 0;

            // Name probing: for each type, a single present candidate is accepted, while zero or
            // two present candidates give no interface for that type. A WiFi match counts only
            // when hasWifiTethering holds. netInterface keeps the value from the last type
            // examined, so it can be non-null while tetheringUid stays 0 if the loop ends without
            // a break.
            for (Integer intfUid : this.interfaceNames.keySet()) {
                List<String> possibleIntfs = this.interfaceNames.get(intfUid);
                String possibleIntf = null;
                if (possibleIntfs != null) {
                    List<String> availableIntfs = new ArrayList<>();
                    for (String intfName : possibleIntfs) {
                        if (isInterfacePresent(intfName)) {
                            availableIntfs.add(intfName);
                        }
                    }
                    if (availableIntfs.size() != 0) {
                        if (availableIntfs.size() > 1) {
                            // When there is more than one possible interface is found for the intended tethered UID,
                            // we cannot determine, which is the accurate interface.
                            possibleIntf = null;
                        } else {
                            new StringBuilder("Gambling successful with the interface name: ").append(availableIntfs.get(0));
                            possibleIntf = availableIntfs.get(0);
                        }
                    }
                }

                netInterface = possibleIntf;
                if (netInterface != null) {
                    new StringBuilder("Gambling: Interface_UID: ").append(intfUid).append(" Interface_Name: ").append(netInterface);

                    if (intfUid != 1) {
                        this.tetheringUid = intfUid;
                        break;
                    } else {
                        if (hasWifiTethering()) {
                            new StringBuilder("Gambling (WiFi): Interface_UID: ").append(intfUid).append(" Interface_Name: ").append(netInterface);
                            this.tetheringUid = intfUid;
                            break;
                        }
                    }
                }
            }
        } else {
            // Starts at 4 and keeps it only if the reflected name is in none of the lists; a
            // hotspot with WiFi off then turns it into 1.
            this.tetheringUid = 4;
            for (Integer intfUid : this.interfaceNames.keySet()) {
                List<String> intfs = this.interfaceNames.get(intfUid);
                if (intfs.contains(netInterface)) {
                    new StringBuilder("Reflection: Interface_UID: ").append(intfUid).append(" Interface_Name: ").append(netInterface);
                    this.tetheringUid = intfUid.intValue();
                    break;
                }
            }

            if (this.tetheringUid == 4 && this.hasWifiTethering()) {
                this.tetheringUid = 1;
            }

            if (this.knownInterfaces == null) {
                this.knownInterfaces = new HashSet<>(1);
            }

            // Only names found by reflection are recorded, and the whole set is written back on
            // each new one so the stored string stays complete.
            if (!this.knownInterfaces.contains(netInterface)) {
                this.knownInterfaces.add(netInterface);
                PrefsStore.setUnknownTetheringInterface(getKnownInterfaces());
            }
        }

        if (netInterface != null) {
            // On a switch to another interface after traffic was counted, this call only zeroes
            // the deltas and clears the baselines; since lastInterface is then updated, the next
            // call takes a fresh baseline. For example, with rx delta 2500 on one interface and a
            // new interface now, the getters report 0 until the next-but-one call.
            if (!netInterface.equals(this.lastInterface) && (this.rxTetheringDelta != 0 || this.txTetheringDelta != 0)) {
                this.resetCounters();
            } else {
                new StringBuilder("TetheringTraffic_Uid_").append(String.valueOf(this.tetheringUid));

                long newRxCounter = NetworkStatsReader.getRxBytes(netInterface);
                long newTxCounter = NetworkStatsReader.getTxBytes(netInterface);

                if (this.lastCounters == null) {
                    this.lastCounters = new HashMap<>(2);
                }

                // The first reading after a reset or on another interface becomes the baseline,
                // with key 1 for rx and key 2 for tx. Deltas are cumulative since that baseline,
                // not since the last call. For example, a baseline rx of 5000 and a reading of 7500
                // gives 2500; a later reading of 9000 gives 4000.
                if (this.lastCounters != null && (this.lastCounters.isEmpty() || !netInterface.equals(this.lastInterface))) {
                    this.lastCounters.put(1, newRxCounter);
                    this.lastCounters.put(2, newTxCounter);
                    new StringBuilder("mRxTetheringCounter = ").append(String.valueOf(this.lastCounters.get(1)));
                    new StringBuilder("mTxTetheringCounter = ").append(String.valueOf(this.lastCounters.get(2)));
                }

                // Zeroed first so that a missing baseline key yields 0 rather than the previous
                // value.
                this.rxTetheringDelta = 0;
                this.txTetheringDelta = 0;

                if (this.lastCounters != null && this.lastCounters.containsKey(1)) {
                    this.rxTetheringDelta = newRxCounter - this.lastCounters.get(1);
                }

                if (this.lastCounters != null && this.lastCounters.containsKey(2)) {
                    this.txTetheringDelta = newTxCounter - this.lastCounters.get(2);
                }

                new StringBuilder("deltaRxTethering = ").append(this.rxTetheringDelta);
                new StringBuilder("deltaTxTethering = ").append(this.txTetheringDelta);

                String[] sample = new String[]{
                        DateUtil.formatTimestamp(System.currentTimeMillis()),
                        netInterface,
                        Long.toString(newRxCounter),
                        Long.toString(newTxCounter),
                        Long.toString(this.rxTetheringDelta),
                        Long.toString(this.txTetheringDelta)
                };

                List<String[]> samples = new ArrayList<>(1);
                samples.add(sample);
            }

            // Updated in both the reset and the reading paths, so a switch triggers at most one
            // reset.
            this.lastInterface = netInterface;
        } else {
            // With no interface, the type, sentinel and counters are all cleared so the next
            // tethering session starts from a fresh baseline.
            this.tetheringUid = 0;
            this.lastInterface = "unknown";
            this.resetCounters();
        }
    }

    private void resetCounters() {
        this.rxTetheringDelta = 0;
        this.txTetheringDelta = 0;

        // Clearing, rather than replacing with null, keeps the map non-null; an empty map makes
        // the next reading the baseline.
        if (this.lastCounters == null) {
            this.lastCounters = new HashMap<>(2);
        }
        this.lastCounters.clear();
    }

    // Checks if there is hotspot traffic, which is coming over wifi.
    // Returns true if Wifi is disabled and hotspot is enabled.
    private boolean hasWifiTethering() {
        boolean isWiFiEnabled = false;

        // A null adapter counts as WiFi disabled, so the result then depends on the hotspot flag
        // alone.
        if (this.wifiManager != null) {
            isWiFiEnabled = this.wifiManager.isWifiEnabled();
        }

        boolean isHotspotEnabled = DeviceUtils.isHotspotEnabled();

        if (!isWiFiEnabled && isHotspotEnabled) {
            return true;
        }

        return false;
    }

    /**
     * Adds each "#"-separated name from the preferences; a null preference leaves the set
     * unchanged.
     */
    private void loadKnownInterfaces() {
        String tetheringInterfaces = PrefsStore.getUnknownTetheringInterface();
        String[] knowninterfaceValues = null;
        if (tetheringInterfaces != null) {
            knowninterfaceValues = tetheringInterfaces.split("#");

            if (knowninterfaceValues != null) {
                if (this.knownInterfaces == null) {
                    this.knownInterfaces = new HashSet<>(knowninterfaceValues.length);
                }

                for (String element : knowninterfaceValues) {
                    if (!this.knownInterfaces.contains(element)) {
                        this.knownInterfaces.add(element);
                    }
                }
            }
        }
    }

    /**
     * Wraps the ConnectivityManager in a MethodInvoker for its runtime class; returns null when
     * the manager is unavailable or the class lookup fails, which makes findTetheredInterface
     * return null and forces name probing.
     */
    private static MethodInvoker createReflector() {
        ConnectivityManager cm = Monitor.getConnectivityManager();
        MethodInvoker invoker = null;
        if (cm != null) {
            Class<?> cmClazz = null;
            try {
                cmClazz = Class.forName(cm.getClass().getName());
                if (cmClazz != null) {
                    invoker = new MethodInvoker(cm, cmClazz);
                }
            } catch (ClassNotFoundException e) {
            }
        }

        return invoker;
    }

    /**
     * Calls getTetheredIfaces by reflection and returns the first reported name that exists under
     * /sys/class/net; it returns null when the method is not found, returns null, none of the
     * names exists, or the call throws an access or invocation error.
     */
    private static String findTetheredInterface(MethodInvoker reflect) {
        if (reflect != null) {
            Method getTetheredIfaces = reflect.findMethod("getTetheredIfaces", new Class[0]);

            if (getTetheredIfaces != null) {
                try {
                    String[] ifaces = (String[]) getTetheredIfaces.invoke(reflect.getTarget());

                    if (ifaces != null) {
                        for (String iface : ifaces) {
                            if (isInterfacePresent(iface)) {
                                return iface;
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.toString();
                } catch (InvocationTargetException e) {
                    e.toString();
                    e.getCause().toString();
                }
            }
        }

        return null;
    }

    private static boolean isInterfacePresent(final String interfaceName) {
        // On Linux, each network interface appears as a directory under /sys/class/net, so
        // existence of that path means the interface is present.
        boolean isPresent = new File((new StringBuilder()).append("/sys/class/net/").append(interfaceName).toString()).exists();
        new StringBuilder("doesFileExist - file: ").append(interfaceName).append(" exists: ").append(isPresent);

        return isPresent;
    }
}
