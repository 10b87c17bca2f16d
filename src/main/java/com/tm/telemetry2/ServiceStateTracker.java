package com.tm.telemetry2;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMMessage;
import com.tm.util.CellInfo;
import com.tm.util.DateUtil;
import com.tm.wifi.WifiStateMonitor;

/**
 * Turns SIM service-state transitions into "FSL", "LNS" and "FS" entries buffered in pendingLog.
 * The buffer is sent as one "Ser" message only when an outage longer than two minutes ends.
 */
public final class ServiceStateTracker implements Handler.Callback, TMMessage{

	private WifiStateMonitor wifiMonitor;
	private Handler handler;
	private TelephonyManager telephonyManager;
	private int lastServiceState;
	private final StringBuilder pendingLog;
	private final CellInfo	cell;

	private long stateChangeTime;
	private long lastCellChangeTime;

	private String networkOperator;
	private boolean connected;

	/**
	 * Creates a new {Link ServiceStateTracker}.
	 * 
	 * @param wifiMonitor
	 */
	public ServiceStateTracker(WifiStateMonitor wifiMonitor) {
		this.wifiMonitor = wifiMonitor;
		telephonyManager = Monitor.getTelephonyManager();
		handler = new Handler(this);
		pendingLog = new StringBuilder(1000);
		cell = new CellInfo();
	}

	/**
	 * Appends a finished entry at once, as type{dt{time}c{core}wifi}; the last brace closes the
	 * type block.
	 */
	private void appendEntry(StringBuilder report, String type) {
		// Add timestamp
		report.append(type).append("{");
		report.append("dt{");
		report.append(DateUtil.formatTimestamp(System.currentTimeMillis()));
		report.append("}");

		// Add core entry
		report.append("c{");
		appendCoreFields(report);
		report.append("}");

		// Add WIFI part
		StringBuilder wifi = wifiMonitor.buildWifiReport();
		if (wifi != null)
			report.append(wifi);

		report.append("}");
	}

	/**
	 * Builds the entry without its core part and posts it with a 10 s delay. handleMessage then
	 * adds the core fields and the closing brace, so the cell data is read ten seconds after the
	 * event. tmsend becomes arg1 = 1, which flushes the log after appending.
	 */
	private void scheduleReport(String type, boolean tmsend) {
		StringBuilder value = new StringBuilder();
		value.append(type).append("{");
		value.append("dt{");
		value.append(DateUtil.formatTimestamp(System.currentTimeMillis()));
		value.append("}");

		StringBuilder wifi = wifiMonitor.buildWifiReport();
		if (wifi != null)
			value.append(wifi);

		Message msg = Message.obtain(handler, 1, tmsend ? 1 : 0, 0, value);
		handler.sendMessageDelayed(msg, 10000);
	}

