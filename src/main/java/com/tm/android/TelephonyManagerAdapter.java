package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

/**
 * Facilitates the wrapping of the Android framework's
 * TelephonyManager class. This allows for testing. 
 */
public final class TelephonyManagerAdapter implements ITelephonyManager {
	
	private final TelephonyManager telephonyManager;
	
	public TelephonyManagerAdapter(TelephonyManager telephonyManager) {
		this.telephonyManager = telephonyManager;
	}

	@Override
	public final String getNetworkOperator() {
		return telephonyManager.getNetworkOperator();
	}

	@Override
	public final String getSimOperator() {
		return telephonyManager.getSimOperator();
	}

	@Override
	public final String getSimOperatorPrefix() {
		// Keeps the first three characters of the operator string, e.g. "310260" gives "310". A
		// null or shorter string gives null rather than throwing.
		final String s = telephonyManager.getSimOperator();
		return (s != null && s.length() >= 3) ? s.substring(0, 3) : null;
	}

	@Override
	public final String getNetworkOperatorPrefix() {
		// Same three-character rule as getSimOperatorPrefix, applied to the network operator.
		final String s = telephonyManager.getNetworkOperator();
		return (s != null && s.length() >= 3) ? s.substring(0, 3) : null;
	}

	@Override
	public final CellLocation getCellLocation() {
		return telephonyManager.getCellLocation();
	}

	@Override
	public final int getNetworkType() {
		return telephonyManager.getNetworkType();
	}

}
