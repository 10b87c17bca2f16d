/*
 * Keeps speed test settings in the inherited SettingsStore key-value store and converts them to
 * and from JSON. loadFromJson writes only the keys present in the object and reads flags as ints
 * where 1 means true. toJson writes every key back as 1 or 0 for flags, filling absent keys with
 * the same defaults the getters use, so its output can be read again by loadFromJson.
 */
package com.tm.speedtest;

import com.tm.monitoring.Monitor;
import com.tm.util.DataUtils;
import com.tm.util.SettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

public class SpeedTestConfig extends SettingsStore {
    /**
     * Used when core.st.video.ids was never stored, or when its JSON value cannot be read.
     */
    private final static String[] defaultVideoIds = new String[]{"MIaORknS1Dk", "Ep9Vzb6R_58", "odWBuDaDqIs"};
    private final static String[] defaultWebPages = new String[]{"testpage_km", "testpage", "testpage_k"};
    /**
     * A single entry of semicolon-separated fields, used as the default for core.st.urls.
     */
    private final static String[] defaultUrls = new String[]{"0;http://cdn2.provider.example;;CDN-2"};

    /**
     * Defaults to "manual" when the key was never stored.
     */
    public String getTypeName() {
        return getString("tm.core.st.typename", "manual");
    }

    /**
     * Each setter stores one boolean flag. loadFromJson uses the setters for seven flags and calls
     * put directly for the rest.
     */
    public final void setWebEnabled(boolean enabled) {
        put("tm.core.st.flag.web", enabled);
    }

    public final void setPingEnabled(boolean enabled) {
        put("tm.core.st.flag.ping", enabled);
    }

    public final void setHttpingEnabled(boolean enabled) {
        put("tm.core.st.flag.httping", enabled);
    }

    public final void setUlEnabled(boolean enabled) {
        put("tm.core.st.flag.ul", enabled);
    }

    public final void setDlEnabled(boolean enabled) {
        put("tm.core.st.flag.dl", enabled);
    }

    public final void setForcedWeb(boolean enabled) {
        put("tm.core.st.flag.forcedweb", enabled);
    }

    public final void setStoreToDb(boolean enabled) {
        put("tm.core.st.flag.storetodb", enabled);
    }

    /**
     * Returns defaultWebPages when core.st.webpages was never stored.
     */
    public final String[] getWebPages() {
        return getStringArray("core.st.webpages", defaultWebPages);
    }

    /**
     * Read from core.st.dbsize, with 100 when it is unset.
     */
    public final int getHistorySize() {
        return getInt("core.st.dbsize", 100);
    }

    public final String[] getUrls() {
        return getStringArray("core.st.urls", defaultUrls);
    }

    public final String getPingHttpUrl() {
        return getString("core.st.ping.http.url", "http://www.google.com/favicon.ico");
    }

    public final String getPingIcmpUrl() {
        return getString("core.st.ping.icmp.url", "www.google.com");
    }

