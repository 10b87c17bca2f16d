/*
 * Records one segment of a call: traffic counters, signal text, network type and Wi-Fi report at
 * its start and end, along with the cell snapshots and connection timestamps gathered while the
 * segment is open. The constructor captures the start values and the setters later supply the end
 * values. appendTo then writes either the start or the end half as tagged text into a shared
 * builder, so a caller can emit the two halves at different points of one message.
 */
package com.lanberio.monitoring.calls;

import com.tm.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class CallRecord {
    protected long startTime;
    protected long endTime;
    protected long rxBytesStart;
    protected long rxBytesEnd;
    protected long txBytesStart;
    protected long txBytesEnd;
    protected String startSignal;
    protected String endSignal;
    protected int startNetworkType;
    protected int endNetworkType;
    protected StringBuilder wifiStart;
    protected StringBuilder wifiEnd;
    protected int wifiState;
    protected boolean mrabFlag;
    /**
     * Starts empty and gains one entry per cell change; only the start half of appendTo writes
     * these.
     */
    protected ArrayList<CallCellSnapshot> cellInfos = new ArrayList<CallCellSnapshot>();
    /**
     * Wall-clock millisecond timestamps, written in order in the CCT block.
     */
    protected List<Long> connectedTimes;


    public CallRecord(long rxBtsStart, long txBtsStart, CallCellSnapshot cellInfo, int networkType, String startSig, StringBuilder startWifi, int startWifiState)
    {
        // A null snapshot is not stored, so a segment begun without operator data simply has no
        // initial cell entry.
        if (cellInfo != null)
            this.cellInfos.add(cellInfo);
        
        // -1 marks a time that has not been set yet; callers fill both times through the setters.
        this.startTime = -1L;
        this.endTime = -1L;
        this.rxBytesStart = rxBtsStart;
        // End counters and signal start equal to the start values, so a segment that is never
        // closed reports no change between its two halves.
        this.rxBytesEnd = rxBtsStart;
        this.txBytesStart = txBtsStart;
        this.txBytesEnd = txBtsStart;
        this.startSignal = startSig;
        this.endSignal = startSig;
        this.startNetworkType = networkType;
        this.endNetworkType = networkType;
        this.wifiStart = startWifi;
        // Stays null until setWifiEnd is called; while null, the We tag is left out.
        this.wifiEnd = null;
        this.wifiState = startWifiState;
        this.connectedTimes = new ArrayList<Long>();

        // Written as MRAB{0} until markFinished sets it, after which it is written as MRAB{1}.
        this.mrabFlag = false;
    }

    public final void markFinished()
    {
        this.mrabFlag = true;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public final int getDurationSeconds()
    {
    	// Milliseconds are rounded to the nearest second, e.g. start 1000 and end 3600 give 2.6
    	// and return 3; with both times still -1 the result is 0.
    	float duration = (this.endTime - this.startTime) /1000.0f;
    	return Math.round(duration);
    }

    public final long getRxBytesStart() {
        return rxBytesStart;
    }

    public final void setRxBytesEnd(long rxBytesEnd) {
        this.rxBytesEnd = rxBytesEnd;
    }
    
    public final long getTxBytesStart() {
        return txBytesStart;
    }

    public final void setTxBytesEnd(long txBytesEnd) {
        this.txBytesEnd = txBytesEnd;
    }

    public final String getStartSignal() {
        return startSignal;
    }
    
    public final void setEndSignal(String sigEnd) {
        this.endSignal = sigEnd;
    }
    
    public final int getStartNetworkType() {
        return startNetworkType;
    }

    public final void setEndNetworkType(int sigState) {
        this.endNetworkType= sigState;
    }
    
    public final StringBuilder getWifiStart() {
        return wifiStart;
    }
    
    public final void setWifiEnd(StringBuilder wifiEnd) {
        this.wifiEnd = wifiEnd;
    }
    
    public final void addCellInfo(CallCellSnapshot cellInfo)
    {
        this.cellInfos.add(cellInfo);
    }
    
    public final void addConnectedTime(Long timestamp)
    {
    	// The timestamp must be non-null because longValue is called on it; the stored Long is a
    	// new object.
    	this.connectedTimes.add(new Long(timestamp.longValue()));
    }
    
    /**
     * Part selects which half to write: "start" or "end". Any other value appends nothing, and a
     * null Part throws because equals is called on it.
     */
    protected final void appendTo(StringBuilder target, String Part)
    {
    	if (Part.equals("start"))
    	{
	        target.append(new StringBuilder().append("Ts{").append(DateUtil.formatTimestamp(startTime)).append("}").toString());
	        target.append(new StringBuilder().append("RBs{").append(this.rxBytesStart).append("}").toString());
	        target.append(new StringBuilder().append("TBs{").append(this.txBytesStart).append("}").toString());
                // The signal text is appended as is, without a wrapping tag, and is skipped when
                // no signal was known.
                if (this.startSignal != null)
                    target.append(this.startSignal);
	        target.append(new StringBuilder().append("STs{").append(this.startNetworkType).append("}").toString());
    		if (this.wifiStart!= null)
    			target.append(new StringBuilder().append("Ws{").append(this.wifiStart).append("}").toString());
    		target.append(new StringBuilder().append("WS{").append(this.wifiState).append("}").toString());
	        
	    	for (CallCellSnapshot call : cellInfos)
	    	{
	    		call.appendTo(target);
	    	}
	    	
	    	// The CCT block appears only when at least one timestamp exists; each entry, the last
	    	// one included, is followed by "|".
	    	if (this.connectedTimes.size() > 0)
	    	{
		    	target.append("CCT{");
		    	for (Long timestamp : this.connectedTimes)
		    	{
		    		target.append(DateUtil.formatTimestamp(timestamp.longValue())+"|");
		    	}
		    	target.append("}");
	    	}
	        
	        target.append(new StringBuilder().append("MRAB{").append(this.mrabFlag?"1":"0").append("}").toString());
    	}
    	else if (Part.equals("end"))
    	{
	        // The end half carries no cell snapshots, Wi-Fi state, connection times or MRAB flag;
	        // those appear only in the start half.
	        target.append(new StringBuilder().append("Te{").append(DateUtil.formatTimestamp(this.endTime)).append("}").toString());    		
	        target.append(new StringBuilder().append("RBe{").append(this.rxBytesEnd).append("}").toString());
	        target.append(new StringBuilder().append("TBe{").append(this.txBytesEnd).append("}").toString());
                if (this.endSignal != null)
                    target.append(this.endSignal);
	        target.append(new StringBuilder().append("STe{").append(this.endNetworkType).append("}").toString());
    		if (this.wifiEnd!= null)
    			target.append(new StringBuilder().append("We{").append(this.wifiEnd).append("}").toString());
    	}
    }
}
