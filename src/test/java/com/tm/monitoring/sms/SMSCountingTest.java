package com.tm.monitoring.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.tm.limits.LimitConstants;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.monitoring.TableProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// app classes instrumented: they read Robolectric's clock
@Config(instrumentedPackages = {"com.tm.", "com.lanberio."})
@RunWith(RobolectricTestRunner.class)
public class SMSCountingTest {
    // The URI used for inserts and change notifications.
    private static final Uri SMS = Uri.parse("content://sms");
    private ServiceController<TMService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Plays the phone's SMS store: a table behind content://sms. */
    public static class SmsStore extends TableProvider {
        public SmsStore() {
            // Columns as the tests fill them: type, date in ms, body and error_code.
            super("sms", "_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, body TEXT, error_code INTEGER");
        }
    }

    /** Adds a message dated a moment ago, as the phone does when it is sent or received. */
    private static void sms(SmsStore store, int type, String body, int errorCode) {
        // Advancing a minute first gives each message its own time, one second before the clock at
        // insert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ContentValues v = new ContentValues();
        v.put("date", ShadowSystem.currentTimeMillis() - 1000);
        v.put("type", type);
        v.put("body", body);
        v.put("error_code", errorCode);
        store.insert(SMS, v);
        // Runs the main looper so the observer notified by insert handles the new row before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SMSHelper.SMSStats> request(long start, long end) {
        List<SMSHelper.SMSStats> out = new ArrayList<>();
        // Results arrive through the callback, and idling the main looper delivers them before the
        // list is returned.
        new SMSHelper().requestSmsCounters(out::addAll, start, end);
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    @Test
    public void smsAreCountedPerDayAndDirectionOnce() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Tomorrow at 10:00 local time, so day one's messages fall well inside that day and the
        // later message falls in the next.
        long day1 = c.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(day1);
        // Runs AsyncTask work on the calling thread, so counting finishes within each idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SmsStore store = Robolectric.setupContentProvider(SmsStore.class, "sms");
        service = Robolectric.buildService(TMService.class).create();

        sms(store, 2, "x".repeat(200), 0); // two parts
        sms(store, 1, "hi", 0);
        // Type 5 with an error code does not count: day one's total is 3, made of the two parts of
        // the 200-character message plus the received one.
        sms(store, 5, "failed", 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        sms(store, 1, "next day", 0);

        // 36000000 ms is 10 h, so start is midnight of day one; the window ends 1 ms before
        // midnight two days later.
        long start = day1 - 36000000L;
        List<SMSHelper.SMSStats> days = request(start, start + 2 * 86400000L - 1);
        assertEquals(2, days.size());
        SMSHelper.SMSStats first = days.get(0);
        assertEquals(2, SMSHelper.getStats(first, LimitConstants.Direction.OUTGOING).total);
        assertEquals(1, SMSHelper.getStats(first, LimitConstants.Direction.INCOMING).total);
        assertEquals(3, SMSHelper.getStats(first, -1).total);
        assertEquals(2, SMSHelper.getStats(first, LimitConstants.Direction.OUTGOING).total);
        assertEquals(1, SMSHelper.getStats(days.get(1), LimitConstants.Direction.INCOMING).total);
        // The aggregate's end is 1 ms later than the request's and still covers exactly two days.
        assertEquals(2, new SMSHelper().aggregate(days, start, start + 2 * 86400000L).days);

        // a change without new messages adds nothing
        store.getContext().getContentResolver().notifyChange(SMS, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<SMSHelper.SMSStats> again = request(start, start + 2 * 86400000L - 1);
        assertEquals(3, SMSHelper.getStats(again.get(0), -1).total);
        assertEquals(1, SMSHelper.getStats(again.get(1), -1).total);
    }

    @Test
    public void withoutARunningCoreMessagesAreStillCounted() throws Exception {
        SmsStore store = Robolectric.setupContentProvider(SmsStore.class, "sms");
        // Initialises Monitor directly with the config loaded from core.default, without starting
        // TMService.
        Monitor monitor = Monitor.init(RuntimeEnvironment.getApplication(), ConfigLoader.load(RuntimeEnvironment.getApplication(), "core.default"));
        try {
            SMSMessage counter = new SMSMessage();
            sms(store, 1, "hi", 0);
            assertEquals(1, counter.countSms());
        } finally {
            // Stopped in finally so a failed assertion does not leave the monitor running.
            monitor.stop();
        }
    }
}
