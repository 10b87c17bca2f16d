package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery figures from the sticky ACTION_BATTERY_CHANGED broadcast; -1 when none is known.
 */
public final class BatteryInfo {

	private BatteryInfo() {
	}

	private static Intent status() {
		Context ctx = Monitor.getContext();
		return ctx != null ? ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
	}

	private static int extra(String key) {
		Intent i = status();
		return i != null ? i.getIntExtra(key, -1) : -1;
	}

	/** Charge in percent. */
	public static int getLevel() {
		Intent i = status();
		if (i == null)
			return -1;
		int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
	}

	/** BatteryManager.BATTERY_PLUGGED_* (0 = on battery). */
	public static int getPlugged() {
		return extra(BatteryManager.EXTRA_PLUGGED);
	}

	/** Temperature in tenths of a degree Celsius. */
	public static int getTemperature() {
		return extra(BatteryManager.EXTRA_TEMPERATURE);
	}
}
