package com.tm.stlib;

import com.tm.corelib.ROContext;
import com.tm.speedtest.STTaskResult;
import com.tm.speedtest.SpeedtestStorage;

public abstract class ROSTHistory {

    /**
     * Delete all speed test data saved on device
     */
	public static void clearSpeedTests()
    {
		// When the library is remotely disabled, this does nothing.
		if (ROContext.isCoreLibDisabledRemotely()) {	return;	}
		
		SpeedtestStorage.clear();
    }

	/**
	 * Save Speedtest history
	 * @param entry dataset to store
	 */
	public static void saveSpeedTest(ROSTHistoryEntry entry) 
	{
		if (ROContext.isCoreLibDisabledRemotely()) {	return;	}
		
		// Entries that are not STTaskResult instances throw ClassCastException here.
		SpeedtestStorage.save((STTaskResult)entry);
	}

	/**
	 * Get array of all speedtest saved on device
	 * @return array of speedtest history
	 */
	public static ROSTHistoryEntry[] getSpeedTests() 
	{
		// Returns null when remotely disabled, so callers must handle null as well as an array.
		if (ROContext.isCoreLibDisabledRemotely()) {	return null;	}
		
		return SpeedtestStorage.getAll();
	}
}
