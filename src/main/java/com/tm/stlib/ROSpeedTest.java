/*
 * Runs a sequence of network measurement tasks on a SpeedTestRunner and reports each stage to a
 * ROSpeedTestListener. The constructor turns the chosen tasks into phase numbers. startSpeedtest
 * posts a message, and handling it calls runNextTask, which dispatches one step and returns. The
 * runner then reports numbered states to progressListener, which builds a result when a task
 * completes and calls runNextTask again, so steps run one at a time: phase 0, download, upload,
 * HTTP ping, ping, website, optional feedback, then end message 1, whose state 1 closes the run.
 * Cancellation, connectivity checks and the remote disable flag stop the chain.
 */
package com.tm.stlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tm.config.PermissionChecker;
import com.tm.corelib.ROContext;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.RuntimeConfig;
import com.tm.speedtest.PageLoadClient;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedTestConfig;
import com.tm.speedtest.SpeedTestRunner;
import com.tm.util.DeviceUtils;

public class ROSpeedTest implements Handler.Callback
{
    /**
     * taskPhases is filled by ordinal and walked in index order next to taskTypes, so the first
     * four constants, taskPhases and taskTypes must stay in the same order.
     */
    public enum ROSTType
    {
        ROSTTypeDownload, // Download task
        ROSTTypeUpload, // Upload task
        ROSTTypePingHttp, // HTTP ping task
        ROSTTypePing, // Ping task
        ROSTTypeWebsite            // Website task
    }

    /**
     * handleMessage ignores every other message code.
     */
    private static final int MESSAGE_RUN_NEXT_TASK = 9999;

    private final ROSpeedTestListener listener;
    private final Handler handler = new Handler(this);
    private final SpeedTestRunner speedTest;
    /**
     * Indexed by ROSTType ordinal; covers only the first four types, as the website task is
     * kept in websitePhase. A non-zero entry is the phase number passed to runPhase. It is
     * zeroed when dispatched, so each task runs at most once.
     */
    private int[] taskPhases = new int[] { 0, 0, 0, 0 };
    /**
     * Maps a taskPhases index back to the type announced by onSpeedtestTaskDidStart, listed in
     * enum order.
     */
    private ROSTType[] taskTypes = new ROSTType[] { ROSTType.ROSTTypeDownload, ROSTType.ROSTTypeUpload,
            ROSTType.ROSTTypePingHttp, ROSTType.ROSTTypePing, ROSTType.ROSTTypeWebsite };
    private final Context context;
    /**
     * Phase run by the first runNextTask call: 0 at construction and -1 once used, so later calls
     * go straight to the task list.
     */
    private int pendingRequest;
    /**
     * Phase 5 when the website task is requested, otherwise 0; zeroed once the page load is
     * dispatched.
     */
    private int websitePhase;
    /**
     * Phase 10 when the config flag "tm.core.st.flag.feedback" is set, otherwise 0; it runs after
     * the website task and is zeroed once dispatched.
     */
    private int feedbackPhase;
    private int websiteStarted; // 0=started 1=ended
    /**
     * Wall-clock time at construction, returned by getTimestamp.
     */
    private long timestamp;
    /**
     * Refreshed from the runner on every collectEnvironment call, so it holds the value seen at
     * the latest task start or completion.
     */
    private Location location;

    /**
     * Captured when the current task starts; each result uses this same object as its start
     * environment and sets its signal strength on it.
     */
    private ROEnvironment environment;

    private ROSTTaskResultDataTransfer dlResult;
    private ROSTTaskResultDataTransfer ulResult;
    private ROSTTaskResultPing pingResult;
    private ROSTTaskResultPing httpPingResult;
    private ROSTTaskResultWebsite webResult;
    /**
     * Signal values from state 24 for the current task: slot 0 takes the first report, slot 1 the
     * second, and Integer.MIN_VALUE means no report arrived. runNextTask resets both slots and the
     * index before each task.
     */
    private int[] signalStrengths = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private int signalIndex = 0;
    /**
     * Set by cancelSpeedtest and cleared by startSpeedtest; while set, runNextTask does nothing
     * and new results are marked unsuccessful.
     */
    private boolean cancelled;
    /**
     * Last error state (501 to 507); runNextTask zeroes it before each task, and a positive value
     * marks the current result as failed.
     */
    private int errorCode;

