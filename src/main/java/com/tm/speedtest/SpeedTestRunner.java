/*
 * Runs a network measurement in phases: server setup, warm-up, download, upload, ICMP and HTTP
 * ping, a timed web page load, video playback and server feedback. A Handler built on this object
 * carries all results: worker threads, the collectors and feedback tasks post numbered messages,
 * and handleMessage stores them in fields and in a SpeedtestResult, then reports an event,
 * progress and value triple to the progress listener. Each phase writes one brace-delimited
 * section into logBuilder, closes it and appends it to resultBuilder. prepareTest starts a run by
 * writing the configuration header and a test id, and finishTest uploads resultBuilder and resets
 * the shared state.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.android.DeviceServices;
import com.tm.autotest.AutoSpeedTestConfig;
import com.tm.calc.ValueConverter;
import com.tm.config.FeatureFlags;
import com.tm.wifi.WifiStateMonitor;
import com.tm.location.LocationRequester;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.UidTrafficStats;
import com.tm.monitoring.feedback.TMFeedbackImmediate;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.signal.SignalInfo;
import com.tm.storage.PrefsStore;
import com.tm.util.ConnectionSettings;
import com.tm.util.DateUtil;
import com.tm.util.DeviceReport;
import com.tm.util.DeviceUtils;
import com.tm.util.HttpRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own Handler callback, so every phase result and progress tick is handled by
 * handleMessage on the thread that owns the Handler; it also takes signal updates once registered
 * with the monitor.
 */
public final class SpeedTestRunner implements Handler.Callback, ROSignalStrengthEvaluatedChangedListener
{
	/**
	 * Created on first use in runPhase and reused by later runs; cancel() stops it if present.
	 */
	private SpeedTestCollector downloadTest;
	private SpeedTestCollector uploadTest;
	/**
	 * Only the most recent background task is kept here, so each phase that starts a task replaces
	 * the previous one and cancel() can reach only the latest.
	 */
	private Thread workerThread;
	private CancellableTask currentTask;
	/**
	 * Result of the current run. prepareTest and the warm-up phase replace it; when it is null,
	 * finishTest uploads nothing and the web phase does not run.
	 */
	private SpeedtestResult result;
	public JSONObject feedback;
    /**
     * Holds the section of the phase now running. A phase clears it at start and copies it into
     * resultBuilder when it closes, so two phases must not overlap.
     */
    private final StringBuilder logBuilder = new StringBuilder(8192);
	/**
	 * Whole record of one run, starting with the SpeedTestConfig header from prepareTest;
	 * finishTest sends it and then clears it.
	 */
	private final StringBuilder resultBuilder = new StringBuilder();

	final Handler handler;
	final Context context;
	private STProgressListener progressListener;
	/**
	 * Holds 128 sample slots, but the web phase only ever uses slot 0; phases clear every slot
	 * when they start.
	 */
	final SampleBuffer[] samples;
	int sampleCount;
	long startTime;
	long testTime;
    SpeedTestServer hostInfo;
    String host;
	/**
	 * Set by the error messages 501 to 507, by the collectors after a transfer, and by failed HTTP
	 * probes. A positive value makes the download and upload handlers post message 1, which ends
	 * the run.
	 */
	int errorCode;
	String errorMessage;
	/**
	 * Keeps the HTTP ping error after computePingStats clears errorCode; with responseCode it
	 * decides whether the run stops after the ping steps.
	 */
	int lastErrorCode;
	/**
	 * Error code of the ICMP ping result, set when message 304 carries the ICMP target.
	 */
	int responseCode;
	int testType;
    boolean cancelled;
	/**
	 * -1 means not measured. Phases reset most of these to 0 when they start, and the B50 and
	 * client averages back to -1.
	 */
	int networkType = -1;
	int downloadMain = -1;
	int uploadMain = -1;
	/**
	 * Holds the ICMP average round trip; getIcmpPingAvg returns it.
	 */
	int latency = -1;
	int icmpPingMin = -1;
	int icmpPingMax = -1;
	/**
	 * Average parsed by PingParser from the output given to handlePingResult.
	 */
	int gatewayPing;
    int httpPingAvg = -1;
	int httpPingMin = -1;
	int httpPingMax = -1;
	int httpTrimmedMean;
	int httpStdDev = -1;
	/**
	 * Web page load time in milliseconds, computed in finishDownloadTiming.
	 */
	int stopTime = -1;
	/**
	 * Counts calls to finishDownloadTiming; message 403 is only acted on while it is 0, so only
	 * the first ready time of a web phase is used.
	 */
	int requestCount = 0;
	/**
	 * The scores from here on come from parseFeedback after conversion by ValueConverter.
	 */
	public int downloadScore;
	public int uploadScore;
	public int pingScore;
	public int videoLoadScore;
	public int videoStartScore;
	/**
	 * Value of the "res" field of the feedback reply.
	 */
	int serverResult;
	public boolean feedbackReceived;
	long signalTime;
	SignalInfo signalInfo;
	int signalStrength = -1;
	/**
	 * Its enabled flag chooses between the last GPS and the last network location in getLocation,
	 * and finishTest detaches it from the LocationManager.
	 */
	LocationTracker locationListener;
	/**
	 * Application uid, used to read this app's own traffic counters in the web phase.
	 */
	int uid;
	/**
	 * These six counters hold baselines taken when the web phase starts; finishDownloadTiming
	 * overwrites them with the bytes moved since then.
	 */
	long rxUid;
	long txUid;
	long rxMobile;
	long txMobile;
	long rxTotal;
	long txTotal;
	/**
	 * Holds the collector's total byte count, which is stored as the result's file size.
	 */
	int downloadAvgSpeed = -1;
	int uploadAvgSpeed = -1;
	int icmpPingStdDev = -1;
	/**
	 * Web page size in KB, from the mobile or the total receive delta.
	 */
	int dataUsage = -1;
	/**
	 * The ping fields below are only filled when engineering mode is on in handlePingResult.
	 */
	int pingCount = 0;
	int pingReceived = 0;
	int packetLoss = 0;
	double pingAvgMs = 0;
	String pingReplies[];
	String lastErrorMessage = "";
    /**
     * Trimmed rates are only taken when the collector has more than 15 samples, otherwise they
     * stay -1.
     */
    int downloadB50 = -1;
	int downloadAvgClient = -1;
    int uploadB50 = -1;
    int uploadAvgClient = -1;
	STVideoTestResult videoResult;
	/**
	 * Filled by captureEnvPre and captureEnvPost and used only in the video section.
	 */
	String envPreLog;
	String envPostLog;
	private int maxProgress = 100000;
	/**
	 * Default stream address; message 706 replaces it with the resolved stream URL.
	 */
	public String videoUrl = "rtsp://v5.cache5.c.youtube.com/CiILENy73wIaGQkogdGxobqyeRMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp";
	VideoStreamInfo videoInfo = null;
	final SpeedTestConfig settings;
	String testId;
	String hostCountry;
	Handler forwardHandler;
	/**
	 * Created only for runs whose type name is "automatic"; its fix outranks the monitor's last
	 * locations.
	 */
	private LocationRequester gpsProvider;
	/**
	 * Web page base path chosen in the web phase, exposed through getBasePath.
	 */
	private String basePath;
    /**
     * Router details parsed from the HTTP status or UPnP answer in messages 98 and 99.
     */
    private UpnpResponseBase routerInfo;

    /**
     * Keeps the latest signal and when it arrived; appendEnvironment and buildEnvironment write
     * both into each environment block. Any exception is logged so a bad reading does not escape
     * to the caller.
     */
    @Override
    public final void onSignalStrengthChanged(final SignalInfo info)
    {
        try
        {
            signalInfo = info;
            signalTime = System.currentTimeMillis();
            if (context != null)
            {
                signalStrength = info.getStrength();
            }
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }
    }

    /**
     * Only way to get an instance, as the constructor is private.
     */
    public static SpeedTestRunner create(Context context, SpeedTestConfig config)
    {
        return new SpeedTestRunner(context, config);
    }

	/**
	 * Must run on a thread with a Looper, because the Handler binds to the calling thread's Looper
	 * and every message is handled there.
	 */
	private SpeedTestRunner(Context context, SpeedTestConfig config)
	{
		this.context = context;
		this.settings = config;
		
		handler = new Handler(this);
		samples = new SampleBuffer[128];

		// The uid is read once, so traffic deltas in the web phase are always for this app.
		uid = context.getApplicationInfo().uid;
		locationListener = new LocationTracker();
	}

	public final String getHost()
    {
        return host;
    }

	public final String getTestId()
	{
		return testId;
	}

	public final String getHostCountry()
	{
		return hostCountry;
	}

	/**
	 * Replacing a listener locks the old one, the same lock handleMessage holds while calling
	 * onProgress, so a swap never happens in the middle of a callback.
	 */
	public final void setProgressListener(final STProgressListener listener)
	{
		if (progressListener == null)
		{
			progressListener = listener;
		}
		else
		{
			synchronized (progressListener)
			{
				progressListener = listener;
			}
		}
	}

