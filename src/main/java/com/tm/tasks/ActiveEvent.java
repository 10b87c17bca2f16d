/*
 * Holds a scheduled event parsed from JSON, plus active, duration and sent fields that its
 * constructor leaves at their defaults.
 */
package com.tm.tasks;

import org.json.JSONObject;

final public class ActiveEvent extends ScheduledEvent {
       public boolean active;
       public long duration;
       public boolean sent;

    ActiveEvent(JSONObject json){
        super(json);
    }
}
