/*
 * Runs a sequence of network tests (download, upload, HTTP ping, ping, web page load and video
 * playback) one at a time on a SpeedTestRunner, choosing them from flags in the task's config.
 * start checks the network and battery, takes a wake lock and posts message 9999 to this
 * controller's own handler, whose handleMessage calls runNextTest. runNextTest first runs phase 0
 * once, then finds the first nonzero pendingTypes slot, clears it and starts that slot's phase.
 * The progress listener calls runNextTest again on each phase-end code. When no slot is left,
 * message 1 goes to the runner's handler; the listener's code 1 branch releases the wake lock and
 * reports success unless stop has set the stopped flag.
 */
package com.tm.autotest;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.PageLoadClient;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedTestRunner;
import com.tm.speedtest.VideoPlaybackTest;
import com.tm.util.DeviceUtils;

public final class AutoTestController implements Handler.Callback
{
    Context context;
    AutoSpeedTestConfig settings;
    final SpeedTestRunner speedTest;
    SpeedTestRunner altSpeedTest;
    /**
     * One entry per TestType slot, at the type value minus one; a nonzero entry is the runner
     * phase still to run for that slot, and runNextTest clears each entry as it starts it, so
     * every enabled test runs at most once.
     */
    private int[] pendingTypes = new int[] { 0, 0, 0, 0, 0, 0 };
    /**
     * Phase run before any pending test: 0 from the constructor, then -1 once runNextTest has run
     * it.
     */
    private int initialPhase;
    /**
     * Last progress code in the range 501 to 507, reset to 0 before each test starts.
     */
    private int resultCode;
    /**
     * Last two values reported with code 24; Integer.MIN_VALUE marks a slot with no value since
     * the last reset in runNextTest.
     */
    private int[] samples = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private int sampleIndex = 0;
    /**
     * Level below which start refuses to run unless the device is on power; -1 when there is no
     * config, so any level of 0 or more passes.
     */
    private int batteryLimit;
    private Handler handler;
    /**
     * Counts the 400 codes acted on for the current page load; the main-thread task in runNextTest
     * resets it to 0.
     */
    int pageResultsHandled;
    /** The page load test's web view, kept until its page has been handled. */
    private volatile WebView webView;
    private AutoTestTaskListener listener;
    private AutoTestTask2 task;
    PowerManager.WakeLock wakeLock;
    /**
     * Set by stop; it keeps runNextTest from starting more tests and suppresses the success report
     * on code 1.
     */
    private boolean stopped;

    /** The video test. */
    private VideoPlaybackTest videoTest;

