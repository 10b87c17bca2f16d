package com.tm.monitoring;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tm.util.TrafficDatabase;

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
		if (core == null) {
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

	public static TMService getService() {
		return TMService.getRunning();
	}

	public static void setVersionCode(int versionCode) {
		getRuntimeConfig().put("core.app.vcode", versionCode);
	}

	public static void logException(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static WifiManager getWifiManager() {
		return (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
	}
}
