/*
 * Singleton that collects call-event times from log text, either by running commandLine and
 * scanning its output (mode 1) or by parsing a JSON value from ConfigProvider (mode 2). Matching
 * lines are parsed for a leading timestamp and stored in four maps keyed by that time: alerting,
 * connect, disconnect cause and fail cause. Entries older than lastAppendTs are dropped.
 * getEntriesBetween reads the maps through a widened window without changing them. appendLogState
 * writes them out, clears them and moves lastAppendTs forward, persisting it through PrefsStore so
 * already reported lines are skipped after a restart. setMode must be called before readRilLog,
 * because with the default mode 0 readRilLog does nothing.
 */
package com.lanberio.monitoring.calls;

import android.content.Context;
import android.util.Base64;

import com.config.ConfigProvider;
import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;
import com.tm.util.DateUtil;
import com.tm.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RilLogTrace {
    /**
     * MULTILINE lets ^ match at any line start; a line must begin "MM-DD HH:MM:SS.mmm" followed by
     * at least one more character.
     */
    private Pattern timestampPattern;
    /**
     * Lower bound for accepted entries: every parse path keeps a line only if its time is greater
     * than or equal to this value.
     */
    protected long lastAppendTs;
    protected long lastAlertingTs;
    protected long lastConnectTs;
    protected long lastDisconnectTs;
    protected long lastFailCauseTs;

    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed object.
     */
    private static volatile RilLogTrace instance = null;
    private static final Object lock = new Object();

    /* 1 - read from the radio log */
    /* 2 - load from cache */
    private int mode;

    /**
     * The first check skips the lock once created; the second, inside the lock, ensures two racing
     * first callers build only one instance.
     */
    public static RilLogTrace getInstance() {
        if (instance != null)
            return instance;

        synchronized (lock) {
            if (instance == null)
                instance = new RilLogTrace();
        }
        return instance;
    }

    private RilLogTrace() {
        timestampPattern = Pattern.compile("^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+", Pattern.MULTILINE);

        // -1 means nothing is stored yet, so the current time is used and only lines stamped after
        // the first creation are accepted.
        long ts = PrefsStore.getLastRilLogAppend();
        if (ts == -1)
            ts = System.currentTimeMillis();

        new StringBuilder("RilLogTrace instantiated with timestamp: ").append(TimeUtils.formatDateTime(ts));

        lastAppendTs = ts;
        lastAlertingTs = ts;
        lastConnectTs = ts;
        lastDisconnectTs = ts;
        lastFailCauseTs = ts;
        // The four maps are already non-null here because instance field initializers run before
        // the constructor body, even though they are declared further down. Keys 0 to 3 are the
        // category codes switched on by getEntriesBetween and logState.
        categoryMaps = new HashMap<Integer, HashMap<Long, String>>(4);
        categoryMaps.put(0, alertingTimestamps);
        categoryMaps.put(1, connectTimestamps);
        categoryMaps.put(2, disconnectCauses);
        categoryMaps.put(3, failCauses);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 2 returns the cached JSON text or null; mode 1 only fills the maps and returns null.
     */
    public final String readRilLog() {
        if (mode == 2)
            return loadFromCache();
        else if (mode == 1) {
            if (Monitor.getInstance().isRilLogEnabled()) {
                ArrayList<String> failCause = new ArrayList<String>();
                ArrayList<String> disconnect = new ArrayList<String>();
                ArrayList<String> connectTime = new ArrayList<String>();
                ArrayList<String> alertingTime = new ArrayList<String>();

                BufferedInputStream bis = null;
                ByteArrayOutputStream baos = null;

                try {
                    // The whole output is buffered in memory before scanning, which is why
                    // OutOfMemoryError is caught below.
                    Process p = Runtime.getRuntime().exec(commandLine);
                    InputStream stdout = p.getInputStream();
                    bis = new BufferedInputStream(stdout);
                    int size = 100;
                    byte[] buf = new byte[size];
                    baos = new ByteArrayOutputStream();
                    int byteReadSize = 0;
                    // The loop stops at -1 (end of output).
                    while ((byteReadSize = bis.read(buf)) > 0) {
                        baos.write(buf, 0, byteReadSize);
                    }

                    // Decoded with the platform default charset.
                    String result = baos.toString();
                    collectLinesContaining("< LAST_CALL_FAIL_CAUSE", result, failCause);
                    collectLinesContaining("onDisconnect:", result, disconnect);
                    collectLinesContaining("connectTime=", result, connectTime);
                    collectLinesContaining(",ALERTING,", result, alertingTime);
                } catch (OutOfMemoryError e) {
                    // The Error is wrapped in an Exception only so it can be passed to
                    // logException.
                    Exception ex = new Exception(e.getMessage(), e.getCause());
                    Monitor.logException(ex);
                } catch (Exception e) {
                    Monitor.logException(e);
                } finally {
                    try {
                        if (bis != null)
                            bis.close();
                        if (baos != null)
                            baos.close();
                    } catch (IOException ioe) {
                    }
                }

                // This order must match the indexes distributeEntries reads. The lists are
                // distributed even after a failure, holding whatever was collected; if the failure
                // came before any scan, they are empty.
                ArrayList<ArrayList<String>> batch = new ArrayList<ArrayList<String>>(4);
                batch.add(alertingTime);
                batch.add(connectTime);
                batch.add(disconnect);
                batch.add(failCause);
                distributeEntries(batch);
            }
        }

        return null;
    }

    // Batch order: alerting times, connect times, disconnect lines, fail cause lines
    private void distributeEntries(ArrayList<ArrayList<String>> batch) {
        // Any other size means the batch layout is not the expected one, so nothing is stored.
        if (batch.size() != 4)
            return;

        Date timestamp;
        Long ts;

        // process_alerting_time
        for (String entry : batch.get(0)) {
            timestamp = parseTimestamp(entry);
            if (timestamp == null)
                continue;

            ts = timestamp.getTime();
            // The map is keyed by milliseconds, so two lines with the same parsed time collapse
            // into one entry; the value is just the time as text.
            if (ts != null && ts >= lastAppendTs) {
                alertingTimestamps.put(ts, ts.toString());
                lastAlertingTs = ts;
            }
        }

        // process_connect_time
        for (String entry : batch.get(1)) {
            timestamp = parseTimestamp(entry);
            if (timestamp == null)
                continue;

            ts = timestamp.getTime();
            if (ts != null && ts >= lastAppendTs) {
                connectTimestamps.put(ts, ts.toString());
                lastConnectTs = ts;
                new StringBuilder("NEW process_connect_time: occurance ts : ").append(TimeUtils.formatDateTime(ts))
                        .append(" >= ").append(TimeUtils.formatDateTime(lastAppendTs)).append(" = ts last append");
                continue;
            }
            new StringBuilder("NEW process_connect_time: occurance ts : ").append(TimeUtils.formatDateTime(ts))
                    .append(" < ").append(TimeUtils.formatDateTime(lastAppendTs)).append(" = ts last append");
        }

        // parse disconnect time and cause
        parseDisconnectLines(batch.get(2));

        // parse fail cause time and cause
        parseFailCauseLines(batch.get(3));
    }

    /**
     * Reads the same four categories from a JSON object with arrays "connect-time",
     * "call-fail-cause", "disconnect-cause" and "alerting-time". A missing array makes
     * getJSONArray throw; the exception is logged and null is returned. On success the raw JSON
     * text is returned after its entries are stored.
     */
    private String loadFromCache() {
        String remoteV = null;
        Context context = Monitor.getContext();
        if (context != null) {
            try {
                remoteV = ConfigProvider.readRemoteValue(context);
                if (remoteV == null)
                    return remoteV;

                JSONObject jsonObject = new JSONObject(remoteV);
                ArrayList<String> connectTime = jsonToList(jsonObject.getJSONArray("connect-time"));
                ArrayList<String> failCause = jsonToList(jsonObject.getJSONArray("call-fail-cause"));
                ArrayList<String> disconnect = jsonToList(jsonObject.getJSONArray("disconnect-cause"));
                ArrayList<String> alertingTime = jsonToList(jsonObject.getJSONArray("alerting-time"));
                ArrayList<ArrayList<String>> batch = new ArrayList<ArrayList<String>>(4);
                batch.add(alertingTime);
                batch.add(connectTime);
                batch.add(disconnect);
                batch.add(failCause);
                distributeEntries(batch);
            } catch (Exception ex) {
                Monitor.logException(ex);
                remoteV = null;
            }
        }
        return remoteV;
    }

    /**
     * Items that getString cannot read are skipped, so the list may be shorter than the array.
     */
    private static ArrayList<String> jsonToList(JSONArray jsonArray) {
        if (jsonArray == null)
            return null;

        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                String str = jsonArray.getString(i);
                list.add(str);
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * For each occurrence of marker, adds the whole line around it, bounded by newlines. For
     * example, in "a\nxx M yy\nb" the marker M at index 5 gives lbi 1 and rbi 9, so "xx M yy" is
     * added. A line with no newline before it (the first line) or after it (the last line) is
     * never added. Because idx advances by one, a line holding the marker twice is added twice.
     */
    static void collectLinesContaining(String marker, String text, List<String> stringList) {
        if (text == null)
            return;
        int idx = 0;
        try {
            while ((idx = text.indexOf(marker, idx)) >= 0) {
                int lbi = text.lastIndexOf("\n", idx);
                int rbi = text.indexOf("\n", idx);
                if (lbi >= 0 && rbi >= 0 && (lbi < rbi)) {
                    String line = text.substring(lbi + 1, rbi);
                    stringList.add(line);
                }
                idx++;
            }
        } catch (Exception ex) {
            Monitor.logException(ex);
        }
    }

    private HashMap<Long, String> alertingTimestamps = new HashMap<Long, String>();
    private HashMap<Long, String> connectTimestamps = new HashMap<Long, String>();
    private HashMap<Long, String> disconnectCauses = new HashMap<Long, String>();
    private HashMap<Long, String> failCauses = new HashMap<Long, String>();

    private HashMap<Integer, HashMap<Long, String>> categoryMaps;
    /**
     * Decoded once at class load from a Base64 byte array. readRilLog and RilLogReaderTask both
     * pass it to Runtime.exec.
     */
    public static final String commandLine = new String(Base64.decode(new byte[]{98, 71, 57, 110, 89, 50, 70, 48, 73, 67, 49, 50, 73, 72, 82, 112,
            98, 87, 85, 103, 76, 87, 81, 103, 76, 87, 73, 103, 99, 109, 70, 107, 97, 87, 56, 61}, Base64.NO_WRAP));

    /**
     * Copies, per category, the entries whose time lies in a window widened by 2 s before and 5 s
     * after. For from=10000 and to=20000, times 8000 to 25000 are taken. Alerting and connect
     * times come out in HashSet order, not sorted. The maps are not cleared here.
     */
    public final CallEventLog getEntriesBetween(long from, long to) {
        ArrayList<Long> alertingLV = new ArrayList<Long>();
        ArrayList<Long> connLV = new ArrayList<Long>();
        HashMap<Long, String> disconnectedCauses = new HashMap<Long, String>();
        HashMap<Long, String> failedCauses = new HashMap<Long, String>();

        for (Integer i : categoryMaps.keySet()) {
            HashMap<Long, String> category = categoryMaps.get(i);
            Set<Long> tsSet = keysInRange(category, from, to);

            switch (i) {
                /* Alerting time */
                case 0:
                    for (Long ts : tsSet) {
                        alertingLV.add(ts);
                    }
                    break;
                /* Connect time */
                case 1:
                    for (Long ts : tsSet) {
                        connLV.add(ts);
                    }
                    break;
                /* Disconnect causes */
                case 2:
                    for (Long ts : tsSet) {
                        String cause = category.get(ts);
                        disconnectedCauses.put(ts, cause);
                    }
                    break;
                /* Fail causes */
                case 3:
                    for (Long ts : tsSet) {
                        String cause = category.get(ts);
                        failedCauses.put(ts, cause);
                    }
                    break;
            }
        }
        return new CallEventLog(alertingLV, connLV, disconnectedCauses, failedCauses);
    }

    /*
     *  Returns a Set of keys satisfying the following condition:
     *  (from-2s) <= t <= (to+5s)
     */
    private static Set<Long> keysInRange(HashMap<Long, String> map, long from, long to) {
        Set<Long> keys = new HashSet<Long>();
        for (Long ts : map.keySet()) {
            // Both bounds are inclusive.
            if ((from - 2000L) <= ts && ts <= (to + 5000L))
                keys.add(ts);
        }
        return keys;
    }

    /**
     * Draining clears the maps before the boundary moves to ts, so later reads drop every line
     * stamped before ts. Persisting ts keeps that boundary across restarts via the constructor.
     */
    public final void appendLogState(StringBuilder sb, long ts) {
        String state = drainToString();
        sb.append("RLT").append("{").append(state).append("}");

        lastAppendTs = ts;
        PrefsStore.setLastRilLogAppend(ts);

        new StringBuilder("Update TimeStampLastRilLogAppend: ").append(TimeUtils.formatDateTime(ts));
    }

    /**
     * Builds "rat{t}" per alerting time, "rct{t}" per connect time, and "rdc{t|cause}" and
     * "rfc{t|cause}" for causes, in that category order. Within a category, order follows HashMap
     * iteration. Braces are stripped from causes so they cannot break the nesting. Each map is
     * emptied after being written.
     */
    private String drainToString() {
        StringBuilder sb = new StringBuilder();

        if (alertingTimestamps != null) {
            for (Long ts : alertingTimestamps.keySet()) {
                sb.append("rat{").append(DateUtil.formatTimestamp(ts)).append("}");
            }
            alertingTimestamps.clear();
        }

        if (connectTimestamps != null) {
            for (Long ts : connectTimestamps.keySet()) {
                sb.append("rct{").append(DateUtil.formatTimestamp(ts)).append("}");
            }
            connectTimestamps.clear();
        }

        if (disconnectCauses != null) {
            for (Long ts : disconnectCauses.keySet()) {
                String cause = disconnectCauses.get(ts);
                // Entries with a null cause are dropped when the map is cleared.
                if (cause != null)
                    sb.append("rdc{").append(DateUtil.formatTimestamp(ts))
                            .append("|")
                            .append(cause.replace("{", "").replace("}", ""))
                            .append("}");
            }
            disconnectCauses.clear();
        }

        if (failCauses != null) {
            for (Long ts : failCauses.keySet()) {
                String cause = failCauses.get(ts);
                if (cause != null)
                    sb.append("rfc{").append(DateUtil.formatTimestamp(ts))
                            .append("|")
                            .append(cause.replace("{", "").replace("}", ""))
                            .append("}");
            }
            failCauses.clear();
        }

        return sb.toString();
    }

    /**
     * Lines whose time is before lastAppendTs, or whose cause cannot be extracted, are skipped. A
     * later line with the same time replaces the earlier cause.
     */
    private void parseDisconnectLines(ArrayList<String> logLines) {
        for (String line : logLines) {
            Date timestamp = parseTimestamp(line);
            if (timestamp == null)
                continue;

            Long ts = timestamp.getTime();
            if (ts != null && ts >= lastAppendTs) {
                String disconnectCause = extractDisconnectResult(line);
                if (disconnectCause == null)
                    continue;

                disconnectCauses.put(ts, disconnectCause);
                lastDisconnectTs = ts;

                new StringBuilder("NEW process_call_disconnect: occurance ts : ").append(TimeUtils.formatDateTime(ts))
                        .append(" >= ").append(TimeUtils.formatDateTime(lastAppendTs)).append(" = ts last append; Result: ")
                        .append(disconnectCause);
            }
        }
    }

    /**
     * Same rules as parseDisconnectLines, using the fail-cause pattern.
     */
    private void parseFailCauseLines(ArrayList<String> logLines) {
        for (String line : logLines) {
            Date timestamp = parseTimestamp(line);
            if (timestamp == null)
                continue;

            Long ts = timestamp.getTime();
            if (ts != null && ts >= lastAppendTs) {
                String failCause = extractFailCause(line);
                if (failCause == null)
                    continue;
                failCauses.put(ts, failCause);
                lastFailCauseTs = ts;
            }
        }
    }

    /**
     * Log lines carry no year, so the year comes from the current clock and the deprecated Date
     * setters apply the local time zone. For "03-15 14:22:07.123 ...", the month is set to 2
     * (March), then day 15 and 14:22:07, and the current milliseconds are replaced by 123. Any
     * exception is logged and null is returned.
     */
    final Date parseTimestamp(String entry) {
        Date timestamp = null;
        try {
            Matcher m = timestampPattern.matcher(entry);
            if (m.find()) {
                timestamp = new Date();
                // day 1 first, so that a shorter month does not roll over into the next one
                timestamp.setDate(1);
                timestamp.setMonth(Integer.valueOf(m.group(1)) - 1);
                timestamp.setDate(Integer.valueOf(m.group(2)));
                timestamp.setHours(Integer.valueOf(m.group(3)));
                timestamp.setMinutes(Integer.valueOf(m.group(4)));
                timestamp.setSeconds(Integer.valueOf(m.group(5)));
                Long millis = Long.valueOf(m.group(6));
                // the milliseconds of the current time are replaced by the line's
                timestamp.setTime(timestamp.getTime() / 1000 * 1000 + millis);
            }
        } catch (Exception ex) {
            Monitor.logException(ex);
            timestamp = null;
        }
        return timestamp;
    }

    /**
     * Returns the rest of the line after "onDisconnect:" and any spaces, for example
     * "cause=NORMAL" from "... onDisconnect: cause=NORMAL". Returns null when there is no match.
     */
    public static String extractDisconnectResult(String logLine) {
        try {
            String r = "onDisconnect\\:\\s*(.+)";
            Pattern pattern = Pattern.compile(r, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(logLine);
            if (!matcher.find())
                return null;
            return matcher.group(1);
        } catch (Exception ex) {
            Monitor.logException(ex);
        }
        return null;
    }

    public static String extractFailCause(String logLine) {
        try {
            // The greedy (.+) runs to the end of the line, so \}* then matches nothing and closing
            // braces stay in the result: "< LAST_CALL_FAIL_CAUSE {16}" gives "16}". drainToString
            // later removes the braces.
            String r = "\\<\\s*LAST_CALL_FAIL_CAUSE\\s*\\{*(.+)\\}*";
            Pattern pattern = Pattern.compile(r, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(logLine);
            if (!matcher.find())
                return null;
            return matcher.group(1);
        } catch (Exception ex) {
            Monitor.logException(ex);
        }
        return null;
    }

    public final void logState() {
        // For each category, builds a header chosen by its key with the entry count, then one text
        // per timestamp and value. The maps are not changed.
        for (Integer category : categoryMaps.keySet()) {
            HashMap<Long, String> map = categoryMaps.get(category);
            String header = "";
            switch (category) {
                /* Alerting time */
                case 0:
                    header = "RilLogAlertingTimestamps: ";
                    break;
                /* Connect time */
                case 1:
                    header = "RilLogConnectTimestamps: ";
                    break;
                /* Disconnect causes */
                case 2:
                    header = "RilLogDisconnectCauses: ";
                    break;
                /* Fail causes */
                case 3:
                    header = "RilLogFailCauses: ";
                    break;
            }

            new StringBuilder().append(header)
                    .append("(")
                    .append(map.size())
                    .append(")");

            for (Long ts : map.keySet()) {
                new StringBuilder("Timestamp: ").append(TimeUtils.formatDateTime(ts)).append(" Value: ").append(map.get(ts));
            }
        }
    }

}
