package com.tm.stlib;

import java.util.Date;

/**
 * Common state of a test result; fields are package-private and filled within this package.
 */
public class ROSTTaskResult {

	boolean valid;
	/**
	 * Read as epoch milliseconds, since toString passes it to java.util.Date.
	 */
	long timestamp;
	ROEnvironment environmentStart;
	ROEnvironment environmentEnd;
    
	public boolean isValid() {
		return valid;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public ROEnvironment getEnvironmentStart()
	{
		return environmentStart;
	}
	
	public ROEnvironment getEnvironmentEnd()
	{
		return environmentEnd;
	}

	/**
	 * Get string presentation of objects state
	 * @return string  object values
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("timestamp: ").append(new Date(timestamp));
		sb.append("\nvalid: ").append(valid);
		// Either environment may be null; it is printed as "N/A".
		sb.append("\nEnv start: \n").append(environmentStart != null ? environmentStart.toString() : "N/A");
		sb.append("\nEnv end: \n").append(environmentEnd != null ? environmentEnd.toString() : "N/A");
		return sb.toString();
	}
}
