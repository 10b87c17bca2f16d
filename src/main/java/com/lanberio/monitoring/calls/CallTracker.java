/*
 * Follows phone call state transitions and builds one CallRecord3 per call from pre-call, in-call
 * and post-call segments. When a call goes idle, the record is parked as a ticket keyed by the
 * elapsedRealtime of that moment, and currentCall is replaced. Signal, cell and network-type
 * callbacks feed samples into the current call's active segment and into tickets still in
 * post-call, then run checkCallTickets, as do handler messages 1 s and 60 s after each call end.
 * Once a ticket is at least 1 s old, it is matched to the call log, given a RIL dump and timeline,
 * reported, and queued for getCalls. At 60 s its post-call segment is closed and sent, and the
 * ticket is removed.
 */
package com.lanberio.monitoring.calls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.config.ConfigProvider;
import com.tm.android.DeviceServices;
import com.tm.android.ITrafficStats;
import com.tm.autotest.AutoTestEvent;
import com.tm.autotest.AutoTestManager;
import com.tm.autotest.CallController;
import com.tm.autotest.TaskTicket;
import com.tm.config.FeatureFlags;
import com.tm.config.PermissionChecker;
import com.tm.location.LocationTraffic;
import com.tm.monitoring.EventMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.TMMessage;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.signal.SignalInfo;
import com.tm.storage.PrefsStore;
import com.tm.telemetry2.CircularEventLog;
import com.tm.telemetry2.CircularSignalLog;
import com.tm.util.DeviceReport;
import com.tm.util.PayloadCodec;
import com.tm.util.TimeUtils;
import com.tm.wifi.WifiStateMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class CallTracker
        implements Handler.Callback, TMMessage, ROSignalStrengthEvaluatedChangedListener {
    /**
     * These three values equal the TelephonyManager call state constants and also give the
     * ordinals of the CallState enum used in logCallStateChange.
     */
    private final int CALL_STATE_IDLE = 0;
    private final int CALL_STATE_RINGING = 1;
    private final int CALL_STATE_OFFHOOK = 2;
    private final String TIMESTAMP_KEY = "TimeStampCallEnd";
    private final String RESEND_KEY = "NumberOfResend";
    private final ITrafficStats trafficStats = DeviceServices.getTrafficStats();
    private final String version;
    private final WifiStateMonitor wifiMonitor;
    /**
     * Held by checkCallTickets for its whole scan of callTickets.
     */
    private Object callLock = new Object();
    /**
     * Guards the signal fields while a new sample is stored and copied into the in-call stats.
     */
    private Object signalLock = new Object();
    /**
     * Guards the replacement of cellInfo in onCellLocationChanged.
     */
    private Object locationLock = new Object();
    private TelephonyManager telephonyManager;
    private MonitoringCore monitor;
    private Handler handler;
    /**
     * Set to 2 when ConfigProvider is available, otherwise 0, and set to 1 by handler message 5;
     * each change is passed to RilLogTrace, and the value is also used when ticket records are
     * written.
     */
    private int rilLogMode;
    private CallCellSnapshot cellInfo;
    private int dataNetworkType;
    private int callState;
    /**
     * The call being built; after each transition to idle it is stored as a ticket and replaced by
     * a fresh record.
     */
    private CallRecord3 currentCall = new CallRecord3();
    /**
     * Keys are elapsedRealtime milliseconds of each call's end, so iteration visits tickets from
     * the oldest call end onward.
     */
    private TreeMap<Long, CallRecord3> callTickets = new TreeMap<>();
    private SignalInfo signalStrength = null;
    private long signalTimestamp = 0;
    private int signalValue = 0;
    /**
     * These three fields are restored from PrefsStore in the constructor, so the timespan to the
     * previous call survives a restart.
     */
    private String lastMsisdn = null;
    private long lastCallEnd = -1;
    private int lastCallDuration = 0;
    private CallEventReceiver postCallTimer = null;
    /**
     * Finished calls waiting for getCalls; all access goes through synchronized blocks on this
     * list.
     */
    private final List<FinishedCall> calls = new ArrayList<>();

    public CallTracker(Context context, TelephonyManager telMgr, MonitoringCore monitor,
                       WifiStateMonitor wifiMonitor) {
        CallLogTrace.getInstance();
        // Handler(Callback) binds to the looper of the constructing thread, so the delayed
        // messages below reach handleMessage on that thread.
        handler = new Handler(this);
        callState = CALL_STATE_IDLE;

        telephonyManager = telMgr;
        this.monitor = monitor;
        this.wifiMonitor = wifiMonitor;
        // Relies on currentCall already being created by its field initializer, since
        // createCellInfo calls toWallTime on it.
        cellInfo = createCellInfo();

        lastCallEnd = PrefsStore.getLastNrHashTimestamp();
        StringBuilder sb = new StringBuilder();
        sb.append("Last Call ended : ").append(TimeUtils.formatTime(lastCallEnd));
        lastMsisdn = PrefsStore.getLastNrHash();
        sb = new StringBuilder();
        sb.append("Last MSISDN restored from LocalPreferences: ");
        sb.append(lastMsisdn == null ? "NULL" : lastMsisdn);
        lastCallDuration = PrefsStore.getDurationLastCall();
        sb = new StringBuilder();
        sb.append("Last Call duration: ").append(lastCallDuration);

        this.version = "v{11}";
        // Without ConfigProvider, message 2 is scheduled for 10 s later to start reading the RIL
        // log.
        if (ConfigProvider.isAvailable(Monitor.getContext())) {
            rilLogMode = 2;
        } else {
            rilLogMode = 0;
            // schedule a RIL log read
            handler.sendEmptyMessageDelayed(2, 10000L);
        }
        RilLogTrace.getInstance().setMode(rilLogMode);
        postCallTimer = new CallEventReceiver(context);
        // Registration is what makes the signal and other listener callbacks arrive.
        Monitor.getInstance().getListenerRegistry().register(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Messages 0 and 1 are sent 60 s and 1 s after a call ends; both just rescan, and the
            // age checks inside checkCallTickets decide what gets done.
            switch (msg.what) {
                case 0:
                    checkCallTickets();
                    break;
                case 1:
                    checkCallTickets();
                    break;
                case 2:
                    // The RIL log reader is started only when log permission is held; otherwise
                    // the message does nothing.
                    if (PermissionChecker.hasLogsPermission())
                        new RilLogReaderTask(this.handler).execute();
                    break;
                case 5:
                    // switch the RIL log mode
                    this.rilLogMode = 1;
                    RilLogTrace.getInstance().setMode(this.rilLogMode);
                    break;
            }
        } catch (Exception e) {
            // Exceptions are only logged, so one failing message does not stop later ones.
            Monitor.logException(e);
        }
        // Returning false passes the message on to Handler.handleMessage.
        return false;
    }

    // Check call objects and writes CallRecord3
    public void checkCallTickets() {
        if (callTickets == null)
            return;

        synchronized (callLock) {
            List<Long> removeCallTicketTimestamps = new ArrayList<>();
            // Uses the same monotonic clock as the ticket keys, so wall-clock changes do not
            // affect the age.
            long currentTime = SystemClock.elapsedRealtime();

            for (Long key : callTickets.keySet()) {

                if (key == null) {
                    continue;
                }

                // Example: a key of 5000 and a current time of 6200 give 1200 ms, which is old
                // enough for the first stage below.
                long keyTime = Math.abs(currentTime - key.longValue());

                if (keyTime >= 1000) {
                    CallRecord3 callRecord = callTickets.get(key);
                    if (callRecord == null)
                        continue;
                    // Only process call records whose session and timeline are not yet set
                    if ((callRecord.getSession() == null) && (callRecord.getTimeline() == null)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("CallLog and RilLog duration: ").append(keyTime / 1000).append(" s");
                        long startTs = callRecord.getStartTimeMillis();
                        // Only operate on fully filled call records
                        if (startTs == -1)
                            continue;
                        // Convert the elapsed time to wall clock time
                        long stopTs = callRecord.toWallTime(key);
                        // Read call log for this time period
                        CallLogTrace.getInstance().loadCallLog(true);
                        CallLogEntry session = CallLogTrace.getInstance().findMatchingEntry(startTs);
                        // Set the call end time based on call log
                        if (session != null)
                            session.setEndTime(stopTs);
                        callRecord.setSession(session);
                        // Handed on to CallStatsTracker through getCalls.
                        LocationTraffic place = Monitor.getInstance() != null ? Monitor.getInstance().getLocationTraffic() : null;
                        synchronized (calls) {
                            // A pre-call segment exists only for calls that rang first, so these
                            // calls are tagged RINGING and all others OFFHOOK.
                            calls.add(new FinishedCall(session, place != null ? place.getPlace() : LocationTraffic.LocationType.SPENT_OUT,
                                    startTs, callRecord.getPreCall() != null ? CALL_STATE_RINGING : CALL_STATE_OFFHOOK));
                        }
                        // Read RIL log
                        String rilDump = RilLogTrace.getInstance().readRilLog();
                        if (rilDump != null)
                            callRecord.setDebugDump(Base64.encodeToString(rilDump.getBytes(), Base64.NO_WRAP));
                        // Set the event log for this call
                        CallEventLog timeline = RilLogTrace.getInstance().getEntriesBetween(startTs, stopTs);
                        callRecord.setTimeline(timeline);
                        // The timespan is computed against the previous call's number and end time
                        // before both fields are overwritten.
                        callRecord.updateTimespanForMsisdn(this.lastMsisdn, this.lastCallEnd);
                        this.lastMsisdn = callRecord.getMsisdn();
                        this.lastCallEnd = callRecord.getCallEndTime();
                        // The duration of the previous call is read here, before it is replaced
                        // with this call's duration further down.
                        int lastDuration = this.lastCallDuration;
                        int nextTimeSpan = callRecord.getTimespanSeconds();
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append("Call duration previous call: ").append(lastDuration);
                        sb1.append(" Timespan to previous call: ").append(nextTimeSpan);
                        // The redial event is posted only when the timespan is not -1.
                        if (nextTimeSpan != -1) {
                            Bundle extras = new Bundle();
                            extras.putInt("CALL_DUR", lastDuration);
                            extras.putInt("CALL_TIMESPAN", nextTimeSpan);
                            EventMessage eventMsg = new EventMessage(EventMessage.EventType.REDIALING_EVENT, extras);
                            Monitor.getInstance().postEvent(eventMsg);
                        }
                        this.lastCallDuration = callRecord.getSessionDuration();
                        // Persisted so the constructor can restore it with getDurationLastCall
                        // after a restart.
                        PrefsStore.setDurationLastCall(this.lastCallDuration);
                        sb1 = new StringBuilder();
                        sb1.append("mLastMSISDN = ").append(this.lastMsisdn);
                        sb1 = new StringBuilder();
                        sb1.append("mTsLastCall = ").append(this.lastCallEnd);
                        CallLogTrace.getInstance().logSummary();
                        RilLogTrace.getInstance().logState();

                        MonitoringCore monitor = Monitor.getCore();
                        if (monitor != null) {
                            if (monitor.getAutoTest() != null) {
                                Long connectedTime = timeline.getEarliestCellTime();
                                Long alertingTime = timeline.getEarliestRatTime();
                                AutoTestManager atm = monitor.getAutoTest();
                                TaskTicket ticket = CallController.getCurrentTicket();
                                // Each auto-test event is logged only when its timestamp is not
                                // -1.
                                if (connectedTime != -1) {
                                    AutoTestEvent atEvent1 = new AutoTestEvent(AutoTestEvent.EventType.CALL_RIL_CONNECT,
                                            connectedTime.longValue(), ticket);
                                    atm.logEvent(atEvent1);
                                }
                                if (alertingTime != -1) {
                                    AutoTestEvent atEvent2 = new AutoTestEvent(AutoTestEvent.EventType.CALL_RIL_ALERT,
                                            alertingTime.longValue(), ticket);
                                    atm.logEvent(atEvent2);
                                }
                            }
                        }

                        // Create call record message

                        if (FeatureFlags.getCalls()) {
                            StringBuilder logSb = new StringBuilder();
                            // The RIL log state is written ahead of the call record in the same
                            // CaTv2 message.
                            RilLogTrace.getInstance().appendLogState(logSb, stopTs);
                            callRecord.appendRecord(logSb);
                            Monitor.getInstance().sendMessage("CaTv2", logSb.toString());
                        }
                    }

                    // Example: a key of 5000 and a current time of 65000 give 60000 ms. When the
                    // first stage has not run yet, both stages can run on the same pass.
                    if (keyTime >= 60000) {
                        StringBuilder sb2;
                        // Stops the receiver that startCallRecord registers for each segment.
                        postCallTimer.unregister();
                        sb2 = new StringBuilder();
                        sb2.append("Postcall duration: ").append(keyTime / 1000).append(" s");
                        callRecord = callTickets.get(key);
                        if (callRecord != null) {
                            sb2 = new StringBuilder();
                            sb2.append("Save this call ticket with postcall start timestamp: ");
                            sb2.append(TimeUtils.formatTime(callRecord.toWallTime(key)));
                            // The post-call segment ends now, converted to wall-clock time.
                            long callEndTime = callRecord.toWallTime(SystemClock.elapsedRealtime());
                            callRecord.getPostCall().setEndTime(callEndTime);
                            callRecord.getPostCall().setRxBytesEnd(this.trafficStats.getRxBytes());
                            callRecord.getPostCall().setTxBytesEnd(this.trafficStats.getTxBytes());
                            callRecord.getPostCall().setEndSignal(buildStatusString("SIe"));
                            callRecord.getPostCall().setWifiEnd(this.wifiMonitor.buildWifiReport());
                            callRecord.getPostCall().setEndNetworkType(this.dataNetworkType);
                            // 3: post call segment completed
                            callRecord.setCallType(3);
                            logCallRecord(callRecord);
                            // Keys are collected and removed after the loop, because removing from
                            // the TreeMap while iterating its keySet would fail.
                            removeCallTicketTimestamps.add(key);
                        }
                    }
                }
            }

            for (Long key : removeCallTicketTimestamps) {
                if (callTickets.containsKey(key)) {
                    new StringBuilder().append("Remove call ticket timestamp: ").append(TimeUtils.formatTime(key));
                    callTickets.remove(key);
                }
            }
        }
    }

    public void onCallStateChanged(int state, String number) {
        try {
            // A type of -1 means the current call has no segment yet. Only in that case is a fresh
            // record created and the number replaced by its hash.
            if (this.currentCall.getCallType() == -1) {
                // -1: no segment (Precall, InCall or PostCall) of the current call initialized yet
                this.currentCall = new CallRecord3();
                if (number != null && number.length() > 0) {
                    // Replace the number by a hash of its last 6 digits
                    int chopIndex = Math.max(0, number.length() - 6);
                    String finalPart = number.substring(chopIndex);
                    long numberId = PayloadCodec.hashToLong(finalPart);
                    number = Long.toHexString(numberId);
                }
            }
            long currentWallTime = System.currentTimeMillis();
            // Idle to off-hook is an outgoing call; ringing to off-hook is an answered incoming
            // call.
            if ((this.callState == CALL_STATE_IDLE && state == CALL_STATE_OFFHOOK) || (this.callState == CALL_STATE_RINGING && state == CALL_STATE_OFFHOOK)) {
                logCallStateChange(state);
                if (this.callState == CALL_STATE_IDLE) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Callstate: outgoing call Number: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                    // Only outgoing calls stamp the post-call segments of earlier tickets here;
                    // incoming calls do it in the ringing branch.
                    updateCallStartTimes();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Callstate: incoming call accepted: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                }
                this.callState = state;
                // An in-call segment is created only once per call, so a repeated off-hook keeps
                // the existing one.
                if (this.currentCall.getInCall() == null) {
                    startCallRecord(1, number);
                }
            } else if (this.callState == CALL_STATE_IDLE && state == CALL_STATE_RINGING) {
                StringBuilder sb = new StringBuilder();
                sb.append("Callstate: incoming call Number: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                this.callState = state;
                if (this.currentCall.getPreCall() == null) {
                    startCallRecord(0, number);
                }
                updateCallStartTimes();
            } else if (this.callState == CALL_STATE_OFFHOOK && state == CALL_STATE_RINGING) {
                StringBuilder sb = new StringBuilder();
                sb.append("Callstate: incoming call -> conference: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                this.callState = state;
                long callEndTime = this.currentCall.toWallTime(SystemClock.elapsedRealtime());
                if (this.currentCall.getCallType() == 1) {
                    this.currentCall.getInCall().addConnectedTime(new Long(callEndTime));
                }
                updateCallStartTimes();
            } else if ((this.callState == CALL_STATE_OFFHOOK && state == CALL_STATE_IDLE) || (this.callState == CALL_STATE_RINGING && state == CALL_STATE_IDLE)) {
                logCallStateChange(state);
                if (this.callState == CALL_STATE_OFFHOOK) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Callstate: call ended Number: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                } else if (this.callState == CALL_STATE_RINGING) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Callstate: incoming call missed Number: ").append(number).append(" DateTime: ").append(TimeUtils.formatTime(currentWallTime));
                }
                this.callState = state;
                if (this.currentCall.getPostCall() == null) {
                    startCallRecord(2, number);
                }

                long uptimeMillis = SystemClock.elapsedRealtime();
                // A second call ending in the same millisecond would replace the first ticket
                // under this key.
                callTickets.put(Long.valueOf(uptimeMillis), this.currentCall);
                // Sent right away with call type 2, before the 1 s and 60 s passes add the log and
                // post-call data.
                logCallRecord(this.currentCall);

                this.handler.sendEmptyMessageDelayed(1, 1000L);

                // Replaced after the ticket is stored, so later callbacks build a new call while
                // the ticket keeps receiving post-call samples.
                this.currentCall = new CallRecord3();
                this.handler.sendEmptyMessageDelayed(0, 60000L);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Adds the current wall-clock time as a connection time to every ticket still in post-call
     * (type 2), marking that a new call started during it.
     */
    private void updateCallStartTimes() {
        for (Long key : callTickets.keySet()) {
            CallRecord3 callRecord = callTickets.get(key);
            if ((callRecord != null)
                    && (callRecord.getCallType() == 2)
            ) {
                long callEndTime = callRecord.toWallTime(SystemClock.elapsedRealtime());
                if (callRecord.getPostCall() != null)
                    callRecord.getPostCall().addConnectedTime(new Long(callEndTime));
            }
        }
    }

    /**
     * dataNetworkType becomes the start network type of new segments and the end network type of
     * closed post-call segments. Every ticket still in post-call also gets a timestamped sample.
     */
    public void setNetworkType(int networkType) {
        try {
            this.dataNetworkType = networkType;
            for (Long key : callTickets.keySet()) {
                CallRecord3 callRecord = callTickets.get(key);
                // Only tickets with type 2 receive samples; closed tickets of type 3 are left
                // unchanged.
                if (callRecord.getCallType() == 2) {
                    long callEndTime = callRecord.toWallTime(SystemClock.elapsedRealtime());
                    CircularEventLog callStats = callRecord.getPostCall().getStats();
                    callStats.add(callEndTime, networkType);
                }
            }
            // Rescanning on each change lets tickets be processed between handler messages as
            // well.
            checkCallTickets();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo signalStrength) {
        try {

            synchronized (this.signalLock) {
                this.signalStrength = signalStrength;
                // The timestamp is derived from currentCall's clock conversion even when no call
                // is active.
                this.signalTimestamp = currentCall.toWallTime(SystemClock.elapsedRealtime());
                this.signalValue = signalStrength.getDbm();
                // Signal samples are recorded only while the current call is in its in-call
                // segment.
                if (this.currentCall.getCallType() == 1) {
                    CircularSignalLog callStats = this.currentCall.getInCall().getStats();
                    callStats.add(signalTimestamp, this.signalStrength, this.signalValue);
                }
            }
            checkCallTickets();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    public void onCellLocationChanged(CellLocation cellLocation, String operator, boolean dataRoamingEnabled) {
        try {
            // This is the radio network type from TelephonyManager, separate from the field
            // rilLogMode, which holds the RIL log mode.
            int networkType;
            // The network type is read and the shared snapshot replaced under locationLock.
            synchronized (this.locationLock) {
                long cellLocTime = currentCall.toWallTime(SystemClock.elapsedRealtime());

                networkType = getNetworkType();
                cellInfo = new CallCellSnapshot(cellLocTime, operator, dataRoamingEnabled, cellLocation, networkType, signalStrength, signalValue);
            }

            if (currentCall.getCallType() != -1) // -1 no segment (Precall, InCall or PostCall) of a call has been initialized
            {
                // The same snapshot object goes to whichever of the pre-call or in-call segments
                // is active.
                if (currentCall.getCallType() == 0)
                    currentCall.getPreCall().addCellInfo(cellInfo);
                if (currentCall.getCallType() == 1)
                    currentCall.getInCall().addCellInfo(cellInfo);
            }

            for (Long key : callTickets.keySet()) {
                CallRecord3 callRecord = callTickets.get(key);
                if (callRecord.getCallType() == 2) {
                    long cellLocTime = callRecord.toWallTime(SystemClock.elapsedRealtime());
                    // Each post-call ticket gets its own snapshot, with a timestamp from its own
                    // conversion.
                    CallCellSnapshot postCallCellInfo = new CallCellSnapshot(cellLocTime, operator, dataRoamingEnabled, cellLocation, networkType, signalStrength, signalValue);
                    callRecord.getPostCall().addCellInfo(postCallCellInfo);
                }
            }

            checkCallTickets();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    private int getNetworkType() {
        // 0 equals TelephonyManager's unknown network type and is returned when no
        // TelephonyManager is set.
        int networkType = 0;
        if (telephonyManager != null)
            networkType = telephonyManager.getNetworkType();
        return networkType;
    }

    public void flushCalls() {
        try {
            // Marking segments finished makes their start half write MRAB{1}. The current call's
            // active segment and the post-call segment of every pending ticket are marked, and
            // then tickets are rescanned.
            if (currentCall != null) {
                if (currentCall.getCallType() == 0)
                    if (currentCall.getPreCall() != null)
                        currentCall.getPreCall().markFinished();
                if (currentCall.getCallType() == 1)
                    if (currentCall.getInCall() != null)
                        currentCall.getInCall().markFinished();
            }
            if (callTickets != null) {
                for (Long key : callTickets.keySet()) {
                    CallRecord3 callRecord = callTickets.get(key);
                    if (callRecord.getCallType() == 2)
                        if (callRecord.getPostCall() != null)
                            callRecord.getPostCall().markFinished();
                }
            }
            checkCallTickets();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    // callType: 0 precall, 1 in call, 2 post call
    private void startCallRecord(int callType, String number) {
        // Registered for every new segment; unregistered when the 60 s stage closes a post-call
        // segment.
        postCallTimer.register();
        // A fresh snapshot for the new segment; it is null when there is no operator, and the
        // segment then starts without a cell entry.
        cellInfo = createCellInfo();
        long rxBytesStart = 0L;
        long txBytesStart = 0L;
        // Counters stay 0 when traffic statistics are unavailable.
        if (trafficStats != null) {
            rxBytesStart = trafficStats.getRxBytes();
            txBytesStart = trafficStats.getTxBytes();
        }
        // This is null until a signal has been seen; CallRecord then writes no signal text.
        String startSignal = buildStatusString("SIs");
        StringBuilder wifiStart = wifiMonitor.buildWifiReport();
        int wifiState = wifiMonitor.getWifiEnabledState();

        switch (callType) {
            case 0:
                CallTicket preCall = new CallTicket(rxBytesStart, txBytesStart, cellInfo, number, this.dataNetworkType, startSignal, wifiStart, wifiState);
                this.currentCall.setPreCall(preCall);
                break;
            case 1:
                InCallSegment call = new InCallSegment(rxBytesStart, txBytesStart, cellInfo, this.dataNetworkType, startSignal, wifiStart, wifiState);
                this.currentCall.setInCall(call);
                // Seeds the in-call stats with the last known signal. Before any signal has
                // arrived this is timestamp 0 with a null strength.
                this.currentCall.getInCall().getStats().add(this.signalTimestamp, this.signalStrength, this.signalValue);
                break;
            case 2:
                PostCallSegment postCall = new PostCallSegment(rxBytesStart, txBytesStart, cellInfo, this.dataNetworkType, startSignal, wifiStart, wifiState);
                this.currentCall.setPostCall(postCall);
                break;
        }
        // Set last; this type decides which segment later callbacks update.
        this.currentCall.setCallType(callType);
    }

    /**
     * Also overwrites the cellInfo field as a side effect. Returns null when there is no
     * TelephonyManager or the operator is null.
     */
    private CallCellSnapshot createCellInfo() {
        String operator = null;
        CellLocation cellLocation = null;
        boolean dataRoamingEnabled = Monitor.isDataRoamingEnabled();
        if (telephonyManager != null) {
            operator = telephonyManager.getNetworkOperator();
        }
        long cellLocTime = currentCall.toWallTime(SystemClock.elapsedRealtime());
        if ((telephonyManager == null) || (operator == null))
            return null;
        int networkType = getNetworkType();
        cellLocation = telephonyManager.getCellLocation();
        cellInfo = new CallCellSnapshot(cellLocTime, operator, dataRoamingEnabled, cellLocation, networkType, signalStrength, signalValue);
        return cellInfo;
    }

    /**
     * The tag is "SIs" for segment starts and "SIe" for post-call ends; the result is null when no
     * signal is known yet.
     */
    private String buildStatusString(String tag) {
        if (signalStrength != null) {
            StringBuilder signalStatus = new StringBuilder();
            DeviceReport.appendSignalDetail(signalStatus, tag, signalStrength, signalTimestamp, signalValue);
            return signalStatus.toString();
        }
        return null;
    }

    private void logCallRecord(CallRecord3 callRecord) {
        if (FeatureFlags.getCalls()) {
            StringBuilder logSb = new StringBuilder();
            // rilLogMode is passed so the ticket record reflects the current RIL log mode.
            callRecord.appendTicketRecord(logSb, rilLogMode);
            Monitor.getInstance().sendMessage("CaTv2", logSb.toString());
        }
    }

    /**
     * The calls finished since the last request; each call is handed on once.
     */
    public FinishedCall[] getCalls() {
        synchronized (calls) {
            // The copy and the clear happen under one lock, so a call added by checkCallTickets is
            // returned exactly once.
            FinishedCall[] result = calls.toArray(new FinishedCall[0]);
            calls.clear();
            return result;
        }
    }

    public static CallLogTrace getCallDataStore() {
        return CallLogTrace.getInstance();
    }

    public static RilLogTrace getSignalStore() {
        return RilLogTrace.getInstance();
    }

    @Override
    public String getMessageType() {
        // Matches the type used for every sendMessage call in this class.
        return "CaTv2";
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public CallBack getCallBack() {
        return null;
    }

    /**
     * Drops pending tickets without sending their post-call records or queuing them for getCalls.
     */
    public void clearCallTickets() {
        if (callTickets != null)
            callTickets.clear();
    }

    /**
     * The ordinal order matches the int constants, so a state value indexes its name directly.
     */
    enum CallState {
        CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK
    }

    private static void logCallStateChange(int state) {
        // A state outside 0 to 2 would throw here; the callers pass only 0 or 2.
        CallState callState = CallState.values()[state];
        MonitoringCore monitor = Monitor.getCore();
        if (monitor != null) {
            // The state change is logged only when auto-testing is active.
            if (monitor.getAutoTest() != null) {
                TaskTicket ticket = CallController.getCurrentTicket();
                AutoTestEvent atEvent = new AutoTestEvent(AutoTestEvent.EventType.CALL_STATE_CHANGED,
                        System.currentTimeMillis(), callState.toString(), ticket);
                monitor.getAutoTest().logEvent(atEvent);
            }
        }
    }
}
