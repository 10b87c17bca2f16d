/*
 * Adds the measurement values of one test to the history entry, each set independently through a
 * plain setter, so the runner can fill them in any order as its phases finish. getWebStatus is the
 * only method that derives a value, and it reads just the two website fields.
 */
package com.tm.speedtest;

import com.tm.stlib.ROSTHistoryEntry;

/**
 * One speed test as the runner fills it and the Speedtest table stores it. Volumes are in bytes
 * (web volume in KiB), times in ms, network type 1 for WLAN and 0 for mobile.
 */
public class SpeedtestResult extends ROSTHistoryEntry {
	/**
	 * Sizes of the download and upload test files; as ints, each holds at most Integer.MAX_VALUE
	 * bytes.
	 */
	private int fileSize;
	private int fileSizeUpload;
	/**
	 * HTTP round-trip figures in ms; the ICMP set below holds the same three figures, measured by
	 * ping.
	 */
	private double httpPingAvg;
	private double httpPingMax;
	private double httpPingStdDev;
	private double icmpPingAvg;
	private double icmpPingMax;
	private double icmpPingStdDev;
	/**
	 * A non-null website alone marks the web page test as started, whatever its size and time
	 * hold.
	 */
	private String website;
	private int websiteSize;
	/**
	 * Load time in ms; only a value above 0 counts as measured.
	 */
	private int websiteTime;
	private int feedbackDownlink;
	private int feedbackUplink;
	private int feedbackPing;
	private int networkType;
	private int networkSubtype;
	private String networkProvider;
	private UpnpResponseBase routerInfo;

	public int getFileSize() { return fileSize; }
	public void setFileSize(int v) { fileSize = v; }
	public int getFileSizeUpload() { return fileSizeUpload; }
	public void setFileSizeUpload(int v) { fileSizeUpload = v; }
	public double getHttpPingAvg() { return httpPingAvg; }
	public void setHttpPingAvg(double v) { httpPingAvg = v; }
	public double getHttpPingMax() { return httpPingMax; }
	public void setHttpPingMax(double v) { httpPingMax = v; }
	public double getHttpPingStdDev() { return httpPingStdDev; }
	public void setHttpPingStdDev(double v) { httpPingStdDev = v; }
	public double getICMPPingAvg() { return icmpPingAvg; }
	public void setICMPPingAvg(double v) { icmpPingAvg = v; }
	public double getICMPPingMax() { return icmpPingMax; }
	public void setICMPPingMax(double v) { icmpPingMax = v; }
	public double getICMPPingStdDev() { return icmpPingStdDev; }
	public void setICMPPingStdDev(double v) { icmpPingStdDev = v; }
	public String getWebsite() { return website; }
	public void setWebsite(String v) { website = v; }
	public int getWebsiteSize() { return websiteSize; }
	public void setWebsiteSize(int v) { websiteSize = v; }
	public int getWebsiteTime() { return websiteTime; }
	public void setWebsiteTime(int v) { websiteTime = v; }
	public int getFeedbackDownlink() { return feedbackDownlink; }
	public void setFeedbackDownlink(int v) { feedbackDownlink = v; }
	public int getFeedbackUplink() { return feedbackUplink; }
	public void setFeedbackUplink(int v) { feedbackUplink = v; }
	public int getFeedbackPing() { return feedbackPing; }
	public void setFeedbackPing(int v) { feedbackPing = v; }
	public int getNetworkType() { return networkType; }
	public void setNetworkType(int v) { networkType = v; }
	public int getNetworkSubtype() { return networkSubtype; }
	public void setNetworkSubtype(int v) { networkSubtype = v; }
	public String getNetworkProvider() { return networkProvider; }
	public void setNetworkProvider(String v) { networkProvider = v; }
	public void setRouterInfo(UpnpResponseBase info) { routerInfo = info; }

	/**
	 * State of the web page test: 0 not started, 1 page requested, 2 load time measured.
	 */
	public int getWebStatus() {
		// Example: website null with websiteTime 900 gives 0, because the null check comes first;
		// website set with websiteTime 0 or a negative value gives 1; website set with websiteTime
		// 850 gives 2.
		return website == null ? 0 : websiteTime > 0 ? 2 : 1;
	}
}
