package com.lanberio.tracing;

import android.util.Log;

import com.tm.util.TimeUtils;

/**
 * Debug log of timed events (e.g. call broadcasts).
 */
public final class DebugTrace
{
	private static DebugTrace instance;

	public static synchronized DebugTrace getInstance()
	{
		if (instance == null)
		{
			instance = new DebugTrace();
		}
		return instance;
	}

	public static void logTimed(String tag, long ms)
	{
		logTimedWithLabel(tag, ms, "");
	}

	public static void logTimedWithLabel(String tag, long ms, String label)
	{
		Log.d(tag, TimeUtils.formatTime(ms) + " " + label);
	}
}
