package com.tm.monitoring;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanberio.tracing.TrafficTracer;
import com.lanberio.tracing.ConnectionStateTrace;
import com.lanberio.tracing.DailyTrafficHistory;
import com.lanberio.tracing.UidTrafficCache;
import com.tm.limits.Limits;
import com.tm.util.DeviceUtils;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import java.util.ArrayList;
import com.tm.android.DeviceServices;
import com.tm.monitoring.feedback.FeedbackController;
import com.tm.autotest.AutoTestManager;
import com.tm.config.PermissionChecker;
import com.tm.monitoring.sms.SMSMessage;
import com.tm.tasks.EventManager;
import com.tm.util.IDBSerialization;
import com.tm.util.SerializationQueue;
import com.tm.util.TrafficDatabase;
import com.tm.storage.PrefsStore;
import com.tm.util.ConnectionSettings;
import com.tm.util.HeaderFormatter;
import com.tm.util.HttpRequests;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.lanberio.monitoring.calls.CallStatsTracker;
import com.lanberio.monitoring.calls.CallTracker;
import com.tm.signal.SignalInfo;
import com.tm.wifi.WifiStateMonitor;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import com.tm.config.FeatureFlags;
import com.tm.config.RecordStore;
import com.tm.location.LocationTraffic;
import com.tm.location.SensorMonitor;
import com.tm.roaming.RoamingChecker;
import com.tm.telemetry2.QosTracker;
import com.tm.telemetry2.ServiceStateTracker;
import com.tm.util.ServerHelperResponseListener;
import java.util.Date;
import org.json.JSONObject;

/**
 * The running monitoring: creates, registers and starts each part, drives the periodic work on
 * the main looper and stops it all again.
 */
public final class MonitoringCore {

	private static final String TAG = "RO.Core";

	private final Context context;
	private final RuntimeConfig config;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TrafficDatabase storage = null;
	private FeedbackController feedback = null;
	private TrafficTracer tracer = null;
	private DailyTrafficHistory dailyHistory = null;
	private UidTrafficCache uidCache = null;
	private BroadcastReceiver screenReceiver = null;
	private SignalInfo signalInfo = null;
	private ServiceState serviceState = null;
	private final MonitoringListenerRegistry listenerRegistry = new MonitoringListenerRegistry();
	private final Limits limits = new Limits(listenerRegistry);
	// samples the traffic in total and of the apps with traffic every core.trace.interval ms
	private final Runnable traceTask = new Runnable() {
		@Override
		public void run() {
			// the tracer's flag means "on mobile"
			tracer.updateTraffic(new ArrayList<>(uidCache.getInstalledPackagesByUid().keySet()), System.currentTimeMillis(), DeviceUtils.isMobileNetwork());
			handler.postDelayed(this, config.getInt("core.trace.interval", 60000));
		}
	};
	private boolean running = false;
	private EventManager eventManager = null;
	TimedEventEngine eventEngine = null;
	private SMSMessage smsMessage = null;
	private ContentObserver smsObserver = null;
	private AutoTestManager autoTest = null;
	private CallTracker callTracker = null;
	private CallStatsTracker callStatsTracker = null;
	private PhoneStateListener phoneListener = null;
	// traffic by place, fed by Wi-Fi state and cell changes; environment summary
	private LocationTraffic locationTraffic = null;
	private SensorMonitor sensorMonitor = null;
	private final RoamingChecker roamingChecker = new RoamingChecker();

	private CallStatistics callStatistics = null;
	// time in service per day and the outage report, fed by the service-state changes
	private QosTracker qosTracker = null;
	private ServiceStateTracker serviceStateTracker = null;
	// the report records, kept in the preferences
	private final RecordStore recordStore = new RecordStore();
	// the collector's reply to the core's messages: feature switches and record commands
	private final ServerHelperResponseListener serverReply = new ServerHelperResponseListener() {
		@Override
		public void onJsonReceived(JSONObject reply) {
			FeatureFlags.getInstance().applyConfig(reply);
		}

		@Override
		public void onTimeReceived(long command) {
			recordStore.handleCommand(command);
		}

		@Override
		public void onStringReceived(String error) {
		}

		@Override
		public void onDelayReceived(long taskdef) {
		}

		@Override
		public void onFailure() {
		}
	};
	final RealtimeSession realtimeSession = new RealtimeSession();
	// backs the parts up to the database every core.db.save.interval ms
	private final Runnable saveTask = new Runnable() {
		@Override
		public void run() {
			collectCallCounters();
			saveState();
			handler.postDelayed(this, config.getInt("core.db.save.interval", 900000));
		}
	};
	// uploads the monitoring report every core.report.interval ms
	private final Runnable reportTask = new Runnable() {
		@Override
		public void run() {
			// today's events anew, each time rule gets its time event
			eventManager.refresh();
			StringBuilder sb = new StringBuilder();
			appendTrace(sb);
			ConnectionSettings settings = ConnectionSettings.defaults();
			settings.message = sb.toString();
			settings.listener = serverReply;
			HttpRequests.runInBackground(settings);
			handler.postDelayed(this, config.getInt("core.report.interval", 3600000));
		}
	};

