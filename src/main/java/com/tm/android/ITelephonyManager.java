package com.tm.android;

import android.telephony.CellLocation;

/** The TelephonyManager calls the monitoring uses, replaceable in tests. */
public interface ITelephonyManager {

	String getNetworkOperator();

	String getSimOperator();

	String getSimOperatorPrefix();

	String getNetworkOperatorPrefix();

	CellLocation getCellLocation();

	int getNetworkType();
}