	public final void onServiceStateChanged(ServiceState state) {
		try {
			// Without a ready SIM the last state becomes -1. The first event after the SIM returns
			// then matches no transition and only records the state.
			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
				// Ignore event for non-existing sim card
				lastServiceState = -1;
				return;
			}

			// From IN to OUT_OF_SERVICE
			if (state.getState() == ServiceState.STATE_OUT_OF_SERVICE
					&& lastServiceState == ServiceState.STATE_IN_SERVICE) {
				// Marks the start of the outage. The EMERGENCY_ONLY to OUT_OF_SERVICE branch
				// leaves it unchanged, so the outage is timed from leaving IN_SERVICE.
				stateChangeTime = SystemClock.elapsedRealtime();
				appendEntry(pendingLog, "FSL");
			}
			// From OUT_OF_SERVICE to EMERGENCY_ONLY
			else if (state.getState() == ServiceState.STATE_EMERGENCY_ONLY
					&& lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
				scheduleReport("LNS", false);
			}
			else if (state.getState() == ServiceState.STATE_OUT_OF_SERVICE
					&& lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {// from EMERGENCY_ONLY to OUT_OF_SERVICE
				appendEntry(pendingLog, "FSL");
			}
			// From IN to EMERGENCY_ONLY
			else if (state.getState() == ServiceState.STATE_EMERGENCY_ONLY
					&& lastServiceState == ServiceState.STATE_IN_SERVICE) {
				appendEntry(pendingLog, "LNS");
				stateChangeTime = SystemClock.elapsedRealtime();
			}
			// Back to IN
			else if (state.getState() == ServiceState.STATE_IN_SERVICE
					&& (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE || lastServiceState == ServiceState.STATE_EMERGENCY_ONLY)) {
				// Outages of 120000 ms (two minutes) or less are discarded together with every
				// entry buffered or still deferred since. Longer ones schedule a final "FS" entry
				// that sends the whole log.
				long diff = SystemClock.elapsedRealtime() - stateChangeTime;
				if (diff > 120000) {
					scheduleReport("FS", true);
				} else {
					handler.removeMessages(1);
					pendingLog.delete(0, pendingLog.length());
				}
			}
			// Updated only after the checks above, because they compare against the previous
			// state.
			lastServiceState = state.getState();
		}
		catch (Exception e) {
			Monitor.logException(e);
		}
	}

	public final void onCellLocationChanged(CellLocation location, String operator, boolean isConnected) {
		try {
			// A location with no positive identifier is ignored, so the previous cell, operator
			// and timestamp stay in place.
			if(location != null && location instanceof GsmCellLocation){
				GsmCellLocation celllocation = (GsmCellLocation) location;
				if (celllocation.getCid() > 0 || celllocation.getLac() > 0) {
					cell.update(celllocation);
					networkOperator = operator;
					connected = isConnected;
					lastCellChangeTime = System.currentTimeMillis();
				}
				return;
			}

			final CdmaCellLocation celllocation;
			if(location != null && location instanceof CdmaCellLocation){
				celllocation = (CdmaCellLocation) location;
				if (celllocation.getBaseStationId() > 0
						|| celllocation.getNetworkId() > 0
						|| celllocation.getSystemId() > 0) {
					cell.update(celllocation);
					networkOperator = operator;
					connected = isConnected;
					lastCellChangeTime = System.currentTimeMillis();
				}
				return;
			}

		} catch (Exception e) {
			Monitor.logException(e);
			return;
		}
	}

	@Override
	public final String getMessageType() {
		return "Ser";
	}

	@Override
	public final String getVersion() {
		return "v{1}";
	}

	@Override
	public final TMMessage.CallBack getCallBack() {
		return null;
	}

	/**
	 * What 1 completes a deferred entry from scheduleReport. Always returns false.
	 */
	public final boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 1:
			{
				StringBuilder report = (StringBuilder) msg.obj;
				report.append("c{");
				appendCoreFields(report);
				report.append("}");
				report.append("}");
				pendingLog.append(report);

				// Check if we should send the report now
				if (msg.arg1 == 1) {
					Monitor.getInstance().sendMessage("Ser", pendingLog.toString());

					// Reset pending log
					pendingLog.delete(0, pendingLog.length());
				}
			}
			default:
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}

		return false;
	}

	/**
	 * Format is operator|1 or 0|last cell change time|cell|network type. The operator is appended as
	 * "null" until a cell location has been accepted.
	 */
	private void appendCoreFields(StringBuilder value) {
		value.append(networkOperator).append("|");
		if(connected){
			value.append("1|");
		}else{
			value.append("0|");
		}
		value.append(DateUtil.formatTimestamp(lastCellChangeTime)).append("|");
		value.append(cell.toString()).append("|");
		value.append(String.valueOf(telephonyManager.getNetworkType()));
	}

	public final String getSummary() {
		StringBuilder builder = new StringBuilder();
		appendCoreFields(builder);
		return builder.toString();
	}
}
