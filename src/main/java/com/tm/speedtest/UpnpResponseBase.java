/*
 * Base for parsed UPnP replies, holding the fields shared by each reply kind and a type tag from
 * ResponseType. Subclasses set type and override parse, which here does nothing.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

public class UpnpResponseBase {
	public static final class ResponseType {
		public static final int UPNP_GATEWAY = 0x01;
		public static final int ROUTER_STATUS = 0x02;
		private static final int[] VALUES = { 1, 2 };
	}
	public int type;
	public String upnpVersion = "";
	public String rawResponse = "";
	public WifiInfo wifiInfo = null;
	public long upstreamBitRate = 0;
	public long downstreamBitRate = 0;
	public UpnpResponseBase(WifiInfo wifiInfo)
	{
		this.wifiInfo = wifiInfo;
	}
	public void parse(String response)
	{
		return;
	}
}
