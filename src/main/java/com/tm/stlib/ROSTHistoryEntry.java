package com.tm.stlib;

/**
 * One stored speed test. The ping fields use 0 or less to mean "not measured".
 */
public class ROSTHistoryEntry{
	
    private int speedDownlink = 0;
    private int speedUplink = 0;
    private double icmpPingMin = 0;
    private double httpPingMin = 0;
    private String network = "";
    private String networkDetail = "";
    private long time = 0;
    private double longitude = 0;
    private double latitude = 0;

    private boolean expanded = false;
    private boolean checked = false;
    
    public ROSTHistoryEntry() {
        // Defaults to the creation time; a restored entry overrides it with setTime.
        time = System.currentTimeMillis();
    }

    /**
     * Get download speed
     * @return download speed
     */
    public int getSpeedDownlink() {
        return speedDownlink;
    }

    /**
     * Set download speed
     * @param speedDown download speed
     */
    public void setSpeedDownlink(int speedDown) {
        speedDownlink = speedDown;
    }

    /**
     * Get upload speed
     * @return upload speed
     */
    public int getSpeedUplink() {
        return speedUplink;
    }

    /**
     * Set upload speed
     * @param speedUp upload speed
     */
    public void setSpeedUplink(int speedUp) {
        speedUplink = speedUp;
    }
    
    /**
     * Get name of network
     * @return network name
     */
    public String getNetwork() {
        return network;
    }

    /**
     * Set name of network
     * @param network network name
     */
    public void setNetwork(String network) {
        this.network = network;
    }
    
    /**
     * Get detailed name of network type
     * @return detailed network name
     */
    public String getNetworkDetail() {
        return networkDetail;
    }

    /**
     * Set detailed name of network type
     * @param networkDetail detailed network name
     */
    public void setNetworkDetail(String networkDetail)
    {
    	this.networkDetail = networkDetail;
    }
    
    /**
     * Get time of test
     * @return time of test
     */
    public long getTime() {
        return time;
    }

    /**
     * Set time of test
     * @param time time of test
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Get longitude
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set longitude
     * @param longitude longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Get latitude
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Set latitute
     * @param latitude latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Is geo position included with this data set
     * @return has geo position
     */
    public boolean hasLocation() {
        // A coordinate of exactly 0 on either axis counts as no location.
        return (latitude != 0 && longitude != 0);
    }

    @Deprecated
    /**
     * Is item expanded
     * @return expanded true or false
     */
    public boolean isExpanded() {
        return expanded;
    }

    @Deprecated
    /**
     * Set item expanded
     * @param expanded expanded true or false
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Deprecated
    /**
     * Is item checked
     * @return checked, true or false
     */
    public boolean isChecked() {
        return checked;
    }

    @Deprecated
    /**
     * Set item checked
     * @param checked checked, true or false
     */
    public void setCheckState(boolean checked) {
        this.checked = checked;
    }

    @Deprecated
    /**
     * Toggle items expansion
     */
    public void toogle() {
        expanded = !expanded;
    }	

	/**
	 * Returns -1 when this entry ranks first. Larger values rank first, so the newest date and the
	 * highest speeds sort to the front.
	 */
	protected final int compareBy(ROSTHistoryEntry entry, int orderBy) {
		long reference = 0;
		long current = 0;
	
	    if(ROSTEntryComparator.ORDER_BY_NETWORK == orderBy) {
	        // "wlan" ranks 0 and "mobile" ranks 1. Any other name also ranks 0, so it ties with
	        // "wlan".
	        String[] comp = {"wlan", "mobile"};
	        for(int i  = 0; i < comp.length; i++) {
	            if(network.equals(comp[i]))
	                reference = i;
	            if(entry.network.equals(comp[i]))
	                current = i;
	        }
	    }else if(ROSTEntryComparator.ORDER_BY_DATE == orderBy){
	        reference = time;
	        current = entry.time;
	    }else if(ROSTEntryComparator.ORDER_BY_DOWNLOAD == orderBy){
	        reference = speedDownlink;
	        current = entry.speedDownlink;
	    }else if(ROSTEntryComparator.ORDER_BY_UPLOAD == orderBy){
	        reference = speedUplink;
	        current = entry.speedUplink;
	    }else if(ROSTEntryComparator.ORDER_BY_PING == orderBy){
	    	// lower ping sorts first, so the operands are swapped
	    	current = (long) getPingMin();
	    	// Pings are cut to whole milliseconds before comparing, so 12.7 and 12.2 tie. An entry
	    	// with no ping (0) sorts ahead of every measured one.
	    	reference  = (long) entry.getPingMin();
	    }
	    
	    if(reference > current) {
	        return -1;
	    } else if(reference == current) {
	        return 0;
	    } else {
	        return 1;
	    }	
	}
	
	public void setICMPPingMin(double dPingMin)
	{
		icmpPingMin = dPingMin;
	}
	
	public void setHttpPingMin(double dPingMin)
	{
		httpPingMin = dPingMin;
	}	

	public double getICMPPingMin()
	{
		return icmpPingMin;
	}
	
	public double getHttpPingMin()
	{
		return httpPingMin;
	}
	
	/**
	 * Picks the smaller of the positive ping values, or 0 when neither is positive. For example,
	 * icmp 0 and http 35.5 give 35.5.
	 */
	public double getPingMin()
	{
	    double ret = 0;
		if((icmpPingMin > 0) && (httpPingMin > 0)){
		    ret = Math.min(icmpPingMin, httpPingMin);
		}else if(icmpPingMin > 0){
		    ret = icmpPingMin;
		}else if(httpPingMin > 0){
		    ret = httpPingMin;
		}
		return ret;
	}

    @Deprecated
	public boolean isPingMinICMPPing()
	{
        boolean ret = false;
        if((icmpPingMin > 0) && (httpPingMin > 0)) {
           // If both pings are equal, ICMP is the one reported.
           if(icmpPingMin == Math.min(icmpPingMin, httpPingMin)){
           	ret = true;
           }
        } else {
        	if(icmpPingMin > 0) {
        		ret = true;
        	}	
        }
        return ret;
	}
}
