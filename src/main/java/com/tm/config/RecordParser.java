/*
 * Builds a ReportRecord subclass from stored JSON by its zero-based "t" value, then has that
 * instance read the remaining fields through fromJson.
 */
package com.tm.config;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecordParser {

    @Nullable
    public static ReportRecord parse(JSONObject data) {
        ReportRecord instance = null;

        if (data != null && data.has("t")) {
            int type = 0;

            try {
                type = data.getInt("t");
            } catch (JSONException e) {
                RecordParser.class.getSimpleName();
                e.getMessage();
            }

            // A "t" of 1 gives BasicRecord and 2 gives FormattedRecord; 0, or an unreadable "t"
            // left at 0, yields null.
            if (type == ReportRecord.RecordType.SECOND - 1) {
                instance = new BasicRecord();
            } else if (type == ReportRecord.RecordType.THIRD - 1) {
                instance = new FormattedRecord();
            }

            if (instance != null) {
                instance.fromJson(data);
            }
        }

        return instance;
    }
}
