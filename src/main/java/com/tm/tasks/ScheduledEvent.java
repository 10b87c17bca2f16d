/*
 * Parses one scheduled task from its JSON and keeps that JSON, so markDone can write the task back
 * to storage with status 1. Times come from start_long plus a duration in minutes. An optional
 * task_rule becomes a TaskRule, an optional task_action becomes a NotificationAction, and the
 * location box is read only when all four center and radius keys are present.
 */
package com.tm.tasks;

import org.json.JSONObject;

import com.tm.monitoring.Monitor;

public class ScheduledEvent {
    public String id;
    public String name;

    public String type;
    public long startMillis;
    public long endMillis;
    public String ratType;
    public int txIntervalMillis;
    public JSONObject json;
    public boolean hasTaskRule,hasTaskAction, hasLocation, hasTxInterval;
    public double centerLat, centerLon;
    public double radiusLat, radiusLon;
    public int status;
    public TaskRule rule;
    public NotificationAction action;

    public ScheduledEvent (JSONObject jsonObj) {
        this.json=jsonObj;
        try{
            hasTxInterval=json.has("tx_interval_min");
            this.txIntervalMillis =hasTxInterval ?json.getInt("tx_interval_min"):0;
            // Converts minutes to milliseconds, e.g. 5 becomes 300000; the multiplication is done
            // in int, so values above about 35791 minutes overflow.
            this.txIntervalMillis*=(60*1000);
            this.startMillis      =json.has("start_long") ?json.getLong("start_long"):0;
            long duration         =json.has("dur_min")    ?json.getLong("dur_min"):0;
            this.endMillis        =this.startMillis +(duration*60000L);
            this.ratType           =json.has("rattype")   ?json.getString("rattype"):"";
            this.name              =json.has("name")      ?json.getString("name"):"";
            this.type              =json.has("type")      ?json.getString("type"):"";
            this.id                =json.has("id")        ?json.getString("id"):"";
            this.hasTaskRule       =json.has("task_rule");
            if(hasTaskRule)
                this.rule          =new TaskRule(json.getJSONObject("task_rule"));
            this.hasTaskAction     =json.has("task_action");
            if(this.hasTaskAction )
                this.action        =new NotificationAction(json.getJSONObject("task_action"));
            this.hasLocation=    json.has("center_lat")
                              && json.has("center_lon")
                              && json.has("radius_lat")
                              && json.has("radius_lon");
            if(this.hasLocation){
                this.centerLat     =json.getDouble("center_lat");
                this.centerLon     =json.getDouble("center_lon");
                this.radiusLat     =json.getDouble("radius_lat");
                this.radiusLon     =json.getDouble("radius_lon");
            }
        }catch (Exception e){
            // Any parse error is logged and leaves later fields at their Java defaults, so type,
            // name or id can stay null.
            Monitor.logException(e);

        }
    }
    /**
     * Status 1 means done; any other value, including the default 0, counts as not done.
     */
    public final boolean isDone(){
        if(status==1)
            return true;
        else
            return false;
    }
    public final void markDone(){
        status=1;
        // Writes the original JSON back with the new status, so a later storage load sees this
        // task as done.
        Monitor.getStorage().upsertTask(type, name,id, startMillis,endMillis,json.toString(),status);
    }
}