	public final long getStartTime()
	{
		return startTime;
	}

	/**
	 * Starts the phase with the given number. Disabled phases chain in the order 1, 2, 3, 4, 6, 5,
	 * 8, 10; phases 0, 9 and 10 never chain. Returns as soon as one enabled phase has been
	 * started; its results then arrive as messages.
	 */
	public final void runPhase(int type)
	{
		// each disabled phase continues with the next phase of the sequence
		while (true)
		{
			switch (type)
			{
				case 0:
					currentTask = new ServerConfigTask(handler);
					workerThread = new Thread(currentTask);
					workerThread.start();
					break;

				// The warm-up is gated by the ping flag and starts a fresh result. Off WiFi it
				// posts 320 at once; handleMessage has no case for 320, so it only reaches the
				// listener as event 320.
				case 1:
					if (settings.getBoolean("tm.core.st.flag.ping", false))
					{
						resetResult();
						if (isWifiNetwork())
						{
							currentTask = new WarmupDownloadTask(handler, host);
							workerThread = new Thread(currentTask);
							workerThread.start();
						}
						else
						{
							handler.obtainMessage(320, null).sendToTarget();
						}
						break;
					}
					type = 2;
					continue;

				// Download phase: resets every measured value, builds the SpeedTestDL section and
				// hands a file URL and byte cap to the download collector, whose results come back
				// as 802 and 803.
				case 2:
					if (settings.getBoolean("tm.core.st.flag.dl", false))
					{
	                    cancelled = false;
						testType = 2;
						downloadMain = 0;
						uploadMain = 0;
						latency = 0;
						icmpPingMin = 0;
						icmpPingMax = 0;
						httpPingAvg = 0;
						httpPingMin = 0;
						httpPingMax = 0;
						stopTime = 0;
						networkType = 0;
	                    downloadB50 = -1;
	                    downloadAvgClient = -1;
	                    uploadB50 = -1;
	                    uploadAvgClient = -1;

						String url;
						// WiFi uses the larger test file with a 100 MiB cap (104857600); other
						// networks use the smaller file with a 50 MiB cap (52428800).
						if (isWifiNetwork())
						{
							url = host + "/testfolder/testvec_100M.bin";
						}
						else
						{
							url = host + "/testfolder/testvec_25600.bin";
						}

						sampleCount = 0;
						errorCode = 0;
						feedback = new JSONObject();
						Arrays.fill(samples, null);
						logBuilder.setLength(0);
						logBuilder.append("SpeedTestDL{v{3}");

						try
						{
							logBuilder.append("speedtestType{");
							try
							{
								logBuilder.append(settings.getTypeName());
							}
							catch (Exception e)
							{
							}
							logBuilder.append("}");
						}
						catch (Exception e)
						{
						}

						logBuilder.append("speedtestCounter{");
						try
						{
							// The per-day counters reset when the stored day of month differs from
							// today. If the active network info is missing, the exception is
							// swallowed and the counter section stays empty up to its closing
							// brace.
							final Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(DeviceServices.getClock().currentTimeMillis());
							final int today = cal.get(Calendar.DAY_OF_MONTH);
							if (PrefsStore.getSpeedtestDay() != today)
							{
								PrefsStore.setSpeedtestCountMobile(0);
								PrefsStore.setSpeedtestCountWifi(0);
							}

							final int networkTypeMetric = (Monitor.getConnectivityManager()).getActiveNetworkInfo().getType();
							if (networkTypeMetric == ConnectivityManager.TYPE_WIFI)
							{
								PrefsStore.setSpeedtestCountWifi(PrefsStore.getSpeedtestCountWifi() + 1);
							}

							if (networkTypeMetric == ConnectivityManager.TYPE_MOBILE)
							{
								PrefsStore.setSpeedtestCountMobile(PrefsStore.getSpeedtestCountMobile() + 1);
							}

							// Written as mobile#wifi, e.g. "2#5" after two mobile and five WiFi
							// tests today.
							logBuilder.append(PrefsStore.getSpeedtestCountMobile() + "#" + PrefsStore.getSpeedtestCountWifi());
							PrefsStore.setSpeedtestDay(today);
						}
						catch (final Exception e)
						{
						}
						logBuilder.append("}");

						startTime = System.currentTimeMillis();

						if (downloadTest == null)
						{
							downloadTest = new SpeedTestCollector(handler, true);
						}
						// envInit and envPre are written before the transfer so the section shows
						// conditions at the start.
						appendEnvironment("envInit");
						appendEnvironment("envPre");

						downloadTest.startTest(url, isWifiNetwork() ? 104857600 : 52428800);
						break;
					}
					type = 3;
					continue;

				// Upload phase: the cap comes from getMaxDownloadBytes, 100 MiB on WiFi and 25 MiB
				// otherwise; results return as 902 and 903.
				case 3:
					if (settings.getBoolean("tm.core.st.flag.ul", false))
					{
						testType = 3;
						uploadMain = 0;
						sampleCount = 0;
						Arrays.fill(samples, null);
						logBuilder.setLength(0);
						logBuilder.append("SpeedTestUL{v{3}");

						startTime = System.currentTimeMillis();

						if (uploadTest == null)
						{
							uploadTest = new SpeedTestCollector(handler, false);
						}
						appendEnvironment("envInit");
						appendEnvironment("envPre");

						uploadTest.startFileTest(host, getMaxDownloadBytes());
						break;
					}
					type = 4;
					continue;

				// ICMP ping is gated by the same ping flag as the warm-up; its result returns as
				// message 304.
				case 4:
					if (settings.getBoolean("tm.core.st.flag.ping", false))
					{
						runIcmpPing();
						break;
					}
					type = 6;
					continue;

				// Web phase: clears the samples and the request count, then either logs a skip or
				// records traffic baselines and the page path. The page load itself reports
				// through messages 402 and 403.
				case 5:
					if (settings.getBoolean("tm.core.st.flag.web", false))
					{
						testType = 5;
						sampleCount = 0;
						requestCount = 0;
						Arrays.fill(samples, null);
						startTime = System.currentTimeMillis();
						logBuilder.setLength(0);
						
						// Without a result from this run there is nothing to judge, so the phase
						// stops with logBuilder empty.
						if (result == null)
						{
							break;
						}

						logBuilder.append("WebDownload{v{1}");

						logBuilder.append("dt{");
						logBuilder.append(DateUtil.formatTimestamp(startTime));
						logBuilder.append("}");

						appendEnvironment("envPre");

						boolean skipped = false;
						logBuilder.append("skipped{");
						// Unless forcedweb is set, the load is skipped for weak earlier results:
						// downlink under 200, uplink under 100, downloaded size under 150 KiB or
						// uploaded size under 75 KiB. Example: downlink 500 with uplink 80 is
						// skipped.
						if (!settings.getBoolean("tm.core.st.flag.forcedweb", false))
						{
							if(result == null)
							{
								skipped = true;
							}
							else
							{
								skipped = (result.getSpeedDownlink() < 200 || result.getSpeedUplink() < 100 || result.getFileSize() < 150 * 1024 || result.getFileSizeUpload() < 75 * 1024);
							}
						}
						
						logBuilder.append(skipped);
						logBuilder.append("}");

						// A skipped phase still leaves a closed WebDownload section with dt,
						// envPre and skipped{true} in resultBuilder.
						if (skipped)
						{
							logBuilder.append("}");
							resultBuilder.append(logBuilder.toString());
							break;
						}

						final long now = System.currentTimeMillis();
						// Baselines are read just before the load so finishDownloadTiming can
						// subtract them.
						rxUid = UidTrafficStats.getUidRxBytesAt(uid, now);
						txUid = UidTrafficStats.getUidTxBytesAt(uid, now);
						rxMobile = TrafficStats.getMobileRxBytes();
						txMobile = TrafficStats.getMobileTxBytes();
						rxTotal = TrafficStats.getTotalRxBytes();
						txTotal = TrafficStats.getTotalTxBytes();

						// The first configured web page wins; without one the default test page
						// folder is used.
						String path = host + "/testpage_km/";
						final String[] browserUrls = settings.getWebPages();
						if (browserUrls != null && browserUrls.length > 0)
						{
							path = host + "/" + browserUrls[0] + "/";
						}
						basePath = path;
					
						result.setWebsite(basePath);
						break;
					}
					type = 8;
					continue;

				// HTTP ping: the thread is started only after the PingHTTP header and envPre are
				// written. Its probe list comes back as message 313.
				case 6:
					if (settings.getBoolean("tm.core.st.flag.httping", false))
					{
						testType = 6;
						httpPingAvg = 0;
						httpPingMin = 0;
						httpPingMax = 0;
						httpTrimmedMean = 0;
						lastErrorCode = 0;
						responseCode = 0;
						sampleCount = 0;
						Arrays.fill(samples, null);
						
						final String latencyUrl = settings.getPingHttpUrl();
						currentTask = new LatencyTask(handler, latencyUrl);
						workerThread = new Thread(currentTask);
						startTime = System.currentTimeMillis();
						logBuilder.setLength(0);
						logBuilder.append("PingHTTP{v{3}");
						logBuilder.append("url{");
						logBuilder.append(latencyUrl);
						logBuilder.append("}");
						logBuilder.append("dt{");
						logBuilder.append(DateUtil.formatTimestamp(startTime));
						logBuilder.append("}");
						appendEnvironment("envPre");
						workerThread.start();
						break;
					}
					type = 5;
					continue;

				// Video phase only writes the Video section from what the video messages and
				// setVideoResult have already stored.
				case 8:
					if (settings.getBoolean("tm.core.st.flag.video", false))
	                {
					    buildVideoLog();
						break;
					}
					type = 10;
					continue;

				// Runs prepareTest here only when the start flag is false; when it is true,
				// message 1000 runs it instead, so each setting has exactly one entry point.
				case 9:
					if (!settings.getBoolean("tm.core.st.start", true))
					{
						prepareTest();
					}
					break;

				case 10:
					if (settings.getBoolean("tm.core.st.flag.feedback", false))
	                {
					    sendFeedback();
					}
					break;

				default:
					break;
			}
			return;
		}
	}