    /**
     * A null or empty object changes nothing. All keys share one try, so an exception stops the
     * remaining keys in this order and is only logged; keys already written keep their new values.
     */
    public void loadFromJson(JSONObject json) {
        try {
            if (json != null && json.length() > 0) {
                if (json.has("tm.core.st.flag.storetodb")) {
                    // optInt reads the flag as a number: 1 gives true, while any other number, or
                    // a value it can't convert, gives false. For example, 2 stores false.
                    setStoreToDb(json.optInt("tm.core.st.flag.storetodb", 0) == 1);
                }
                if (json.has("tm.core.st.flag.forcedweb")) {
                    setForcedWeb(json.optInt("tm.core.st.flag.forcedweb", 0) == 1);
                }
                if (json.has("tm.core.st.flag.dl")) {
                    setDlEnabled(json.optInt("tm.core.st.flag.dl", 0) == 1);
                }
                if (json.has("tm.core.st.flag.ul")) {
                    setUlEnabled(json.optInt("tm.core.st.flag.ul", 0) == 1);
                }
                if (json.has("tm.core.st.flag.httping")) {
                    setHttpingEnabled(json.optInt("tm.core.st.flag.httping", 0) == 1);
                }
                if (json.has("tm.core.st.flag.ping")) {
                    setPingEnabled(json.optInt("tm.core.st.flag.ping", 0) == 1);
                }
                if (json.has("tm.core.st.flag.web")) {
                    setWebEnabled(json.optInt("tm.core.st.flag.web", 0) == 1);
                }
                if (json.has("tm.core.st.flag.video")) {
                    // These flags have no setter and are written with put, using the same rule
                    // that only 1 means true.
                    put("tm.core.st.flag.video", json.optInt("tm.core.st.flag.video", 0) == 1);
                }
                if (json.has("tm.core.st.flag.pinggetway")) {
                    put("tm.core.st.flag.pinggetway", json.optInt("tm.core.st.flag.pinggetway", 0) == 1);
                }
                if (json.has("tm.core.st.flag.exitonerror")) {
                    put("tm.core.st.flag.exitonerror", json.optInt("tm.core.st.flag.exitonerror", 0) == 1);
                }
                if (json.has("tm.core.st.flag.feedback")) {
                    put("tm.core.st.flag.feedback", json.optInt("tm.core.st.flag.feedback", 0) == 1);
                }
                if (json.has("tm.core.st.flag.guiopt")) {
                    put("tm.core.st.flag.guiopt", json.optInt("tm.core.st.flag.guiopt", 0) == 1);
                }
                if (json.has("tm.core.st.typename")) {
                    put("tm.core.st.typename", json.optString("tm.core.st.typename", "manual"));
                }
                if (json.has("tm.core.st.cfgver")) {
                    // Stored as an int. A value that optInt can't read falls back to 1 here and to
                    // 100 for core.st.dbsize.
                    put("tm.core.st.cfgver", json.optInt("tm.core.st.cfgver", 1));
                }
                if (json.has("tm.core.st.start")) {
                    put("tm.core.st.start", json.optInt("tm.core.st.start", 0) == 1);
                }
                if (json.has("core.st.video.ids")) {
                    try {
                        // If the value is not an array of strings, the defaults are stored instead
                        // of leaving the old value.
                        put("core.st.video.ids", DataUtils.getStringArray(json, "core.st.video.ids", defaultVideoIds));
                    } catch (Exception e) {
                        put("core.st.video.ids", defaultVideoIds);
                    }
                }
                if (json.has("core.st.webpages")) {
                    try {
                        put("core.st.webpages", DataUtils.getStringArray(json, "core.st.webpages", defaultWebPages));
                    } catch (Exception e) {
                        put("core.st.webpages", defaultWebPages);
                    }
                }
                if (json.has("core.st.dbsize")) {
                    put("core.st.dbsize", json.optInt("core.st.dbsize", 100));
                }
                if (json.has("core.st.urls")) {
                    try {
                        // Unlike the video ids and web pages, a null default is passed here, so
                        // whatever DataUtils returns for the value is stored. Only an exception
                        // restores defaultUrls.
                        String[] urlsNew = DataUtils.getStringArray(json, "core.st.urls", null);
                        put("core.st.urls", urlsNew);
                    } catch (Exception e) {
                        put("core.st.urls", defaultUrls);
                    }
                }
                if (json.has("core.st.ping.http.url")) {
                    // Both URL settings are stored as strings; optString turns a non-string value
                    // into its text.
                    put("core.st.ping.http.url", json.optString("core.st.ping.http.url", "http://www.google.com/favicon.ico"));
                }
                if (json.has("core.st.ping.icmp.url")) {
                    put("core.st.ping.icmp.url", json.optString("core.st.ping.icmp.url", "www.google.com"));
                }
                if (json.has("core.st.video.res")) {
                    // Falls back to 3 both here and in toJson.
                    put("core.st.video.res", json.optInt("core.st.video.res", 3));
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Writes every key, using the same defaults as the getters. On an exception, the partly filled
     * object is still returned, holding the keys put before the failure.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("tm.core.st.flag.storetodb", getBoolean("tm.core.st.flag.storetodb", false) ? 1 : 0);
            result.put("tm.core.st.flag.forcedweb", getBoolean("tm.core.st.flag.forcedweb", false) ? 1 : 0);
            result.put("tm.core.st.flag.dl", getBoolean("tm.core.st.flag.dl", false) ? 1 : 0);
            result.put("tm.core.st.flag.ul", getBoolean("tm.core.st.flag.ul", false) ? 1 : 0);
            result.put("tm.core.st.flag.httping", getBoolean("tm.core.st.flag.httping", false) ? 1 : 0);
            result.put("tm.core.st.flag.ping", getBoolean("tm.core.st.flag.ping", false) ? 1 : 0);
            result.put("tm.core.st.flag.web", getBoolean("tm.core.st.flag.web", false) ? 1 : 0);
            result.put("tm.core.st.flag.video", getBoolean("tm.core.st.flag.video", false) ? 1 : 0);
            result.put("tm.core.st.flag.pinggetway", getBoolean("tm.core.st.flag.pinggetway", false) ? 1 : 0);
            result.put("tm.core.st.flag.exitonerror", getBoolean("tm.core.st.flag.exitonerror", false) ? 1 : 0);
            result.put("tm.core.st.flag.feedback", getBoolean("tm.core.st.flag.feedback", false) ? 1 : 0);
            result.put("tm.core.st.flag.guiopt", getBoolean("tm.core.st.flag.guiopt", false) ? 1 : 0);
            result.put("tm.core.st.typename", getTypeName());
            result.put("tm.core.st.cfgver", getInt("tm.core.st.cfgver", 1));
            // Defaults to true here, while every other flag falls back to false.
            result.put("tm.core.st.start", getBoolean("tm.core.st.start", true) ? 1 : 0);
            // String arrays are written as JSONArrays of their elements.
            result.put("core.st.video.ids", new JSONArray(Arrays.asList(getStringArray("core.st.video.ids", defaultVideoIds))));
            result.put("core.st.webpages", new JSONArray(Arrays.asList(getWebPages())));
            result.put("core.st.dbsize", getHistorySize());
            result.put("core.st.urls", new JSONArray(Arrays.asList(getUrls())));
            result.put("core.st.ping.http.url", getPingHttpUrl());
            result.put("core.st.ping.icmp.url", getPingIcmpUrl());
            result.put("core.st.video.res", getInt("core.st.video.res", 3));

            return result;
        } catch (Exception e) {
            Monitor.logException(e);
        }

        return result;
    }
}
