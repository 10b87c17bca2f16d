package com.tm.connection;

import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;

/**
 * Connection helpers shared by the upload and the place detection.
 */
public final class ConnectionHelper {

	private static ConnectionHelper instance = null;

	public static synchronized ConnectionHelper getInstance() {
		if (instance == null) {
			instance = new ConnectionHelper();
		}
		return instance;
	}

	/** Makes sure the helper exists before a response is decoded. */
	public static void init() {
		getInstance();
	}

	/** The body of a server reply; an empty reply reads as an empty JSON object. */
	public static String decodeResponse(String response) {
		String body = response == null ? "" : response.trim();
		return body.length() == 0 ? "{}" : body;
	}

	/** True when the candidate holds and the phone is roaming on its network. */
	public static boolean isRoamingActive(boolean candidate) {
		if (!candidate) {
			return false;
		}
		TelephonyManager tm = Monitor.getTelephonyManager();
		return tm != null && tm.isNetworkRoaming();
	}
}
