/*
 * Extends a task result with three delay figures in milliseconds: the minimum, the average and the
 * best-3-of-5 average. Each getter boxes its value only when it is positive and otherwise returns
 * null. toString appends each figure after the base text using the same test.
 */
package com.tm.stlib;

public class ROSTTaskResultPing extends ROSTTaskResult {
	
	/**
	 * Zero, the field default, means no measurement. For example, 12.5 is returned as 12.5, while
	 * 0.0 gives null.
	 */
	double minDelayMillis;
	double averageDelayMillis;
	double averageDelayBest3of5Millis;
    
    public Double getMinDelayMillis() {
    	Double ret = null;
    	
    	if(minDelayMillis > 0)
    	{
    		ret = minDelayMillis;
    	}
    	
    	return ret;
    }
    
    public Double getAverageDelayMillis() {
    	Double ret = null;
    	
    	if(averageDelayMillis > 0)
    	{
    		ret = averageDelayMillis;
    	}
    	
    	return ret;
    }
    
    public Double getAverageDelayBest3of5Millis() {
    	Double ret = null;
    	
    	if(averageDelayBest3of5Millis > 0)
    	{
    		ret = averageDelayBest3of5Millis;
    	}
    	
    	return ret;
    }
    
	/**
	 * String presentation of objects values
	 * @return string presentation of object values
	 */
	public String toString() {
		// The base text comes first, so the delay lines follow the timestamp, validity flag and
		// environment blocks.
		String sRet = super.toString();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(sRet);
		
		sb.append("\nMin [ms]: ");
		// A value of zero or below prints N/A, matching the null returned by the getter.
		if(minDelayMillis > 0)
			sb.append(minDelayMillis);
		else
			sb.append("N/A");
		
		sb.append("\nAvg [ms]: ");
		if(averageDelayMillis > 0)
		{
			sb.append(averageDelayMillis);
		}else{
			sb.append("N/A");
		}	
		
		sb.append("\nBest 3 of 5 [ms]: ");
		if(averageDelayBest3of5Millis > 0)
		{
			sb.append(averageDelayBest3of5Millis);
		}else{
			sb.append("N/A");
		}	
		
		return sb.toString();
	}
}
