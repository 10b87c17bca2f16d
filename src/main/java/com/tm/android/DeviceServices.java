package com.tm.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.util.DefaultClock;
import com.tm.util.IClock;

/**
 * Acts as a facility for creating and configuring
 * device services.
 */
public final class DeviceServices {

	/**
	 * Builder pattern class for creating a properly
	 * configured DeviceServices instance.
	 */
	public static final class Builder {

		private ITelephonyManager telephonyManager = null;
		private IWifiManager wifiManager = null;
		private IClock clock = null;
		private ITrafficStats trafficStats = null;

		/**
		 * Only the first build creates the shared instance. Later calls return it unchanged, so
		 * values set or filled in on a later builder are not used. With a null context the
		 * telephony and Wi-Fi adapters stay null.
		 */
		public final DeviceServices build(Context context) {

			if (telephonyManager == null && context != null) {
				TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager = new TelephonyManagerAdapter(tel);
			}
			if (wifiManager == null && context != null) {
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiManager = new WifiManagerAdapter(wifi);
			}
			if (clock == null)
				clock = new DefaultClock();
			if (trafficStats == null)
				trafficStats = new TrafficStatsAdapter();
			if (instance == null)
				instance = new DeviceServices(this);
			return instance;
		}

	}

	final IClock clock;
	final ITelephonyManager telephonyManager;
	final IWifiManager wifiManager;
	final ITrafficStats trafficStats;

	/**
	 * Set by the first Builder.build. The static getters below dereference it, so they throw
	 * NullPointerException until build has run.
	 */
	static DeviceServices instance;

	private DeviceServices(Builder builder){
		telephonyManager = builder.telephonyManager;
		wifiManager = builder.wifiManager;
		clock = builder.clock;
		trafficStats = builder.trafficStats;

	}

	public static IClock getClock() {
		return instance.clock;
	}

	public static ITelephonyManager getTelephonyManager() {
		return instance.telephonyManager;
	}

	public static IWifiManager getWifiManager() {
		return instance.wifiManager;
	}

	public static ITrafficStats getTrafficStats() {
		return instance.trafficStats;
	}
}
