package com.lanberio.monitoring.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.monitoring.TableProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.tm.util.DateUtil;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.CollectorServer;

// The radio log keeps its read mark from test to test while the wall clock stands still, so its
// test goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class CallTrackingTest {

    /** Plays the phone's call log: a table behind content://call_log/calls. */
    public static class CallLogStore extends TableProvider {
        public CallLogStore() {
            super("calls", "_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER");
        }
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** One call: the states in turn, ringing/talk times, and the phone's call-log row at the end. */
    private void call(boolean incoming, int talkSec, int type) {
        long start = System.currentTimeMillis();
        if (incoming) {
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+49 170 1234567");
            idle(Duration.ofSeconds(5));
        }
        if (talkSec > 0 || !incoming) {
            phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
            idle(Duration.ofSeconds(talkSec));
        }
        logRow(start, talkSec, type);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle(Duration.ofSeconds(2));
    }

    /** The CaTv2 messages the collector received, once count of them arrived or after 10 s. */
    private static List<String> calls(CollectorServer collector, int count) throws InterruptedException {
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 100 && sent.size() < count; i++) {
            Thread.sleep(100);
            sent.clear();
            for (CollectorServer.Message m : collector.getMessages()) {
                int at = m.text().indexOf("CaTv2{");
                if (at >= 0) {
                    sent.add(m.text().substring(at));
                }
            }
        }
        return sent;
    }

    private static int count(List<String> sent, String start, String... parts) {
        int n = 0;
        for (String s : sent) {
            boolean all = s.startsWith(start);
            for (String part : parts) {
                all &= s.contains(part);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    private void logRow(long start, int talkSec, int type) {
        ContentValues v = new ContentValues();
        v.put("number", "+49 170 1234567");
        v.put("date", start);
        v.put("duration", talkSec);
        v.put("type", type);
        log.insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** A radio-log line as the provider hands it on: "MM-dd HH:mm:ss.SSS" and the event. */
    private static String line(long ts, String event) {
        return String.format("\"%tm-%<td %<tH:%<tM:%<tS.%<tL D RILJ: %s\"", ts, event);
    }

    private static int value(CdrRecord[] records, int type, int direction) {
        int sum = 0;
        for (CdrRecord r : records) {
            if (r.type == type && r.direction == direction) {
                sum += r.value;
            }
        }
        return sum;
    }

    private CallLogStore log;
    private ShadowTelephonyManager phone;

    /** Starts the service with the call-log permission, the call log and the collector. */
    private CollectorServer start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        log = Robolectric.setupContentProvider(CallLogStore.class, CallLog.AUTHORITY);
        service = Robolectric.buildService(TMService.class).create();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        return new CollectorServer(new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort()).start();
    }

    private ServiceController<TMService> service;

    @Test
    public void callsAreTrackedSentAndCountedPerDay() throws Exception {
        CollectorServer collector = start();
        try {
            call(true, 30, CallLog.Calls.INCOMING_TYPE);
            idle(Duration.ofMinutes(1));
            call(true, 0, CallLog.Calls.MISSED_TYPE);
            // post-call segments close after 60 s; the counters are collected at the next save
            idle(Duration.ofMinutes(16));

            // per call: the ticket at hang-up (T), the call-log and radio-log record after 1 s
            // (RLT/TCRL), the classified call-log row (CLT) and the closed post-call segment (T, Post)
            List<String> sent = calls(collector, 8);
            assertEquals(sent.toString(), 8, sent.size());
            assertEquals(1, count(sent, "CaTv2{T{", "Pre{", "In{", "ra{0}", "du{30}}"));
            assertEquals(1, count(sent, "CaTv2{T{", "Pre{", "ra{0}", "du{0}}"));
            assertEquals(2, count(sent, "CaTv2{T{", "Post{"));
            assertEquals(1, count(sent, "CaTv2{RLT{}TCRL{", "du{30}ty{1}nr{", "CT{1}"));
            assertEquals(1, count(sent, "CaTv2{RLT{}TCRL{", "du{0}ty{3}nr{", "CT{0}"));
            assertEquals(2, count(sent, "CaTv2{CLT{CL{", "nc{1}"));

            CdrRecord[] counters = Monitor.getStorage().loadCdrGroupTwo();
            // spent out, incoming: one answered call of 30 s and one missed call
            assertEquals(1, value(counters, 0, 1));
            assertEquals(30, value(counters, 1, 1));
            assertEquals(1, value(counters, 2, 1));
            assertEquals(0, value(counters, 0, 0));

            // a call ended just before the service stops is counted at the stop
            call(true, 12, CallLog.Calls.INCOMING_TYPE);
            service.destroy();
            service = Robolectric.buildService(TMService.class).create();
            counters = Monitor.getStorage().loadCdrGroupTwo();
            assertEquals(2, value(counters, 0, 1));
            assertEquals(42, value(counters, 1, 1));
        } finally {
            collector.stop();
            service.destroy();
        }
    }

    @Test
    public void callRecordCarriesTheRadioLogEventsOfTheProvider() throws Exception {
        File json = File.createTempFile("radiolog", ".json");
        String empty = "{\"version\":\"7.1\",\"alerting-time\":[],\"connect-time\":[],\"disconnect-cause\":[],\"call-fail-cause\":[]}";
        Files.writeString(json.toPath(), empty);
        System.setProperty("config.provider.file", json.getPath());
        CollectorServer collector = null;
        try {
            collector = start();
            long start = System.currentTimeMillis();
            phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
            idle(Duration.ofSeconds(20));
            long alert = start + 2000, connect = start + 6123, end = start + 20000;
            Files.writeString(json.toPath(), "{\"version\":\"7.1\",\"alerting-time\":[" + line(alert, "[0042]< GET_CURRENT_CALLS {[id=1,ALERTING,toa=145]}")
                    + "],\"connect-time\":[" + line(connect, "connectTime=" + connect)
                    + "],\"disconnect-cause\":[" + line(end, "onDisconnect: NORMAL")
                    + "],\"call-fail-cause\":[" + line(end, "[0043]< LAST_CALL_FAIL_CAUSE {16}") + "]}");
            logRow(start, 14, CallLog.Calls.OUTGOING_TYPE);
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            idle(Duration.ofSeconds(2));

            List<String> sent = calls(collector, 3);
            // the provider's version tag and the radio-log mode (2) in the ticket
            assertEquals(sent.toString(), 1, count(sent, "CaTv2{T{", "vfu{7.1}ra{2}", "In{"));
            // the events with their times to the millisecond, in the record and in its time span
            assertEquals(sent.toString(), 1, count(sent, "CaTv2{RLT{rat{" + DateUtil.formatTimestamp(alert) + "}rct{"
                    + DateUtil.formatTimestamp(connect) + "}rdc{" + DateUtil.formatTimestamp(end) + "|NORMAL}rfc{"
                    + DateUtil.formatTimestamp(end) + "|16}}TCRL{", "RLE{AL{" + DateUtil.formatTimestamp(alert) + "}rat{",
                    "CT{" + DateUtil.formatTimestamp(connect) + "}rct{", "CT{2}sDebugRLdump{"));
        } finally {
            System.clearProperty("config.provider.file");
            json.delete();
            if (collector != null) {
                collector.stop();
            }
            service.destroy();
        }
    }
}
