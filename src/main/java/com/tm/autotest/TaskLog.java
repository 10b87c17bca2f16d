/*
 * Collects finished task snapshots and sends each one to the monitor as a LOGAT message as soon as
 * it is added. The first entry after construction or after writeTo is preceded by a version
 * header, and entries are numbered by their position in the list. writeTo emits the configuration
 * description and clears the list, so numbering starts again.
 */
package com.tm.autotest;

import android.util.Base64;
import android.util.Log;

import com.tm.monitoring.Monitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TaskLog {

	List<AutoTestSnapshot> entries;
	private boolean headerPending;
	private int logVersion;
	public AutoTestState config;
	String configString = "";

	TaskLog() {
		config = null;
		headerPending = true;
		logVersion = 4;
		entries = new ArrayList<>();
	}

	final void addEntry(final AutoTestSnapshot log) {
		if (entries == null || log == null) {
			return;
		}
		// headerPending is set back to true only by the constructor and writeTo, so the header
		// goes out once for each such round.
		if (headerPending) {
			if (Monitor.getInstance() != null) {
				Monitor.getInstance().sendMessage("LOGAT", "v{" + logVersion + "}");
			}
			headerPending = false;
		}
		entries.add(log);
		if (Monitor.getInstance() != null) {
			// The index is the entry's position in the list, so after two entries the third is
			// sent as e2{...}, with its pipe string Base64-encoded and no line breaks.
			Monitor.getInstance().sendMessage(
					"LOGAT",
					"e" + (entries.size() - 1) + "{"
							+ Base64.encodeToString(log.toPipeString().getBytes(), Base64.NO_WRAP) + "}");
		}
		List<String[]> res = new ArrayList<>();
		res.add(new String[] {
				log.toSemicolonString()
		});
		new StringBuilder("AutoTestDump_").append(new SimpleDateFormat("yyyy_MM_dd").format(new Date(System.currentTimeMillis())));
		final String suffix = ";";
		new StringBuilder("TaskType").append(suffix)
				.append("TaskID").append(suffix)
				.append("TaskInit TS").append(suffix)
				.append("TaskEnd TS").append(suffix)
				.append("TaskFinished").append(suffix)
				.append("TaskResult").append(suffix)
				.append("BlockingTaskType").append(suffix)
				.append("BlockingTaskID").append(suffix)
				.append("BatteryLevel [%]").append(suffix)
				.append("BatteryState").append(suffix)
				.append("BatteryPluggedState").append(suffix)
				.append("RadioOn").append(suffix)
				.append("AppUpTimeSinceLastProfileTransmission [s]").append(suffix)
				.append("AppRestartsSinceLastProfileTransmission [n]").append(suffix)
				.append("DeviceRestartsSinceLastProfileTransmission [n]").append(suffix)
				.append("AppUptime [s]").append(suffix)
				.append("MemoryTotalPrivateDirty [kB]").append(suffix)
				.append("MemoryTotalSharedDirty [kB]").append(suffix)
				.append("MemoryTotalPss [kB]");
	}

	public final void writeTo(final StringBuilder sb) {
		StringBuilder b = new StringBuilder();
		if (configString.length() > 0) {
			b.append("ATCFG{")
					.append(configString)
					.append("}");
		}
		String logEntries = b.toString();
		if (logEntries != null && logEntries.length() > 0) {
			sb.append(logEntries);
		}
		// Entries are dropped here because addEntry has already sent them; after this, the next
		// entry is sent as e0 behind a new header.
		if (entries != null) {
			entries.clear();
		}
		headerPending = true;
	}

	/**
	 * Writes to the Android log only when a config is set and it enables logging.
	 */
	public final void logEvent(AutoTestEvent event) {
		if (config != null && config.logEnabled) {
			Log.i("RO_APCLog", event.toString());
		}
	}
}
