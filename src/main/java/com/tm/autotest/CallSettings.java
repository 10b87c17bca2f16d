/*
 * Converts a JSON call configuration into stored settings and back: generator type, outgoing
 * number and duration, incoming numbers and duration, mute flag and battery limit. The generator
 * type is stored as a 0-based index into the GenType values and returned by getGenType as the
 * value itself, so toJson subtracts one to write the index back.
 */
package com.tm.autotest;

import com.tm.monitoring.Monitor;
import com.tm.util.SettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallSettings extends SettingsStore {

	public enum GenType {
		;
		public final static int ONE = 1;
		public final static int TWO = 2;
		private final static int[] values = {ONE, TWO};

		public static int[] getValues() {
			return values.clone();
		}
	}

	/**
	 * Index 0, which selects ONE.
	 */
	private static final int defaultGenType = (GenType.ONE - 1);

	private static final String[] emptyNumbers = {""};

	public CallSettings() {
		super();
	}

	/**
	 * Only keys present in source are stored; an exception stops the remaining keys from being
	 * read and is logged.
	 */
	public CallSettings(final JSONObject source) {
		super();
		try {
			if(source != null) {
				if(source.length() > 0) {
					if (source.has("tm.core.call.gen")) {
						final int[] genTypes = GenType.getValues();
						final int newValue = source.optInt("tm.core.call.gen", defaultGenType);
						// Index 0 gives ONE (1), stored as 0; index 1 gives TWO (2), stored as 1;
						// any other index throws and is caught below.
						final int index = genTypes[newValue];
						put("tm.core.call.gen", Integer.valueOf(index - 1));
					}
					if(source.has("tm.core.call.mo.dur")) {
						put("tm.core.call.mo.dur", Long.valueOf(source.optLong("tm.core.call.mo.dur", 0)));
					}
					if(source.has("tm.core.call.mo.num")) {
						put("tm.core.call.mo.num", source.optString("tm.core.call.mo.num", ""));
					}
					if(source.has("tm.core.call.mt.dur")) {
						put("tm.core.call.mt.dur", Long.valueOf(source.optLong("tm.core.call.mt.dur", 0)));
					}
					if(source.has("tm.core.call.mt.num")) {
						try {
							// A value that is not a JSON array falls back to a single empty number.
							final JSONArray mt = source.getJSONArray("tm.core.call.mt.num");
							final String[] numbers = new String[mt.length()];
							for (int i = 0; i < numbers.length; i++) {
								numbers[i] = mt.getString(i);
							}
							put("tm.core.call.mt.num", numbers);
						} catch(Exception e) {
							put("tm.core.call.mt.num", emptyNumbers);
						}
					}
					if(source.has("tm.core.call.mute")) {
						// Mute is on only for the integer 1; any other value stores false.
						put("tm.core.call.mute", source.optInt("tm.core.call.mute") == 1);
					}
					if(source.has("tm.core.call.battlimit")) {
						put("tm.core.call.battlimit", Integer.valueOf(source.optInt("tm.core.call.battlimit", -1)));
					}
				}
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	/**
	 * A stored 1 gives TWO; an absent key gives index 0 and so ONE.
	 */
	public final int getGenType() {
		final int[] genTypes = GenType.getValues();
		final int type = getInt("tm.core.call.gen", defaultGenType);
		return genTypes[type];
	}

	public final String getMoNumber() {
		return getString("tm.core.call.mo.num", "");
	}

	public final String[] getMtNumbers() {
		return getStringArray("tm.core.call.mt.num", emptyNumbers);
	}

	public final JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("tm.core.call.gen", getGenType() - 1);
			result.put("tm.core.call.mo.dur", getLong("tm.core.call.mo.dur", 0));
			result.put("tm.core.call.mo.num", getMoNumber());
			result.put("tm.core.call.mt.dur", getLong("tm.core.call.mt.dur", 0));
			result.put("tm.core.call.mt.num", new JSONArray(getMtNumbers()));
			// The mute flag goes back out as 1 or 0, matching what the constructor reads.
			result.put("tm.core.call.mute", getBoolean("tm.core.call.mute", false) ? 1 : 0);
			result.put("tm.core.call.battlimit", getInt("tm.core.call.battlimit", -1));

		} catch(Exception e) {
			Monitor.logException(e);
		}
		return result;
	}
}
