package com.tm.location;

import android.location.Location;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.signal.SignalInfo;
import com.tm.wifi.WifiStateMonitor;

import java.util.ArrayList;

/**
 * Keeps the location fixes of a measurement as LocationRecords with operator, service state,
 * signal and Wi-Fi, for the report.
 */
public final class LocationTracker {

	private static final int MAX_RECORDS = 50;

	private final WifiStateMonitor wifi;
	private final ArrayList<LocationRecord> records = new ArrayList<LocationRecord>();
	private long lastFixTime = 0;
	private int lastGpsEvent = -1;

	public LocationTracker(WifiStateMonitor wifi) {
		this.wifi = wifi;
	}

	/** The duration of a record is the time since the previous fix (0 for the first). */
	public final synchronized void recordLocation(Location location) {
		TelephonyManager tm = Monitor.getTelephonyManager();
		MonitoringCore core = Monitor.getCore();
		SignalInfo signal = core != null ? core.getSignalInfo() : null;
		long duration = lastFixTime > 0 ? location.getTime() - lastFixTime : 0;
		lastFixTime = location.getTime();
		StringBuilder extra = wifi != null ? wifi.buildWifiReport() : null;
		String op = tm != null ? tm.getNetworkOperator() : null;
		records.add(signal != null
				? new LocationRecord(location, op, core.getServiceState(), signal, duration, extra)
				: new LocationRecord(location, op, core != null ? core.getServiceState() : null, extra));
		if (records.size() > MAX_RECORDS)
			records.remove(0);
	}

	/** GpsStatus event (started, stopped, first fix, satellite status). */
	public final void onGpsEvent(int event) {
		lastGpsEvent = event;
	}

	/** The kept records, then gps{last GPS event}. */
	public final synchronized void appendTo(StringBuilder sb) {
		for (LocationRecord r : records)
			r.appendTo(sb);
		sb.append("gps{").append(lastGpsEvent).append("}");
	}
}
