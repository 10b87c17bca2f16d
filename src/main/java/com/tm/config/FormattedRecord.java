package com.tm.config;

import android.text.TextUtils;

import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormattedRecord extends ReportRecord {

    /**
     * Empty means unset. An empty value is written neither to JSON nor to the log.
     */
    private String formatId = "";



    /**
     * Defines an anonymous mode.
     */
    public FormattedRecord() {
        // Fixes the type, so toJson writes 2 under "t" and RecordParser rebuilds this class.
        this.type = RecordType.THIRD;
    }


    /**
     * Serializes this anonymous mode.
     *
     * @return The serialized data
     */
    @Override
    final JSONObject toJson() {
        // The base keys come first. "fmtId" is added only when non-empty.
        final JSONObject json = super.toJson();

        try {
            if (!TextUtils.isEmpty(this.formatId)) {
                json.put("fmtId", this.formatId);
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
    @Override
    public final void fromJson(final JSONObject data) {
        // Base fields are read first. A missing "fmtId" keeps the current value.
        super.fromJson(data);

        try {
            if (data.has("fmtId")) {
                this.formatId = data.getString("fmtId");
            }
        } catch (JSONException e) {
            Monitor.logException(e);
        }
    }


    /**
     * Appends all fields related to this instance to the given string buffer.
     *
     * @param buffer The string buffer
     */
    @Override
    protected final void appendFields(StringBuilder buffer) {
        // Appended inside the base record's braces, e.g. "fmtId{abc}".
        if (!TextUtils.isEmpty(this.formatId)) {
            buffer.append(new StringBuilder("fmtId{").append(this.formatId).append("}").toString());
        }
    }
}
