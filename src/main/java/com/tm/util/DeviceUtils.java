/*
 * Wraps Android system services behind static calls that all reach the context through
 * Monitor.getContext(). Network checks share activeNetwork(), Wi-Fi reads share wifiManager(), and
 * the telephony reads other than getOperatorName turn failures into a fallback value instead of an
 * exception. The only state is a cache from uid to package name, guarded by the map's own lock and
 * emptied by initialize().
 */
package com.tm.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;

import java.util.HashMap;

/**
 * Static device queries (network, telephony, Wi-Fi, uids, alarms, memory) on the monitor's context.
 */
public final class DeviceUtils {

	/** Memory figures in kB. */
	public static final class MemoryUsage {
		/**
		 * used is not read from the system; getMemoryUsage derives it as total minus free.
		 */
		public int free, used, total;
	}

	/**
	 * Shared across threads; every read and write synchronizes on this map itself.
	 */
	private static final HashMap<Integer, String> packageNames = new HashMap<>();

	private DeviceUtils() {
	}

	private static Context ctx() {
		return Monitor.getContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no ConnectivityManager or no active network; each caller below counts
		// null as not connected.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	private static WifiManager wifiManager() {
		return (WifiManager) ctx().getSystemService(Context.WIFI_SERVICE);
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Forgets the cached uid to package names. */
	public static void initialize() {
		synchronized (packageNames) {
			packageNames.clear();
		}
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** TelephonyManager data state (DATA_DISCONNECTED, DATA_CONNECTED, ...), -1 when unknown. */
	public static int getMobileDataState() {
		try {
			// Any failure, such as a missing telephony service or a denied permission, yields -1,
			// which lies outside the TelephonyManager data states.
			return telephony(ctx()).getDataState();
		} catch (Exception e) {
			return -1;
		}
	}

	/** 1 in airplane mode, else 0. */
	public static int getAirplaneMode() {
		return Settings.Global.getInt(ctx().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	public static boolean isSystemUid(int uid) {
		// Uids from 0 up to FIRST_APPLICATION_UID (10000) are system ones; negative uids are not.
		return uid >= 0 && uid < Process.FIRST_APPLICATION_UID;
	}

	public static String getSystemUidDescription(int uid) {
		// Uids without a case of their own fall to the default, for example 1234 gives "System
		// (UID 1234)".
		switch (uid) {
		case 0: return "Root";
		case Process.SYSTEM_UID: return "Android System";
		case Process.PHONE_UID: return "Phone";
		case 1002: return "Bluetooth";
		case Process.WIFI_UID: return "Wi-Fi";
		case 1013: return "Media Server";
		case 1021: return "GPS";
		case 1051: return "DNS";
		default: return "System (UID " + uid + ")";
		}
	}

	/** First package of the uid, else the PackageManager's name for it, or null. */
	public static String getPackageNameForUid(PackageManager pm, int uid) {
		// The PackageManager calls run while the lock is held, so concurrent lookups of uncached
		// uids wait for one another.
		synchronized (packageNames) {
			String name = packageNames.get(uid);
			if (name != null)
				return name;
			String[] packages = pm.getPackagesForUid(uid);
			// For a uid shared by several packages, only the first package in the array is
			// reported.
			name = (packages != null && packages.length > 0) ? packages[0] : pm.getNameForUid(uid);
			// Only non-null names are cached, so a uid that cannot be resolved is looked up again
			// on each call.
			if (name != null)
				packageNames.put(uid, name);
			return name;
		}
	}

	/** Wi-Fi hotspot state through the hidden WifiManager.isWifiApEnabled; false when unavailable. */
	public static boolean isHotspotEnabled() {
		try {
			WifiManager wm = wifiManager();
			// Any failure here falls through to false: the method missing, wm being null, or a
			// null result that fails to unbox.
			return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// A network that is still connecting gives false, as does a connected network of another
		// type.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The active connection is a mobile one. */
	public static boolean isMobileNetwork() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isWifiOrMobileConnected() {
		// Each check reads the active network separately, so a network change between the two
		// calls can make both false.
		return isWifiConnected() || isMobileNetwork();
	}

	public static int getNetworkType() {
		return getNetworkType(ctx());
	}

	/** TelephonyManager.NETWORK_TYPE_* of the mobile network, NETWORK_TYPE_UNKNOWN when unreadable. */
	public static int getNetworkType(Context context) {
		try {
			// On failure this returns NETWORK_TYPE_UNKNOWN, which getNetworkGeneration maps to 0
			// and getNetworkTypeName to "UNKNOWN".
			return telephony(context).getNetworkType();
		} catch (Exception e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	public static int getNetworkGeneration() {
		return getNetworkGeneration(getNetworkType());
	}

	/** 2, 3, 4 or 5 for the generation of a NETWORK_TYPE_*, 0 when unknown. */
	public static int getNetworkGeneration(int type) {
		// Example: LTE gives 4, IWLAN is counted as 4 as well, HSPAP gives 3, and
		// NETWORK_TYPE_UNKNOWN falls to the default and gives 0.
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return 2;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return 3;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return 4;
		case TelephonyManager.NETWORK_TYPE_NR:
			return 5;
		default:
			return 0;
		}
	}

	public static String getNetworkTypeName(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
		case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
		case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
		case TelephonyManager.NETWORK_TYPE_NR: return "NR";
		default: return "UNKNOWN";
		}
	}

	public static String getOperatorName() {
		// Unlike the other telephony reads, this one has no try, so it throws when the service is
		// unavailable; appendEnvironment catches that.
		return telephony(ctx()).getNetworkOperatorName();
	}

	public static WifiInfo getWifiInfo() {
		WifiManager wm = wifiManager();
		// null when the WifiManager is unavailable.
		return wm != null ? wm.getConnectionInfo() : null;
	}

	private static int gateway() {
		WifiManager wm = wifiManager();
		DhcpInfo dhcp = wm != null ? wm.getDhcpInfo() : null;
		// 0 stands for no manager and for no DHCP lease alike, and hasGateway reads it as no
		// gateway.
		return dhcp != null ? dhcp.gateway : 0;
	}

	public static boolean hasGateway() {
		return gateway() != 0;
	}

	/** Dotted gateway address of the Wi-Fi DHCP lease (stored little-endian). */
	public static String getGatewayIp() {
		int g = gateway();
		return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
	}

	public static boolean hasPermission(String permission) {
		return ctx().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static AlarmManager getAlarmManager() {
		return (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
	}

	/** Fires the intent delayMs milliseconds from now, also when the device sleeps. */
	public static void scheduleAlarm(PendingIntent intent, long delayMs) {
		// A null intent is ignored; since API 19, AlarmManager.set may deliver the alarm later
		// than the requested time.
		if (intent != null)
			getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, intent);
	}

	public static MemoryUsage getMemoryUsage() {
		ActivityManager am = (ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// MemoryInfo reports bytes; dividing by 1024 gives kB, so 4294967296 bytes become 4194304
		// kB.
		am.getMemoryInfo(info);
		MemoryUsage usage = new MemoryUsage();
		usage.total = (int) (info.totalMem / 1024);
		usage.free = (int) (info.availMem / 1024);
		usage.used = usage.total - usage.free;
		return usage;
	}

	/** Drops the accuracy and speed a provider reports as not positive / negative. */
	public static void filterLocation(String provider, Location location) {
		if (location == null)
			return;
		// The provider is filled in first, so a location without one is named after the provider
		// that delivered it.
		if (location.getProvider() == null)
			location.setProvider(provider);
		// An accuracy of 0 or less is removed, but a speed of exactly 0 is kept, because only a
		// negative speed is removed.
		if (location.hasAccuracy() && location.getAccuracy() <= 0)
			location.removeAccuracy();
		if (location.hasSpeed() && location.getSpeed() < 0)
			location.removeSpeed();
	}

	/** 1 GPS, 2 network, 3 passive, 4 fused, 0 other. */
	public static byte getLocationProviderType(Location location) {
		// A null provider matches none of the constants and gives 0.
		String p = location.getProvider();
		if (LocationManager.GPS_PROVIDER.equals(p))
			return 1;
		if (LocationManager.NETWORK_PROVIDER.equals(p))
			return 2;
		if (LocationManager.PASSIVE_PROVIDER.equals(p))
			return 3;
		if (LocationManager.FUSED_PROVIDER.equals(p))
			return 4;
		return 0;
	}
}
