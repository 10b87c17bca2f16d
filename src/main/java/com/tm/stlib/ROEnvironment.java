/*
 * Holds a snapshot of the network environment: a Wi-Fi flag, five string fields read through
 * getters, and a signal strength in dBm. Unset values come back as null from the getters and print
 * as "N/A" in toString.
 */
package com.tm.stlib;

public class ROEnvironment {

	boolean wifi;
	String cid;
	String lac;
	String mcc;
	String mnc;
	String rat;
	/**
	 * Integer.MIN_VALUE marks "no reading"; any other value, including 0 or a negative dBm figure,
	 * counts as set.
	 */
	private int signalStrength = Integer.MIN_VALUE;
	
	public boolean isWifi() {
		return wifi;
	}
	
	public String getMCC() {
		return mcc;
	}
	
	public String getMNC() {
		return mnc;
	}
	
	public String getLAC() {
		return lac;
	}
	
	public String getCID() {
		return cid;
	}
	
	public String getRAT() {
		return rat;
	}

    /**
     * @param receivedSignalStrength signal strength in dBm
     */
    final void setSignalStrength(int receivedSignalStrength ) {
    	signalStrength  = receivedSignalStrength;
    }

    public Integer getSignalStrength()
    {
    	Integer ret = null;
    	
    	// The test is strictly greater than the marker, so only an unset field gives null; for
    	// example, -85 is boxed and returned.
    	if(signalStrength > Integer.MIN_VALUE)
    	{
    		ret = signalStrength;
    	}
    	
    	return ret;
    }	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("wifi: ").append(wifi);
		sb.append("\nCID: ").append(cid != null ? cid : "N/A");
		sb.append("\nLAC: ").append(lac != null ? lac : "N/A");
		sb.append("\nMCC: ").append(mcc != null ? mcc : "N/A");
		sb.append("\nMNC: ").append(mnc != null ? mnc : "N/A");
		sb.append("\nRAT: ").append(rat != null ? rat : "N/A");
		sb.append("\nSignal strength [dBm]: ");
		// This is the same marker test as getSignalStrength, so the text and the getter agree on
		// what is unset.
		if(signalStrength > Integer.MIN_VALUE)
		    sb.append(signalStrength);
		else
		    sb.append("N/A");
        
		return sb.toString();
	}
}
