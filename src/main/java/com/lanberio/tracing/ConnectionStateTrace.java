package com.lanberio.tracing;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.signal.SignalInfo;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.tm.util.CellInfo;
import com.tm.util.DataUtils;
import com.tm.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Trace of data connection states, persisted in the preferences.
 */
public final class ConnectionStateTrace
{

	private static ConnectionStateTrace instance;

	/**
	 * Created lazily without locking. The first call reads the preferences on the calling thread.
	 */
	public static ConnectionStateTrace getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectionStateTrace();
		}
		return instance;
	}

	/**
	 * Minimum time (5 minutes) between two records of the same state.
	 */
	private final static long CELL_CHANGED_THRESHOLD = 5 * 60_000L;

	/**
	 * The records
	 */
	List<TraceRecord> entries;

	/**
	 * True until the first record after startup has been written.
	 */
	boolean initialized = false;

	/**
	 * Constructor
	 */
	private ConnectionStateTrace()
	{
		// Any parse failure leaves entries holding whatever records were read, possibly none.
		entries = load();
		initialized = true;
	}

	/**
	 * Add a state to the trace. Call this method for every data connection state method invoked.
	 * 
	 * @param state
	 *            the data connection state in question.
	 */
	public final void record(int state)
	{
		boolean createARecord = true;
		if (entries != null && !entries.isEmpty())
		{
			int eSize = entries.size();
			TraceRecord last = entries.get(eSize - 1);
			int lastState = last.getLevel();
			long lastTimestamp = last.getTimestamp();
			long now = System.currentTimeMillis();
			// The value is in milliseconds, matching the threshold. abs keeps a clock that moved
			// backward from blocking records. Example: the same state after 4 minutes is skipped,
			// and after 6 minutes it is recorded.
			long diffSeconds = Math.abs(now - lastTimestamp);
			// We shall create a record in  following cases: 
			// 1/ different subsequent state
			// 2/ the time since the latest written event was longer than the threshold
			if  (lastState == state && diffSeconds <= CELL_CHANGED_THRESHOLD)
			{
				createARecord = false;
			}
		}
		if (createARecord)
		{
			int signalState = DeviceUtils.getMobileDataState();

			// The first record after construction stores 1 in its duration field. Every later one
			// stores 0.
			int gState = initialized ? 1 : 0;
			// Create a new record giving its attributes
			TraceRecord rec = new TraceRecord();
			rec.setTimestamp(System.currentTimeMillis());
			rec.setLevel(state);
			rec.setSignalLevel(signalState);
			rec.setDuration(gState);
			// Holds the numeric operator code, or 0 when there is no telephony manager or the code
			// is not a number.
			rec.setCellId(currentOperator());

			TelephonyManager manager;
			String cell;
			if ((manager = Monitor.getTelephonyManager()) == null)
			{
				cell = null;
			}
			else
			{
				CellInfo cellInfo = new CellInfo();
				cellInfo.update(Monitor.getCellLocation(manager));
				cell = cellInfo.toString();
			}
			rec.setName(cell);
			rec.setState(currentNetworkType());
			rec.setScreenOn(Monitor.isScreenOn());
			MonitoringCore core = Monitor.getCore();
			int networkType = currentNetworkType();
			SignalInfo signalInfo = core != null ? core.getSignalInfo() : null;
			// Strength is recorded only when the network type is known and signal info exists;
			// otherwise -1.
			rec.setCount(networkType != -1 && signalInfo != null ? signalInfo.getStrength() : -1);
			MonitoringCore stateCore;
			ServiceState serviceState;
			rec.setElapsed((stateCore = Monitor.getCore()) != null
					&& (serviceState = stateCore.getServiceState()) != null ? serviceState.getState() : -1);
			rec.setIndex(DeviceUtils.getAirplaneMode());

			// Once 500 records are held, new ones are dropped, but initialized is still cleared.
			if (entries != null && entries.size() < 500)
			{
				// Add new record to the internal list if the amount of records is less than 500
				entries.add(rec);
			}

			// This is not a initial change anymore
			if (initialized)
			{
				initialized = false;
			}
		}
	}

	/**
	 * Loads the data connection state trace from the preferences (Base64 of the compressed
	 * records).
	 */
	private static List<TraceRecord> load()
	{
		// Records are separated by '/' and fields by '|'. Only records with exactly 11 fields are
		// read. Any failure returns the records read so far.
		List<TraceRecord> records = new ArrayList<>();

		try
		{
			String cachedString = PrefsStore.readString("KEY_DATACONNECTION_STATE_TRACE", "");

			if (cachedString.length() > 0)
			{
				byte[] base64ByteArray = null;
				try
				{
					base64ByteArray = Base64.decode(cachedString.getBytes(), Base64.NO_WRAP);
				}
				catch (IllegalArgumentException exc)
				{
					Monitor.logException(exc);
				}
				if (base64ByteArray != null)
				{
					byte[] byteArray = DataUtils.gzipDecompress(base64ByteArray);
					if (byteArray != null)
					{
						String cachedStrData = new String(byteArray);
						if (cachedStrData.length() > 0)
						{
							String[] sTraces = cachedStrData.split("/");
							if (sTraces != null && sTraces.length > 0)
							{
								for (int i = 0; i < sTraces.length; i++)
								{
									String sTrace = sTraces[i];
									String[] traceCmp = sTrace.split("\\|");
									if (traceCmp.length == 11)
									{
										TraceRecord rec = new TraceRecord();
										try
										{
											rec.setTimestamp(Long.valueOf(traceCmp[0]));
											int level = Integer.valueOf(traceCmp[1]);
											rec.setLevel(level);
											rec.setSignalLevel(Integer.valueOf(traceCmp[2]));
											rec.setDuration(Integer.valueOf(traceCmp[3]));
											rec.setCellId(Integer.valueOf(traceCmp[4]));
											rec.setName(traceCmp[5]);
											rec.setState(Integer.valueOf(traceCmp[6]));
											rec.setScreenOn(Integer.valueOf(traceCmp[7]) == 1);
											rec.setCount(Integer.valueOf(traceCmp[8]));
											rec.setElapsed(Integer.valueOf(traceCmp[9]));
											rec.setIndex(Integer.valueOf(traceCmp[10]));
										}
										catch (NumberFormatException exc)
										{
											Monitor.logException(exc);
										}
										// A record whose number parsing failed is still added,
										// with the fields set before the failure.
										records.add(rec);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Monitor.logException(e);
		}

		return records;
	}

	/**
	 * Saves the data connection state trace to the preferences.
	 */
	public final void save()
	{
		// load() reads this back by splitting on '/' and '|' into 11 fields, so each record's
		// toString must follow that layout. An empty trace writes nothing and leaves the stored
		// copy unchanged.
		if (entries != null && !entries.isEmpty())
		{
			StringBuilder strbRes = new StringBuilder();

			for (TraceRecord next : entries)
			{
				String strObjectData = next.toString();
				strbRes.append(strObjectData);
			}
			String compressedStrData = strbRes.toString();

			byte[] compressedByteArray = DataUtils.gzipCompress(compressedStrData.getBytes());
			if (compressedByteArray != null)
			{
				byte[] base64ByteArray = Base64.encode(compressedByteArray, Base64.NO_WRAP);
				PrefsEditor editor = new PrefsEditor();
				editor.putString("KEY_DATACONNECTION_STATE_TRACE",
						base64ByteArray != null ? new String(base64ByteArray) : "");
				editor.commit();
			}
		}
	}

	/**
	 * Appends the trace data string to the specified builder.
	 * 
	 * @param appendTo
	 *            the target string builder.
	 */
	public final void appendTo(StringBuilder appendTo)
	{
		if (entries != null && !entries.isEmpty())
		{
			// Drains the trace: records are wrapped as "DCST{v{2}...}", then both memory and the
			// stored copy are emptied. An empty trace appends nothing.
			appendTo.append("DCST{v{2}");

			for (TraceRecord next : entries)
			{
				String serializedRecord = next.serialize();
				appendTo.append(serializedRecord);
			}
			appendTo.append('}');

			// Clear the trace and its stored copy
			entries.clear();

			PrefsEditor editor = new PrefsEditor();
			editor.putString("KEY_DATACONNECTION_STATE_TRACE", "");
			editor.commit();
		}
	}

	/**
	 * Helper method for logging state.
	 */
	private static int currentOperator()
	{
		final TelephonyManager phoneMgr = Monitor.getTelephonyManager();
		try
		{
			if (phoneMgr != null)
			{
				// An empty, null or non-numeric operator string throws NumberFormatException and
				// yields 0.
				return Integer.valueOf(phoneMgr.getNetworkOperator());
			}
			return 0;
		}
		catch (NumberFormatException exc)
		{
			return 0;
		}
	}

	/**
	 * Helper method for logging state.
	 */
	private static int currentNetworkType()
	{
		final TelephonyManager phoneMgr = Monitor.getTelephonyManager();
		if (phoneMgr != null)
		{
			return phoneMgr.getNetworkType();
		}
		// -1 marks an unknown type; record() uses it to skip the signal strength.
		return -1;
	}
}
