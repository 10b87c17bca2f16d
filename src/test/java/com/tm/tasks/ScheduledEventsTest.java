/*
 * Tests the notification events that TMService's event engine runs on Robolectric's clock. The
 * setup moves the clock to 10:00 tomorrow, lets alarms fire whenever the main looper is idled past
 * them, creates the service and collects every event the TimedEventEngine emits in got. Each test
 * stores event JSON with EventManager.storeEvents and makes the running manager reload it with
 * refresh. It then drives the rules by idling the looper, selecting events for a position, or
 * posting redial events.
 */
package com.tm.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.tm.corelib.ROEvent;
import com.tm.monitoring.EventMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.monitoring.TimedEventEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// app classes instrumented: they read Robolectric's clock
@Config(instrumentedPackages = {"com.tm.", "com.lanberio."})
@RunWith(RobolectricTestRunner.class)
public class ScheduledEventsTest {
    private static final long HOUR = 3600000L;
    private final List<ROEvent> got = new ArrayList<>();
    private ServiceController<TMService> service;
    // Test start time, 10:00:00.000 tomorrow. Offsets such as now - HOUR therefore land on whole
    // hours: 9:00.
    private long now;

    @Before
    public void startService() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        now = c.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(now);
        // With auto-scheduling on, alarms set during a test fire as soon as the looper is idled
        // past their time.
        ShadowAlarmManager.setAutoSchedule(true);
        service = Robolectric.buildService(TMService.class).create();
        TimedEventEngine.addListener(got::add);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    // Builds one event with start in ms and duration in minutes. The rule is passed as loose JSON
    // text with unquoted keys and single quotes, which JSONObject parses. The notification fields
    // are the ones the tests read back.
    private static JSONObject event(String id, long start, int durMin, String rule) throws Exception {
        JSONObject action = new JSONObject().put("type", "notif").put("notif_title", "Title " + id)
                .put("notif_ticker_text", "Ticker").put("notif_summary", "Summary").put("content", "Body")
                .put("notif_tone", 1);
        return new JSONObject().put("id", id).put("name", id).put("type", "event_task").put("rattype", "m")
                .put("start_long", start).put("dur_min", durMin).put("task_rule", new JSONObject(rule))
                .put("task_action", action);
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void timeRuleNotifiesAtStartHourOnlyForCurrentEvent() throws Exception {
        EventManager.storeEvents(new JSONArray()
                .put(event("ended", now - 3 * HOUR, 60, "{type:'0',hour_of_day_start:0,hour_of_day_end:23}"))
                .put(event("e1", now - HOUR, 240, "{type:'0',hour_of_day_start:11,hour_of_day_end:20,time_delay_min:5}")));
        EventManager events = Monitor.getCore().getEventManager();
        events.refresh();

        // At 10:59 nothing has fired yet. By 11:01 exactly one notification has fired, and it is
        // e1's.
        idle(Duration.ofMinutes(59));
        assertTrue(got.isEmpty());
        idle(Duration.ofMinutes(2));
        assertEquals(1, got.size());
        ROEvent e = got.get(0);
        assertEquals(ROEvent.ROEventType.NOTIFICATION, e.getType());
        assertEquals("Title e1", e.getNotificationTitle());
        assertEquals("Ticker", e.getNotificationTickerText());
        assertEquals("Summary", e.getNotificationSummary());
        assertEquals("Body", e.getEventContent());
        assertTrue(e.isNotificationToneEnabled());

        StringBuilder sb = new StringBuilder();
        events.appendRunTasks(sb);
        assertEquals("runTasks{v{2}e0{e1|0}}", sb.toString());
    }

    @Test
    public void eventIsChosenForMobileOnlyInsideItsArea() throws Exception {
        // Area rule centred on 48.0, 11.0 with a radius of 0.1 on each axis.
        JSONObject json = event("a1", now - HOUR, 120, "{type:'2'}").put("center_lat", 48.0)
                .put("center_lon", 11.0).put("radius_lat", 0.1).put("radius_lon", 0.1);
        EventManager.storeEvents(new JSONArray().put(json));
        EventManager events = Monitor.getCore().getEventManager();
        events.refresh();

        // 47.95, 11.05 is 0.05 off on each axis, so it is inside. 47.5 is 0.5 off in latitude, so
        // it is outside and no mobile event is chosen.
        events.selectEvents(now, 47.95, 11.05);
        assertEquals("a1", events.getMobileEventAt(now).id);
        events.selectEvents(now, 47.5, 11.0);
        assertNull(events.getMobileEventAt(now));
    }

    // Posts a redial event with the call duration and time span in seconds, then idles a second so
    // the monitor can handle it.
    private static void redial(int durSec, int timespanSec) {
        Bundle b = new Bundle();
        b.putInt("CALL_DUR", durSec);
        b.putInt("CALL_TIMESPAN", timespanSec);
        Monitor.getInstance().postEvent(new EventMessage(EventMessage.EventType.REDIALING_EVENT, b));
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void redialAfterShortCallGoesThroughItsRuleOnce() throws Exception {
        EventManager.storeEvents(new JSONArray().put(event("r1", now - HOUR, 120,
                "{type:'1',redial_call_min_dur_sec:10,redial_call_max_dur_sec:60,redial_call_timespan_sec:30,"
                        + "hour_of_day_start:0,hour_of_day_end:23,recurrency:1}")));
        Monitor.getCore().getEventManager().refresh();

        // 5 s is below the 10 s minimum, and a 40 s span is above the 30 s limit, so neither
        // fires. 20 s with a 10 s span meets every bound.
        redial(5, 10);
        redial(20, 40);
        assertTrue(got.isEmpty());
        redial(20, 10);
        assertEquals(1, got.size());
        assertEquals("Title r1", got.get(0).getNotificationTitle());

        // done is stored, so a reload does not fire it again
        Monitor.getCore().getEventManager().refresh();
        redial(20, 10);
        assertEquals(1, got.size());
    }
}