    /**
     * Receives runner states: 10 marks the start, 100, 200, 300, 310 and 400 complete a task, 501
     * to 507 record an error, 1 ends the run, and states inside a task's range are forwarded as
     * progress.
     */
    private final STProgressListener progressListener = new STProgressListener()
    {
        @Override
        public final void onProgress(int state, int progress, int value)
        {
            // Each completion case snapshots the end environment, attaches both signal samples,
            // reads the runner's figures and calls the listener before runNextTask starts the next
            // step.
            switch (state)
            {
                case 10:
                    listener.onSpeedtestDidStart(speedTest.getTestId());
                    runNextTask();
                    break;

                case 11:
                case 1001:
                    listener.onSpeedtestServerRequestProgress(value);
                    break;

                case 24:
                    // values alternate between the start and the end slot of the current task
                    signalStrengths[signalIndex] = value;
                    signalIndex = (signalIndex + 1) % 2;
                    break;

                case 100:
                    dlResult = new ROSTTaskResultDataTransfer();
                    dlResult.startEnvironment = environment;
                    dlResult.endEnvironment = collectEnvironment();
                    dlResult.startEnvironment.setSignalStrength(signalStrengths[0]);
                    dlResult.endEnvironment.setSignalStrength(signalStrengths[1]);
                    dlResult.startTime = speedTest.getStartTime();
                    // Success needs no cancel and no error since this task began, because
                    // runNextTask zeroes errorCode at each task start; with errorCode 503 this is
                    // false.
                    dlResult.success = !cancelled && errorCode <= 0;
                    dlResult.throughput = speedTest.getDownloadMain();
                    dlResult.throughputAverage = speedTest.getDownloadAvgClient();
                    dlResult.throughputBest50 = speedTest.getDownloadB50Client();

                    listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeDownload, dlResult);

                    // a failed transfer ends the run in the runner itself
                    if (errorCode <= 0) runNextTask();
                    break;

                case 200:
                    ulResult = new ROSTTaskResultDataTransfer();
                    ulResult.startEnvironment = environment;
                    ulResult.endEnvironment = collectEnvironment();
                    ulResult.startEnvironment.setSignalStrength(signalStrengths[0]);
                    ulResult.endEnvironment.setSignalStrength(signalStrengths[1]);
                    ulResult.startTime = speedTest.getStartTime();
                    ulResult.success = !cancelled && errorCode <= 0;
                    ulResult.throughput = speedTest.getUplinkMain();
                    ulResult.throughputAverage = speedTest.getUploadAvgClient();
                    ulResult.throughputBest50 = speedTest.getUploadB50Client();

                    listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeUpload, ulResult);

                    // a failed transfer ends the run in the runner itself
                    if (errorCode <= 0) runNextTask();
                    break;

                case 300:
                    pingResult = new ROSTTaskResultPing();
                    pingResult.startEnvironment = environment;
                    pingResult.endEnvironment = collectEnvironment();
                    pingResult.startEnvironment.setSignalStrength(signalStrengths[0]);
                    pingResult.endEnvironment.setSignalStrength(signalStrengths[1]);
                    pingResult.startTime = speedTest.getStartTime();
                    pingResult.success = !cancelled && errorCode <= 0;
                    pingResult.minDelayMillis = speedTest.getIcmpPingMin();
                    pingResult.averageDelayMillis = speedTest.getIcmpPingAvg();
                    pingResult.averageDelayBest3of5Millis = speedTest.getGatewayPing();

                    listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePing, pingResult);

                    runNextTask();
                    break;

                case 310:
                    httpPingResult = new ROSTTaskResultPing();
                    httpPingResult.startEnvironment = environment;
                    httpPingResult.endEnvironment = collectEnvironment();
                    httpPingResult.startEnvironment.setSignalStrength(signalStrengths[0]);
                    httpPingResult.endEnvironment.setSignalStrength(signalStrengths[1]);
                    httpPingResult.startTime = speedTest.getStartTime();
                    httpPingResult.success = !cancelled && errorCode <= 0;
                    httpPingResult.minDelayMillis = speedTest.getHttpPingMin();
                    httpPingResult.averageDelayMillis = speedTest.getHttpPingAvg();
                    httpPingResult.averageDelayBest3of5Millis = speedTest.getHttpTrimmedMean();

