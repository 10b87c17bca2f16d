/*
 * Base for the JSON-built task parts; it reads the optional "type" string, which is empty when the
 * key is absent.
 */
package com.tm.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTask {
    public String type;

    BaseTask(JSONObject json) throws JSONException {
        this.type =json.has("type") ?json.getString("type"):"";
    }

}
