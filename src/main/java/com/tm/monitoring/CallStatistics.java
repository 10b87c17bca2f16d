package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.storage.PrefsStore;
import com.tm.util.DateUtil;

public final class CallStatistics {
	
	int callCount;

	/**
	 * number of connections 
	 */
	public int connectionCount;
	int restoreCount;
	int endCount;
	public long pttTimestamp;
	int saveCount;
	int rxCount;
	int txCount;
	/**
	 * number of drops
	 */		
	public int dropCount;
	int restoreMillis;
	long restoreStartTime;
	int saveErrorCount;
	long rxBytes;
	long txBytes;
	int saveMillis;
	public int autoTimeSeconds;
	long saveStartTime;
	int signalCount;
	int restoreErrorCount;
	long rxTimestamp;
	long plmBytes;
	int cellCount;
	int ratCount;
	long ratBytes;
	int cellChanges;
	long cellBytes;
	long lastSampleTime;
	int tickCount;
	long lastBytes;
	long sampleTime;
	/**
	 * Multipath count
	 */		
	public int mpCount;
	
	public long lastUpdateTime;
	
	/**
	 * Instantiate class
	 */
	public CallStatistics()
	{
		this.callCount = 0;
		this.connectionCount = 0;
		this.restoreCount = 0;
		this.endCount = 0;
		this.pttTimestamp = 0;
		this.saveCount = 0;
		this.rxCount = 0;
		this.txCount = 0;
		this.dropCount = 0;
		this.saveErrorCount = 0;
		this.plmBytes = 0;
		this.mpCount = 0;
		this.lastUpdateTime = 0;
		this.autoTimeSeconds = 0;
	}
	
	public final void updateAutoTime()
	{
		// Get time in milliseconds
		long upTime = SystemClock.elapsedRealtime();
				
		// Accumulate active time
		if(lastUpdateTime > 0 && upTime > lastUpdateTime)
		{
			// Adds whole seconds only, so a gap of 2900 ms adds 2. A lastUpdateTime of 0 just
			// seeds the time. An uptime not above the last value adds nothing.
			autoTimeSeconds += ((upTime - lastUpdateTime) / 1000);
		}
			
		// Remember last update time
		lastUpdateTime = upTime;
	}
	
	/**
	 * appendStats
	 * @param buffer 
	 * @param time 
	 * @param uptime
	 */
	public final void appendStats(StringBuilder buffer, long time, long uptime) {
		if (pttTimestamp > 0)
		{
			// Seconds since the previous append.
			int pt = (int) ((time - pttTimestamp) / 1000L);
			
			buffer.append("ptt{"+pt+"}");			
		}

		 // Accumulated seconds plus the time since the last update. Example: 120 + 45000 ms / 1000
		 // = 165.
		 int autoTime = (int)(autoTimeSeconds + ((uptime - lastUpdateTime)/1000));
		
		buffer.append("paut{"+autoTime+"}");
		buffer.append("pars{"+this.connectionCount+"}");
		buffer.append("pdrs{"+this.dropCount+"}");
		buffer.append("pmp{" + this.mpCount + "}");
		buffer.append("plm{").append(DateUtil.formatTimestamp(this.plmBytes))
				.append("}");
		buffer.append("preb{" + PrefsStore.getRebootNumber() + "}");
		
		// store last global data time
		pttTimestamp = time;
		// After appending, the interval counters and reboot number are reset, so each call reports
		// only what happened since the previous one.
		lastUpdateTime = uptime;
		
		 autoTimeSeconds = 0;
		 connectionCount = 0;
		 dropCount = 0;
		 mpCount = 0;
		 PrefsStore.setRebootNumber(0);
	}
	
	public final void recordSaveStart(long time) {
		this.saveStartTime = time;
		this.saveCount++;
	}

	/**
	 * The duration of the last background save.
	 * @param millis 
	 */
	public final void setSaveMillis(int millis) {
		this.saveMillis = millis;
	}

	public final void incrementTickCount() {
		this.tickCount++;
	}

	/**
	 * The start of a restore of the traces.
	 * @param now
	 */
	public final void recordRestoreStart(long now) {
		this.restoreStartTime = now;
		this.restoreCount++;
	}


	/**
	 * The duration of the last restore of the traces.
	 * @param millis 
	 */
	public final void setRestoreMillis(int millis) {
		this.restoreMillis = millis;
	}

	/** Counts a failed background save. */
	public final void incrementSaveErrors() {
		this.saveErrorCount++;
	}

	/** Counts a failed restore of the traces. */
	public final void incrementRestoreErrors() {
		this.restoreErrorCount++;
	}

	/**
	 * increment endCount
	 */
	public final void incrementEndCount() {
		this.endCount++;
	}
}
