/*
 * Parses a record of a deleted event: the shared ScheduledEvent fields plus the deleted item's
 * type, name, id, start and end times and state, read from the *_del keys. Missing keys give empty
 * strings, zero times and state -1.
 */
package com.tm.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitoring.Monitor;

final public class DeletedEvent extends  ScheduledEvent{
       public String deletedType;
       public String deletedName;
       public String deletedId;
    public long deletedStartMillis;
    public long deletedEndMillis;
        public int state;

        public DeletedEvent(JSONObject json){
            super(json);
            try {
                this.deletedType        = json.has("type_del")        ? json.getString("type_del"):"";
                this.deletedName        = json.has("name_del")        ? json.getString("name_del"):"";
                this.deletedId          = json.has("id_del")          ? json.getString("id_del"):"";
                this.deletedStartMillis  = json.has("start_long_del")  ? json.getLong("start_long_del"):0;
                this.deletedEndMillis    = json.has("end_long_del")    ? json.getLong("end_long_del"):0;
                this.state        = json.has("state_del")        ? json.getInt("state_del"):-1;
            } catch (JSONException e) {
                // A malformed value is logged and stops parsing, so every field after it keeps its
                // Java default (null or 0); state can then end up 0 rather than -1.
                Monitor.logException(e);
            }
        }
}
