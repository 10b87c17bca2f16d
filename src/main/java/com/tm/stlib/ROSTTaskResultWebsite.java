package com.tm.stlib;

public class ROSTTaskResultWebsite extends ROSTTaskResult {

	int delayMillis;

	/** 
	 * Get the delay
	 * @return delay in seconds
	 */
	public Double getDownloadTimeSeconds() {
		Double ret = null;

		// For example, 1500 ms gives 1.5 s. A value of 0 or less gives null.
		if(delayMillis > 0) {
			ret = ((double)delayMillis) / 1000;
		}

		return ret;
	}

	/**
	 * String presentation if object state
	 * @return string object data 
	 */
	public String toString() {
		String sRet = super.toString();

		StringBuilder sb = new StringBuilder();

		sb.append(sRet);
		sb.append("\nDelay [s]: ");
		if(delayMillis > 0) {
			sb.append(((double)delayMillis) / 1000);
		}else {
			sb.append("N/A");
		}	

		return sb.toString();
	}
}
