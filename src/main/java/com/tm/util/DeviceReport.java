package com.tm.util;

import android.location.Location;

import com.tm.signal.SignalInfo;

import java.util.Locale;

/**
 * Writes snapshots of the device's radio state as brace-delimited report fields.
 */
public final class DeviceReport {

	/**
	 * tag{time in hex#value sig{...}}: one signal sample with its receive time.
	 */
	public static void appendSignalDetail(StringBuilder sb, String tag, SignalInfo signal, long time, int value) {
		sb.append(tag).append('{').append(DataUtils.toHex(time)).append('#').append(value);
		if (signal != null) {
			sb.append(signal.toReport());
		}
		sb.append('}');
	}

	/**
	 * phase{dt{now}nw{wifi 1/0#network type}op{operator}sgl{..}loc{lat#lon#accuracy#age ms#provider}};
	 * the signal and the location are left out when unknown.
	 */
	public static void appendEnvironment(StringBuilder sb, String phase, SignalInfo signal, long signalTime, int strength, Location location) {
		long now = System.currentTimeMillis();
		sb.append(phase).append("{dt{").append(DateUtil.formatTimestamp(now)).append('}');
		try {
			sb.append("nw{").append(DeviceUtils.isWifiConnected() ? 1 : 0).append('#')
					.append(DeviceUtils.getNetworkTypeName(DeviceUtils.getNetworkType())).append('}');
			sb.append("op{").append(DeviceUtils.getOperatorName()).append('}');
		} catch (Exception e) {
			// no telephony: the network fields stay incomplete
		}
		if (signal != null) {
			appendSignalDetail(sb, "sgl", signal, signalTime, strength);
		}
		if (location != null) {
			sb.append(String.format(Locale.US, "loc{%.6f#%.6f#%.0f#%d#%s}", location.getLatitude(), location.getLongitude(),
					location.getAccuracy(), now - location.getTime(), location.getProvider()));
		}
		sb.append('}');
	}
}
