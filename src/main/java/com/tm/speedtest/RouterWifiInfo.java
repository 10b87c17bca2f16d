/*
 * Pulls three labelled values out of a router status page into the UpnpResponseBase fields: the
 * hardware version text, and the upstream and downstream rates. Each value runs from just after
 * its label to the next "</p>" and is trimmed. Rates are multiplied by 1000, so a value text of
 * 1024 yields 1024000.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.Monitor;

public final class RouterWifiInfo extends UpnpResponseBase {

    public RouterWifiInfo(WifiInfo wifi) {
        super(wifi);

        this.type = UpnpResponseBase.ResponseType.ROUTER_STATUS;
    }

    @Override
    public final void parse(String response) {
        this.rawResponse = response;
        try {
            if (null != this.rawResponse && this.rawResponse.length() > 0) {
                final String val1Begin = "IAD.1.EasyBox.1.HardwareVersion:";
                final String valEnd = "</p>";
                int val1BeginIdx = this.rawResponse.indexOf(val1Begin);
                int val1EndIdx = this.rawResponse.indexOf(valEnd, val1BeginIdx);
                // A missing label gives -1, and indexOf then searches from 0, so the begin index
                // check is what skips the value.
                if (val1EndIdx > val1BeginIdx && val1BeginIdx >= 0) {
                    this.upnpVersion = this.rawResponse.substring(val1BeginIdx + val1Begin.length(), val1EndIdx).trim();
                }

                final String val2Begin = "IAD.1.DSLBandwidth.1.UpStream:";
                int val2BeginIdx = this.rawResponse.indexOf(val2Begin);
                int val2EndIdx = this.rawResponse.indexOf(valEnd, val2BeginIdx);
                if (val2EndIdx > val2BeginIdx && val2BeginIdx >= 0) {
                    // A non-numeric rate throws and is logged; fields after it in this order stay
                    // unset, while those before it keep their new values.
                    this.upstreamBitRate = Long.parseLong(this.rawResponse.substring(val2BeginIdx + val2Begin.length(), val2EndIdx).trim()) * 1000L;
                }

                final String val3Begin = "IAD.1.DSLBandwidth.1.DownStream:";
                int val3BeginIdx = this.rawResponse.indexOf(val3Begin);
                int val3EndIdx = this.rawResponse.indexOf(valEnd, val3BeginIdx);
                if (val3EndIdx > val3BeginIdx && val3BeginIdx >= 0) {
                    this.downstreamBitRate = Long.parseLong(this.rawResponse.substring(val3BeginIdx + val3Begin.length(), val3EndIdx).trim()) * 1000L;
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
