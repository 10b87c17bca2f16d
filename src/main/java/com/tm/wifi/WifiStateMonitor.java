package com.tm.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tm.monitoring.Monitor;

/**
 * Reads the Wi-Fi state and connection for the reports (calls, service state, locations).
 */
public final class WifiStateMonitor {

	private static WifiStateMonitor instance = null;

	public static synchronized WifiStateMonitor getInstance() {
		if (instance == null) {
			instance = new WifiStateMonitor();
		}
		return instance;
	}

	private static WifiManager wifiManager() {
		Context ctx = Monitor.getContext();
		return ctx != null ? (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE) : null;
	}

	/** Releases the shared instance. */
	public final void stop() {
		synchronized (WifiStateMonitor.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** WifiManager.WIFI_STATE_*. */
	public final int getWifiEnabledState() {
		WifiManager wm = wifiManager();
		return wm != null ? wm.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
	}

	/**
	 * wifi{state#bssid#rssi#linkSpeed#frequency} of the current connection, or null when Wi-Fi
	 * is not connected.
	 */
	public final StringBuilder buildWifiReport() {
		WifiManager wm = wifiManager();
		WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
		if (info == null || info.getNetworkId() == -1)
			return null;
		return new StringBuilder("wifi{").append(getWifiEnabledState()).append('#').append(info.getBSSID())
				.append('#').append(info.getRssi()).append('#').append(info.getLinkSpeed())
				.append('#').append(info.getFrequency()).append('}');
	}
}
