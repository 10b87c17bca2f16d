/*
 * Reads a task rule's scheduling and redial parameters from JSON as integers, using 0 for every
 * missing key, with type read by BaseTask. A present key whose value getInt cannot convert throws
 * JSONException to the caller, and ScheduledEvent catches it. timeDelayMinAlt reads the same
 * time_delay_min key as timeDelayMin, so the two always start equal.
 */
package com.tm.tasks;

import org.json.JSONException;
import org.json.JSONObject;

final public class TaskRule extends BaseTask {
    public int hourStart;
    public int hourEnd;
    public int recurrency;
    public int timeDelayMin;
    public int numEvents;
    public int intervalSec;
    public int redialMinDurSec;
    public int redialMaxDurSec;
    public int redialTimespanSec;
    public int timeDelayMinAlt;
    public TaskRule(JSONObject json) throws JSONException {
        super(json);
        this.hourStart=json.has("hour_of_day_start") ?json.getInt("hour_of_day_start"):0;
        this.hourEnd=json.has("hour_of_day_end")     ?json.getInt("hour_of_day_end"):0;
        this.recurrency=json.has("recurrency")       ?json.getInt("recurrency"):0;
        this.timeDelayMin=json.has("time_delay_min") ?json.getInt("time_delay_min"):0;
        this.timeDelayMinAlt=json.has("time_delay_min") ?json.getInt("time_delay_min"):0;
        this.numEvents=json.has("num_of_events")     ?json.getInt("num_of_events"):0;
        this.intervalSec=json.has("interval_sec")    ?json.getInt("interval_sec"):0;
        this.redialMinDurSec=json.has("redial_call_min_dur_sec")    ?json.getInt("redial_call_min_dur_sec"):0;
        this.redialMaxDurSec=json.has("redial_call_max_dur_sec")    ?json.getInt("redial_call_max_dur_sec"):0;
        this.redialTimespanSec=json.has("redial_call_timespan_sec") ?json.getInt("redial_call_timespan_sec"):0;
    }
}
