package com.lanberio.tracing;

import com.tm.util.DateUtil;

/**
 * One data-connection state sample of ConnectionStateTrace.
 */
public final class TraceRecord
{
	private long timestamp;
	private int level;
	private int signalLevel;
	private int duration;
	private int cellId;
	private String name;
	private int state;
	private boolean screenOn;
	private int count;
	private int elapsed;
	private int index;

	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public long getTimestamp() { return timestamp; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setSignalLevel(int signalLevel) { this.signalLevel = signalLevel; }
	public void setDuration(int duration) { this.duration = duration; }
	public void setCellId(int cellId) { this.cellId = cellId; }
	public void setName(String name) { this.name = name; }
	public void setState(int state) { this.state = state; }
	public void setScreenOn(boolean screenOn) { this.screenOn = screenOn; }
	public void setCount(int count) { this.count = count; }
	public void setElapsed(int elapsed) { this.elapsed = elapsed; }
	public void setIndex(int index) { this.index = index; }

	private String join(char sep, String time)
	{
		return time + sep + level + sep + signalLevel + sep + duration + sep + cellId + sep + name + sep + state
				+ sep + (screenOn ? 1 : 0) + sep + count + sep + elapsed + sep + index;
	}

	/**
	 * Report form: e{time#offset|state|...}.
	 */
	public String serialize()
	{
		return "e{" + join('|', DateUtil.formatTimestamp(timestamp)) + "}";
	}

	/**
	 * Storage form read back by ConnectionStateTrace.load(): 11 fields split by '|', ended by '/'.
	 */
	@Override
	public String toString()
	{
		return join('|', Long.toString(timestamp)) + "/";
	}
}
