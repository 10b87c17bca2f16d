/*
 * Base result of a speed-test task: a success flag, a start time in epoch milliseconds, and
 * environment snapshots taken at start and end. These are exposed read-only and rendered by
 * toString, which subclasses extend with their own figures.
 */
package com.tm.stlib;

import java.util.Date;

public class ROSTTaskResult {

	boolean success;
	long startTime;
	ROEnvironment startEnvironment;
	ROEnvironment endEnvironment;
    
	public boolean isValid() {
		return success;
	}
	
	public long getTimestamp() {
		return startTime;
	}

	public ROEnvironment getEnvironmentStart()
	{
		return startEnvironment;
	}
	
	public ROEnvironment getEnvironmentEnd()
	{
		return endEnvironment;
	}

	/**
	 * Get string presentation of objects state
	 * @return string  object values
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Date's default text renders the start time in the JVM's local time zone.
		sb.append("timestamp: ").append(new Date(startTime));
		sb.append("\nvalid: ").append(success);
		// Either environment may be null, and it then prints as N/A.
		sb.append("\nEnv start: \n").append(startEnvironment != null ? startEnvironment.toString() : "N/A");
		sb.append("\nEnv end: \n").append(endEnvironment != null ? endEnvironment.toString() : "N/A");
		return sb.toString();
	}
}