    /**
     * Listener for progress info from the {@link SpeedTestRunner}. Starts the next pending test
     * when a phase has finished, drives the video playback test and reports the end of the
     * sequence.
     */
    private final STProgressListener progressListener = new STProgressListener()
    {
        @Override
        public void onProgress(int what, int arg1, int arg2)
        {
            switch (what)
            {
                // Each of these end codes moves on to the next test.
                case 10:
                    runNextTest();
                    break;
                case 24:
                    // keep the last two sample values
                    samples[sampleIndex] = arg2;
                    // The index alternates 0, 1, 0: after values 5, 7 and 9 the array holds 9 and
                    // 7, and the next write goes to index 1.
                    sampleIndex = (sampleIndex + 1) % 2;
                    break;
                case 100:
                    runNextTest();
                    break;
                case 200:
                    runNextTest();
                    break;
                case 300:
                    runNextTest();
                    break;
                case 310:
                    runNextTest();
                    break;
                case 400:
                    // the page load result is handled only once per web test
                    if (pageResultsHandled == 0)
                    {
                        // runNextTest resets pageResultsHandled to 0 before loading the page, so only the
                        // first 400 after each load advances.
                        pageResultsHandled++;
                        // the finished page's web view is released on the main thread
                        final WebView web = webView;
                        // The field is cleared on the listener's thread, while removal and
                        // destroy, which touch the view, are posted to the main thread.
                        webView = null;
                        if (web != null)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                public void run()
                                {
                                    ((RelativeLayout) web.getParent()).removeView(web);
                                    web.destroy();
                                }
                            });
                        }
                        runNextTest();
                    }
                    break;
                // Ends the video test: captures the post-test environment, stops playback, stores
                // its result on the runner and runs phase 8; removing queued 700 messages drops
                // the 35 second one if it is still pending.
                case 700:
                    speedTest.captureEnvPost();
                    videoTest.stop();
                    speedTest.setVideoResult(videoTest);
                    speedTest.runPhase(8);
                    speedTest.getHandler().removeMessages(700);
                    runNextTest();
                    break;
                case 701:
                    // start playback and end the video test after a timeout
                    speedTest.captureEnvPre();
                    // Queues message 700 on the runner's handler 35 seconds from now; the first
                    // 704 sample follows 500 ms after playback starts.
                    speedTest.getHandler().sendEmptyMessageDelayed(700, 35000L);
                    videoTest.startPlayback(speedTest.videoUrl, context);
                    speedTest.getHandler().sendEmptyMessageDelayed(704, 500L);
                    break;
                case 704:
                    // record a playback sample and schedule the next one
                    if (speedTest != null && videoTest != null)
                    {
                        // Rescheduled before recording, so sampling repeats every 500 ms for as
                        // long as this case keeps being reached.
                        speedTest.getHandler().sendEmptyMessageDelayed(704, 500L);
                        videoTest.recordSample();
                    }
                    break;
                default:
                    break;
            }

            // Codes 501 to 507 fall to the switch's default, so they are only stored here and
            // handling ends.
            if (what >= 501 && what <= 507)
            {
                resultCode = what;
                return;
            }

            // Code 1 ends the sequence; runNextTest sends it when no slot is left, and stop sends
            // it too.
            if (what == 1)
            {
                speedTest.unregisterSignalListener();

                try
                {
                    if (wakeLock != null)
                    {
                        wakeLock.release();
                    }

                    // Reached only when release did not throw; clearing it keeps a later start
                    // from releasing the same lock again.
                    wakeLock = null;
                }
                catch (Exception e)
                {
                    Monitor.logException(e);
                }

                // After stop, the task keeps whatever state the stopping code set, such as
                // RUN_CONDITION_FAILED, instead of SUCCESS.
                if (!stopped)
                {
                    task.state = AutoTestTask2.TaskState.SUCCESS;
                    if (listener != null)
                    {
                        listener.onTaskFinished(task);
                    }
                }

                return;
            }

            testTypeForCode(what);
        }
    };

    /**
     * Test slots; each value minus one is the index into the pending test types.
     */
    public static final class TestType
    {
        public static final int download = 1;
        public static final int upload = 2;
        public static final int httpPing = 3;
        public static final int ping = 4;
        public static final int web = 5;
        public static final int video = 6;

        private static final int[] values = new int[] { download, upload, httpPing, ping, web, video };
    }

    /**
     * The handler is bound to the looper of the thread that builds the controller, so
     * runNextTest's first call from start runs on that thread.
     */
    public AutoTestController(AutoTestTaskListener listener, AutoTestTask2 task)
    {
        this.task = task;
        this.context = Monitor.getContext();
        this.listener = listener;
        this.handler = new Handler(this);
        this.settings = (task != null) ? task.speedTestConfig : null;
        // With a null task or config no flag below is set, so only phase 0 runs before the
        // sequence ends.
        this.batteryLimit = settings != null ? settings.getInt("tm.core.st.auto.battlimit", -1) : -1;
        this.altSpeedTest = settings != null ? SpeedTestRunner.create(context, settings) : null;
        this.speedTest = SpeedTestRunner.create(context, settings);
        this.speedTest.setProgressListener(progressListener);
        // Each enabled flag stores that slot's runner phase: download 2, upload 3, HTTP ping 6,
        // ping 4, web 5, video 8. Slot order sets the run order, so HTTP ping (slot index 2) runs
        // before ping (index 3).
        final int dl = TestType.download - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.dl", false))
            pendingTypes[dl] = 2;
        final int ul = TestType.upload - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.ul", false))
            pendingTypes[ul] = 3;
        final int httping = TestType.httpPing - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.httping", false))
            pendingTypes[httping] = 6;
        final int ping = TestType.ping - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.ping", false))
            pendingTypes[ping] = 4;
        final int web = TestType.web - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.web", false))
            pendingTypes[web] = 5;
        final int video = TestType.video - 1;
        if (settings != null && settings.getBoolean("tm.core.st.flag.video", false))
        {
            pendingTypes[video] = 8;
            // Built only when video is enabled; the listener's video codes use this field.
            this.videoTest = new VideoPlaybackTest(speedTest.getHandler());
        }
        initialPhase = 0;
    }

    public final void start()
    {
        int status = BatteryInfo.getPlugged();
        int level = BatteryInfo.getLevel();
        // Charging by AC, USB or wireless counts as on power, which overrides a low battery level.
        boolean onPower = (status == BatteryManager.BATTERY_PLUGGED_AC) || (status == BatteryManager.BATTERY_PLUGGED_USB) || (status == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        int resultCode = AutoTestTask2.ResultCodes.ok;
        
        if (!DeviceUtils.isNetworkConnected())
        {
            resultCode = AutoTestTask2.ResultCodes.noNetwork;
        }
        else if (level < batteryLimit)
        {
            if (onPower)
            {
                resultCode = AutoTestTask2.ResultCodes.ok;
            }
            else
            {
                resultCode = AutoTestTask2.ResultCodes.batteryLow;
            }
        }
        if (resultCode != AutoTestTask2.ResultCodes.ok)
        {
            // With a null task nothing is reported and stop is not called.
            if (task != null)
            {
                task.state = AutoTestTask2.TaskState.RUN_CONDITION_FAILED;
                task.resultCode = resultCode;
            
                if (listener != null)
                {
                    listener.onTaskAborted(task);
                }
            
                stop();
            }

            return;
        }
        else
        {
            // Cleared so a controller stopped earlier can run its remaining slots again.
            stopped = false;
            
            try
            {
                // Releases a lock held from an earlier start before a new one is taken.
                if (wakeLock != null)
                {
                    wakeLock.release();
                }
                
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                
                if (pm != null)
                {
                    // Keeps the screen and CPU on for the whole sequence, turns the screen on when
                    // acquired and leaves it on briefly after release.
                    wakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "AutoSpeedTest Wakelock");
                    wakeLock.acquire();
                }
            }
            catch (Exception e)
            {
                Monitor.logException(e);
            }
    
            speedTest.registerSignalListener();
            Monitor.getInstance().startUpdates("network");
            // Handled by handleMessage, which starts the first test.
            handler.sendEmptyMessage(9999);
    
            if (listener != null)
            {
                listener.onTaskStarted(task);
            }
    
            return;
        }
    }

    /**
     * Stop. Cancels the current test and ends the sequence.
     */
    public final void stop()
    {
        speedTest.cancel();
        stopped = true;
        speedTest.unregisterSignalListener();
        // Sent after stopped is set, so the listener's handling of code 1 releases the wake lock
        // without reporting success.
        speedTest.getHandler().sendEmptyMessage(1);
    }

    /**
     * Run next test. Runs the queued phase if one is set, otherwise the next pending test. When
     * no test is left, signals the end of the sequence.
     */
    private void runNextTest()
    {
        if (stopped)
        {
            return;
        }
        
        // Phase 0 runs once before any pending slot; later calls skip this branch because the
        // field is then -1.
        if (initialPhase >= 0)
        {
            speedTest.runPhase(initialPhase);
            initialPhase = -1;
            return;
        }

        // reset last sample values
        this.resultCode = 0;
        this.samples[0] = Integer.MIN_VALUE;
        this.samples[1] = Integer.MIN_VALUE;
        this.sampleIndex = 0;
        
        // Scans slots in index order and starts only the first nonzero one; its entry is cleared
        // first, so the next call moves on to the following slot.
        for (int index = 0; index < pendingTypes.length; index++)
        {
            if (pendingTypes[index] > 0)
            {
                int type = pendingTypes[index];
                pendingTypes[index] = 0;
                
                if (DeviceUtils.isNetworkConnected())
                {
                    // This is the slot index, not the phase: upload reports 1, video 5.
                    task.blockingTaskId = index;
                    if (listener != null)
                    {
                        listener.onTaskBlocked(task);
                    }
        
                    // Returns right after posting, so nothing else starts until the page load's
                    // 400 code arrives.
                    if (type == 5)
                    {
                        // the page load test needs a web view on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            public void run()
                            {
                                RelativeLayout layout = new RelativeLayout(context);
                                WebView web = new WebView(context);
                                webView = web;
                                layout.addView(web);
                                PageLoadClient client = new PageLoadClient(speedTest.getHandler());
                                web.setOnTouchListener(null);
                                web.setWebViewClient(client);
                                web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                                web.clearCache(true);
                                speedTest.runPhase(5);
                                speedTest.getResult();
                                // Reset before loadUrl, so the first 400 code from this load is
                                // the one the listener acts on.
                                pageResultsHandled = 0;
                                web.loadUrl(speedTest.getBasePath());
                            }
                        });
                        return;
                    }

                    if (type == 8)
                    {
                        // Without a non-empty video URL in the config, message 705 is sent instead
                        // of 706; both are delayed by one second.
                        if (settings != null && settings.getVideoUrl() != null && settings.getVideoUrl().length() > 0)
                        {
                            speedTest.videoUrl = settings.getVideoUrl();
                            speedTest.getHandler().sendEmptyMessageDelayed(706, 1000L);
                            return;
                        }

                        speedTest.getHandler().sendEmptyMessageDelayed(705, 1000L);
                        return;
                    }

                    speedTest.runPhase(type);
                    return;
                }

                // No network when a test was due: the task fails with noNetwork and the sequence
                // is stopped, with that slot already cleared.
                task.state = AutoTestTask2.TaskState.RUN_CONDITION_FAILED;
                task.resultCode = AutoTestTask2.ResultCodes.noNetwork;
                if (listener != null)
                {
                    listener.onTaskAborted(task);
                }
                stop();
                return;
            }
        }
        
        // No slot left, so message 1 marks the end of the sequence.
        speedTest.getHandler().sendEmptyMessage(1);
    }
    
    /**
     * Only message 9999 is acted on; exceptions from runNextTest are logged instead of reaching
     * the looper, and false is returned for every message.
     */
    public final boolean handleMessage(Message msg)
    {
        try
        {
            if (msg.what == 9999)
            {
                runNextTest();
            }
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }
        
        return false;
    }

    /**
     * Determines the test type for a given progress code.
     * 
     * @param code
     *            the code
     * 
     * @return the int
     */
    private static int testTypeForCode(int code)
    {
        // Bounds are exclusive, so the end codes 100, 200, 300, 310 and 400 themselves map to 0;
        // 150 gives download, 305 ping, 350 HTTP ping and 403 web.
        if (100 < code && code < 200)
        {
            return TestType.download;
        }
        else if (200 < code && code < 300)
        {
            return TestType.upload;
        }
        else if (300 < code && code < 310)
        {
            return TestType.ping;
        }
        else if (310 < code && code < 400)
        {
            return TestType.httpPing;
        }
        else if (400 < code && code <= 403)
        {
            return TestType.web;
        }
        
        return 0;
    }
}
