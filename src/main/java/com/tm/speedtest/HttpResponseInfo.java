/*
 * Holds the status code and header pairs of one HTTP response and looks up Content-Type and
 * Content-Length from them, caching each result after its first scan.
 */
package com.tm.speedtest;

import java.util.ArrayList;

public final class HttpResponseInfo {
    /**
     * Alternating name and value: index 2k holds a name and 2k+1 holds its value.
     */
    ArrayList<String> headerPairs = new ArrayList<>();
    int statusCode;
    int cachedContentLength = -1;
    String cachedContentType = null;

    public HttpResponseInfo() {
    }

    /**
     * The first case-insensitive match wins. When none matches, the empty string is cached, so
     * later calls skip the scan even if pairs are added afterwards.
     */
    public final String getContentType() {
        if (this.cachedContentType != null) {
            return this.cachedContentType;
        }
        int idx = 0;
        int last = this.headerPairs.size() - 1;
        while (idx < last) {
            String k = this.headerPairs.get(idx);
            String v = this.headerPairs.get(idx + 1);
            if ("Content-Type".equalsIgnoreCase(k)) {
                this.cachedContentType = v;
                break;
            }
            idx += 2;
        }
        String contentType = this.cachedContentType;
        if (contentType == null) {
            this.cachedContentType = "";
        }
        return this.cachedContentType;
    }

    /**
     * Without the header it returns -1 and rescans on every call. An unparsable value sets 0 and
     * the scan goes on, so a later Content-Length can still replace it.
     */
    public final int getContentLength() {
        if (this.cachedContentLength >= 0) {
            return this.cachedContentLength;
        }
        int idx = 0;
        int last = this.headerPairs.size() - 1;
        while (idx < last) {
            String k = this.headerPairs.get(idx);
            String v = this.headerPairs.get(idx + 1);
            if ("Content-Length".equalsIgnoreCase(k)) {
                try {
                    this.cachedContentLength = Integer.parseInt(v);
                    break;
                } catch (Exception e) {
                    this.cachedContentLength = 0;
                }
            }
            idx += 2;
        }
        return this.cachedContentLength;
    }
}
