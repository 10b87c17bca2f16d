package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

/** The WifiManager calls the monitoring uses, replaceable in tests. */
public interface IWifiManager {

	String getBssid();

	WifiInfo getConnectionInfo();

	List<ScanResult> getScanResults();

	List<WifiConfiguration> getConfiguredNetworks();

	int getWifiState();
}
