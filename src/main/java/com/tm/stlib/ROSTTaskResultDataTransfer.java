/*
 * Adds three throughput figures to a task result. Each getter returns null unless its value is
 * positive, so 0, the field default, or a negative value reads as not measured.
 */
package com.tm.stlib;

public class ROSTTaskResultDataTransfer extends ROSTTaskResult {
	
	double throughput;
	double throughputAverage;
	double throughputBest50;
    
    /**
     * toString leaves this value out; it prints only the average and best-50 figures.
     */
    public Double getThroughput() {
    	Double ret = null;
    	if(throughput > 0)
    	{
    		ret = throughput;
    	}
    	
    	return ret;
    }
    
	public Double getThroughputAverage() {
    	Double ret = null;
    	if(throughputAverage > 0)
    	{
    		ret = throughputAverage;
    	}
    	
    	return ret;
    }
	
	public Double getThroughputBest50() {
    	Double ret = null;
    	if(throughputBest50 > 0)
    	{
    		ret = throughputBest50;
    	}
    	
    	return ret;
    }

	/**
	 * String presentation of object values
	 * @return object values
	 */
	public String toString() {
		// The base text comes first, so these lines follow the timestamp, validity flag and
		// environment blocks.
		String sRet = super.toString();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(sRet);
		sb.append("\nThroughput [KBits]: ");
		// This uses the same positive test as the getters; for example, 0.0 prints N/A, while
		// 2048.0 prints as is.
		if(throughputAverage > 0)
		    sb.append(throughputAverage);
		else
		    sb.append("N/A");
		
		sb.append("\nThroughput best 50 [KBits]: ");
		
		if(throughputBest50 > 0)
		{
		    sb.append(throughputBest50);
		}else
		{
		    sb.append("N/A");
		}			

	    return sb.toString();
	}	    
}
