/*
 * Two static helpers: one builds an http URL for the /iad_status.stm path on a given host, and one
 * tests a MAC string against inclusive numeric ranges held in the index-paired lowerBounds and
 * upperBounds arrays.
 */
package com.tm.speedtest;

public final class NetUtils
{
	private static final long[] lowerBounds = {
	         150458073088L,
	         151892256620544L,
	         163045749817344L,
	         88503656382464L,
	         164500602880L
	};

public static String buildStatusUrl(String baseUrl){
	StringBuilder statusUrl = new StringBuilder();
	statusUrl.append("http://").append(baseUrl).append("/iad_status.stm");
	
	return statusUrl.toString();
}

	private static final long[] upperBounds = {
	    150474850303L, 
	    151892273397759L, 
	    163045766594559L, 
	    88503673159679L, 
	    164517380095L
	};
	
	// Checks whether the MAC address lies within one of the first two ranges
	private static boolean isMacInRange(String mac)
	    {
		   long value;
		   int i;
	       
	    if (mac == null){
	        return false;
	    }
	    // Only colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes 12 hex digits, while a
	    // dash-separated form stays 17 characters and is rejected.
	    mac = mac.trim().replace(":", "");

	    if (mac.length() != 12){
	        return false;
	    }

	    try
	    {
	        // Twelve hex digits fit in 48 bits, so parsing cannot overflow; a non-hex character
	        // throws and yields false.
	        value = Long.parseLong(mac, 16);
	        for (i=0; i<2; i++)
	        {
	            if (value >= lowerBounds[i] && value <= upperBounds[i])
	                return true;
	        }
	        	        
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    return false;
	}

public static boolean isAllowedMac(String mac){
	return isMacInRange(mac);
}
}