    /**
     * Marks the run cancelled, which makes appendError write code 500 and finishTest send the bare
     * record. The worker is only interrupted and cancelled while alive, but both collectors are
     * always told to cancel.
     */
    public final void cancel()
    {
        cancelled = true;
        if (workerThread != null && workerThread.isAlive())
        {
            workerThread.interrupt();
            if (currentTask != null)
            {
                currentTask.cancel();
                currentTask = null;
            }
            workerThread = null;
        }
        if (downloadTest != null)
        {
            downloadTest.cancel();
        }
        if (uploadTest != null)
        {
            uploadTest.cancel();
        }
    }

	private void resetResult()
	{
		result = new SpeedtestResult();
	}

	/**
	 * Starts a run. Without a server host it posts 1002 and finishes at once. Otherwise it builds
	 * the test id, stores the daily counters, starts location and network updates, clears stale
	 * messages, resets all measured values and writes the SpeedTestConfig header before the
	 * progress task starts.
	 */
	private void prepareTest()
	{
		hostInfo = Monitor.getInstance().getSpeedTestServer();
		if (hostInfo != null)
		{
			host = hostInfo.getUrl();
			hostCountry = hostInfo.getName();
		}
		else
		{
			host = "";
			hostCountry = "";
		}

		if (host == null || host.trim().length() <= 0)
		{
			// no result of this run yet, so finishTest does not send the previous one again
			result = null;
			handler.sendEmptyMessage(1002);
			finishTest();
			return;
		}

		testTime = System.currentTimeMillis();

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		final String formattedDate = sdf.format(new Date(testTime));

		long deviceKey = 0;
		// The 14-digit device key is the IMEI cut to 14 digits when key_y1 is set, else the stored
		// random id reduced mod 10^14. floorMod keeps it in 0 to 99999999999999, e.g. -5 gives
		// 99999999999995. A missing or non-numeric IMEI leaves 0.
		if (Monitor.getRuntimeConfig().getBoolean("core.flag.key_y1", false))
        {
            try
            {
                String imei = Monitor.getTelephonyManager().getDeviceId();
                if (imei != null && imei.length() > 14)
                {
                    imei = imei.substring(0, 14);
                }
                deviceKey = Long.parseLong(imei);
            }
            catch (Exception e)
            {
            }
        }
		else if (PrefsStore.getRandomIdAsLong() != null)
        {
            deviceKey = Math.floorMod(PrefsStore.getRandomIdAsLong(), 100 * 1000 * 1000L * 1000 * 1000);
        }

		final int isWifi = DeviceUtils.isMobileNetwork() ? 0 : 1;

        // One of the two counters starts at 1 for this test's network. On the same day as the
        // stored timestamp the stored counts are added: after two WiFi and one cell test today, a
        // WiFi test gets counterWifi 3, counterCell 1 and id ending _0001_0003_1.
        int counterWifi = isWifi;
        int counterCell = isWifi ^ 1;
		if (DateUtil.getStartOfDay(PrefsStore.getSpeedtestTs()) == DateUtil.getStartOfDay(testTime))
		{
            counterWifi += PrefsStore.getSpeedtestNumWifi();
            counterCell += PrefsStore.getSpeedtestNumMobile();
		}

		// These run counters are stored apart from the day-of-month counters used in the download
		// section.
		testId = String.format(Locale.US, "android_%014d_%s_%04d_%04d_%d", deviceKey, formattedDate, counterCell, counterWifi, isWifi);

		PrefsStore.setSpeedtestNumWifi(counterWifi);
		PrefsStore.setSpeedtestNumMobile(counterCell);
		PrefsStore.setSpeedtestTs(testTime);

		if (settings.getTypeName().equals("automatic"))
		{
            if (gpsProvider == null)
            {
                gpsProvider = new LocationRequester(context);
            }
            gpsProvider.requestUpdates(LocationManager.GPS_PROVIDER);
            CellLocation.requestLocationUpdate();
		}

		Monitor.getInstance().startUpdates("network");

		// Drops every pending message of an earlier run, such as delayed 303, 700 or 701, before
		// new results arrive.
		handler.removeCallbacksAndMessages(null);

		testType = 0;
		sampleCount = 0;
		errorCode = 0;

		downloadMain = 0;
		uploadMain = 0;
		latency = 0;
		icmpPingMin = 0;
		icmpPingMax = 0;
		httpPingAvg = 0;
		httpPingMin = 0;
		httpPingMax = 0;
		stopTime = 0;
		networkType = 0;

		downloadB50 = -1;
		downloadAvgClient = -1;
		uploadB50 = -1;
		uploadAvgClient = -1;

		envPreLog = null;
		envPostLog = null;

		resetResult();

		sampleCount = 0;
		errorCode = 0;
		feedback = new JSONObject();
		Arrays.fill(samples, null);
		resultBuilder.setLength(0);

		resultBuilder.append("SpeedTestConfig{");
		resultBuilder.append("stType{").append(settings.getTypeName()).append("}");

		resultBuilder.append("stCounter{").append(PrefsStore.getSpeedtestNumMobile()).append("#").append(PrefsStore.getSpeedtestNumWifi()).append("}");
		resultBuilder.append("uid{").append(testId).append("}");

		resultBuilder.append("host{").append(host).append("}");
		resultBuilder.append("hostIso{").append(hostCountry).append("}");
		
		// Layout is cfgver#dl#ul#ping#httping#web#video#feedback, each flag written as 1 or 0.
		resultBuilder.append("cfg{");
        resultBuilder.append(settings.getInt("tm.core.st.cfgver", 1)).append("#")
                .append(settings.getBoolean("tm.core.st.flag.dl", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.ul", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.ping", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.httping", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.web", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.video", false) ? 1 : 0).append("#")
                .append(settings.getBoolean("tm.core.st.flag.feedback", false) ? 1 : 0);
		resultBuilder.append("}");
			    
		resultBuilder.append("}");

		// The progress values rise to maxProgress, 100000, and fall again.
		currentTask = new ProgressTask(handler, maxProgress);
		workerThread = new Thread(currentTask);

		workerThread.start();
	}

	/**
	 * Opens the PingICMP section and starts PingTask on the configured host. The cmd entry only
	 * records the command text; the result comes back as message 304.
	 */
	private void runIcmpPing()
	{
		logBuilder.setLength(0);
		testType = 4;
		latency = 0;
		icmpPingMin = 0;
		icmpPingMax = 0;
		gatewayPing = 0;
		sampleCount = 0;
		
		Arrays.fill(samples, null);

		final String icmpUrl = settings.getPingIcmpUrl();
		currentTask = new PingTask(handler, icmpUrl);
		workerThread = new Thread(currentTask);
		startTime = System.currentTimeMillis();		
		logBuilder.setLength(0);
		logBuilder.append("PingICMP{v{3}");
		logBuilder.append("url{");
		logBuilder.append(icmpUrl);
		logBuilder.append("}");
		logBuilder.append("cmd{");
		logBuilder.append("ping");
		logBuilder.append(" ");
		logBuilder.append("-c 5");
		logBuilder.append(" ");
		logBuilder.append(icmpUrl);
		logBuilder.append("}");
		logBuilder.append("dt{");		
		logBuilder.append(DateUtil.formatTimestamp(startTime));
		logBuilder.append("}");
		appendEnvironment("envPre");
		workerThread.start();
	}

	WifiInfo wifiInfo = null;

	/**
	 * The public capture methods build their blocks in separate strings so they do not disturb the
	 * section open in logBuilder.
	 */
	public final void captureEnvPre()
	{
		envPreLog = buildEnvironment("envPre");
	}

	public final void captureEnvPost()
	{
		envPostLog = buildEnvironment("envPost");
	}

	/**
	 * Writes values separated by '|' and stops at the first zero at or after endIndex, writing it
	 * without a separator. Example: [5,0,7,0,0] with endIndex 2 gives NAME{5|0|7|0}. If no such
	 * zero exists, every value is followed by '|'.
	 */
	private static void appendVector(final StringBuilder sb, final String name, final int[] vector, final int endIndex)
	{
		sb.append(name + "{");
		for (int i = 0; i < vector.length; i++)
		{
			final int data = vector[i];
			if (data == 0 && i >= endIndex)
			{
				sb.append(data);
				break;
			}
			else
			{
				sb.append(data + "|");
			}
		}
		sb.append("}");
	}

	/**
	 * Builds the Video section from the stream info, the playback result and the captured
	 * environment blocks, then appends it to resultBuilder. Missing fields are written empty
	 * rather than omitted.
	 */
	private void buildVideoLog()
	{
	    startTime = System.currentTimeMillis();
		logBuilder.setLength(0);
		logBuilder.append("Video{v{4}");

		String url = videoUrl == null ? "" : videoUrl;
		String qal = "";
		String fb = "";
		String ty = "";

		if (videoInfo != null)
        {
            qal = videoInfo.quality != null ? videoInfo.quality : "";
            fb = videoInfo.fallbackHost != null ? videoInfo.fallbackHost : "";
            ty = videoInfo.mimeType != null ? videoInfo.mimeType : "";
        }

		logBuilder.append("dt{");
		logBuilder.append(DateUtil.formatTimestamp(startTime));
		logBuilder.append("}");
		logBuilder.append("url{");
		logBuilder.append(url);
		logBuilder.append("}");
		logBuilder.append("qal{");
		logBuilder.append(qal);
		logBuilder.append("}");
		logBuilder.append("fb{");
		logBuilder.append(fb);
		logBuilder.append("}");
		logBuilder.append("ty{");
		logBuilder.append(ty);
		logBuilder.append("}");

		// The resolution setting is only logged in video test mode 1.
		if (PrefsStore.getVideoTestMode() == 1)
        {
            int res = settings.getInt("core.st.video.res", 3);
            logBuilder.append("res{");
            logBuilder.append(res);
            logBuilder.append("}");
        }

		if (videoResult != null)
		{
            logBuilder.append("LE{");
            logBuilder.append(videoResult.getDuration());
            logBuilder.append("}");

            logBuilder.append("LT{");
            logBuilder.append(videoResult.getBufferingTime());
            logBuilder.append("}");

            logBuilder.append("PT{");
            logBuilder.append(videoResult.getPlayDuration());
            logBuilder.append("}");

            logBuilder.append("POT{");
            logBuilder.append(videoResult.getPosition());
            logBuilder.append("}");

            logBuilder.append("ST{");
            logBuilder.append(videoResult.getStartupDelay());
            logBuilder.append("}");

            final String videoError = videoResult.getErrorMessage();
            if (videoError != null)
            {
                logBuilder.append("er{");
                logBuilder.append(videoError);
                logBuilder.append("}");
            }

            final int[] bufVec = videoResult.getBufferPercents();
            final int[] potVec = videoResult.getPositionSamples();
            final int[] ptVec = videoResult.getPlaybackSamples();
            final int[] tVec = videoResult.getElapsedSamples();

            // The four sample vectors are only written when all are present, so they stay aligned.
            if (bufVec != null && potVec != null && ptVec != null && tVec != null)
            {
                int endIndex;
                logBuilder.append("BUF_VEC{");
                // The buffer vector ends at its first 100, inclusive, and that index trims the
                // others. Example: [20,60,100,100] logs 20|60|100 and endIndex 2. Without a 100,
                // endIndex equals the length.
                for (endIndex = 0; endIndex < bufVec.length; endIndex++)
                {
                    final int data = bufVec[endIndex];
                    if (data == 100)
                    {
                        logBuilder.append(data);
                        break;
                    }
                    else
                    {
                        logBuilder.append(data + "|");
                    }
                }
                logBuilder.append("}");

                appendVector(logBuilder, "POT_VEC", potVec, endIndex);
                appendVector(logBuilder, "PT_VEC", ptVec, endIndex);
                appendVector(logBuilder, "T_VEC", tVec, endIndex);
            }
		}

		if (videoInfo != null)
		{
			if (videoInfo.lastError != null)
			{
				logBuilder.append("HTTP_RES{");
				logBuilder.append(videoInfo.lastError);
				logBuilder.append("}");
			}
		}

		if (envPreLog != null)
		{
			logBuilder.append(envPreLog);
		}

		if (envPostLog != null)
		{
			logBuilder.append(envPostLog);
		}

		logBuilder.append("}");
		resultBuilder.append(logBuilder);
	}

	/**
	 * Picks the last GPS location when the location listener is enabled, else the last network
	 * location. A fix from gpsProvider replaces either; the result may be null.
	 */
	public final Location getLocation()
	{
		Location bestLocation;
		if (!locationListener.enabled)
		{
			bestLocation = Monitor.getLastNetworkLocation();
		}
		else
		{
			bestLocation = Monitor.getLastGpsLocation();
		}

        Location gpsLocation;
		if (gpsProvider != null && (gpsLocation = gpsProvider.getLocation()) != null)
        {
            bestLocation = gpsLocation;
        }

        return bestLocation;
	}

	/**
	 * Ends a run: stops updates and location sources, stamps the location on the result and
	 * uploads resultBuilder in the background as connection type 102. It then resets the builders,
	 * flags and samples.
	 */
	private void finishTest()
	{
		Monitor.getInstance().stopUpdates();

		if (locationListener.enabled)
		{
			try
			{
				WifiStateMonitor.getInstance().stop();
				final LocationManager locationMngr = (LocationManager) Monitor.getContext().getSystemService(Context.LOCATION_SERVICE);
				locationMngr.removeGpsStatusListener(locationListener);
				locationMngr.removeUpdates(locationListener);
			}
			catch (Exception e)
			{
				Monitor.logException(e);
			}
		}

		if (gpsProvider != null)
        {
            gpsProvider.stop();
        }

		// With no result for this run nothing is sent, which the empty-host path in prepareTest
		// relies on.
		if (result != null)
		{
			final Location location = getLocation();
			if (location != null)
			{
				result.setLatitude(location.getLatitude());
				result.setLongitude(location.getLongitude());
			}

			final ConnectionSettings connSettings = new ConnectionSettings();
			connSettings.type = 102;
			connSettings.channel = 2;

			// Automatic runs go on channel 3, other runs on channel 2.
			if (settings.getTypeName().equals("automatic"))
			{
				connSettings.channel = 3;
			}

			// Three upload cases. If the run was not cancelled, had no phase error, and either the
			// response code or the HTTP ping error is 0, the record goes out with the device
			// header. A cancelled run sends the bare record. Any other failure sends the bare
			// record with timestampEnabled set.
			final boolean succeeded = !cancelled && errorCode == 0 && (responseCode == 0 || lastErrorCode == 0);
			
			if (succeeded)
			{				
				if (settings.getBoolean("tm.core.st.flag.storetodb", false))
                {
				    Monitor.getStorage().insertSpeedtest(result);
                }

				final MonitoringCore autoTestMonitor;
				// Only automatic test configurations pass the record on to the auto-test
				// component.
				if (settings instanceof AutoSpeedTestConfig && (autoTestMonitor = Monitor.getCore()) != null)
				{
					autoTestMonitor.getAutoTest().addResult(resultBuilder);
				}

				Monitor.prepareUpload();
				final StringBuilder stData = new StringBuilder(50000);
				
				final MonitoringCore monitor;
				if ((monitor = Monitor.getCore()) != null)
				{
                    monitor.appendHeader(stData);
					if (locationListener.measurementListener != null) locationListener.measurementListener.appendTo(stData);
				}
				else
				{
					Monitor.appendDeviceInfo(stData, locationListener.measurementListener);
				}
				stData.append(resultBuilder);
				connSettings.message = stData.toString();
				HttpRequests.runInBackground(connSettings);
			}
			else if (cancelled)
			{
				connSettings.message = resultBuilder.toString();
				HttpRequests.runInBackground(connSettings);
			}
			else
			{
				connSettings.message = resultBuilder.toString();
				connSettings.timestampEnabled = true;
				HttpRequests.runInBackground(connSettings);
			}
		}

		// The message strings were already copied by toString, so clearing the builders cannot alter
		// what is being sent.
		logBuilder.setLength(0);
        resultBuilder.setLength(0);

		cancelled = false;
		errorCode = 0;
		sampleCount = 0;
		
		Arrays.fill(samples, null);
		// Several handlers can each post message 1; dropping queued copies keeps the next run from
		// being finished by a stale request.
		handler.removeMessages(1);
	}

	/**
	 * Asks for server scores at the current position, sending 0.0 for both coordinates when there
	 * is no location. Without a result it posts an empty reply as 601, which parseFeedback treats
	 * as not received.
	 */
	private void sendFeedback()
	{
		final Location location = getLocation();
		if (result != null)
		{
			double latitude = 0.0;
			double longitude = 0.0;
			if (location != null)
			{
                latitude = location.getLatitude();
				longitude = location.getLongitude();
			}

			new TMFeedbackImmediate(handler).send(latitude, longitude);
		}
		else
		{
			handler.obtainMessage(601, new JSONObject()).sendToTarget();
		}
	}

    /**
     * Reads "res" and the "fbk" entries; each entry names its slot in "t" and holds a value per
     * network key. The value is cut to int and converted to a score. Any JSON error marks the
     * feedback as not received, keeping scores already parsed, and 602 is always posted.
     */
    private void parseFeedback(final JSONObject feedback)
	{
		feedbackReceived = true;
        this.feedback = feedback;
		// networkType is 0 after prepareTest and becomes 1 only when the download result is on
		// mobile, so a run without a download uses "w".
		final String nwType = networkType == 0 ? "w" : "m";

		try
		{
            if (this.feedback != null && this.feedback.length() > 0)
            {
                serverResult = this.feedback.getInt("res");

                final JSONArray feedbackArray = this.feedback.getJSONArray("fbk");
                for (int i = 0; i < feedbackArray.length(); i++)
                {
                    final JSONObject feedbackObject = feedbackArray.getJSONObject(i);
                    final String slot = feedbackObject.getString("t");
                    if ("d".equals(slot))
                    {
                        ValueConverter.init();
                        downloadScore = ValueConverter.toDownloadScore((int) feedbackObject.getDouble(nwType));
                        result.setFeedbackDownlink(downloadScore);
                    }
                    else if ("u".equals(slot))
                    {
                        ValueConverter.init();
                        uploadScore = ValueConverter.toUploadScore((int) feedbackObject.getDouble(nwType));
                        result.setFeedbackUplink(uploadScore);
                    }
                    else if ("p".equals(slot))
                    {
                        ValueConverter.init();
                        pingScore = ValueConverter.toPingScore((int) feedbackObject.getDouble(nwType));
                        result.setFeedbackPing(pingScore);
                    }
                    else if ("vl".equals(slot))
                    {
                        ValueConverter.init();
                        videoLoadScore = ValueConverter.toVideoLoadScore((int) feedbackObject.getDouble(nwType));
                    }
                    else if ("vs".equals(slot))
                    {
                        ValueConverter.init();
                        videoStartScore = ValueConverter.toVideoStartScore((int) feedbackObject.getDouble(nwType));
                    }
                }
            }
			else
            {
                feedbackReceived = false;
            }
		}
		catch (final Exception e)
		{
			feedbackReceived = false;
		}
		handler.sendEmptyMessage(602);
	}

	/**
	 * Any failure or missing network counts as not WiFi.
	 */
	private static boolean isWifiNetwork()
	{
		try
		{
			final ConnectivityManager conn = Monitor.getConnectivityManager();
			final NetworkInfo info = conn.getActiveNetworkInfo();
			if (info == null)
            {
                return false;
            }

			if (ConnectivityManager.TYPE_WIFI == info.getType())
			{
				return true;
			}
		}
		catch (final Exception e)
		{
		}
		return false;
	}

    private boolean isLteNetwork()
    {
    	try
    	{
    		final int networkType = DeviceUtils.getNetworkType(context);
        	if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
        	{
        		return true;	
        	}
    	}
    	catch (final Exception e)
    	{
    	}
        return false;
    }			
	
	/**
	 * Gives 104857600 bytes on WiFi and 26214400 otherwise; the upload section logs it in kB,
	 * 102400 or 25600.
	 */
	private static int getMaxDownloadBytes()
	{
		return isWifiNetwork() ? 104857600 : 26214400;
	}

    public final String getBasePath()
    {
        return basePath;
    }

    /**
     * Without registration no signal block carries live values, because only
     * onSignalStrengthChanged fills signalInfo.
     */
    public final void registerSignalListener()
    {
        Monitor.getInstance().getListenerRegistry().register(this);
    }

    public final void unregisterSignalListener()
    {
		Monitor.getInstance().getListenerRegistry().unregister(this);
    }

	/**
	 * Writes an environment block into the open section; for envPre and envPost it also reports
	 * the current dBm to the listener as event 24.
	 */
	private void appendEnvironment(String phase)
	{
		CellLocation.requestLocationUpdate();
		final Location location = getLocation();
		Monitor.getWifiManager();
        DeviceReport.appendEnvironment(logBuilder, phase, signalInfo, signalTime, signalStrength, location);

		if (("envPre".equals(phase) || "envPost".equals(phase)) && progressListener != null && signalInfo != null)
		{
			progressListener.onProgress(24, 0, signalInfo.getDbm());
		}
	}

	/**
	 * Same block as appendEnvironment but in a new string, with no listener event.
	 */
	private String buildEnvironment(String phase)
	{
		CellLocation.requestLocationUpdate();
		StringBuilder sb = new StringBuilder();
		final Location location = getLocation();
		Monitor.getWifiManager();
        DeviceReport.appendEnvironment(sb, phase, signalInfo, signalTime, signalStrength, location);

		return sb.toString();
	}

	/**
	 * A cancel overrides any error with code 500 and suppresses the message. Braces are stripped
	 * from the message so it cannot break the section format: "a{b}" is written as "ab".
	 */
	private void appendError()
	{
		if (errorCode > 0 || cancelled)
        {
            logBuilder.append("errorCode{");
            if (cancelled)
            {
                logBuilder.append(500);
            }
            else
            {
                logBuilder.append(errorCode);
            }
            logBuilder.append("}");
            if (!cancelled && errorMessage != null && errorMessage.length() > 0)
            {
                logBuilder.append("errorMsg{");
                logBuilder.append(errorMessage.replace("{", "").replace("}", ""));
                logBuilder.append("}");
            }
        }
	}

	/**
	 * Closes the current ping section with envPost, the raw output and any error, and moves it
	 * into resultBuilder. The code comes from the response, the message from errorMessage.
	 */
	private void appendResponse(final HttpResponse response)
	{
		appendEnvironment("envPost");

		logBuilder.append("resp{");
		logBuilder.append(response.output);
		logBuilder.append("}");

		if (response.errorCode > 0 || cancelled)
		{
			logBuilder.append("errorCode{");
			if (cancelled)
			{
				logBuilder.append(500);
			}
			else
			{
				logBuilder.append(response.errorCode);
			}
			logBuilder.append("}");
			if (!cancelled && errorMessage != null && errorMessage.length() > 0)
			{
				logBuilder.append("errorMsg{");
				logBuilder.append(errorMessage.replace("{", "").replace("}", ""));
				logBuilder.append("}");
			}
		}

		logBuilder.append("}");
		resultBuilder.append(logBuilder.toString());
	}

	/**
	 * Stores the ICMP figures on the result and closes the section. When the run is cancelled or
	 * already in error, the section is neither closed nor copied.
	 */
	private void handlePingResult(final HttpResponse response)
	{
		responseCode = response.errorCode;
		errorMessage = response.errorMessage;

		if (!cancelled && errorCode == 0)
		{		
			String output = response.output;
			if (result != null)
			{
				ValueConverter.init();
				// Only the minimum goes through ValueConverter; average, maximum and deviation are
				// truncated to int.
				icmpPingMin = ValueConverter.toPingTime((int) response.min);
				latency = (int) response.avg;
				icmpPingMax = (int) response.max;
				icmpPingStdDev = (int) response.mdev;

				if (Monitor.getRuntimeConfig().getBoolean("core.flag.engmode", false))
                {
                    if (output != null)
                    {
                        try
                        {
                            // Parses the summary line after "---", e.g. "5 packets transmitted, 4
                            // received, 20% packet loss, time 4005ms": count 5, received 4, loss
                            // 100 - 400/5 = 20, time 4005.0. Any parse error stops silently,
                            // leaving earlier fields set.
                            final int index = output.indexOf("---\n");
                            final String current = output.substring(index + 4, output.indexOf('\n', index + 5));
                            pingCount = Integer.parseInt(current.substring(0, current.indexOf("p")).trim());
                            final int receivedStart = current.indexOf(",") + 1;
                            pingReceived = Integer.parseInt(current.substring(receivedStart, current.indexOf("r", receivedStart + 1)).trim());
                            packetLoss = (100 - (100 * pingReceived / pingCount));
                            final int timeStart = current.indexOf("time") + 4;
                            pingAvgMs = Double.parseDouble(current.substring(timeStart, current.indexOf("ms", timeStart)).trim());

                            pingReplies = new String[pingReceived];

                            // collect the reply lines that precede the statistics block
                            for (int i = 0; !output.startsWith("-") && i <= pingReceived; i++)
                            {
                                // The first line is skipped and each later line is stored, so at
                                // most pingReceived replies fill the array.
                                final int lineEnd = output.indexOf('\n', 2);
                                if (i > 0)
                                {
                                    pingReplies[i - 1] = output.substring(0, lineEnd);
                                }
                                output = output.substring(lineEnd + 1, output.length());
                            }
                        }
                        catch (final Exception e)
                        {
                        }
                    }
				}

				result.setICMPPingMin(icmpPingMin);
				result.setICMPPingAvg(latency);
				result.setICMPPingMax(icmpPingMax);
				result.setICMPPingStdDev(icmpPingStdDev);
			}

			gatewayPing = (int) PingParser.parsePingAverage(response.output);
			appendResponse(response);
		}
	}

	/**
	 * Reduces the HTTP probes to average, population deviation, min, max and, for exactly five
	 * probes, a trimmed mean. It logs delay, len and conn entries, closes the section and returns
	 * the average as the event value. The last probe with an error sets the error.
	 */
	private int computePingStats(final ArrayList<HttpProbeResult> httpResults)
	{
		int sum = 0;
		int avg = 0;
		int trimmedMean = 0;
		double stdDev = 0.0;
		int min = 0;
		int max = 0;
		final int resultSize = httpResults.size();
		final int[] values = new int[resultSize];
		final int[] lengths = new int[resultSize];

		for (int j = 0; j < resultSize; j++)
		{
			final HttpProbeResult httpResult = httpResults.get(j);
			final int value = httpResult.totalTime;
			// 0 marks min as unset, so the first value replaces it.
			if(min == 0)
			{
				min = value;
			}
			min = Math.min(value, min);
			max = Math.max(value, max);

			if (httpResult.errorCode > 0)
			{
				errorCode = httpResult.errorCode;
				errorMessage = httpResult.errorMessage;
			}
			values[j] = value;
			// Uses content length when positive, else bytes read minus header length.
			lengths[j] = httpResult.contentLength > 0 ? httpResult.contentLength : (httpResult.bytesRead - httpResult.headerLength);
			sum += value;
		}

		if (resultSize > 0)
		{
			avg = (int) ((double) sum / resultSize);			
			for (int j = 0; j < resultSize; j++)
			{
				final int value = values[j];
				stdDev += (value - avg) * (value - avg);
			}
			stdDev = Math.sqrt(stdDev / resultSize);
			// Drops the two largest and averages the rest. Example 30,10,50,20,40: sum 150, sorted
			// top two 40 and 50, (150-90)/3 = 20; average 30 and deviation sqrt(1000/5) = 14.14,
			// logged as delay{30#10#50#20#40#30#14.14}.
			if (resultSize == 5)
            {
                final int[] trimmedValues = new int[resultSize];
                System.arraycopy(values, 0, trimmedValues, 0, resultSize);
                Arrays.sort(trimmedValues);
                trimmedMean = (int) ((sum - trimmedValues[3] - trimmedValues[4]) / 3.0);
            }
		}

		lastErrorCode = errorCode;
		lastErrorMessage = errorMessage;

		if (!cancelled && errorCode == 0)
		{
			appendEnvironment("envPost");

			logBuilder.append("delay{");

			for (int i = 0; i < resultSize; i++)
			{
				logBuilder.append(values[i]);
				logBuilder.append("#");
			}
			if (resultSize > 0)
            {
                logBuilder.append(avg);
                logBuilder.append("#");
                logBuilder.append(String.format(Locale.US, "%.2f", stdDev));
            }

			logBuilder.append("}");

			if (resultSize > 0)
            {
                logBuilder.append("len{");
                for (int i = 0; i < resultSize; i++)
                {
                    logBuilder.append(lengths[i]);
                    logBuilder.append("#");
                }
                logBuilder.append("}");
            }

			for (int i = 0; i < resultSize; i++)
			{
				logBuilder.append("conn{");
				final HttpProbeResult httpResult = httpResults.get(i);
				logBuilder.append(httpResult.summary);
				logBuilder.append("}");
			}
		}

		appendError();

		// The error is cleared so later phases start clean; lastErrorCode still holds it.
		errorCode = 0;
		errorMessage = "";

		logBuilder.append("}");
		resultBuilder.append(logBuilder.toString());

		// A cancelled run ends here instead of moving to the next phase.
		if (cancelled)
		{
			handler.sendEmptyMessage(1);
		}

		httpPingAvg = avg;
		ValueConverter.init();
		httpPingMin = ValueConverter.toPingTime(min);
		httpPingMax = max;
		httpStdDev = (int) stdDev;
		httpTrimmedMean = trimmedMean;
		if (result != null)
		{
			result.setHttpPingAvg(httpPingAvg);
			result.setHttpPingMin(httpPingMin);
			result.setHttpPingMax(httpPingMax);
			result.setHttpPingStdDev(httpStdDev);
		}

		return avg;
	}

	/**
	 * Falls back to "" when WiFi is unavailable so the result never holds null.
	 */
	private static String getWifiSsid()
	{
		String ssid = null;
		final WifiManager wifiManager;
		final WifiInfo info;
		if ((wifiManager = Monitor.getWifiManager()) != null && (info = wifiManager.getConnectionInfo()) != null)
		{
            ssid = info.getSSID();
		}
		if (ssid == null)
        {
            ssid = "";
        }

		return ssid;
	}

	private static String getNetworkSubtype()
	{
		String subtype = null;
		try
		{
			final ConnectivityManager conn = Monitor.getConnectivityManager();
			if (conn != null)
			{
				final NetworkInfo netInfo = conn.getActiveNetworkInfo();
				if (netInfo != null)
				{
					subtype = netInfo.getSubtypeName();
				}
			}
		}
		catch (final Exception e)
		{
		}
		if (subtype == null)
        {
            subtype = "";
        }

		return subtype;
	}

	/**
	 * Completes the web phase: the ready time overwrites the last timestamp, and the load time is
	 * that minus the first request time, e.g. 3500 - 1000 = 2500 ms. It also turns the traffic
	 * baselines into deltas, logs per-request offsets and closes the section.
	 */
	private int finishDownloadTiming(final long value)
	{
		requestCount++;

		if (sampleCount > 0)
		{
			final SampleBuffer sampleBuffer = samples[0];
			if (sampleBuffer.count > 0)
			{
				sampleBuffer.timestamps[sampleBuffer.count - 1] = value;
				stopTime = (int) (sampleBuffer.timestamps[sampleBuffer.count - 1] - sampleBuffer.values[0]);
				if (result != null)
				{
					result.setWebsiteTime(stopTime);
					
					final long now = System.currentTimeMillis();
					rxUid = UidTrafficStats.getUidRxBytesAt(uid, now) - rxUid;
					txUid = UidTrafficStats.getUidTxBytesAt(uid, now) - txUid;
					rxMobile = TrafficStats.getMobileRxBytes() - rxMobile;
					txMobile = TrafficStats.getMobileTxBytes() - txMobile;
					rxTotal = TrafficStats.getTotalRxBytes() - rxTotal;
					txTotal = TrafficStats.getTotalTxBytes() - txTotal;

                    // Page size comes from mobile receive bytes on mobile and total receive bytes
                    // otherwise, in KB.
                    if (DeviceUtils.isMobileNetwork())
                    {
                        result.setWebsiteSize((int) (rxMobile / 1024));
                        dataUsage = result.getWebsiteSize();
                    }
                    else
                    {
                        result.setWebsiteSize((int) (rxTotal / 1024));
                        dataUsage = result.getWebsiteSize();
                    }

					logBuilder.append("urld{");
					logBuilder.append("c{");
					logBuilder.append(sampleBuffer.count);
					logBuilder.append("}");
					for (int i = 0; i < sampleBuffer.count; i++)
					{
						logBuilder.append("u");
						logBuilder.append(i);
						logBuilder.append("{");
						logBuilder.append(result.getWebStatus());
						logBuilder.append("#");
						// Each offset is measured from the phase start, not from the first
						// request.
						int time = (int) (sampleBuffer.values[i] - startTime);
						logBuilder.append(time);
						logBuilder.append("}");
					}
					logBuilder.append("}");
					logBuilder.append("stopt{");
					logBuilder.append(stopTime);
					logBuilder.append("}");
					logBuilder.append("rxUid{");
					logBuilder.append(rxUid);
					logBuilder.append("}");
					logBuilder.append("txUid{");
					logBuilder.append(txUid);
					logBuilder.append("}");
					logBuilder.append("rxM{");
					logBuilder.append(rxMobile);
					logBuilder.append("}");
					logBuilder.append("txM{");
					logBuilder.append(txMobile);
					logBuilder.append("}");
					logBuilder.append("rxW{");
					logBuilder.append(rxTotal);
					logBuilder.append("}");
					logBuilder.append("txW{");
					logBuilder.append(txTotal);
					logBuilder.append("}");
				}
			}
		}

		appendEnvironment("envPost");

		appendError();

		logBuilder.append("}");
		resultBuilder.append(logBuilder.toString());
		return stopTime;
	}

	/**
	 * Dispatches every phase message; by default the event id is the message code and progress and
	 * value are 0. Cases that return early skip the listener call, and any exception is logged so
	 * the handler keeps running.
	 */
	@Override
	public final boolean handleMessage(final Message msg)
	{
		try
		{
			int value = 0;
			int progress = 0;
			int eventId = msg.what;

			switch (msg.what)
			{
				case 1:
					finishTest();
					break;

				case 11:
					value = (Integer) msg.obj;
					break;

				case 20:
					value = (Integer) msg.obj;
					break;

				// The phase name arrives in obj; this event is not forwarded.
				case 24:
					if (msg.obj != null)
					{
						appendEnvironment((String) msg.obj);
					}
					return false;

				// Router status text is stored base64-encoded as IADHttp so its braces cannot
				// break the format, then parsed into routerInfo. It reports as event 304 at 100
				// and posts 300; the run ends here if both pings failed or it was cancelled.
				case 98:
				{
					progress = 100;
					eventId = 304;
					final String httpMeasurement = (String) msg.obj;

					if (resultBuilder != null)
					{
						if (httpMeasurement != null)
						{
							if (httpMeasurement.length() > 0)
							{
								final String data64 = Base64.encodeToString(httpMeasurement.getBytes(), Base64.NO_WRAP);
								resultBuilder.append("IADHttp{").append(data64).append("}");
							}
						}
					}

                    routerInfo = new RouterWifiInfo(wifiInfo);
                    routerInfo.parse(httpMeasurement);
					if(result != null)
                    {
                        result.setRouterInfo(routerInfo);
                    }
					handler.sendEmptyMessage(300);
					if ((responseCode > 0 && lastErrorCode > 0) || cancelled)
                    {
                        handler.sendEmptyMessage(1);
                    }
					break;
				}

				// Same handling as 98 for a UPnP answer, stored as a UPnP section.
				case 99:
				{
					progress = 100;
					eventId = 304;
					final String upnpMeasurement = (String) msg.obj;

					if (resultBuilder != null)
					{
						if (upnpMeasurement != null)
						{
							if (upnpMeasurement.length() > 0)
							{
								final String data64 = Base64.encodeToString(upnpMeasurement.getBytes(), Base64.NO_WRAP);
								resultBuilder.append("UPnP{").append(data64).append("}");
							}
						}
					}

					routerInfo = new UpnpGatewayInfo(wifiInfo);
                    routerInfo.parse(upnpMeasurement);
					if(result != null)
                    {
                        result.setRouterInfo(routerInfo);
					}
					handler.sendEmptyMessage(300);
					if ((responseCode > 0 && lastErrorCode > 0) || cancelled)
                    {
                        handler.sendEmptyMessage(1);
                    }
					break;
				}

				case 301:
					runIcmpPing();
					break;

				// Starts a 500 ms tick; 303 reschedules itself until a 304 removes it, and each
				// tick reaches the listener as event 303.
				case 302:
					progress = 75;
					handler.sendEmptyMessageDelayed(303, 500l);
					break;

				case 303:
					handler.sendEmptyMessageDelayed(303, 500l);
					break;

				// Ping results. An ICMP result is stored and, when a gateway exists, starts a
				// gateway ping that returns as another 304. Any other target closes its section
				// and may start a UPnP or status query, whose answers come back as messages.
				// Otherwise it posts 300 and, if both pings failed or the run was cancelled, 1.
				case 304:
				{
					handler.removeMessages(303);

					progress = 100;
					final HttpResponse pingResult = (HttpResponse) msg.obj;
					if (settings.getPingIcmpUrl().equals(pingResult.target))
					{
						responseCode = pingResult.errorCode;
						handlePingResult(pingResult);

						if (DeviceUtils.hasGateway())
                        {
                            final String gatewayIp = DeviceUtils.getGatewayIp();
                            currentTask = new PingTask(handler, gatewayIp);
                            workerThread = new Thread(currentTask);
                            startTime = System.currentTimeMillis();
                            logBuilder.setLength(0);
                            logBuilder.append("PingGW{v{3}");
                            logBuilder.append("url{");
                            logBuilder.append(gatewayIp);
                            logBuilder.append("}");
                            logBuilder.append("cmd{");
                            logBuilder.append("ping");
                            logBuilder.append(" ");
                            logBuilder.append("-c 5");
                            logBuilder.append(" ");
                            logBuilder.append(gatewayIp);
                            logBuilder.append("}");
                            logBuilder.append("dt{");
                            logBuilder.append(DateUtil.formatTimestamp(startTime));
                            logBuilder.append("}");
                            appendEnvironment("envPre");
                            workerThread.start();
                            return false;
                        }
					}
					else
					{
						appendResponse(pingResult);
						boolean isUpnpRunning = false;

                        wifiInfo = DeviceUtils.getWifiInfo();
                        if (wifiInfo != null)
                        {
                            final String bssid = wifiInfo.getBSSID();
                            // A matching BSSID sends the flow to the UPnP query, whose answer
                            // arrives as 99.
                            if(RouterUtil.isTargetMac(bssid))
                            {
                                final String gatewayIp = DeviceUtils.getGatewayIp();
                                currentTask = new UpnpPortTask(handler, bssid, gatewayIp);
                                workerThread = new Thread(currentTask);
                                workerThread.start();
                                isUpnpRunning = true;
                            }
                        }

						if (isUpnpRunning)
						{
							return false;
						}

						boolean isPrivateStatus = false;
                        wifiInfo = DeviceUtils.getWifiInfo();
						if (wifiInfo != null)
						{
							if (NetUtils.isAllowedMac(wifiInfo.getBSSID()))
							{
								final String gatewayIp = DeviceUtils.getGatewayIp();
                                currentTask = new StatusFetchTask(handler, gatewayIp);
                                workerThread = new Thread(currentTask);
                                workerThread.start();
                                isPrivateStatus = true;
							}
						}

						if (isPrivateStatus)
						{
							return false;
						}
					}

					handler.sendEmptyMessage(300);
					if ((responseCode > 0 && lastErrorCode > 0) || cancelled)
                    {
                        handler.sendEmptyMessage(1);
                    }
					break;
				}

				case 311:
					progress = 25;
					break;

				case 313:
					progress = 50;
					if (msg.obj != null)
					{
						try
						{
							value = computePingStats((ArrayList<HttpProbeResult>) msg.obj);
						}
						catch (Exception ignore)
						{
						}
					}
					break;

				// Records a request time in slot 0 while it has room and returns without an event.
				// Once full, the event goes out with progress 50 and the time is dropped.
				case 402:
				{
					progress = 50;
					final SampleBuffer sampleBuffer;
					if (sampleCount == 0)
					{
						sampleBuffer = new SampleBuffer();
						samples[sampleCount] = sampleBuffer;
						sampleCount++;
					}
					else
					{
						sampleBuffer = samples[0];
					}

					if (sampleBuffer.count >= 0 && sampleBuffer.count < sampleBuffer.values.length)
					{
						sampleBuffer.values[sampleBuffer.count] = (Long) msg.obj;
						sampleBuffer.count++;
						return false;
					}
					break;
				}

				// Only the first ready time per web phase is used; later ones are ignored quietly.
				case 403:
					if (requestCount == 0)
					{
						progress = 100;
					    final long readyTime = (Long) msg.obj;
						value = finishDownloadTiming(readyTime);
						break;
					}
					return false;

				// 504 is not among these codes; it goes to the listener untouched. The stored code
				// stops the run at the next download, upload or ping check.
				case 501:
				case 502:
				case 503:
				case 505:
				case 506:
				case 507:
					errorCode = msg.what;
					errorMessage = (String) msg.obj;
					break;

				case 600:
					sendFeedback();
					break;

                case 601:
                    parseFeedback((JSONObject) msg.obj);
                    break;

				// A custom URL in the Bundle is passed on; otherwise startVideo gets null.
				case 705:
					if (msg.getData() != null)
					{
						final Bundle data = msg.getData();
						if (data.containsKey("KEY_CUSTOM_VIDEO_URL"))
						{
							startVideo(data.getString("KEY_CUSTOM_VIDEO_URL"));
							break;
						}
						startVideo(null);
						break;
					}
					startVideo(null);
					break;

				// Builds the stream URL, adding the signature parameter when present. It then
				// schedules 701 after one second and 700 after thirty; neither has a case, so both
				// only reach the listener as events.
				case 706:
					if (msg.obj != null)
					{
						try
						{
							videoInfo = (VideoStreamInfo) msg.obj;
							videoUrl = videoInfo.streamUrl;
							if (videoInfo.signature != null)
							{
								videoUrl += "&signature=" + videoInfo.signature;
							}
						}
						catch (Exception ignore)
						{
						}
					}
					handler.sendEmptyMessageDelayed(701, 1000);
					handler.sendEmptyMessageDelayed(700, 30000);
					break;

				case 800:
					eventId = 100;
					break;

				// rates[0] is progress and rates[1] the raw rate; download ticks report as event
				// 102 and upload ticks as 202.
				case 802:
				case 902:
				{
					final int[] rates = (int[]) msg.obj;
					progress = rates[0];
					final int rate;
					if (eventId == 802)
					{
						ValueConverter.init();
						rate = ValueConverter.toDownloadRate(rates[1]);
					}
					else
					{
						ValueConverter.init();
						rate = ValueConverter.toUploadRate(rates[1]);
					}
					value = rate;
					eventId = eventId == 802 ? 102 : 202;
					break;
				}

				// Download finished. With more than 15 samples the trimmed rate becomes the main
				// result, else the average; on WLAN the average is always used. Example: mobile
				// with 20 samples uses B50, WiFi uses the average while B50 is still logged.
				case 803:
				{
					eventId = 103;
					progress = 100;
					ValueConverter.init();
                    downloadAvgClient = downloadTest.getAverageRate();

					if (downloadTest.sampleCount > 15)
                    {
                    	downloadB50 = downloadTest.getTrimmedRate();
                    	ValueConverter.init();
                    	downloadMain = ValueConverter.toDownloadRate(downloadB50);
                    }
                    else
					{
						ValueConverter.init();
                    	downloadMain = ValueConverter.toDownloadRate(downloadAvgClient);
					}
                    final boolean isWlan = !DeviceUtils.isMobileNetwork();
                    if (isWlan)
					{
						ValueConverter.init();
						downloadMain = ValueConverter.toDownloadRate(downloadAvgClient);
					}

					downloadAvgSpeed = downloadTest.getTotalBytes();
					errorCode = downloadTest.getErrorCode();
					errorMessage = downloadTest.getErrorMessage();

					if (result != null)
					{
						result.setSpeedDownlink(downloadMain);
						result.setFileSize(downloadAvgSpeed);
						// networkType uses 0 for WLAN, while the result's network type uses 1 for
						// WLAN.
						networkType = isWlan ? 0 : 1;
						result.setNetwork(isWlan ? "wlan" : "mobile");

						// The SSID is only stored when the feature flag allows it; mobile networks
						// store the subtype and operator instead.
						result.setNetworkDetail(isWlan ? (FeatureFlags.getWifiSsid() ? getWifiSsid() : "") : getNetworkSubtype());

						result.setNetworkType(isWlan ? 1 : 0);
						if (!isWlan)
						{
							result.setNetworkSubtype(DeviceUtils.getNetworkGeneration());
						}

						result.setNetworkProvider(isWlan ? (FeatureFlags.getWifiSsid() ? getWifiSsid() : "") : DeviceUtils.getOperatorName());

						appendEnvironment("envPost");

						logBuilder.append("maxDurationSec{");
						logBuilder.append(SpeedTestCollector.getSlotCount());
						logBuilder.append("}");

						logBuilder.append("maxDataVolumeMB{");
						logBuilder.append(downloadTest.getLimitMb());
						logBuilder.append("}");
						logBuilder.append("url{");
						logBuilder.append(downloadTest.url);
						logBuilder.append("}");
						logBuilder.append("clientResultMain{");
						logBuilder.append(downloadMain);
						logBuilder.append("}");
						logBuilder.append("clientResultAvg{");
						logBuilder.append(downloadAvgClient);
						logBuilder.append("}");
						logBuilder.append("clientResultB50{");
						logBuilder.append(downloadB50);
						logBuilder.append("}");

						downloadTest.writeReport(logBuilder);
						appendError();
					}

					logBuilder.append("}");
					resultBuilder.append(logBuilder.toString());

					if (errorCode > 0 || cancelled)
                    {
                        handler.sendEmptyMessage(1);
                    }

					value = ValueConverter.toDownloadRate(downloadMain);
					break;
				}

				case 900:
					eventId = 200;
					break;

				// Upload finished; main result chosen like the download. On WiFi or LTE a buffer
				// rate below the main value but above 20% of it replaces the average. Example:
				// main 1000 and buffer 600 gives 600; buffer 150 is ignored.
				case 903:
				{
					eventId = 203;
					progress = 100;
					ValueConverter.init();

					uploadAvgClient = uploadTest.getAverageRate();

					if (uploadTest.sampleCount > 15)
                    {
						uploadB50 = uploadTest.getTrimmedRate();
						ValueConverter.init();
						uploadMain = ValueConverter.toUploadRate(uploadB50);
                    }
					else
                    {
						ValueConverter.init();
                    	uploadMain = ValueConverter.toUploadRate(uploadAvgClient);
                    }

					if (!DeviceUtils.isMobileNetwork() || isLteNetwork())
					{
						int bufferRate = uploadTest.getBufferRate();
						if (uploadMain > bufferRate && bufferRate > uploadMain * 0.2)
                        {
                            uploadAvgClient = bufferRate;
                        }
						ValueConverter.init();
						uploadMain = ValueConverter.toUploadRate(uploadAvgClient);
					}

					uploadAvgSpeed = uploadTest.getTotalBytes();
					errorCode = uploadTest.getErrorCode();
					errorMessage = uploadTest.getErrorMessage();

					if (result != null)
					{
						result.setSpeedUplink(uploadMain);
						result.setFileSizeUpload(uploadAvgSpeed);
						appendEnvironment("envPost");
						final int maxKiloBytesUl = getMaxDownloadBytes() / 1024;
						logBuilder.append("maxkBytes{");
						logBuilder.append(maxKiloBytesUl);
						logBuilder.append("}");
						logBuilder.append("url{");
						logBuilder.append(host);
						logBuilder.append("/testfolder/ds3jhgs7.php");
						logBuilder.append("}");
						logBuilder.append("clientResultMain{");
						logBuilder.append(uploadMain);
						logBuilder.append("}");
						logBuilder.append("clientResultAvg{");
						logBuilder.append(uploadAvgClient);
						logBuilder.append("}");
						logBuilder.append("clientResultB50{");
						logBuilder.append(uploadB50);
						logBuilder.append("}");
						uploadTest.writeReport(logBuilder);
						appendError();
					}

					logBuilder.append("}");
					resultBuilder.append(logBuilder.toString());

					if (errorCode > 0 || cancelled)
                    {
                        handler.sendEmptyMessage(1);
                    }

					value = ValueConverter.toUploadRate(uploadMain);
					break;
				}

				case 1000:
					if (settings.getBoolean("tm.core.st.start", true))
					{
						prepareTest();
					}
					break;

				// A new Message is built because the handled one is recycled after dispatch and
				// cannot be sent again.
				case 2000:
					if (forwardHandler != null)
					{
						final Message forwarded = new Message();
						forwarded.what = msg.what;
						if (msg.getData() != null)
						{
							forwarded.setData(msg.getData());
						}
						forwardHandler.sendMessage(forwarded);
					}
					break;

				default:
					break;
			}
			// The listener lock is the one setProgressListener takes, so replacing the listener
			// waits for this call.
			if (progressListener != null)
			{
				synchronized (progressListener)
				{
					progressListener.onProgress(eventId, progress, value);
				}
			}
		}
		catch (Exception e)
		{
			Monitor.logException(e);
		}
		return false;
	}

	public final Handler getHandler()
	{
		return handler;
	}

	public final int getUplinkMain()
	{
		return uploadMain;
	}

	public final int getUploadAvgClient()
	{
		return uploadAvgClient;
	}

	public final int getUploadB50Client()
    {
        return uploadB50;
    }

	public final int getDownloadMain()
	{
		return downloadMain;
	}

	public final int getDownloadAvgClient()
	{
		return downloadAvgClient;
	}

    public final int getDownloadB50Client()
    {
        return downloadB50;
    }

	public final int getHttpPingMin()
	{
		return httpPingMin;
	}

	public final int getHttpPingAvg()
	{
		return httpPingAvg;
	}

    public final int getGatewayPing()
	{
		return gatewayPing;
	}

	public final int getHttpTrimmedMean()
	{
		return httpTrimmedMean;
	}

	public final int getIcmpPingMin()
	{
		return icmpPingMin;
	}

	public final int getIcmpPingAvg()
	{
		return latency;
	}

	public final int getStopTime()
	{
		return stopTime;
	}

	/**
	 * Creates an empty result on demand, so callers never get null even before a run.
	 */
	public final SpeedtestResult getResult()
	{
		if (result == null)
		{
			result = new SpeedtestResult();
		}
		return result;
	}

	/**
	 * With a video test mode above 0 the fixed page is always used, and resolutions 5 and 6 pick
	 * VideoInfoTask. Otherwise the custom URL is used when given. The task posts its stream info
	 * back as 706.
	 */
	private void startVideo(final String customUrl)
	{
		CancellableTask task;
		if (PrefsStore.getVideoTestMode() > 0)
		{
			if ((settings.getInt("core.st.video.res", 3) == 5)
                    || (settings.getInt("core.st.video.res", 3) == 6))
				task = new VideoInfoTask(handler, "https://www.youtube.com/watch?v=ebK6obHRgSg", settings);
			else
				task = new VideoInfoFetcher(handler, "https://www.youtube.com/watch?v=ebK6obHRgSg", settings);
		}
		else if (customUrl != null)
        {
            task = new VideoInfoTask(handler, customUrl, settings);
        }
		else
        {
            task = new VideoInfoTask(handler, "https://www.youtube.com/watch?v=ebK6obHRgSg", settings);
        }
		new Thread(task).start();
	}

	/**
	 * buildVideoLog reads this, so it must be set before the video phase runs.
	 */
	public final void setVideoResult(STVideoTestResult result)
	{
		this.videoResult = result;
	}
}
