/*
 * Keeps the current day's scheduled events in memory and picks the ones active for mobile and
 * Wi-Fi. storeEvents writes incoming JSON tasks to storage. refresh reloads today's tasks from
 * storage, calls selectEvents with the last known location to set mobileEvent and wifiEvent, then
 * purges tasks that ended before today. The getters answer queries against the in-memory list or
 * those two picks, and appendRunTasks serialises the events running now into a report string.
 */
package com.tm.tasks;

import android.location.Location;

import com.tm.monitoring.EventMessage;
import com.tm.monitoring.Monitor;
import com.tm.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final public class EventManager {

    /**
     * In-memory list of today's events, filled by refresh; readers skip null entries.
     */
    final ArrayList<ScheduledEvent> events;
    public long dayStart;
    public ScheduledEvent mobileEvent = null;
    public ScheduledEvent wifiEvent = null;
    public EventManager(){
        this.events=new ArrayList<>();
    }
    public final void clear(){
            if (events != null)
               events.clear();
    }
    public final List<ScheduledEvent> getEventsAt(long time) {
         List<ScheduledEvent> eventsAt = new ArrayList<ScheduledEvent>();
        if (!events.isEmpty()) {
            for(ScheduledEvent event:events){
                if(event!=null) {
                    // Half-open range: start 1000 and end 2000 match time 1999 but not 2000,
                    // unlike selectEvents, which also counts endMillis itself.
                    if(event.startMillis<=time && time<event.endMillis)
                        eventsAt.add(event);
                }
            }
        }
        return eventsAt;
    }
    /**
     * Returns the cached mobile pick only while time falls inside its range; otherwise it returns
     * null, even if another listed event covers that time.
     */
    public final ScheduledEvent getMobileEventAt(long time){
        ScheduledEvent mobileEventAt = null;
        if(mobileEvent!=null) {
            if(mobileEvent.startMillis<=time && time<mobileEvent.endMillis)
                 mobileEventAt=mobileEvent;
        }
        return mobileEventAt;
    }
    /**
     * Same rule as getMobileEventAt, applied to the Wi-Fi pick.
     */
    public final ScheduledEvent getWifiEventAt(long time){
        ScheduledEvent wifiEventAt = null;
        if(wifiEvent!=null) {
            if(wifiEvent.startMillis<=time&& time<wifiEvent.endMillis)
                wifiEventAt=wifiEvent;
        }
        return wifiEventAt;
    }
    public final void refresh(){
        long currentTime = System.currentTimeMillis();
        this.dayStart= DateUtil.getStartOfDay(currentTime);
        // load the events of the current day (24 h)
        ScheduledEvent dayEvents[] =Monitor.getStorage().loadTasks(this.dayStart,this.dayStart+DateUtil.DAY_MILLIS);
        // An empty load leaves the previous list in place, so earlier events stay until a load
        // returns at least one task.
        if(dayEvents.length>0) {
            events.clear();
            for (ScheduledEvent ev : dayEvents)
                events.add(ev);
        }
        Location location = null;
        // Without a known location, only events that have no location box can be picked.
        if ((location=Monitor.getLastLocation()) != null)
            selectEvents(currentTime, Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
        else
            selectEvents(currentTime, null, null);
        // The purge runs after selection, so it only affects what later loads return.
        Monitor.getStorage().deleteTasksEndedBefore(this.dayStart);
    }
    public static void storeEvents(JSONArray jArr){
        try {
            for (int i = 0; i < jArr.length(); i++) {
                try {
                    JSONObject jsonObject = jArr.getJSONObject(i);
                    String type = jsonObject.has("type") ? jsonObject.getString("type") : "";
                    // Notification entries are never stored; every other type is upserted with
                    // status 0, which isDone treats as not done.
                    if(!"notification".equals(type)) {
                        String name = jsonObject.has("name") ? jsonObject.getString("name") : "";
                        String id = jsonObject.has("id") ? jsonObject.getString("id") : "";
                        long startMs = jsonObject.has("start_long") ? jsonObject.getLong("start_long") : 0;
                        long durationMin = jsonObject.has("dur_min") ? jsonObject.getLong("dur_min") : 0;
                        // The end is the start plus minutes times 60000, e.g. start 0 and dur_min
                        // 30 give 1800000.
                        long endMs = startMs + (durationMin * 60000);
                        int status = 0;
                        Monitor.getStorage().upsertTask(type, name, id, startMs, endMs, jsonObject.toString(), status);
                    }
                } catch (Exception e) {
                    // A bad entry is logged and skipped, so the rest of the array is still stored.
                    Monitor.logException(e);
                }
            }
        }catch (Exception e){
            Monitor.logException(e);
        }
    }
    public final void selectEvents(long currentTime, Double latitude, Double longitude){
        if(events==null)
            return;
        int numEvents=events.size();
        ScheduledEvent mobileMatch = null;
        ScheduledEvent wifiMatch = null;
        for (int i = 0; i < numEvents; i++) {
            ScheduledEvent event=events.get(i);
            if(event==null)
                continue;
            // A location event matches only when a position is known and it lies within ±radiusLat
            // and ±radiusLon of the center; here the end bound is inclusive.
            if(event.hasLocation && event.startMillis <= currentTime && currentTime <= event.endMillis){
                if(latitude!=null && longitude!=null) {
                    double dxCenter = Math.abs(event.centerLat - latitude.doubleValue());
                    double dyCenter = Math.abs(event.centerLon - longitude.doubleValue());
                    if (dxCenter <= event.radiusLat && dyCenter <= event.radiusLon) {
                        // ratType "m" sets only the mobile pick, "w" only the Wi-Fi pick, and any
                        // other value sets both; a later match overwrites an earlier one, so the
                        // last match in list order wins.
                        if ("m".equals(event.ratType)) {
                            mobileMatch = event;
                        } else if ("w".equals(event.ratType)) {
                            wifiMatch = event;
                        } else {
                            mobileMatch = event;
                            wifiMatch = event;
                        }
                    }
                }
            }
            else if(!event.hasLocation && event.startMillis <= currentTime && currentTime <= event.endMillis){
                if("m".equals(event.ratType)){
                    mobileMatch=event;
                }else if("w".equals(event.ratType)){
                    wifiMatch=event;
                }else{
                    mobileMatch=event;
                    wifiMatch=event;
                }
            }
            // Each event_task whose rule type equals the TIME_EVENT ordinal as a string posts a
            // TIME_EVENT message, whether or not the event is active now.
            if(event.type.equals("event_task")){
                 if(event.hasTaskRule) {
                   if(event.rule.type.equals(String.valueOf(EventMessage.EventType.TIME_EVENT.ordinal()))){
                    EventMessage eventMessage = new EventMessage(EventMessage.EventType.TIME_EVENT);
                    Monitor.getInstance().postEvent(eventMessage);
                   }
                 }
            }
        }
        // Both picks are replaced on every pass, so a pass with no match clears them to null.
        this.mobileEvent=mobileMatch;
        this.wifiEvent=wifiMatch;
    }
    public final void appendRunTasks(StringBuilder stB) {
        try {
            long currentTime = System.currentTimeMillis();
            List<ScheduledEvent> scheduledEventList = getEventsAt(currentTime);
            // Nothing is appended when no event is running; otherwise the output looks like
            // runTasks{v{2}e0{id|status}e1{id|status}}, and each index keeps its list position.
            if (!scheduledEventList.isEmpty()) {
                final String ID_SEPARATOR = "|";
                final String version = "v{2}";
                stB.append("runTasks" + "{");
                stB.append(version);
                for (int i = 0; i < scheduledEventList.size(); i++) {
                    ScheduledEvent event = scheduledEventList.get(i);
                    if (event != null) {
                        stB.append("e" + i + "{");
                        stB.append(event.id).append(ID_SEPARATOR);
                        stB.append(String.valueOf(event.status));
                        stB.append("}");
                    }
                }
                stB.append("}");
            }
        }catch (Exception e){
            Monitor.logException(e);
        }
    }
}
