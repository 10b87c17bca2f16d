/*
 * Reads and writes the app's persisted state in one private SharedPreferences file, whose name
 * comes from the runtime config and which is opened on first use. The typed getters and setters
 * each map to a fixed key with a default. A single-value write opens its own PrefsEditor and
 * commits at once, while methods that write several values stage them and commit once. Beyond
 * plain values, the class creates and keeps random hex ids, detects SIM changes against stored
 * operator values, bumps connection and reboot counters on each read of the runtime counters, and
 * migrates legacy keys. Monitor must supply a context and runtime config before the first access.
 */
package com.tm.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.monitoring.CallStatistics;
import com.tm.monitoring.Monitor;
import com.tm.util.DataUtils;

import java.security.SecureRandom;

public final class PrefsStore
{
	/**
	 * Cached after the first getPrefs call, so the file name is resolved only once per process.
	 */
	private static SharedPreferences prefs = null;

	static SharedPreferences getPrefs()
	{
		if (prefs == null)
		{
			// Falls back to ro_core_prefs when the runtime config does not set
			// core.localprefs.name.
			final String localPrefsName = Monitor.getRuntimeConfig().getString("core.localprefs.name", "ro_core_prefs");
			prefs = Monitor.getContext().getSharedPreferences(localPrefsName, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static int readInt(String key, int defaultValue)
	{
		return getPrefs().getInt(key, defaultValue);
	}

	/**
	 * The write helpers commit synchronously on every call; batch related values through one
	 * PrefsEditor instead.
	 */
	private static void writeInt(String key, int value)
	{
		PrefsEditor e = new PrefsEditor();
		e.putInt(key, value);
		e.commit();
	}

	public static long readLong(String key, long defaultValue)
	{
		return getPrefs().getLong(key, defaultValue);
	}

	private static void writeLong(String key, long value)
	{
		PrefsEditor e = new PrefsEditor();
		e.putLong(key, value);
		e.commit();
	}

	public static String readString(String key, String defaultValue)
	{
		return getPrefs().getString(key, defaultValue);
	}

	private static void writeString(String key, String value)
	{
		PrefsEditor e = new PrefsEditor();
		e.putString(key, value);
		e.commit();
	}

	private static boolean readBoolean(String key, boolean defaultValue)
	{
		return getPrefs().getBoolean(key, defaultValue);
	}

	private static void writeBoolean(String key, boolean value)
	{
		PrefsEditor e = new PrefsEditor();
		e.putBoolean(key, value);
		e.commit();
	}

	public static Long getLastRilLogAppend()
	{
		// -1 means no append has been recorded yet.
		return readLong("PREFKEY_LAST_RIL_LOG_APPEND", -1L);
	}

	public static void setLastRilLogAppend(Long lastRilLogAppend)
	{
		writeLong("PREFKEY_LAST_RIL_LOG_APPEND", lastRilLogAppend);
	}
	
	public static Long getLastCallLogAppend()
	{
		return readLong("PREFKEY_LAST_CALL_LOG_APPEND", -1L);
	}

	public static void setLastCallLogAppend(Long lastCallLogAppend)
	{
		writeLong("PREFKEY_LAST_CALL_LOG_APPEND", lastCallLogAppend);
	}
	
	public static String getLastNrHash()
	{
		return readString("PREFKEY_LAST_NR_HASH", null);
	}
	
	public static void setLastNrHash(String lastNrHash)
	{
		writeString("PREFKEY_LAST_NR_HASH", lastNrHash);
	}
	
	public static Long getLastNrHashTimestamp()
	{
		return readLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
	}

	public static void setLastNrHashTimestamp(Long lastNrHashTimestamp)
	{
		writeLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", lastNrHashTimestamp);
	}

	public static String getUnknownTetheringInterface()
	{
		return readString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
	}

	public static void setUnknownTetheringInterface(String interfaceName)
	{
		writeString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", interfaceName);
	}

	public static int getDurationLastCall()
	{
		return readInt("PREFKEY_DURATION_LAST_CALL", 0);
	}

	public static void setDurationLastCall(int durationLastCall)
	{
		writeInt("PREFKEY_DURATION_LAST_CALL", durationLastCall);
	}

	public static Boolean getOptInOut()
	{
		int optInOut = readInt("KEY_OPT_INOUT", -4242);
		// -4242 marks a value that was never stored, which gives null. A stored value above 0
		// gives true, and 0 or a negative value gives false; for example 1 gives true and -1 gives
		// false.
		return optInOut == -4242 ? null : optInOut > 0 ? true : false;
	}
	
	public static void setOptInOut(int optInOut)
	{
		writeInt("KEY_OPT_INOUT", optInOut);
	}
	
	public static void setSpeedtestNumMobile(int numSpeedtestMobile)
	{
		writeInt("KEY_SPEEDTEST_NUM_MOBILE", numSpeedtestMobile);
	}
	
	public static int getSpeedtestNumMobile()
	{
		return readInt("KEY_SPEEDTEST_NUM_MOBILE", 0);
	}
	
	public static void setSpeedtestNumWifi(int numSpeedtestWifi)
	{
		writeInt("KEY_SPEEDTEST_NUM_WIFI", numSpeedtestWifi);
	}
	
	public static int getSpeedtestNumWifi()
	{
		return readInt("KEY_SPEEDTEST_NUM_WIFI", 0);
	}
	
	public static void setSpeedtestTs(long speedtestTs)
	{
		writeLong("KEY_SPEEDTEST_TS", speedtestTs);
	}
	
	public static long getSpeedtestTs()
	{
		return readLong("KEY_SPEEDTEST_TS", 0);
	}

	public static void setNumMessagesTs(long ts)
	{
		writeLong("KEY_NUM_MESSAGES_TS", ts);
	}
	
	public static long getNumMessagesTs()
	{
		return readLong("KEY_NUM_MESSAGES_TS", 0);
	}

	public static void setNumMessages(int numMessages)
	{
		writeInt("KEY_NUM_MESSAGES", numMessages);
	}
	
	public static int getNumMessages()
	{
		return readInt("KEY_NUM_MESSAGES", 0);
	}

	public static void setSeverityTs(long ts)
	{
		writeLong("KEY_SEVERITY_TS", ts);
	}
	
	public static long getSeverityTs()
	{
		return readLong("KEY_SEVERITY_TS", 0);
	}

	public static void setSeverity(int severity)
	{
		writeInt("KEY_SEVERITY", severity);
	}
	
	public static int getSeverity()
	{
		return readInt("KEY_SEVERITY", 0);
	}
	
	public static int getSpeedtestCountMobile()
	{
		return readInt("KEY_SPEEDTEST_COUNT_MOBILE", 0);
	}

	public static void setSpeedtestCountMobile(int count)
	{
		writeInt("KEY_SPEEDTEST_COUNT_MOBILE", count);
	}
	
	public static int getSpeedtestCountWifi()
	{
		return readInt("KEY_SPEEDTEST_COUNT_WIFI", 0);
	}

	public static void setSpeedtestCountWifi(int count)
	{
		writeInt("KEY_SPEEDTEST_COUNT_WIFI", count);
	}	

	public static int getSpeedtestDay()
	{
		return readInt("KEY_SPEEDTEST_DAY", 0);
	}
	
	public static void setSpeedtestDay(int day)
	{
		writeInt("KEY_SPEEDTEST_DAY", day);
	}	

	/**
	 * 0 plays the configured video URL; 1 and above use the fixed test video.
	 */
	public static int getVideoTestMode()
	{
		return readInt("KEY_VIDEO_TEST_MODE", 0);
	}
	
	public static long getEngineeringMode()
	{
		// Stored as an int and widened to long on return.
		return readInt("KEY_ENABLE_ENGINEERING_MODE", 0);
	}
	
	public static long getFriendlyUserMode()
	{
		return readInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
	}
	
	public static String getCustomerSetDomain()
	{
		return readString("PREFKEY_CUSTOMER_SET_DOMAIN", "");
	}
	
	/**
	 * Defaults to true when nothing has been stored.
	 */
	public static boolean getDisplayOn()
	{
		return readBoolean("PREFKEY_DISPLAY_ON", true);
	}
	
	public static void setDisplayOn(boolean isOn)
	{
		writeBoolean("PREFKEY_DISPLAY_ON", isOn);
	}	

	public static long getAggmp()
	{
		return readLong("tx.l.aggmp", 0);
	}

	public static void setAggmp(long aggmp)
	{
		writeLong("tx.l.aggmp", aggmp);
	}	

	public static String getDeviceId()
	{
		return readString("KEY_DEVICE_ID", "");
	}

	public static void setDeviceId(String id)
	{			
		writeString("KEY_DEVICE_ID", id);
	}

	/**
	 * On the first call, or after resetRandomIds, fills 8 bytes from SecureRandom, hex-encodes
	 * them and persists the result, so later calls return the same id.
	 */
	public static String getRandomId2()
	{		
		String id = readString("KEY_RANDOM_ID_2", "");
		if(TextUtils.isEmpty(id))
		{
			SecureRandom sr = new SecureRandom();
			byte[] seed = new byte[8];
			sr.nextBytes(seed);
			id = DataUtils.bytesToHex(seed);
			
			writeString("KEY_RANDOM_ID_2", id);
		}		
		return id;
	}
	
	public static void setSchemeId(int schemeId)
	{
		writeInt("KEY_SCEME_ID", schemeId);
	
	}

	public static Long getRandomIdAsLong()
	{
		String valueString = getRandomId2();
		if(valueString == null)
		{
			return null;
		}
		else
    	{
            // Splits the hex id after the first 8 characters: the first part becomes the high 32
            // bits and the rest is ORed in as the low bits. For example, 0000000100000002 gives (1
            // << 32) | 2 = 4294967298, and a first digit of 8 or above makes the result negative.
            if(valueString.length() > 8)
    		{
            	String startValueString = valueString.substring(0, 8);
            	String endValueString = valueString.substring(8);
            	return Long.parseLong(startValueString,16) << 32 | Long.parseLong(endValueString,16);
    		}
    		else
    		{
    			// A short id is parsed whole as a hex number.
    			return Long.parseLong(valueString,16);
    		}
    	}
	}
	
	public static String getRandomId3()
	{		
		String id = readString("KEY_RANDOM_ID_3", "");
		if(TextUtils.isEmpty(id))
		{
			SecureRandom sr = new SecureRandom();
			byte[] seed = new byte[8];
			sr.nextBytes(seed);
			id = DataUtils.bytesToHex(seed);
			
			writeString("KEY_RANDOM_ID_3", id);
		}		
		return id;
	}
	
	public static String getRandomId1()
	{		
		String id = readString("KEY_RANDOM_ID_1", "");
		if(TextUtils.isEmpty(id))
		{
			SecureRandom sr = new SecureRandom();
			byte[] seed = new byte[8];
			sr.nextBytes(seed);
			id = DataUtils.bytesToHex(seed);
			
			writeString("KEY_RANDOM_ID_1", id);
		}		
		return id;
	}
	
	/**
	 * Empty strings make each getRandomId method create and store a fresh id on its next call; all
	 * three are cleared in one commit.
	 */
	public static void resetRandomIds()
	{
		PrefsEditor e = new PrefsEditor();
		e.putString("KEY_RANDOM_ID_1", "");
		e.putString("KEY_RANDOM_ID_2", "");
		e.putString("KEY_RANDOM_ID_3", "");
		e.commit();
	}

	public static long getAppFeedbackTs()
	{
		return readLong("KEY_APP_FEEDBACK_TS", 0);
	}

	public static void setAppFeedbackTs(long ts)
	{
		writeLong("KEY_APP_FEEDBACK_TS", ts);
	}
	
	public static void setDeviceRootState(boolean deviceRootState)
	{
		writeBoolean("KEY_DEVICE_ROOT_STATE", deviceRootState);
	}
	
	public static boolean getDeviceRootState()
	{
		return readBoolean("KEY_DEVICE_ROOT_STATE", false);
	}

	public static int getLastVersionCode()
	{
		return readInt("KEY_LAST_VERSION_CODE", 0);
	}

	public static void setLastVersionCode(int versionCode)
	{
		writeInt("KEY_LAST_VERSION_CODE", versionCode);
	}

	/**
	 * Reads the stored SIM values, with empty_pref as the default, then compares them with the
	 * live ones. The live values are saved and returned only when they differ; otherwise the
	 * stored values are returned.
	 */
	public static SimInfo getSimInfo(TelephonyManager tm)
	{
		SimInfo si = new SimInfo(), lsi = null;

		SharedPreferences prefs = getPrefs();

		si.simOperator = prefs.getString("simop", "empty_pref");
		si.simOperatorName = prefs.getString("simopname", "empty_pref");
		si.simCountryIso = prefs.getString("simcountryiso", "empty_pref");
		lsi = si;						

		if(tm != null)
		{
			si = new SimInfo();

			si.simOperator = tm.getSimOperator();
			si.simOperatorName = tm.getSimOperatorName();
			si.simCountryIso = tm.getSimCountryIso();

			// An empty current operator is treated as no SIM data, so the stored values are kept.
			if(si.simOperator != null && si.simOperator.length() > 0)
			{
				// The && chain stops comparing at the first field that differs.
				boolean same = si.simOperator.compareTo(lsi.simOperator) == 0;

				same = same && si.simOperatorName.compareTo(lsi.simOperatorName) == 0;

				same = same && si.simCountryIso.compareTo(lsi.simCountryIso) == 0;
				
				// SIM changed: store and return the current values
				if(same == false)
				{	
					PrefsEditor e = new PrefsEditor();
					e.putString("simop", si.simOperator);
					e.putString("simopname", si.simOperatorName);
					e.putString("simcountryiso", si.simCountryIso);
					e.commit();
					return si;
				}
			}
		}
		// Returned when there is no TelephonyManager, when the operator is empty, or when all
		// three fields match.
		return lsi;
	}

	/**
	 * Each call counts as a new connection and persists connectionCount, dropCount and
	 * lastUpdateTime at once; the other fields are only read here and are written by saveCounters.
	 */
	public static CallStatistics getRuntimeCounters()
	{
		CallStatistics cs = new CallStatistics();
		SharedPreferences prefs = getPrefs();

		cs.pttTimestamp = prefs.getLong("prf.lt", 0);

		cs.autoTimeSeconds = prefs.getInt("prf.ut", 0);

		cs.connectionCount = prefs.getInt("prf.rsa", 0);

		// read count and get current timings

		cs.dropCount = prefs.getInt("prf.rsd", 0);
		cs.mpCount = prefs.getInt("prf.mp", 0);

		cs.lastUpdateTime = prefs.getLong("prf.ldrt", 0);

		// Elapsed realtime restarts at boot. If the stored time is 500000 and the current time is
		// 12000, the current time is lower, so dropCount goes up by one.
		long ldrt = SystemClock.elapsedRealtime();

		// hm - reboot has happened
		if(ldrt < cs.lastUpdateTime)
		{
			cs.dropCount++;
		}

		// OK - we have a new entry now
		cs.lastUpdateTime = ldrt;
		cs.connectionCount++;

		PrefsEditor e = new PrefsEditor();
		e.putInt("prf.rsa", cs.connectionCount);
		e.putInt("prf.rsd", cs.dropCount);
		e.putLong("prf.ldrt", cs.lastUpdateTime);
		e.commit();

		return cs;
	}

	public static TxCounters getTxCounters()
	{
		// Read-only; missing counters default to 0.
		TxCounters tc = new TxCounters();
		SharedPreferences prefs = getPrefs();

		tc.number = prefs.getInt("tx.number", 0);
		tc.success = prefs.getInt("tx.success", 0);
		tc.failed = prefs.getInt("tx.failed", 0);
		tc.dropped = prefs.getInt("tx.dropped", 0);

		return tc;
	}

	public static void saveCounters(TxCounters tc, CallStatistics cs)
	{
		// Either argument may be null, and only the non-null one is written; when both are null
		// nothing is committed.
		if(tc == null && cs == null)
		{
			return;
		}

		PrefsEditor e = new PrefsEditor();

		if(tc != null)
		{
			e.putInt("tx.number", tc.number);
			e.putInt("tx.success", tc.success);
			e.putInt("tx.failed", tc.failed);
			e.putInt("tx.dropped", tc.dropped);
		}

		if(cs != null)
		{
			e.putLong("prf.lt", cs.pttTimestamp);
			e.putLong("prf.ldrt", cs.lastUpdateTime);
			e.putInt("prf.ut", cs.autoTimeSeconds);
			e.putInt("prf.rsa", cs.connectionCount);
			e.putInt("prf.rsd", cs.dropCount);
			e.putInt("prf.mp", cs.mpCount);
		}

		e.commit();
	}

	public static int getRebootNumber()
	{
		return readInt("reboot.number", 0);
	}

	public static void setRebootNumber(int rebootNumber)
	{
		writeInt("reboot.number", rebootNumber);
	}

	/**
	 * Value-type codes numbered 1 to 6, with 1 for an unknown type.
	 */
	public static final class ValueType
	{
		public static final int TYPE_UNKNOWN = 1;
		public static final int TYPE_STRING = 2;
		public static final int TYPE_INT = 3;
		public static final int TYPE_LONG = 4;
		public static final int TYPE_FLOAT = 5;
		public static final int TYPE_BOOLEAN = 6;
		private static final int[] VALUES = {TYPE_UNKNOWN, TYPE_STRING, TYPE_INT, TYPE_LONG, TYPE_FLOAT, TYPE_BOOLEAN};

		public static int[] values()
		{
			// Returns a copy, so callers cannot alter the shared array.
			return VALUES.clone();
		}
	}

	/**
	 * Matches single lower-case letters only; anything else, including upper case, gives
	 * TYPE_UNKNOWN. values must not be null.
	 */
	public static int parseValueType(String values)
	{
		if(values.equals("s"))
		{
			return ValueType.TYPE_STRING;
		}
		if(values.equals("i"))
		{
			return ValueType.TYPE_INT;
		}
		if(values.equals("l"))
		{
			return ValueType.TYPE_LONG;
		}
		if(values.equals("f"))
		{
			return ValueType.TYPE_FLOAT;
		}
		if(values.equals("b"))
		{
			return ValueType.TYPE_BOOLEAN;
		}
		return ValueType.TYPE_UNKNOWN;
	}

	public static void migrateLegacyKeys()
	{
		String referencePage = null;
		SharedPreferences prefs = getPrefs();
		PrefsEditor e = new PrefsEditor();
		boolean commit = false;

		if(!prefs.contains("KEY_SPEEDTEST_REFERENCEPAGE"))
		{
			// Stores the default as the string "0".
			e.putString("KEY_SPEEDTEST_REFERENCEPAGE", "0");
		}
		else
		{
			// An int value is staged for removal and kept as text; if the value is already a
			// string, getInt throws, the catch ignores it, and the entry stays as it is.
			try
			{
				// legacy int value, re-stored as string below
				int mig = prefs.getInt("KEY_SPEEDTEST_REFERENCEPAGE", 0);
				e.remove("KEY_SPEEDTEST_REFERENCEPAGE");
				referencePage = String.valueOf(mig);
			}
			catch(Exception ee)
			{
			}
		}

		if(!prefs.contains("KEY_SPEEDTEST_CUSTOMPAGE"))
		{
			e.putString("KEY_SPEEDTEST_CUSTOMPAGE", "http://www.google.de");
		}

		// The first commit writes the defaults and the removal; the string form of an old int is
		// put after it and written by the second commit.
		e.commit();

		if(prefs.contains("KEY_TRACE_LISTENERS"))
		{
			e.remove("KEY_TRACE_LISTENERS");
			commit = true;
		}
		if(prefs.contains("KEY_CALL_LISTENERS"))
		{
			e.remove("KEY_CALL_LISTENERS");
			commit = true;
		}
		if(prefs.contains("KEY_SMS_LISTENERS"))
		{
			e.remove("KEY_SMS_LISTENERS");
			commit = true;
		}
		if(referencePage != null)
		{
			if(referencePage != null)
			{
				e.putString("KEY_SPEEDTEST_REFERENCEPAGE", referencePage);
				commit = true;
			}
		}
		// The second commit runs only if a listener key was removed or the reference page has to
		// be stored again.
		if(commit == true)
		{
			e.commit();
		}
	}

	public static void setTmUpdate(boolean isUpdate)
	{
		writeBoolean("KEY_TM_UPDATE", isUpdate);
	}

	public static void setTmNew(boolean isNew)
	{
		writeBoolean("KEY_TM_NEW", isNew);
	}

	public static long getTimestampTmServiceOff()
	{
		return readLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
	}

	public static void setTimestampTmServiceOff(long timestamp)
	{
		writeLong("KEY_TIMESTAMP_TM_SERVICE_OFF", timestamp);
	}

	public static void setInstallReferrer(String installReferrer)
	{
		writeString("KEY_INSTALL_REFERRER", installReferrer);
	}

	public static String getSignalLevelSourceRatValidity(String rat)
	{
		// The rat string is appended to the key, so each rat value has its own entry.
		return readString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, null);
	}


	public static void setSignalLevelSourceRatValidity(String rat, String validity)
	{
		writeString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, validity);
	}

	public static void setTaskDefId(long taskDefId)
	{
		writeLong("KEY_TASK_DEF_ID", taskDefId);
    }

	public static long getTaskDefId()
	{
		return readLong("KEY_TASK_DEF_ID", 0);
    }

	public static String getInstallReferrer()
	{
		return readString("KEY_INSTALL_REFERRER", "");
	}

	public static void setAutotestCfg(String cfg)
	{
		writeString("KEY_AUTOTEST_CFG", cfg);
	}
	
	public static String getAutotestCfg()
	{
		return readString("KEY_AUTOTEST_CFG", "");
	}

	public static boolean getHeartBeatState()
	{
		return readBoolean("KEY_HEART_BEAT_STATE", false);
	}
	
	public static void setHeartBeatState(boolean isOn)
	{
		writeBoolean("KEY_HEART_BEAT_STATE", isOn);
	}	

	public static void setAnonModes(String modes)
	{
		writeString("KEY_ANON_MODES", modes);
	}
	
	public static String getAnonModes()
	{
		return readString("KEY_ANON_MODES", "");
	}
	
	public static void setAutoTestMsgTrans(long ts)
	{
		writeLong("KEY_AUTO_TEST_MSG_TRANS", ts);
	}
	
	public static long getAutoTestMsgTrans()
	{
		return readLong("KEY_AUTO_TEST_MSG_TRANS", 0);
	}
	
	/*
	 * This data is stored base64 encoded
	 * */
	public static void setLimitsData(String table)
	{
		// Encodes the bytes of the platform default charset; table must not be null.
		writeString("KEY_LIMITS_DATA", Base64.encodeToString(table.getBytes(), Base64.NO_WRAP));
	}
	
	public static String getLimitsData()
	{
		// A missing key decodes from the empty string to an empty result.
		return new String(Base64.decode(readString("KEY_LIMITS_DATA", ""), Base64.NO_WRAP));
	}
	
	/*
	 * This data is stored base64 encoded
	 * */
	public static void setLimitsVoice(String table)
	{
		writeString("KEY_LIMITS_VOICE", Base64.encodeToString(table.getBytes(), Base64.NO_WRAP));
	}
	
	public static String getLimitsVoice()
	{
		// Same decoding as getLimitsData, and a missing key gives an empty result.
		return new String(Base64.decode(readString("KEY_LIMITS_VOICE", ""), Base64.NO_WRAP));
	}
	
	/*
	 * This data is stored base64 encoded
	 * */
	public static void setLimitsSms(String table)
	{
		writeString("KEY_LIMITS_SMS", Base64.encodeToString(table.getBytes(), Base64.NO_WRAP));
	}
	
	public static String getLimitsSms()
	{
		// Same decoding as getLimitsData, and a missing key gives an empty result.
		return new String(Base64.decode(readString("KEY_LIMITS_SMS", ""), Base64.NO_WRAP));
	}
}
