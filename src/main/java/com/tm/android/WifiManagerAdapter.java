package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The wrapped WifiManager is null when DeviceServices was built without a Context, so every method
 * checks it and returns false, null or WIFI_STATE_UNKNOWN instead of throwing.
 */
public final class WifiManagerAdapter implements IWifiManager {

	WifiManager wifiManager;

	public WifiManagerAdapter(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	public final boolean isWifiEnabled() {
		if (wifiManager == null)
			return false;
		return wifiManager.isWifiEnabled();
	}

	@Override
	public final String getBssid() {
		if (wifiManager == null)
			return null;
		final WifiInfo info = wifiManager.getConnectionInfo();
		// The connection info can itself be null, so it is checked before the BSSID is read.
		if (info == null)
			return null;
		return info.getBSSID();
	}

	@Override
	public final WifiInfo getConnectionInfo() {
		if (wifiManager == null)
			return null;
		return wifiManager.getConnectionInfo();
	}

	@Override
	public final List<ScanResult> getScanResults() {
		if (wifiManager == null)
			return null;
		return wifiManager.getScanResults();
	}

	@Override
	public final List<WifiConfiguration> getConfiguredNetworks() {
		if (wifiManager == null)
			return null;
		return wifiManager.getConfiguredNetworks();
	}

	@Override
	public final int getWifiState() {
		if (wifiManager == null)
			return WifiManager.WIFI_STATE_UNKNOWN;
		return wifiManager.getWifiState();
	}

}
