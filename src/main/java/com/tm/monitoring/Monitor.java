package com.tm.monitoring;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanberio.tracing.DailyTrafficHistory;
import com.tm.android.DeviceServices;
import com.tm.android.ITelephonyManager;
import com.tm.android.IWifiManager;
import com.tm.location.LocationRequester;
import com.tm.location.LocationTracker;
import com.tm.location.LocationTraffic;
import com.tm.observer.ListenerRegistry;
import com.tm.speedtest.SpeedTestServer;
import com.tm.util.ConnectionSettings;
import com.tm.util.DataUtils;
import com.tm.util.DeviceUtils;
import com.tm.util.HeaderFormatter;
import com.tm.util.HttpRequests;
import com.tm.util.TrafficDatabase;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade of the monitoring: every part reaches the context, the configuration and the
 * running core through it.
 */
public final class Monitor {

	private static final String TAG = "RO.Monitor";

	private static Monitor instance = null;

	private final Context context;
	private final RuntimeConfig config;
	private MonitoringCore core = null;

	private Monitor(Context context, RuntimeConfig config) {
		this.context = context;
		this.config = config;
	}

	/**
	 * Creates the monitor once; later calls return the existing one.
	 */
	public static synchronized Monitor init(Context context, RuntimeConfig config) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new Monitor(appContext != null ? appContext : context, config);
		}
		return instance;
	}

	public static Monitor getInstance() {
		return instance;
	}

	/**
	 * Creates and starts the core, unless it runs already.
	 */
	public synchronized Monitor start() {
		if (core == null || !core.isRunning()) {
			Log.i(TAG, "monitoring start");
			core = new MonitoringCore(context, config);
			core.start();
		}
		return this;
	}

	/**
	 * Stops the core and releases the monitor; a later init starts anew.
	 */
	public synchronized void stop() {
		if (core != null) {
			core.stop();
			core = null;
			Log.i(TAG, "monitoring stop");
		}
		synchronized (Monitor.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	public static Context getContext() {
		return instance != null ? instance.context : null;
	}

	public static MonitoringCore getCore() {
		return instance != null ? instance.core : null;
	}

	public static RuntimeConfig getRuntimeConfig() {
		return instance != null ? instance.config : null;
	}

	public static TrafficDatabase getStorage() {
		MonitoringCore core = getCore();
		return core != null ? core.getStorage() : null;
	}

	public static CallStatistics getCallStatistics() {
		MonitoringCore core = getCore();
		return core != null ? core.getCallStatistics() : null;
	}

	public static RealtimeSession getRealtimeSession() {
		MonitoringCore core = getCore();
		return core != null ? core.realtimeSession : null;
	}

	/** Top byte (1..255) of the message sequence numbers. */
	public static int getMessageCode() {
		RuntimeConfig config = getRuntimeConfig();
		return config != null ? config.getInt("core.msg.code", 0) : 0;
	}

	/** The new version code reached the server: tells the update listeners. */
	public static void onVersionCodeChanged(int versionCode) {
		new MonitoringListenerRegistry().notifyUpdateListeners();
	}

	/** Prefix of the app's own broadcast actions. */
	public static String getPrefix() {
		return getContext().getPackageName();
	}

	/** Sends a message ("type{text}") to the collector, queued while it cannot be sent. */
	public void sendMessage(String type, String text) {
		if (core != null) {
			core.sendMessage(type, text);
		}
	}

	public static TMService getService() {
		return TMService.getRunning();
	}

	public static void setVersionCode(int versionCode) {
		getRuntimeConfig().put("core.app.vcode", versionCode);
	}

	/**
	 * Hands an event (time, redial) to the timed event engine.
	 */
	public void postEvent(EventMessage event) {
		if (core != null && core.eventEngine != null) {
			core.eventEngine.sendEvent(event);
		}
	}

	public CdrRecord[] getCdrRecords() {
		return core != null ? core.getRecords() : null;
	}

	// speed test: server choice, location updates while a test runs, JSON replies
	private LocationRequester locationUpdates;

	/** The server for the network's country (MCC) from the speed-test list, else one open to all. */
	public SpeedTestServer getSpeedTestServer() {
		String operator = getTelephonyManager().getNetworkOperator();
		int mcc = operator != null && operator.length() >= 3 ? Integer.parseInt(operator.substring(0, 3)) : 0;
		SpeedTestServer open = null;
		SpeedTestServer[] servers = DataUtils.parseServers(config.getSpeedTestConfig().getUrls());
		for (int i = 0; servers != null && i < servers.length; i++) {
			if (servers[i] != null && !servers[i].isUnrestricted() && servers[i].isInRange(mcc)) return servers[i];
			if (servers[i] != null && servers[i].isUnrestricted() && open == null) open = servers[i];
		}
		return open;
	}

	/** Takes the server list ("range;urlTemplate;count;name") of a fetched speed-test config. */
	public void applySpeedtestConfig(JSONObject json) {
		config.getSpeedTestConfig().put("core.st.urls", DataUtils.getStringArray(json, "speedtest_server_url", null));
	}

	public void startUpdates(String provider) {
		stopUpdates();
		locationUpdates = new LocationRequester(context);
		locationUpdates.requestUpdates(provider);
	}

	public void stopUpdates() {
		if (locationUpdates != null) locationUpdates.stop();
		locationUpdates = null;
	}

	public static Location getLastNetworkLocation() {
		return lastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public static Location getLastGpsLocation() {
		return lastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/** The newer of the last GPS and network fixes, or null. */
	public static Location getLastLocation() {
		Location gps = getLastGpsLocation(), net = getLastNetworkLocation();
		return gps == null || (net != null && net.getTime() > gps.getTime()) ? net : gps;
	}

	private static Location lastKnownLocation(String provider) {
		try {
			return ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Starts sending the queued messages, so an upload that follows keeps its place after them. */
	public static void prepareUpload() {
		HttpRequests.runInBackground(new ConnectionSettings());
	}

	/** Header and location records for an upload made while no core runs. */
	public static void appendDeviceInfo(StringBuilder sb, LocationTracker locations) {
		sb.append(HeaderFormatter.getFormattedHeader(true, new Date()));
		if (locations != null) locations.appendTo(sb);
	}

	public static JSONObject parseJson(byte[] data) throws JSONException {
		return new JSONObject(new String(data));
	}

	public static void logException(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The SIM's own phone number, "" when unknown or not permitted. */
	public static String getLineNumber() {
		try {
			String number = getTelephonyManager().getLine1Number();
			return number != null ? number : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Seconds the app process has been up. */
	public static long getTimestamp() {
		return (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000;
	}

	private final ListenerRegistry listenerRegistry = new ListenerRegistry();

	/** The listeners told about each signal strength sample. */
	public ListenerRegistry getListenerRegistry() {
		return listenerRegistry;
	}

	/** The daily total traffic history of the running core. */
	public DailyTrafficHistory getDailyHistory() {
		return core != null ? core.getDailyHistory() : null;
	}

	/** Whether a su binary is installed. */
	public boolean isDeviceRooted() {
		for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/" }) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	public static IWifiManager getWifiManagerAdapter() {
		return DeviceServices.getWifiManager();
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isInteractive();
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static WifiManager getWifiManager() {
		return (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The serving cell, null when unknown or not permitted. */
	public static CellLocation getCellLocation(TelephonyManager tm) {
		try {
			return tm != null ? tm.getCellLocation() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public static CellLocation getCellLocation(ITelephonyManager tm) {
		try {
			return tm != null ? tm.getCellLocation() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isConnected() {
		return DeviceUtils.isNetworkConnected();
	}

	/** Whether the user allows mobile data while roaming. */
	public static boolean isDataRoamingEnabled() {
		Context context = getContext();
		return context != null && Settings.Global.getInt(context.getContentResolver(), "data_roaming", 0) == 1;
	}

	/** Whether the radio log may be read for the call events (core.flag.rillog, on by default). */
	public boolean isRilLogEnabled() {
		return config.getBooleanFlag("core.flag.rillog", true);
	}

	public static boolean isRoaming() {
		TelephonyManager tm = getTelephonyManager();
		return tm != null && tm.isNetworkRoaming();
	}

	public LocationTraffic getLocationTraffic() {
		return core != null ? core.getLocationTraffic() : null;
	}
}