	MonitoringCore(Context context, RuntimeConfig config) {
		this.context = context;
		this.config = config;
	}

	void start() {
		PermissionChecker.init();
		// without a required permission nothing starts; the check keeps their state for the report
		if (!PermissionChecker.checkPermissions(false)) {
			Log.i(TAG, "permissions missing, parts not started");
			return;
		}
		storage = new TrafficDatabase();
		callStatistics = PrefsStore.getRuntimeCounters();
		handler.postDelayed(saveTask, config.getInt("core.db.save.interval", 900000));
		handler.postDelayed(reportTask, config.getInt("core.report.interval", 3600000));
		new DeviceServices.Builder().build(context);
		recordStore.load();
		// traces the traffic in total and per app, from the backup on
		tracer = new TrafficTracer();
		tracer.restoreState(storage);
		dailyHistory = new DailyTrafficHistory(tracer);
		dailyHistory.loadFromDatabase(storage);
		uidCache = new UidTrafficCache(context);
		uidCache.refreshTrafficStats();
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				tracer.setScreenOn(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
			}
		};
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, screenFilter);
		handler.post(traceTask);
		// credits the traffic to home, work, spent out or roaming as Wi-Fi and cells change
		locationTraffic = new LocationTraffic(DeviceServices.getClock(), DeviceServices.getWifiManager(),
				DeviceServices.getTelephonyManager(), tracer);
		locationTraffic.loadFrom(storage);
		context.registerReceiver(locationTraffic.getWifiReceiver(), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		eventManager = new EventManager();
		eventEngine = new TimedEventEngine();
		eventManager.refresh();
		smsMessage = new SMSMessage();
		// counts the new messages whenever the SMS store changes
		smsObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				smsMessage.countSms();
			}
		};
		try {
			context.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
		} catch (Exception e) {
			Monitor.logException(e);
		}
		// arms the alarms of the stored auto-test configuration
		autoTest = new AutoTestManager();
		autoTest.start();
		// follows each call from the phone-state events, with cell, network type and signal
		final TelephonyManager tm = Monitor.getTelephonyManager();
		qosTracker = new QosTracker();
		qosTracker.loadRecords(storage);
		serviceStateTracker = new ServiceStateTracker(WifiStateMonitor.getInstance());
		callTracker = new CallTracker(context, tm, this, WifiStateMonitor.getInstance());
		callStatsTracker = new CallStatsTracker();
		phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String number) {
				callTracker.onCallStateChanged(state, number);
			}

			@Override
			public void onCellLocationChanged(CellLocation location) {
				callTracker.onCellLocationChanged(location, tm.getNetworkOperator(), Monitor.isDataRoamingEnabled());
				serviceStateTracker.onCellLocationChanged(location, tm.getNetworkOperator(), Monitor.isConnected());
				if (locationTraffic != null) {
					locationTraffic.onCellChanged(location);
				}
			}

			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				callTracker.setNetworkType(networkType);
				ConnectionStateTrace.getInstance().record(state);
			}

			@Override
			public void onServiceStateChanged(ServiceState state) {
				qosTracker.onServiceStateChanged(state);
				serviceStateTracker.onServiceStateChanged(state);
				serviceState = state;
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signal) {
				try {
					signalInfo = new SignalInfo(signal, tm.getNetworkType());
					Monitor.getInstance().getListenerRegistry().notifySignalStrengthChanged(signalInfo);
				} catch (Exception e) {
					Monitor.logException(e);
				}
			}
		};
		try {
			tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_SERVICE_STATE);
		} catch (Exception e) {
			Monitor.logException(e);
		}
		sensorMonitor = new SensorMonitor(context);
		running = true;
		Log.i(TAG, "parts started");
	}

	void stop() {
		running = false;
		if (autoTest != null) {
			autoTest.stop();
		}
		handler.removeCallbacksAndMessages(null);
		if (locationTraffic != null) {
			context.unregisterReceiver(locationTraffic.getWifiReceiver());
		}
		if (phoneListener != null) {
			Monitor.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			callTracker.flushCalls();
			collectCallCounters();
		}
		if (screenReceiver != null) {
			context.unregisterReceiver(screenReceiver);
			ConnectionStateTrace.getInstance().save();
			saveState(true);
		}
		PrefsStore.saveCounters(null, callStatistics);
		if (smsObserver != null) {
			context.getContentResolver().unregisterContentObserver(smsObserver);
		}
		if (eventEngine != null) {
			eventEngine.cancelQueuedEvents();
			context.unregisterReceiver(eventEngine);
		}
		Log.i(TAG, "parts stopped");
	}

	public LocationTraffic getLocationTraffic() {
		return locationTraffic;
	}

	public SensorMonitor getSensorMonitor() {
		return sensorMonitor;
	}

	public RoamingChecker getRoamingChecker() {
		return roamingChecker;
	}

	public boolean isRunning() {
		return running;
	}

	public Context getContext() {
		return context;
	}

	public RuntimeConfig getConfig() {
		return config;
	}

	public Handler getHandler() {
		return handler;
	}

	public TrafficDatabase getStorage() {
		return storage;
	}

	public synchronized FeedbackController getFeedbackController() {
		if (feedback == null) {
			feedback = new FeedbackController();
		}
		return feedback;
	}

	public RecordStore getRecordStore() {
		return recordStore;
	}

	public CallTracker getCallMonitor() {
		return callTracker;
	}

	public TrafficTracer getTrace() {
		return tracer;
	}

	/** The last signal strength sample, null before the first. */
	public SignalInfo getSignalInfo() {
		return signalInfo;
	}

	public ServiceState getServiceState() {
		return serviceState;
	}

	public DailyTrafficHistory getDailyHistory() {
		return dailyHistory;
	}

	public Limits getLimits() {
		return limits;
	}

	/** The traffic counters changed (a sample, a reset, a restore): tells the counter listeners. */
	public void onCountersChanged() {
		listenerRegistry.notifyCounterListeners();
	}

	public CallStatistics getCallStatistics() {
		return callStatistics;
	}

	/** The report header: app version, time and the device's random id. */
	public void appendHeader(StringBuilder sb) {
		sb.append(HeaderFormatter.getFormattedHeader(true, new Date()));
		sb.append("rid{").append(PrefsStore.getRandomId1()).append("}");
	}

	/** The monitoring report: the header and the blocks of the running parts. */
	public void appendTrace(StringBuilder sb) {
		appendHeader(sb);
		if (callStatistics != null) {
			callStatistics.appendStats(sb, System.currentTimeMillis(), SystemClock.elapsedRealtime());
		}
		if (tracer != null) {
			tracer.dumpState(sb);
		}
		ConnectionStateTrace.getInstance().appendTo(sb);
		if (eventManager != null) {
			eventManager.appendRunTasks(sb);
		}
		if (qosTracker != null) {
			qosTracker.writeDailyReport(sb);
			sb.append(qosTracker.buildConnectReport());
		}
		PermissionChecker.appendPermissionState(sb);
		recordStore.appendTo(sb);
	}

	/** Sends "type{text}" behind the header; queued in TxMessages while it cannot be sent. */
	void sendMessage(String type, String text) {
		StringBuilder sb = new StringBuilder();
		appendHeader(sb);
		sb.append(type).append('{').append(text).append('}');
		ConnectionSettings settings = ConnectionSettings.defaults();
		settings.message = sb.toString();
		settings.listener = serverReply;
		HttpRequests.runInBackground(settings);
	}

	public AutoTestManager getAutoTest() {
		return autoTest;
	}

	/** The periodic report runs while the core runs. */
	public boolean isReportingEnabled() {
		return running;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public CdrRecord[] getRecords() {
		return storage != null ? storage.loadCdrGroupOne() : new CdrRecord[0];
	}

	public void recordCdr(CdrRecord cdr) {
		if (storage != null) {
			storage.upsertCdr(cdr);
		}
	}

	/**
	 * Backs the parts up to the database on the background worker.
	 */
	public void saveState() {
		saveState(false);
	}

	/** The calls finished since the last save become daily counters (CdrStatistics). */
	private void collectCallCounters() {
		try {
			if (callStatsTracker != null) {
				callStatsTracker.collectCounters();
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	/**
	 * @param now true to save on the calling thread, as at stop, when the core is gone afterwards
	 */
	private void saveState(boolean now) {
		if (storage == null || tracer == null) {
			return;
		}
		SerializationQueue queue = new SerializationQueue(storage, tracer);
		for (IDBSerialization part : new IDBSerialization[] { tracer, dailyHistory, locationTraffic, qosTracker }) {
			queue.enqueue(part);
		}
		if (now) {
			queue.run();
		} else {
			queue.flushOrStart();
		}
	}
}
