/*
 * Holds one record's type, creation time, three flags, state and result, and converts them to JSON
 * and to a braced log string. RecordType and StateKind are 1-based constants, but both the JSON
 * and the log string write them zero-based (value minus one), and fromJson maps them back by
 * indexing values(). Subclasses add their own log fields through appendFields, and may extend
 * toJson and fromJson by calling the base versions first.
 */
package com.tm.config;

import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportRecord {


    public static final class RecordType {

        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        /**
         * Ordered so that index i holds value i + 1, which fromJson relies on to turn a stored
         * zero-based number back into a constant.
         */
        private static final int[] VALUES = new int[]{FIRST, SECOND, THIRD};


        /**
         * Returns a copy so callers cannot change the shared order.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public static final class StateKind {

        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        private static final int[] VALUES = new int[]{FIRST, SECOND, THIRD};


        public static int[] values() {
            return VALUES.clone();
        }
    }


    private int version = 2;
    public int type = RecordType.FIRST;
    private long timestamp = 0;
    public boolean y2Enabled = false;
    public boolean y1Enabled = false;
    public boolean y3Enabled = false;
    public String message = "";
    public int state = ReportRecord.StateKind.FIRST;
    public boolean resultFlag = false;

    private String versionKey = "v";
    private String timestampKey = "ts";
    private String y1Key = "y1";
    private String y2Key = "y2";
    private String y3Key = "y3";
    private String stateKey = "s";
    private String resultKey = "res";


    /**
     * Defines an anonymous mode.
     */
    public ReportRecord() {
        // Creation time in milliseconds; fromJson overwrites it when the data has "ts".
        timestamp = System.currentTimeMillis();
    }


    /**
     * Serializes this anonymous mode.
     *
     * @return The serialized data
     */
    JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put(this.versionKey, this.version);
            // Type and state are stored minus one, e.g. RecordType.SECOND becomes 1; the flags are
            // written only when set, so an absent key reads back as the default false.
            json.put("t", this.type - 1);
            json.put(this.timestampKey, this.timestamp);
            json.put(this.stateKey, this.state - 1);
            if (this.resultFlag) {
                json.put(this.resultKey, 1);
            }
            if (this.y2Enabled) {
                json.put(this.y2Key, 1);
            }
            if (this.y1Enabled) {
                json.put(this.y1Key, 1);
            }
            if (this.y3Enabled) {
                json.put(this.y3Key, 1);
            }
        } catch (JSONException e) {
            Monitor.logException(e);
        }
        return json;
    }


    /**
     * Deserializes this anonymous mode.
     *
     * @param data The serialized data
     */
    void fromJson(final JSONObject data) {
        try {
            if (data.has(this.versionKey)) {
                this.version = data.getInt(this.versionKey);
            }
            if (data.has("t")) {
                // A stored "t" of 1 indexes values() to 2 (SECOND); stored values must be 0 to 2,
                // and a missing key keeps the current value.
                this.type = RecordType.values()[data.getInt("t")];
            }
            if (data.has(this.timestampKey)) {
                this.timestamp = data.getLong(this.timestampKey);
            }
            if (data.has(this.y2Key)) {
                // A flag is true only for exactly 1; any other number sets it false.
                this.y2Enabled = data.getInt(this.y2Key) == 1;
            }
            if (data.has(this.y1Key)) {
                this.y1Enabled = data.getInt(this.y1Key) == 1;
            }
            if (data.has(this.y3Key)) {
                this.y3Enabled = data.getInt(this.y3Key) == 1;
            }
            if (data.has(this.stateKey)) {
                this.state = ReportRecord.StateKind.values()[data.getInt(this.stateKey)];
            }
            if (data.has(this.resultKey)) {
                this.resultFlag = data.getInt(this.resultKey) == 1;
            }
        } catch (JSONException e) {
            Monitor.logException(e);
        }
    }


    /**
     * Gets the log string for this anonymous mode.
     *
     * @return The log string
     */
    final String toLogString() {
        final StringBuilder buffer = new StringBuilder(1024);

        // Uses the same zero-based type and state as the JSON, e.g. state SECOND logs as state{1}.
        buffer.append("{")
            .append(new StringBuilder("v{").append(this.version).append("}").toString())
            .append(new StringBuilder("acTs{").append(this.timestamp).append("}").toString())
            .append(new StringBuilder("type{").append(this.type - 1).append("}").toString())
            .append(new StringBuilder("y1En{").append(this.y1Enabled ? 1 : 0).append("}").toString())
            .append(new StringBuilder("y2En{").append(this.y2Enabled ? 1 : 0).append("}").toString())
            .append(new StringBuilder("y3En{").append(this.y3Enabled ? 1 : 0).append("}").toString())
            .append(new StringBuilder("state{").append(this.state - 1).append("}").toString())
            .append(new StringBuilder("res{").append(this.resultFlag ? 1 : 0).append("}").toString());

        // Subclass fields go inside the outer braces, just before the closing one.
        this.appendFields(buffer);

        buffer.append("}");

        return buffer.toString();
    }


    /**
     * Appends all fields related to this instance to the given string buffer.
     *
     * @param buffer The string buffer
     */
    protected abstract void appendFields(StringBuilder buffer);
}
