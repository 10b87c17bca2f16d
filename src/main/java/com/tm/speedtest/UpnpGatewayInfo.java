/*
 * Holds gateway details read from a UPnP reply and fills them in parse by plain text search. For
 * each field it takes the trimmed text between an opening marker and the closing marker after it,
 * and skips the field when either marker is missing. A number that fails to parse throws, which is
 * logged and stops the remaining fields, so fields read earlier keep their values.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.Monitor;

public final class UpnpGatewayInfo extends UpnpResponseBase {
	public String accessType = "";
	public String linkStatus = "";
	public String serverAddress = "";
	public int errorCode = -1;
	public String errorDescription = "";
	/**
	 * Computed once from the initial -1, so it starts false and changes only when an errorCode
	 * element is parsed.
	 */
	public boolean hasError = errorCode != -1;
	public UpnpGatewayInfo(WifiInfo wifiInfo) {
		super(wifiInfo);
		this.type = UpnpResponseBase.ResponseType.UPNP_GATEWAY;
	}
	
	@Override
	public final void parse(String response) {
		// Stored before the null check, so a null reply leaves rawResponse null.
		this.rawResponse = response;
		int startPos;
		int endPos;
		try {
			if (response == null || response.length() <= 0) {
				return;
			}
			// Get upnp gateway info
            startPos = response.indexOf("SERVER:");
            // The server text runs from after 'SERVER:' to the next 'CONNECTION'. The 7 skipped is
            // the marker's length, and each later offset likewise equals its tag's length, for
            // example 29 for the upstream bit rate tag.
            endPos = response.indexOf("CONNECTION", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.serverAddress = response.substring(startPos + 7, endPos).trim();
			}
			// The version is whatever follows 'UPnP/1.0' up to the next 'CONNECTION'.
			startPos = response.indexOf("UPnP/1.0");
			endPos = response.indexOf("CONNECTION", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.upnpVersion = response.substring(startPos + 8, endPos).trim();
			}
			startPos = response.indexOf("<errorCode>");
			endPos = response.indexOf("</errorCode>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.errorCode  = Integer.parseInt(response.substring(startPos + 11, endPos).trim());
                // Any code of 0 or more marks an error.
                this.hasError = this.errorCode >= 0;
			}
			startPos = response.indexOf("<errorDescription>");
			endPos = response.indexOf("</errorDescription>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.errorDescription = response.substring(startPos + 18, endPos).trim();
			}
			startPos = response.indexOf("<NewWANAccessType>");
			endPos = response.indexOf("</NewWANAccessType>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.accessType = response.substring(startPos + 18, endPos).trim();
			}
			startPos = response.indexOf("<NewLayer1UpstreamMaxBitRate>");
			endPos = response.indexOf("</NewLayer1UpstreamMaxBitRate>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.upstreamBitRate = Long.parseLong(response.substring(startPos + 29, endPos).trim());
			}
			startPos = response.indexOf("<NewLayer1DownstreamMaxBitRate>");
			endPos = response.indexOf("</NewLayer1DownstreamMaxBitRate>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.downstreamBitRate = Long.parseLong(response.substring(startPos + 31, endPos).trim());
			}
			startPos = response.indexOf("<NewPhysicalLinkStatus>");
			endPos = response.indexOf("</NewPhysicalLinkStatus>", startPos);
			if (endPos > startPos && startPos >= 0) {
				this.linkStatus = response.substring(startPos + 23, endPos).trim();
			}
		} catch (Exception e) {
            Monitor.logException(e);
        }
	}
}
