/*
 * Builds one location report entry from an Android Location and writes it as text with appendTo.
 * The constructors turn coordinates into integer micro-degrees and accuracy and speed into clamped
 * shorts, keeping -1 to mean a value is absent. appendTo then writes the entry as
 * "l{x{...}c{...}<signal>s{...}t{...}<extra>}". The c, t, signal and extra parts appear only when
 * their value is present.
 */
package com.tm.location;

import android.location.Location;
import android.telephony.ServiceState;

import com.tm.signal.SignalInfo;
import com.tm.util.DateUtil;
import com.tm.util.DeviceUtils;

public final class LocationRecord {

	protected int latitudeE6;
	protected int longitudeE6;
	protected long timeMillis;
	protected short accuracy; // in meters
	protected short speed; // in meters per second
	protected byte source;
	/**
	 * Stays -1 when no ServiceState is passed in, and is then written as "s{-1}".
	 */
	protected int serviceState = -1;
	protected CharSequence network;
	protected CharSequence signalInfo;
	protected long durationMillis = 0;

	/**
	 * Appended as it is at the end of the report, and only when it holds more than one character.
	 */
	protected StringBuilder extra = null;

	// ---------------------------------------------------------------------
	public LocationRecord(Location location, String operator, ServiceState serviceState, StringBuilder extra) {
		// Degrees times one million, truncated toward zero and clamped to the int range; for
		// example, a longitude of 11.5819806 becomes 11581980.
		this.longitudeE6 = toScaledInt(location.getLongitude() * 1.0e+6);
		this.latitudeE6 = toScaledInt(location.getLatitude() * 1.0e+6);
		this.timeMillis = location.getTime();
		this.extra = extra;

		if (location.hasAccuracy()) {
			this.accuracy = toScaledShort(location.getAccuracy());
		} else {
			// -1 is the absent marker that appendTo tests; toScaledShort never returns it for a
			// real reading.
			this.accuracy = -1;
		}

		if (location.hasSpeed()) {
			this.speed = toScaledShort(location.getSpeed());
		} else {
			this.speed = -1;
		}

		this.source = DeviceUtils.getLocationProviderType(location);

		this.network = operator;

		if (serviceState != null) {
			this.serviceState = serviceState.getState();
		}
	}

	// ---------------------------------------------------------------------
	public LocationRecord(Location location, String operator, ServiceState serviceState, SignalInfo signal, long duration, StringBuilder extra) {
		this(location, operator, serviceState, extra);
		this.durationMillis = duration;
		// The signal is dereferenced here, so a null SignalInfo throws NullPointerException.
		this.signalInfo = signal.toReport();
	}

	// ---------------------------------------------------------------------
	public final void appendTo(final StringBuilder sb) {
		// With no builder there is nothing to write into, so nothing happens.
		if (sb == null)
			return;

		try {
			sb.append("l{");

			sb.append("x{");
			sb.append(Integer.toHexString(this.longitudeE6));
			sb.append("#");
			sb.append(Integer.toHexString(this.latitudeE6));
			sb.append("#");
			sb.append(Long.toHexString(this.timeMillis));
			sb.append("#");
			sb.append(this.source);
			// The "#" after the source is written even without accuracy, so the fields keep their
			// positions: a fix without accuracy but with speed 3 ends "...#source##3".
			if (this.accuracy != -1) {
				sb.append("#");
				sb.append(this.accuracy);
			} else {
				sb.append("#");
			}
			if (this.speed != -1) {
				sb.append("#");
				sb.append(this.speed);
			}
			sb.append("}");

			if ((this.network != null) && (this.network.length() > 0)) {
				sb.append("c{");
				sb.append(this.network);
				sb.append("}");
			}

			// add signalinfo
			if (this.signalInfo != null) {
				sb.append(this.signalInfo);
			}

			// add service state
			sb.append("s{");
			sb.append(this.serviceState);
			sb.append("}");

			/*
			 * duration
			 */
			if (this.durationMillis != 0) {
				sb.append("t{");
				sb.append(com.tm.util.DateUtil.formatTimestamp(durationMillis));
				sb.append("}");
			}

			/*
			 * extra information, if needed
			 */
			if ((this.extra != null) && (this.extra.length() > 1)) {
				sb.append(this.extra);
			}
		} catch (Exception e) {
		} finally {
			// Runs even if an append throws, so the opening "l{" is always closed.
			sb.append("}");
		}
	}

	private static int toScaledInt(double v) {
		if (v >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (v <= Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int) v;
	}

	private static short toScaledShort(double v) {
		// Clamps rather than wraps; for example, a speed of 40000.0 gives 32767.
		if (v >= Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		} else if (v <= Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		short sv = (short) v;
		// -1 means "not available" in appendTo, so a reading that truncates to -1 (such as -1.4)
		// is stored as -2.
		if (sv == -1) {
			sv = -2;
		}
		return sv;
	}
}
