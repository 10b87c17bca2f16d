/*
 * Helpers for talking to a router. buildSoapRequest assembles a raw HTTP POST that carries a UPnP
 * GetCommonLinkProperties SOAP call, addressed to the port returned by getUpnpPort. isTargetMac
 * tests whether a MAC address string falls within one of the inclusive numeric ranges held in the
 * paired OUI_LOWER and OUI_UPPER arrays.
 */
package com.tm.speedtest;

/**
 * Utility class for for router detection and UPNP information.
 *
 */
public final class RouterUtil {

	// Inclusive lower and upper bounds of the recognised MAC address ranges
	private static final long[] OUI_LOWER = 
	{
		17414750208L, 90395639808L, 112994549760L, 121500598272L, 134200950784L,
		158880235520L, 9443945218048L, 40016495509504L, 57388346376192L,
		57731943759872L, 101470632411136L, 172381297442816L, 206730784931840L,
		211265246986240L, 219962790641664L
	};

	/**
	 * Entry i pairs with OUI_LOWER[i]; both arrays must keep 15 entries to match the loop bound in
	 * isInOuiRange.
	 */
	private static final long[] OUI_UPPER = 
	{
		17431527423L, 90412417023L, 113011326975L, 121517375487L, 134217727999L,
		158897012735L, 9443961995263L, 40016512286719L, 57388363153407L,
		57731960537087L, 101470649188351L, 172381314220031L, 206730801709055L,
		211265263763455L, 219962807418879L
	};

	/**
	 * The fixed Content-Length of 250 equals the byte length of the envelope appended below,
	 * trailing CRLF included: 124 for the Envelope tag, 99 up to the end of the urn, and 27 for
	 * the closing tags. Editing the envelope, action or urn text changes that total.
	 */
	public static String buildSoapRequest(String host) {
	    String url = "/igdupnp/control/WANCommonIFC1";
	    String urn = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
	    String action = "GetCommonLinkProperties";
        StringBuilder request = new StringBuilder(256);
		request.append("POST ").append(url).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(host).append(":").append(getUpnpPort()).append("\r\n");
		request.append("Connection: close\r\n");
		request.append("Content-Length: ").append(250).append("\r\n");
		request.append("SOAPAction: ").append(urn).append("#").append(action).append("\r\n");
		request.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
		request.append("Accept: */*\r\n");
		request.append("\r\n");
		request.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		request.append("<s:Body><u:").append(action);
		request.append(" xmlns:u=\"").append(urn);
		request.append("\"/></s:Body></s:Envelope>\r\n");
		return request.toString();
	}

    public static int getUpnpPort() {
        return 49000;
    }
	
	public static boolean isTargetMac(String mac) {
		return isInOuiRange(mac);
	}

	private static boolean isInOuiRange(String mac) {
		if (mac == null) {
			return false;
		}
		// Only colons are removed, so "00:11:22:33:44:55 " becomes the 12-digit "001122334455",
		// while dash- or dot-separated forms keep the wrong length and are rejected.
		mac = mac.trim().replace(":", "");
		if (mac.length() != 12) {
			return false;
		}
		long macLong = 0L;
		try {
			// Twelve hex digits fit in 48 bits, so the parse cannot overflow a long; any non-hex
			// character throws and the method returns false.
			macLong = Long.parseLong(mac, 16);
		}
		catch (Exception e) {
			return false;
		}
		// Both bounds are inclusive, and the first range that contains the value ends the search.
		for (int i = 0; i < 15; i++) {
			if (macLong >= OUI_LOWER[i] &&
			        OUI_UPPER[i] >= macLong) {
				return true;
			}
		}
		return false;
	}
}
