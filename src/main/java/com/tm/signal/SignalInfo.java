package com.tm.signal;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import java.util.List;

/**
 * One signal-strength reading of the serving cell, with the network type it was taken on.
 */
public final class SignalInfo {

	private final int networkType;
	private int asu = 99;
	private int dbm = Integer.MAX_VALUE;
	/** Level 0 (none) to 4 (great), for the report. */
	private int level = 0;

	public SignalInfo(SignalStrength signal, int networkType) {
		this.networkType = networkType;
		if (signal == null)
			return;
		this.level = signal.getLevel();
		List<CellSignalStrength> cells = signal.getCellSignalStrengths();
		if (!cells.isEmpty()) {
			this.asu = cells.get(0).getAsuLevel();
			this.dbm = cells.get(0).getDbm();
		}
	}

	/** Strength in ASU, 99 when unknown. */
	public int getStrength() {
		return asu;
	}

	/** Strength in dBm, Integer.MAX_VALUE when unknown. */
	public int getDbm() {
		return dbm;
	}

	/** sig{networkType#asu#dBm#level}. */
	public CharSequence toReport() {
		return new StringBuilder("sig{").append(networkType).append('#').append(asu).append('#')
				.append(dbm).append('#').append(level).append('}');
	}
}