                    listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePingHttp, httpPingResult);

                    runNextTask();
                    break;

                case 400:
                    // Only the first state 400 after the page load starts builds the website
                    // result; later 400 states in the same run are ignored.
                    if (websiteStarted == 0)
                    {
                        websiteStarted++;

                        webResult = new ROSTTaskResultWebsite();
                        webResult.startEnvironment = environment;
                        webResult.endEnvironment = collectEnvironment();
                        webResult.startEnvironment.setSignalStrength(signalStrengths[0]);
                        webResult.endEnvironment.setSignalStrength(signalStrengths[1]);
                        webResult.startTime = speedTest.getStartTime();
                        webResult.success = !cancelled && errorCode <= 0;
                        webResult.delayMillis = speedTest.getStopTime();

                        WebView wv;
                        // Removes the PageLoadClient that runNextTask installed before loading the
                        // page.
                        if ((wv = listener.getWebView()) != null) wv.setWebViewClient(null);

                        listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeWebsite, webResult);

                        runNextTask();
                    }
                    break;

                // Advances the chain without producing a result.
                case 602:
                    runNextTask();
                    break;

                case 1000:
                    listener.onSpeedtestServerRequestDidFinish();
                    break;

                case 1002:
                    listener.onSpeedtestSkipped(ROSpeedTestListener.SKIP_REASON.SERVER_NOT_AVAILABLE);
                    break;

                default:
                    break;
            }

            // Error states only record the code and return before the range checks, so no progress
            // is forwarded for them.
            if (501 <= state && state <= 507)
            {
                errorCode = state;
                return;
            }

            // Releases the signal listener registered in startSpeedtest before the listener learns
            // the run has finished.
            if (state == 1)
            {
                speedTest.unregisterSignalListener();
                listener.onSpeedtestDidFinish(speedTest.getTestId());
                return;
            }

            ROSTType type = null;

            // Ranges leave out the completion codes 100, 200, 300 and 310; state 150 with progress
            // 4500 reaches the listener as download progress 45.0, and the website range is 401 to
            // 403.
            if (100 < state && state < 200)
            {
                type = ROSTType.ROSTTypeDownload;
            }
            else if (200 < state && state < 300)
            {
                type = ROSTType.ROSTTypeUpload;
            }
            else if (300 < state && state < 310)
            {
                type = ROSTType.ROSTTypePing;
            }
            else if (310 < state && state < 400)
            {
                type = ROSTType.ROSTTypePingHttp;
            }
            else if (400 < state && state <= 403)
            {
                type = ROSTType.ROSTTypeWebsite;
            }

            if (type != null)
            {
                listener.onSpeedtestTask(type, progress / 100.0, value);
            }
        }
    };

    /**
     * Configures the runner for the chosen tasks and records their phase numbers; nothing runs
     * until startSpeedtest.
     */
    public ROSpeedTest(Context context, ROSpeedTestListener listener, boolean runDownload, boolean runUpload,
                       boolean runPing, boolean runHttpPing, boolean runSpeedtest, boolean hasUserConsentToFeedback)
    {
        this.context = context;
        this.listener = listener;

        // Any failure here is swallowed; without a Monitor a default SpeedTestConfig is used
        // below, and startSpeedtest returns false.
        if (Monitor.getInstance() == null)
        {
            try
            {
                // Loads the "core.default" config, overrides the app version code, version and
                // name with fixed values, then initializes and starts the Monitor.
                RuntimeConfig config = ConfigLoader.load(context, "core.default");
                config.put("core.app.vcode", Integer.valueOf(314));
                config.put("core.app.ver", (Object) "2.0");
                config.put("core.app.vname", (Object) "SpeedTestLib");
                config.setActive(true);
                Monitor.init(context, config).start();
                Monitor.setVersionCode(314);
            }
            catch (Exception ignored)
            {
            }
        }

        // Uses the Monitor's speed-test settings only when both the Monitor and its runtime config
        // exist.
        SpeedTestConfig stConfig = Monitor.getInstance() != null && Monitor.getRuntimeConfig() != null ?
                    Monitor.getRuntimeConfig().getSpeedTestConfig()
                    : new SpeedTestConfig();

        stConfig.setDlEnabled(runDownload);
        stConfig.setUlEnabled(runUpload);
        stConfig.setPingEnabled(runPing);
        stConfig.setHttpingEnabled(runHttpPing);
        // The website flag sets both the forced and the enabled setting.
        stConfig.setForcedWeb(runSpeedtest);
        stConfig.setWebEnabled(runSpeedtest);
        stConfig.setStoreToDb(hasUserConsentToFeedback);

        speedTest = SpeedTestRunner.create(context, stConfig);
        speedTest.setProgressListener(progressListener);

        // HTTP ping (phase 6) sits before ping (phase 4) in taskPhases, so it runs first despite
        // its higher number.
        if (runDownload) taskPhases[ROSTType.ROSTTypeDownload.ordinal()] = 2;
        if (runUpload) taskPhases[ROSTType.ROSTTypeUpload.ordinal()] = 3;
        if (runHttpPing) taskPhases[ROSTType.ROSTTypePingHttp.ordinal()] = 6;
        if (runPing) taskPhases[ROSTType.ROSTTypePing.ordinal()] = 4;

        // Phase 0 runs on the first runNextTask call, before any listed task.
        pendingRequest = 0;
        websitePhase = runSpeedtest ? 5 : 0;
        feedbackPhase = stConfig.getBoolean("tm.core.st.flag.feedback", false)
                ? 10
                : 0;

        this.timestamp = System.currentTimeMillis();
    }

    private static boolean isPermissionGranted()
    {
        // True below API 23; from API 23 on it is the result of
        // PermissionChecker.checkPermissions.
        return !(Build.VERSION.SDK_INT >= 23 && (!PermissionChecker.checkPermissions(false)));
    }

    /**
     * Returns false without starting when the library is disabled remotely, permissions are
     * missing or no Monitor exists.
     */
    public boolean startSpeedtest()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return false;
        if (!isPermissionGranted()) return false;
        // the runner needs the Monitor that the constructor could not start
        if (Monitor.getInstance() == null) return false;
        cancelled = false;
        speedTest.registerSignalListener();
        Monitor.getInstance().startUpdates("network");
        // Runs the first step through handleMessage, which logs an exception rather than throwing
        // it to the caller.
        handler.obtainMessage(MESSAGE_RUN_NEXT_TASK).sendToTarget();
        return true;
    }

    /**
     * Stops the runner, blocks further runNextTask steps and notifies the listener; runNextTask
     * also calls it when neither Wi-Fi nor mobile is connected before a step.
     */
    public void cancelSpeedtest()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return;

        speedTest.cancel();
        cancelled = true;
        if (Monitor.getInstance() != null) speedTest.unregisterSignalListener();
        listener.onSpeedtestDidCancel(speedTest.getTestId());
        if (isPermissionGranted())
        {
            // Sends the same end message (1) that runNextTask sends after the last step.
            speedTest.getHandler().sendEmptyMessage(1);
        }
    }

    /**
     * Dispatches exactly one step per call: the pending phase 0, the next requested task, the
     * website load, the feedback phase, or the end message. Each step's phase is cleared when
     * dispatched, so repeated calls move forward and no task runs twice.
     */
    private void runNextTask()
    {
        if (cancelled) return;

        if (pendingRequest >= 0)
        {
            speedTest.runPhase(pendingRequest);
            pendingRequest = -1;
            return;
        }

        // Per-task state is reset here, not for the pending phase 0 above.
        errorCode = 0;
        signalIndex = 0;
        signalStrengths[0] = signalStrengths[1] = Integer.MIN_VALUE;

        environment = collectEnvironment();

        for (int i = 0; i < taskPhases.length; i++)
        {
            if (taskPhases[i] > 0)
            {
                int phase = taskPhases[i];
                // Cleared before the connectivity check, so a task skipped for lack of connection
                // is not retried.
                taskPhases[i] = 0;
                if (!DeviceUtils.isWifiOrMobileConnected())
                {
                    cancelSpeedtest();
                    return;
                }

                listener.onSpeedtestTaskDidStart(taskTypes[i]);
                speedTest.runPhase(phase);

                return;
            }
        }

        if (websitePhase > 0)
        {
            if (!DeviceUtils.isWifiOrMobileConnected())
            {
                cancelSpeedtest();
                return;
            }

            WebView wv = listener.getWebView();
            // The website task cannot run without the listener's WebView, so null throws here.
            if (wv == null) throw new NullPointerException("ROSpeedTestListener#getWebView returns null!");

            PageLoadClient pageLoadClient = new PageLoadClient(speedTest.getHandler());

            wv.setOnTouchListener(null);
            wv.setWebViewClient(pageLoadClient);
            wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            wv.clearCache(true);

            speedTest.runPhase(websitePhase);
            speedTest.getResult();

            websitePhase = 0;
            // Reset before the page load so that its first state 400 builds the website result.
            websiteStarted = 0;

            wv.loadUrl(speedTest.getBasePath());
            return;

        }

        if (feedbackPhase > 0)
        {
            if (!DeviceUtils.isWifiOrMobileConnected())
            {
                cancelSpeedtest();
                return;
            }
            speedTest.runPhase(feedbackPhase);
            feedbackPhase = 0;
            return;
        }

        // With every step used, the end message goes to the runner's handler; any later call sends
        // it again.
        speedTest.getHandler().sendEmptyMessage(1);
    }

    /**
     * Snapshots Wi-Fi state, operator codes, GSM cell and radio type. An exception inside the try
     * stops filling there and leaves later fields unset; the Wi-Fi flag and the location refresh
     * lie outside the try.
     */
    @SuppressLint ("MissingPermission")
    private ROEnvironment collectEnvironment()
    {
        ROEnvironment environment = new ROEnvironment();
        environment.wifi = DeviceUtils.isWifiConnected();

        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getNetworkOperator();
            // Falls back to the SIM operator when the network operator is null or shorter than 3
            // characters.
            if (networkOperator == null || networkOperator.length() < 3) networkOperator = tm.getSimOperator();
            if (networkOperator.length() >= 3)
            {
                // "12345" gives mcc "123" and mnc "45"; a 3-character string leaves mnc unset.
                environment.mcc = networkOperator.substring(0, 3);
                if (networkOperator.length() > 3) environment.mnc = networkOperator.substring(3);
            }
            CellLocation cellLocation = Monitor.getCellLocation(tm);
            if (cellLocation != null && cellLocation instanceof GsmCellLocation)
            {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                // Keeps the low 16 bits of the cell id: 0x1ABCD becomes 43981 (0xABCD), and -1
                // becomes 65535.
                environment.cid = String.valueOf(gsm.getCid() & 0xFFFF);
                environment.lac = String.valueOf(gsm.getLac());
            }

            environment.rat = DeviceUtils.getNetworkTypeName(DeviceUtils.getNetworkType(context));
        }
        catch (Exception ignored)
        {
        }
        this.location = speedTest.getLocation();

        return environment;
    }

    /**
     * Returns null when the library is disabled remotely; the result getters below also return
     * null until their task's completion state arrives.
     */
    public String getUniqueSpeedTestId()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        if (speedTest != null) return speedTest.getTestId();
        return null;
    }

    public String getSpeedtestServerURL()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        if (speedTest != null) return speedTest.getHost();
        return null;
    }

    public String getSpeedtestServerIsoCountryCode()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        if (speedTest != null) return speedTest.getHostCountry();
        return null;
    }

    /**
     * Boxed so the disabled case can return null.
     */
    public Long getTimestamp()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return timestamp;
    }

    public Location getLocation()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return location;
    }

    public ROSTTaskResultDataTransfer getDLResult()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return dlResult;
    }

    public ROSTTaskResultDataTransfer getULResult()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return ulResult;
    }

    public ROSTTaskResultPing getPingResult()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return pingResult;
    }

    public ROSTTaskResultPing getHttpPingResult()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return httpPingResult;
    }

    public ROSTTaskResultWebsite getWebResult()
    {
        if (ROContext.isCoreLibDisabledRemotely()) return null;
        return webResult;
    }

    /**
     * Always returns false, also after logging an exception from runNextTask; while the library is
     * disabled remotely the message is dropped.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            if (ROContext.isCoreLibDisabledRemotely()) return false;

            if (msg.what == MESSAGE_RUN_NEXT_TASK) runNextTask();
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }

        return false;
    }
}
