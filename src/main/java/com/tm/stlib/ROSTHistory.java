package com.tm.stlib;

import com.tm.corelib.ROContext;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedtestResult;

public abstract class ROSTHistory {

    /**
     * Delete all speed test data saved on device
     */
	public static void clearSpeedTests()
    {
		// When the library is remotely disabled, this does nothing.
		if (ROContext.isCoreLibDisabledRemotely()) {	return;	}
		
		Monitor.getStorage().clearSpeedtests();
    }

	/**
	 * Save Speedtest history
	 * @param entry dataset to store
	 */
	public static void saveSpeedTest(ROSTHistoryEntry entry) 
	{
		if (ROContext.isCoreLibDisabledRemotely()) {	return;	}
		
		// Entries that are not SpeedtestResult instances throw ClassCastException here.
		Monitor.getStorage().insertSpeedtest((SpeedtestResult)entry);
	}

	/**
	 * Get array of all speedtest saved on device
	 * @return array of speedtest history
	 */
	public static ROSTHistoryEntry[] getSpeedTests() 
	{
		// Returns null when remotely disabled, so callers must handle null as well as an array.
		if (ROContext.isCoreLibDisabledRemotely()) {	return null;	}
		
		return Monitor.getStorage().loadSpeedtests();
	}
}
