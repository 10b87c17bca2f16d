/*
 * Keeps one SQLite database, opened through the nested SQLiteOpenHelper, and a set of
 * SQLiteStatement fields compiled against it in prepareStatements, which the constructor calls
 * before any other method can run. Insert and count methods rebind those shared statements on each
 * call. Most in-memory collections (QoS, total traffic, feedback tickets, traces, signals, hourly
 * usage) are saved by deleting the old rows and inserting the new ones inside one transaction.
 * Single records such as speedtests, connect tests, messages, CDRs and tasks are inserted or
 * upserted directly. Loaders read cursor columns by index, so they depend on the column order that
 * onCreate declares and onUpgrade rebuilds. Nearly every method logs its exceptions through
 * Monitor.logException and returns -1, 0, false or an empty or partly filled result instead of
 * throwing.
 */
package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.SparseArray;

import com.tm.location.LocationTraffic;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.ConnectTestRecord;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.RuntimeConfig;
import com.tm.monitoring.feedback.FeedbackTicket;
import com.tm.storage.PrefsEditor;
import com.tm.telemetry2.QosRecord;
import com.tm.tasks.ScheduledEvent;
import com.tm.signal.SignalStrengthRecord;
import com.tm.speedtest.SpeedtestResult;
import com.lanberio.tracing.HourlyUsage;
import com.lanberio.tracing.TrafficStats2;
import com.lanberio.tracing.UidTraffic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Database access class: defines creation and updating of tables and write
 * access to database
 *
 */
@SuppressWarnings("unused")
public final class TrafficDatabase {
	/**
	 * This is the only database handle, and every method uses it. Each SQLiteStatement field below
	 * is compiled against this handle in prepareStatements, so the statements are valid only while
	 * this same instance stays open.
	 */
	private SQLiteDatabase database;
	public SQLiteStatement insertAggregationStmt;
	public SQLiteStatement insertEntryStmt;

	private SQLiteStatement entryCountStmt;

	private SQLiteStatement insertTraceStmt;
	private SQLiteStatement tracePackageStmt;
	private SQLiteStatement traceAppNameStmt;
	private SQLiteStatement traceFlagsStmt;
	private SQLiteStatement traceUidStmt;
	private SQLiteStatement traceCountStmt;

	private SQLiteStatement insertSpeedtestStmt;
	private SQLiteStatement speedtestCountStmt;

	private SQLiteStatement insertTxStmt;
	private SQLiteStatement txCountStmt;

	private SQLiteStatement insertConnectTestStmt;
	private SQLiteStatement insertQosStmt;
	private SQLiteStatement insertTotalTrafficStmt;

	private SQLiteStatement insertTraceAppsStmt;

	private SQLiteStatement insertFeedbackStmt;

	private SQLiteStatement insertSignalStmt;
	private SQLiteStatement insertFacetimeStmt;


	/**
	 * Opening the database and compiling the statements happen here, so every other method can
	 * assume the statement fields are already set.
	 */
	public TrafficDatabase() {
		prepareStatements();
	}

	/**
	 * Opens the writable database through DatabaseHelper, which may first run onCreate or
	 * onUpgrade, but only when there is no open handle. It then compiles every statement against
	 * that handle. When the handle is already open the whole body is skipped, so a repeat call
	 * neither reopens the file nor replaces the existing statements.
	 */
	public void prepareStatements() {
		if (database == null || !database.isOpen()) {
			try {
				if (database == null || !database.isOpen()) {
					database = new DatabaseHelper(Monitor.getContext()).getWritableDatabase();
				}
			} catch (Exception ex) {
				Monitor.logException(ex);
				new StringBuilder("open(): ").append(ex.toString());
			}
	
			// Each statement keeps its ? placeholders, and callers bind values by 1-based position
			// before executing. Bound values stay on a statement until they are rebound, so each
			// insert method binds every position on every call.
			entryCountStmt = database
					.compileStatement("SELECT COUNT(*) FROM TraceEntries where uid = ?");
			insertEntryStmt = database
					.compileStatement("insert into TraceEntries(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
			insertAggregationStmt = database
					.compileStatement("insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");
	
			traceCountStmt = database
					.compileStatement("SELECT COUNT(id) FROM Trace");
			insertTraceStmt = database
					.compileStatement("insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
			tracePackageStmt = database
					.compileStatement("SELECT PackageName FROM Trace where id = ?");
			traceAppNameStmt = database
					.compileStatement("SELECT ApplicationName FROM Trace where id = ?");
			traceFlagsStmt = database
					.compileStatement("SELECT iFlags FROM Trace where id = ?");
			traceUidStmt = database
					.compileStatement("SELECT uid FROM Trace where id = ?");
	
			// The 22 placeholders follow the Speedtest column order without its id column, and
			// insertSpeedtest binds them in the same order.
			insertSpeedtestStmt = database
					.compileStatement("INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail,networktype,networksubtype,networkprovider) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			speedtestCountStmt = database
					.compileStatement("select count(*) from Speedtest");
	
			txCountStmt = database
					.compileStatement("SELECT COUNT(id) FROM TxMessages");
			insertTxStmt = database
					.compileStatement("insert into TxMessages(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values (?,?,?,?,?,?)");
	
			insertConnectTestStmt = database
					.compileStatement("insert into ConnectTest(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,iResponseCode, iErrorCode) values (?,?,?,?,?,?,?,?,?)");
	
			insertQosStmt = database
					.compileStatement("insert into QOS(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values (?,?,?,?,?)");
	
			insertTotalTrafficStmt = database
					.compileStatement("insert into TotalTraffic(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values (?,?,?,?,?,?)");
	
			insertTraceAppsStmt = database
					.compileStatement("insert into TraceApps(iDay, pkgName, totalmobile, totalwifi) values (?,?,?,?)");
	
			insertFeedbackStmt = database
					.compileStatement("INSERT INTO FeedbackTickets(ts, ticket_id, lat, lon, type, comment, state,provider, providername) values (?,?,?,?,?,?,?,?,?)");
	
			insertSignalStmt = database
					.compileStatement("INSERT INTO SignalStrength(date, id, dBm_value, count) values (?,?,?,?)");
	
			insertFacetimeStmt = database
					.compileStatement("INSERT INTO FT(date, starts, duration, name, uid ) values (?,?,?,?,? )");
	
		}
	}


	/**
	 * Reports whether there is a handle that accepts writes. clearTable and the other delete
	 * helpers run the same check before deleting.
	 */
	public boolean isWritable(){
		if(database != null && !database.isReadOnly()){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Passes no grouping, having clause or limit to SQLiteDatabase.query. A null columns array
	 * selects every column, which is why the loaders below read values by the table's declared
	 * column index.
	 */
	public Cursor query(String tablename, String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		return database.query(tablename, columns, selection, selectionArgs,
				null, null, null, orderBy);
	}
	
	/**
	 * Inserts a new UID entry.
	 * 
	 * @param uid
	 * @param packageName
	 * @param appName
	 * @param fromRoaming
	 * @param packageKnown
	 * @param labelKnown
	 * @return the row ID or -1 if insert failed
	 */
	public long insertTrace(final int uid, final String packageName,
			final String appName, final boolean fromRoaming,
			final boolean packageKnown, final boolean labelKnown) {
		// The returned row id is the key that loadTrace later takes to read this entry back. Any
		// failure is logged and gives -1.
		try {
			insertTraceStmt.bindString(1, Integer.toString(uid));
			insertTraceStmt.bindString(2, packageName);
			insertTraceStmt.bindString(3, appName);
			// Packs the three booleans into one bit mask: roaming is bit 1, a known package is 2
			// and a known label is 4. For example, a roaming app with only a known label stores
			// "5". The uid and the mask are bound as text and converted by the INTEGER affinity of
			// their columns.
			int flags = 0;
			if (fromRoaming) {
				flags |= 1;
			}
			if (packageKnown) {
				flags |= 2;
			}
			if (labelKnown) {
				flags |= 4;
			}
			insertTraceStmt.bindString(4, Integer.toString(flags));
			return insertTraceStmt.executeInsert();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
	
	/**
	 * Gets all stored information of the trace and transfers it to the UID
	 * entry.
	 * 
	 * @param traffic
	 *            - The UID entry
	 * @param key
	 *            - The UID key
	 * @return UID of traffic statistic
	 */
	public int loadTrace(final UidTraffic traffic, final int key) {
		// key is a Trace row id as returned by insertTrace. Each simple query throws
		// SQLiteDoneException when no row has that id; the catch turns this into -1. Names already
		// passed to setNames stay on traffic even if a later query fails.
		try {
			String id = Integer.toString(key);
			tracePackageStmt.bindString(1, id);
			String packageName = tracePackageStmt.simpleQueryForString();
			traceAppNameStmt.bindString(1, id);
			String applicationName = traceAppNameStmt.simpleQueryForString();
			traffic.setNames(packageName, applicationName);
			traceFlagsStmt.bindString(1, id);
			// Reverses the packing done in insertTrace. For example, a stored "5" gives roaming
			// true, packageKnown false and labelKnown true.
			int flags = Integer.parseInt(traceFlagsStmt.simpleQueryForString());
			traffic.roaming = (flags & 1) != 0;
			traffic.packageKnown = (flags & 2) != 0;
			traffic.labelKnown = (flags & 4) != 0;
			traceUidStmt.bindString(1, id);
			return (int) traceUidStmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
	
	/**
	 * Gets the number of stored UID traffic informations.
	 * 
	 * @return The UID traffic count or -1
	 */
	public int getTraceCount() {
		// A failed count gives -1, while an empty table gives 0, so callers can tell the two
		// apart.
		try {
			return (int) traceCountStmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
	
	public void resetTables(){
		// Clears table groups chosen by runtime config keys, passing true as the default to each
		// getBoolean call. CdrStatistics is cleared when either the SMS flag or the voice flag is
		// set. Without a runtime config, the fixed list in the else branch is used, and that list
		// leaves SchedTasks and FeedbackTickets untouched.
		RuntimeConfig rc = Monitor.getRuntimeConfig();
		if(rc != null){
			// clearTable catches its own errors, so this catch only sees exceptions from reading
			// the config. Such an exception skips every group not yet cleared.
			try{
				if(rc.getBoolean("core.reset.apptraces", true )){
					clearTable("Trace");
					clearTable("TraceEntries");
					clearTable("TraceAggregations");
					clearTable("TotalTraffic");
					clearTable("TraceApps");
				}
				if(rc.getBoolean("core.reset.smsdata", true) || rc.getBoolean("core.reset.voicedata", true)){
					clearTable("CdrStatistics");
				}
				if(rc.getBoolean("core.reset.qostrace", true)){
					clearTable("QOS");
				}
				if(rc.getBoolean("core.reset.connectionsetup", true)){
					clearTable("ConnectTest");
				}
				if(rc.getBoolean("core.reset.speedtesthistory", true)){
					clearTable("Speedtest");
				}
				if(rc.getBoolean("core.reset.scheduledtasks", true)){
					clearTable("SchedTasks");
				}
				if(rc.getBoolean("core.reset.feedbacktickets", true)){
					clearTable("FeedbackTickets");
				}
				if(rc.getBoolean("core.reset.facetime", true)){
					clearTable("FT");
				}
				if(rc.getBoolean("core.reset.signalstrength", true)){
					clearTable("SignalStrength");
				}
			}catch (Exception ex) {
				Monitor.logException(ex);
			}
		} else {
			try {
				clearTable("Trace");
				clearTable("TraceEntries");
				clearTable("TraceAggregations");
				clearTable("TotalTraffic");
				clearTable("TraceApps");
				clearTable("ConnectTest");
				clearTable("QOS");
				clearTable("CdrStatistics");
				clearTable("Speedtest");
				clearTable("SignalStrength");
				clearTable("FT");
			} catch (Exception ex) {
				Monitor.logException(ex);
			}
		}
	}
	
	/**
	 * Deletes all rows of the given table.
	 * 
	 */
	private void clearTable(String table) {
		// Does nothing when the handle is missing or read-only. A delete error is logged and
		// swallowed, so callers cannot tell whether the rows were removed.
		if(database != null && !database.isReadOnly()){
			try {
				database.delete(table, null, null);
			} catch (Exception ex) {
				Monitor.logException(ex);
			}
		}
	};
	
	/**
	 * Removes the complete history
	 * 
	 */
	public void clearTraces() {
		// Unlike clearTable, this has no try block, so a delete error reaches the caller.
		// saveTraces calls it inside its transaction, where such an error stops the save and rolls
		// it back.
		if(database != null && !database.isReadOnly()){
			database.delete("Trace", null, null);
			database.delete("TraceEntries", null, null);
			database.delete("TraceAggregations", null, null);
		}
	};
	
	/**
	 * Delete trace usage stats.
	 * 
	 */
	public void clearTraceApps() {
		clearTable("TraceApps");
	}
	
	/**
	 * Delete periodic traffic stats.
	 * 
	 */
	public void clearTotalTraffic() {
		clearTable("TotalTraffic");
	}
	
	/**
	 * Delete feedback tickets history.
	 * 
	 */
	public void clearFeedbackTickets() {
		clearTable("FeedbackTickets");
	};
	
	/**
	 * Delete group one CDRs.
	 * 
	 */
	public void clearCdrGroupOne() {
		try{
			if(database != null && !database.isReadOnly()){
				database.delete("CdrStatistics", 
				"iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8 or iType = 6 or iType = 12"
				+ " or iType = 9 or iType = 7 or iType = 13 or iType = 10", null);
			}
		}catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * Delete group two CDRs.
	 * 
	 */
	public void clearCdrGroupTwo() {
		// Together with clearCdrGroupOne, this covers every iType from 0 to 16. Rows with any
		// other type stay in the table.
		try{
			if(database != null && !database.isReadOnly()){
				database.delete("CdrStatistics", 
						"iType = 3 or iType = 4 or iType = 15 or iType = 14 or iType = 16", null);
			}
		}catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * Deletes all Qos statistics.
	 * 
	 */
	public void clearQos() {
		clearTable("QOS");
	};
	
	/**
	 * Deletes all stored speedtest results.
	 * 
	 */
	public void clearSpeedtests() {
		clearTable("Speedtest");
	}
	
	/**
	 * Gets the number of stored speedtest results.
	 * 
	 * @return The number of the stored speedtests
	 */
	private int speedtestCount() {
		// trimSpeedtests uses this count. The -1 returned on failure is below any trim threshold,
		// so a failed count never triggers a delete.
		try {
			return (int) speedtestCountStmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
	
	private int trimSpeedtests() {
		// Keeps only the newest rows by id once the table has grown ten rows past the history
		// size. A configured size from 5 to 500 is accepted; anything else keeps the defaults of
		// 100 and 110. For example, a configured 50 lets the table reach 60 rows, and the delete
		// then keeps the 50 highest ids, so after the first trim a delete runs once per ten
		// inserts. Returns 0 when nothing is deleted or an error occurs.
		int result = 0;
		try {
			int history = 100;
			int rows = 110;
			int config = Monitor.getRuntimeConfig().getSpeedTestConfig().getHistorySize();
			if(config >= 5 && config <= 500){
				history = config;
				rows = history + 10;
			}
			int current = speedtestCount();
			if (current >= rows) {
				result += database.delete("Speedtest",
						"id not in ( select id from Speedtest order by id desc limit ? )",
						new String[] { String.valueOf(history) });
				new StringBuilder("Deleted ").append(result).append(" rows from table Speedtest.");
			} 
		} catch (Exception e) {
			Monitor.logException(e);
		}
		return result;
	}
	
	/**
	 * Add a speedtest result to the database
	 * 
	 * @param speedTestResult
	 *            - the speedtestResult entry to store
	 */
	public void insertSpeedtest(SpeedtestResult speedTestResult) {
		// Null strings are replaced by "" because SQLiteStatement.bindString rejects null with an
		// IllegalArgumentException, which would skip the whole insert. Numeric values for INTEGER
		// columns are bound as decimal strings and converted by the column affinity.
		try {
			insertSpeedtestStmt.bindString(1,
					String.valueOf(speedTestResult.getFileSize()));
			insertSpeedtestStmt.bindString(2,
					String.valueOf(speedTestResult.getSpeedDownlink()));

			String strNetwork = speedTestResult.getNetwork();
			if (strNetwork == null) {
				strNetwork = "";
			}

			insertSpeedtestStmt.bindString(3, strNetwork);
			insertSpeedtestStmt.bindLong(4, speedTestResult.getTime());

			// Each of the four ping columns holds an HTTP value and an ICMP value folded into one
			// double by combinePing. loadSpeedtests splits them again with splitPing.
			Double dMin = combinePing(speedTestResult.getHttpPingMin(),
					speedTestResult.getICMPPingMin());
			insertSpeedtestStmt.bindDouble(5, dMin.doubleValue());

			Double dAvg = combinePing(speedTestResult.getHttpPingAvg(),
					speedTestResult.getICMPPingAvg());
			insertSpeedtestStmt.bindDouble(6, dAvg.doubleValue());

			Double dMax = combinePing(speedTestResult.getHttpPingMax(),
					speedTestResult.getICMPPingMax());
			insertSpeedtestStmt.bindDouble(7, dMax.doubleValue());

			Double dStddev = combinePing(speedTestResult.getHttpPingStdDev(),
					speedTestResult.getICMPPingStdDev());
			insertSpeedtestStmt.bindDouble(8, dStddev.doubleValue());

			insertSpeedtestStmt.bindDouble(9, speedTestResult.getLongitude());
			insertSpeedtestStmt.bindDouble(10, speedTestResult.getLatitude());
			insertSpeedtestStmt.bindString(11,
					String.valueOf(speedTestResult.getFileSizeUpload()));
			insertSpeedtestStmt.bindString(12,
					String.valueOf(speedTestResult.getSpeedUplink()));

			String strWebsite = speedTestResult.getWebsite();
			if (strWebsite == null) {
				strWebsite = "";
			}

			insertSpeedtestStmt.bindString(13, strWebsite);
			insertSpeedtestStmt.bindString(14,
					String.valueOf(speedTestResult.getWebsiteSize()));
			insertSpeedtestStmt.bindString(15,
					String.valueOf(speedTestResult.getWebsiteTime()));
			insertSpeedtestStmt.bindString(16,
					String.valueOf(speedTestResult.getFeedbackDownlink()));
			insertSpeedtestStmt.bindString(17,
					String.valueOf(speedTestResult.getFeedbackUplink()));
			insertSpeedtestStmt.bindString(18,
					String.valueOf(speedTestResult.getFeedbackPing()));

			String strNetworkDetail = speedTestResult.getNetworkDetail();
			if (strNetworkDetail == null) {
				strNetworkDetail = "";
			}

			insertSpeedtestStmt.bindString(19, strNetworkDetail);
			insertSpeedtestStmt.bindLong(20, speedTestResult.getNetworkType());
			insertSpeedtestStmt.bindLong(21, speedTestResult.getNetworkSubtype());

			String strNetworkProvider = speedTestResult.getNetworkProvider();
			if (strNetworkProvider == null) {
				strNetworkProvider = "";
			}

			insertSpeedtestStmt.bindString(22, strNetworkProvider);

			insertSpeedtestStmt.executeInsert();
		} catch (Exception e) {
			Monitor.logException(e);
		}

		// Trimming runs after every insert attempt, including one whose insert failed and was
		// logged.
		trimSpeedtests();
	}
	
	/**
	 * Gets the number of stored undelivered messages
	 * 
	 * @return The number of stored undelivered messages
	 */
	public int txCount() {
		try {
			return (int) txCountStmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
	
	/**
	 * Deletes a undelivered message.
	 * 
	 * @param id
	 *            The row id of the undelivered message.
	 * @return True if deleted else false.
	 */
	public boolean deleteTx(int id) {
		try {
			// id is an int, so the concatenated clause only ever holds a number. true is returned
			// even when no row has that id; only an exception gives false.
			database.delete("TxMessages", "id=" + id, null);
			return true;
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return false;
	}
	
	/**
	 * Updates the Tx flag on a Tx message
	 * 
	 * @param id
	 *            Tx message id
	 * @param flag
	 *            flag to update
	 * @return true if updated
	 */
	public boolean updateTxFlags(int id, int flag) {
		// Overwrites iTxFlags, the column that insertTx fills from MessageRecord.attempts and that
		// loadTx reads back into attempts. A true result only means no exception was raised; it
		// does not mean a row matched the id.
		try {
			ContentValues values = new ContentValues();
			values.put("iTxFlags", flag);
			database.update("TxMessages", values, "id=" + id, null);
			return true;
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return false;
	}
	
	/**
	 * Cleans local database from messages older than 30 days and date changes
	 * >30 days.
	 * 
	 * @return number of deleted messages.
	 */
	public int deleteExpiredTx() {
		int rowCount = 0;
		try {
			// Keeps only messages stamped within 30 days of the current clock, in either
			// direction. With now = T, rows with dtCreated from T − 2,592,000,000 to T +
			// 2,592,000,000 ms survive, bounds included. Any exception resets the count to -1,
			// even if the first delete had already removed rows.
			long time = (new Date()).getTime();
			// delete >30 days
			rowCount += database.delete("TxMessages", "dtCreated < "
					+ (time - 2592000000L), null);
			// delete dates more than 30 days in the future
			rowCount += database.delete("TxMessages", "dtCreated > "
					+ (time + 2592000000L), null);
		} catch (Exception ex) {
			rowCount = -1;
			Monitor.logException(ex);
		}
		return rowCount;
	}
	
	/**
	 * Loads the first stored message, which was not transmitted, into the data
	 * container
	 * 
	 * @param txMessage
	 *            - The data container load into
	 * @return True if a message is present else false
	 */
	public boolean loadTx(MessageSender.MessageRecord txMessage) {
		// The order-by value "1" sorts by the first result column, which is id because all columns
		// are selected, so the message with the lowest id is loaded. Values are read by index in
		// table order: id, dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType. There
		// is no try block, so a query error reaches the caller.
		boolean result = false;
				
		Cursor cursor = query("TxMessages", null, null, null, "1");
		if (cursor.moveToFirst()) {
			txMessage.id = cursor.getInt(0);
			txMessage.timestamp = cursor.getLong(1);
			txMessage.attempts = cursor.getInt(2);
			txMessage.type = cursor.getInt(3);
			txMessage.message = cursor.getString(4);
			txMessage.category = cursor.getInt(5);
			txMessage.channel = cursor.getInt(6);
			result = true;
		}
		cursor.close();
		
		return result;
	}
		
	/**
	 * Inserting a new message into the database
	 * 
	 * @param txMessage
	 *            - the message to be inserted
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long insertTx(MessageSender.MessageRecord txMessage) {
		// Maps fields to columns as timestamp→dtCreated, attempts→iTxFlags, type→iIdService,
		// message→sMessageGzipped, category→iZone and channel→iType; loadTx reads them back from
		// the same positions. A null message makes bindString throw, which returns -1.
		try {
			insertTxStmt.bindString(1, Long.toString(txMessage.timestamp));
			insertTxStmt.bindString(2, Integer.toString(txMessage.attempts));
			insertTxStmt.bindString(3, Integer.toString(txMessage.type));
			insertTxStmt.bindString(4, txMessage.message);
			insertTxStmt.bindString(5, Integer.toString(txMessage.category));
			insertTxStmt.bindString(6, Integer.toString(txMessage.channel));
			return insertTxStmt.executeInsert();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return -1;
	}
		
	/**
	 * Load all speedtests
	 * 
	 * @return All stored speedtest results
	 */
	public SpeedtestResult[] loadSpeedtests() {
		Cursor cursor = null;
		// The array is filled from its last slot backwards, so the first cursor row ends up at
		// index cnt-1 and the last at index 0. Without an order-by, SQLite does not promise a row
		// order. If an exception occurs partway, the slots not yet reached stay null.
		SpeedtestResult[] array = new SpeedtestResult[0];
		SpeedtestResult st;
		try {

			cursor = query("Speedtest", null, null, null, null);
			int cnt = cursor.getCount();
			if (cnt > 0) {
				array = new SpeedtestResult[cnt];
				cursor.moveToFirst();
				cnt--;
				do {
					st = new SpeedtestResult();
					// Column 0 is id and is not read. Indexes 1 to 22 follow the Speedtest column
					// order used by insertSpeedtest.
					st.setFileSize(cursor.getInt(1));
					st.setSpeedDownlink(cursor.getInt(2));
					st.setNetwork(cursor.getString(3));
					st.setTime(cursor.getLong(4));

					// Each stored ping value is split back into its HTTP part, d[0], and its ICMP
					// part, d[1].
					double d[] = splitPing(Double.valueOf(cursor.getDouble(5)));
					st.setHttpPingMin(d[0]);
					st.setICMPPingMin(d[1]);

					d = splitPing(Double.valueOf(cursor.getDouble(6)));
					st.setHttpPingAvg(d[0]);
					st.setICMPPingAvg(d[1]);

					d = splitPing(Double.valueOf(cursor.getDouble(7)));
					st.setHttpPingMax(d[0]);
					st.setICMPPingMax(d[1]);

					d = splitPing(Double.valueOf(cursor.getDouble(8)));
					st.setHttpPingStdDev(d[0]);
					st.setICMPPingStdDev(d[1]);

					st.setLongitude(cursor.getDouble(9));
					st.setLatitude(cursor.getDouble(10));
					st.setFileSizeUpload(cursor.getInt(11));
					st.setSpeedUplink(cursor.getInt(12));
					st.setWebsite(cursor.getString(13));
					st.setWebsiteSize(cursor.getInt(14));
					st.setWebsiteTime(cursor.getInt(15));
					st.setFeedbackDownlink(cursor.getInt(16));
					st.setFeedbackUplink(cursor.getInt(17));
					st.setFeedbackPing(cursor.getInt(18));
					st.setNetworkDetail(cursor.getString(19));
					st.setNetworkType(cursor.getInt(20));
					st.setNetworkSubtype(cursor.getInt(21));
					st.setNetworkProvider(cursor.getString(22));

					array[cnt--] = st;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;

	}

	/**
	 * Puts the HTTP value above 100000 and adds the ICMP value below it, so HTTP 42 and ICMP 17.5
	 * give 4200017.5. The round trip through splitPing is exact only when the ICMP value is at
	 * least 0 and below 100000, and the HTTP value is a whole number below 21475. That last bound
	 * keeps splitPing's int product within int range.
	 */
	private static Double combinePing(final double mantissa,
			final double pingValue) {
		// inverse operation of splitPing
		return Double.valueOf(mantissa * 100000.0 + pingValue);
	}

	/**
	 * Takes 4200017.5 / 100000 = 42.0000175, truncates it to 42 and keeps the remainder 17.5,
	 * giving {42.0, 17.5}. A null input gives {0, 0}.
	 */
	private static double[] splitPing(final Double pingValue) {
		double d[] = { 0.0D, 0.0D };
		if (pingValue != null) {
			double d1 = pingValue.doubleValue() / 100000.0;
			double d2 = pingValue.doubleValue()
					- (double) (((int) d1) * 100000);
			d[0] = (int) d1;
			d[1] = d2;
		}

		return d;
	}
	
	/**
	 * Load all CDR records of group one.
	 * 
	 * @return Returns the CDR records.
	 */
	public CdrRecord[] loadCdrGroupOne() {
		// Reads rows with iType 3, 4, 14, 15 or 16. Columns are read at indexes 0 to 3 as dtTs,
		// iType, iDir and iValue. The array is filled backwards, as in loadSpeedtests, and
		// unfilled slots stay null after an error.
		Cursor cursor = null;
		CdrRecord cdr = null;
		CdrRecord[] array = new CdrRecord[0];
		try {
			StringBuilder where = new StringBuilder();
			where.append("iType = 3 or iType = 14 or iType = 15 or iType = 16 or iType = 4");
			
			cursor = query("CdrStatistics", null, where.toString(), null, null);
			int cnt = cursor.getCount();

			if (cnt > 0) {
				array = new CdrRecord[cnt];
				cursor.moveToFirst();
				cnt--;
				do {
					cdr = new CdrRecord();
					cdr.timestamp = cursor.getLong(0);
					cdr.type = cursor.getInt(1);
					cdr.direction = cursor.getInt(2);
					cdr.value = cursor.getInt(3);
					array[cnt--] = cdr;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}
	
	/**
	 * Load all statistics from group 2
	 * 
	 * @return Returns the CDR records.
	 */
	public CdrRecord[] loadCdrGroupTwo() {
		// Reads and fills the array exactly as loadCdrGroupOne does; only the type filter differs.
		Cursor cursor = null;
		CdrRecord cdr = null;
		CdrRecord[] array = new CdrRecord[0];
		try {
			StringBuilder where = new StringBuilder();
			where.append("iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8 or iType = 6 or iType = 12");
			where.append(" or iType = 9 or iType = 7 or iType = 13 or iType = 10");
			
			cursor = query("CdrStatistics", null, where.toString(), null, null);
			int cnt = cursor.getCount();
			if (cnt > 0) {
				array = new CdrRecord[cnt];
				cursor.moveToFirst();
				cnt--;
				do {
					cdr = new CdrRecord();
					cdr.timestamp = cursor.getLong(0);
					cdr.type = cursor.getInt(1);
					cdr.direction = cursor.getInt(2);
					cdr.value = cursor.getInt(3);
					array[cnt--] = cdr;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}
	
	/**
	 * Inserts the QoS data into the DB.
	 * 
	 * @param qosRecords
	 *            The QoS records with detected/cumulated values.
	 */
	public void saveQos(TreeMap<Integer, QosRecord> qosRecords) {
		// Replaces the whole QOS table in one transaction, so the delete and all inserts commit
		// together. Any exception skips setTransactionSuccessful, endTransaction then rolls back,
		// and the previous rows remain. Each map key becomes dtDay. A null map leaves the table as
		// it is, while an empty map empties it.
		if (qosRecords == null) {
			return;
		}
		try {

			database.beginTransaction();
			try {
				database.delete("QOS", null, null);
				for (Map.Entry<Integer, QosRecord> entry : qosRecords.entrySet()) {
					QosRecord record = entry.getValue();
					insertQosStmt.bindLong(1, entry.getKey().longValue());
					insertQosStmt.bindLong(2, record.getInServiceSeconds());
					insertQosStmt.bindLong(3, record.getOutOfServiceSeconds());
					insertQosStmt.bindLong(4, record.getEmergencyOnlySeconds());
					insertQosStmt.bindLong(5, record.getPowerOffSeconds());
					insertQosStmt.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	};
	
	/**
	 * Commits the kept traffic statistic results from memory to the database
	 * 
	 * @param totalTrafficRecords
	 *            The traffic statistics of all recorded days.
	 */
	public void saveTotalTrafficDefault(
			TreeMap<Integer, TrafficStats2> totalTrafficRecords) {
		// Works like saveQos but replaces only rows with iType 1. Rows of location types 2 to 5,
		// written by saveTotalTraffic, are left alone. The key of TotalTraffic is (iDay, iType),
		// so each day appears at most once per type.
		if (totalTrafficRecords == null) {
			return;
		}
		try {

			database.beginTransaction();
			try {
				database.delete("TotalTraffic", "iType = 1", null);
				for (Map.Entry<Integer, TrafficStats2> entry : totalTrafficRecords.entrySet()) {
					TrafficStats2 record = entry.getValue();
					insertTotalTrafficStmt.bindString(1, entry.getKey()
							.toString());
					insertTotalTrafficStmt.bindLong(2, record.mobileRx);
					insertTotalTrafficStmt.bindLong(3, record.mobileTx);
					insertTotalTrafficStmt.bindLong(4, record.wifiRx);
					insertTotalTrafficStmt.bindLong(5, record.wifiTx);
					insertTotalTrafficStmt.bindLong(6, 1L);
					insertTotalTrafficStmt.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * Inserts all UID specific informations.
	 * 
	 * @param uidTrafficRecords
	 *            Statistics of the detected UIDs.
	 * @return true if persist was successful.
	 */
	public boolean saveTraces(Hashtable<Integer, UidTraffic> uidTrafficRecords) {
		// clearTraces runs inside the transaction, so if any persist call throws, the cleared rows
		// return on rollback and false is returned. Each persist call receives this object. A null
		// table still clears the three trace tables and commits, leaving them empty.
		boolean result = true;
		try {

			database.beginTransaction();
			try {
				clearTraces();
				if (uidTrafficRecords != null) {
					Enumeration<Integer> traces = uidTrafficRecords.keys();
					UidTraffic traffic;
					while (traces.hasMoreElements()) {
						traffic = uidTrafficRecords
								.get(traces.nextElement());
						if (traffic != null) {
							traffic.persist(this);
						}
					}
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				result = false;
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			result = false;
			Monitor.logException(ex);
		}
		return result;
	}
	
	/**
	 * Loads the stored traffic statistics of the given location type into
	 * the map.
	 * 
	 * @param totalTrafficRecords
	 *            The map receiving the traffic statistics per day.
	 */
	public void loadTotalTraffic(
			TreeMap<Integer, TrafficStats2> totalTrafficRecords,
			LocationTraffic.LocationType locationType) {
		Cursor cursor = null;
		// Maps the location type to its stored iType: SPENT_OUT 2, HOME 3, WORK 4, ROAMING 5. Any
		// other type returns without reading, so iType 1 rows are never loaded here. Index 0 is
		// iDay because TotalTraffic has no id column. Loaded days are put into the caller's map,
		// overwriting entries for the same day and keeping all others.
		Integer iDay = Integer.valueOf(0);
		String selectionFilter = "";
		switch (locationType) {
		case SPENT_OUT:
			selectionFilter = "iType = 2";
			break;
		case HOME:
			selectionFilter = "iType = 3";
			break;
		case WORK:
			selectionFilter = "iType = 4";
			break;
		case ROAMING:
			selectionFilter = "iType = 5";
			break;
		default:
			return;
		}

		try {
			cursor = query("TotalTraffic", null, selectionFilter, null, null);
			int cnt = cursor.getCount();
			if (cnt > 0) {
				cursor.moveToFirst();
				TrafficStats2 trafficDay;
				do {
					iDay = Integer.valueOf(cursor.getInt(0));
					trafficDay = new TrafficStats2();
					trafficDay.mobileRx = cursor.getLong(1);
					trafficDay.mobileTx = cursor.getLong(2);
					trafficDay.wifiRx = cursor.getLong(3);
					trafficDay.wifiTx = cursor.getLong(4);
					totalTrafficRecords.put(iDay, trafficDay);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Commits the kept traffic statistic results from memory to the database
	 * 
	 * @param totalTrafficRecords
	 *            The traffic statistics of all recorded days.
	 */
	public void saveTotalTraffic(
			TreeMap<Integer, TrafficStats2> totalTrafficRecords,
			LocationTraffic.LocationType locationType) {
		// Uses the same type-to-iType mapping as loadTotalTraffic and replaces only that type's
		// rows in one transaction. Other location types and the iType 1 rows stay untouched. An
		// unmapped type returns before anything is deleted.
		if (totalTrafficRecords == null) {
			return;
		}
		String selectionFilter = "";
		int locationTypeValue = 0;
		switch (locationType) {
		case SPENT_OUT:
			selectionFilter = "iType = 2";
			locationTypeValue = 2;
			break;
		case HOME:
			selectionFilter = "iType = 3";
			locationTypeValue = 3;
			break;
		case WORK:
			selectionFilter = "iType = 4";
			locationTypeValue = 4;
			break;
		case ROAMING:
			selectionFilter = "iType = 5";
			locationTypeValue = 5;
			break;
		default:
			return;
		}

		Set<Map.Entry<Integer, TrafficStats2>> trafficDays = totalTrafficRecords
				.entrySet();

		Iterator<Map.Entry<Integer, TrafficStats2>> it = trafficDays.iterator();

		try {
			database.beginTransaction();
			try {
				database.delete("TotalTraffic", selectionFilter, null);
				while (it.hasNext()) {
					Map.Entry<Integer, TrafficStats2> entry = it
							.next();
					TrafficStats2 record = entry.getValue();
					// The day key is bound as text. The INTEGER affinity of iDay stores it as a
					// number, which is why loadTotalTraffic can read it back with getInt.
					insertTotalTrafficStmt.bindString(1, entry
							.getKey().toString());
					insertTotalTrafficStmt.bindLong(2, record.mobileRx);
					insertTotalTrafficStmt.bindLong(3, record.mobileTx);
					insertTotalTrafficStmt.bindLong(4, record.wifiRx);
					insertTotalTrafficStmt.bindLong(5, record.wifiTx);
					insertTotalTrafficStmt.bindLong(6, locationTypeValue);
					insertTotalTrafficStmt.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * Loads the feedback tickets stored in the DB and adds these to the
	 * ticket-list.
	 * 
	 * @param feedbackTicketList
	 *            The ticket list, which will contain the loaded tickets.
	 */
	public void loadFeedback(List<FeedbackTicket> feedbackTicketList) {
		// Appends to the given list without clearing it, so loading twice into the same list
		// duplicates tickets. Indexes follow the FeedbackTickets order: ts, ticket_id, lat, lon,
		// type, comment, state, provider, providername.
		Cursor cursor = null;
		FeedbackTicket ticket;
		try {

			cursor = query("FeedbackTickets", null, null, null, null);
			int cnt = cursor.getCount();
			if (cnt > 0) {
				cursor.moveToFirst();
				do {
					ticket = new FeedbackTicket();
					ticket.setTimestamp(cursor.getLong(0));
					ticket.setTicketId(cursor.getString(1));
					ticket.setLatitude(cursor.getDouble(2));
					ticket.setLongitude(cursor.getDouble(3));
					ticket.setType(cursor.getInt(4));
					ticket.setComment(cursor.getString(5));
					ticket.setState(cursor.getInt(6));
					ticket.setProvider(cursor.getString(7));
					ticket.setProviderName(cursor.getString(8));
					feedbackTicketList.add(ticket);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Stores the feedback ticket-list to the DB.
	 * 
	 * @param feedbackTicketList
	 *            The ticket list to save to DB.
	 */
	public void saveFeedback(List<FeedbackTicket> feedbackTicketList) {
		// Replaces all stored tickets in one transaction. Because ts is the primary key, two
		// tickets with the same timestamp make the second insert fail, and a null ticket id,
		// comment, provider or provider name makes bindString throw. Either failure rolls the
		// transaction back, so the old tickets stay.
		if (feedbackTicketList == null) {
			return;
		}
		Iterator<FeedbackTicket> tickets = feedbackTicketList.iterator();

		try {
			database.beginTransaction();
			try {
				database.delete("FeedbackTickets", null, null);
				while (tickets.hasNext()) {
					FeedbackTicket ticket = tickets
							.next();
					insertFeedbackStmt.bindLong(1, ticket.getTimestamp());
					insertFeedbackStmt.bindString(2, ticket.getTicketId());
					insertFeedbackStmt.bindDouble(3, ticket.getLatitude());
					insertFeedbackStmt.bindDouble(4, ticket.getLongitude());
					insertFeedbackStmt.bindLong(5, ticket.getType());
					insertFeedbackStmt.bindString(6, ticket.getComment());
					insertFeedbackStmt.bindLong(7, ticket.getState());
					insertFeedbackStmt.bindString(8, ticket.getProvider());
					insertFeedbackStmt.bindString(9, ticket.getProviderName());
					insertFeedbackStmt.execute();
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * Inserts a connectivity test result into DB.
	 * 
	 * @param connectTest
	 *            The connect test result.
	 */
	public void insertConnectTest(ConnectTestRecord connectTest) {
		// A null network operator or a null cell makes the binding throw. The record is then
		// logged and not stored.
		try {
			insertConnectTestStmt.bindLong(1, connectTest.getTimestamp());
			insertConnectTestStmt.bindString(2, connectTest.getNetworkOperator());
			insertConnectTestStmt.bindLong(3, connectTest.getNetworkType());
			insertConnectTestStmt.bindString(4, connectTest.getCell().toString());
			insertConnectTestStmt.bindLong(5, connectTest.getLocation());
			insertConnectTestStmt.bindLong(6, connectTest.getSignal());
			insertConnectTestStmt.bindLong(7, connectTest.getDelay());
			insertConnectTestStmt.bindLong(8, connectTest.getResponseCode());
			insertConnectTestStmt.bindLong(9, connectTest.getErrorCode());
			insertConnectTestStmt.executeInsert();
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}

	public int countConnectTestFailures(long fromDate) {
		// Counts tests newer than fromDate, exclusive, that failed: a response code other than
		// 200, 304 or -1, or an error code above 0. Rows that existed before upgrade step 23 carry
		// the defaults -1 and 0, so they count as successes. SQLiteDoneException is ignored and
		// other errors are logged; both return 0.
		long rowCount = 0;
		SQLiteStatement stmt;
		try {
			String sql = "select count(*) from ConnectTest where dtTs > ? AND ((iResponseCode != 200 AND iResponseCode != 304 AND iResponseCode != -1) OR iErrorCode > 0)";
			stmt = database.compileStatement(sql);
			stmt.bindLong(1, fromDate);
			rowCount = stmt.simpleQueryForLong();
			stmt.close();
		} catch (SQLiteDoneException ex){
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return (int) rowCount;
	}

	public int countConnectTests(long fromDate) {
		// Counts every test newer than fromDate, exclusive, using the same bound as
		// countConnectTestFailures. The statement is compiled and closed on each call instead of
		// being kept as a field.
		long rowCount = 0;
		SQLiteStatement stmt;
		try {
			String sql = "select count(*) from ConnectTest where dtTs > ?";
			stmt = database.compileStatement(sql);
			stmt.bindLong(1, fromDate);
			rowCount = stmt.simpleQueryForLong();
			stmt.close();
		} catch (SQLiteDoneException ex){
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return (int) rowCount;
	}
	
	/**
	 * Deletes the connection tests log from the DB.
	 */
	public void clearConnectTests() {
		clearTable("ConnectTest");
	}
	
	/**
	 * Cleanup old records from DB.
	 * 
	 * @return Number of deleted rows.
	 */
	public int deleteOldConnectTests() {
		// Deletes tests older than 60 days before the start of the current day. The current time
		// is shifted by the default time zone's offset for now and truncated to a multiple of
		// DateUtil.DAY_MILLIS. Then 5,184,000,000 ms, which is 60 × 86,400,000, are subtracted,
		// and the result is compared with dtTs unchanged. Returns -1 on error.
		int rowCount = 0;
		try {
			long time = System.currentTimeMillis();
			long drift = TimeZone.getDefault().getOffset(time);
			long _60DAYS = 5184000000L;
			long dtDayStart = time + drift;
			dtDayStart -= dtDayStart % DateUtil.DAY_MILLIS;
			long mark = dtDayStart - _60DAYS;
			rowCount += database.delete("ConnectTest", "dtTs < ? ",
					new String[] { String.valueOf(mark) });
		} catch (Exception ex) {
			rowCount = -1;
			Monitor.logException(ex);
		}
		return rowCount;
	}
	
	/**
	 * Update multiple CDRs in the DB (skips records with a non-positive value).
	 * 
	 * @param cdrRecords
	 *            The CDR list.
	 */
	public void saveCdr(CdrRecord[] cdrRecords) {
		// A null or empty array returns at once. Records with a value of 0 or less are skipped and
		// so never overwrite a stored value. Each record is written on its own, with no
		// surrounding transaction.
		if (cdrRecords == null || cdrRecords.length <= 0) {
			return;
		}
		for (CdrRecord cdr : cdrRecords) {
			if (cdr.value > 0) {
				upsertCdr(cdr);
			}
		}
	}
	
	/**
	 * Update single CDR in the DB.
	 * 
	 * @param cdr
	 *            The CDR entry.
	 */
	public void upsertCdr(CdrRecord cdr) {
		// Upserts on the table's primary key (dtTs, iType, iDir). The update replaces iValue with
		// the new value rather than adding to it, and a new row is inserted only when no row
		// matched. The update is outside the try block, so its exceptions reach the caller.
		ContentValues values = new ContentValues(1);
		values.put("iValue", Long.valueOf(cdr.value));
		if (database.update("CdrStatistics", values,
				"dtTs = ? AND iType = ? AND iDir = ?",
				new String[] { String.valueOf(cdr.timestamp),
						String.valueOf(cdr.type), String.valueOf(cdr.direction) }) <= 0) {
			values = new ContentValues(4);
			values.put("dtTs", cdr.timestamp);
			values.put("iType", cdr.type);
			values.put("iDir", cdr.direction);
			values.put("iValue", cdr.value);
			try {
				database.insert("CdrStatistics", null, values);
			} catch (Exception ex) {
				Monitor.logException(ex);
			}
		}
	}
	
	/**
	 * Returns a list of daily totals between 2 dates
	 * 
	 * @param startTime
	 * @param endTime
	 * @param types
	 *            the four CDR types to sum up
	 * @param direction
	 *            the direction, only the first element is used
	 * @return long array of [day in miliseconds].[total]
	 */
	public long[][] getDailyTotals(long startTime, final long endTime,
			int[] types, int[] direction) {
		// Builds one bucket per calendar day starting at startTime and sums iValue of the matching
		// CDRs into those buckets. Column 0 of each bucket holds its start time and column 1 the
		// sum. types needs at least four entries and direction at least one. The query covers
		// [startTime, endTime). Null is returned if an exception occurs before the array is
		// allocated.
		Cursor cursor = null;
		long[][] dailyTotals = null;
		try {
			StringBuilder selectionBuilder = new StringBuilder(
					"select dtTs, iValue from CdrStatistics where dtTs >= ? AND dtTs < ?");
			selectionBuilder.append(" AND iDir = ?");

			selectionBuilder.append(" AND (iType = ?");
			for (int i = 1; i < 4; i++) {
				selectionBuilder.append(" OR iType = ?");
			}
			selectionBuilder.append(")");

			String sql = selectionBuilder.toString();

			String[] selectionArgs = new String[7];
			selectionArgs[0] = Long.toString(startTime);
			selectionArgs[1] = Long.toString(endTime);
			selectionArgs[2] = Integer.toString(direction[0]);
			int argsNum = 3;

			for (int i = 0; i < 4; i++) {
				selectionArgs[argsNum++] = Integer.toString(types[i]);
			}

			Calendar calStartTime = new GregorianCalendar();
			calStartTime.setTimeInMillis(startTime);
			// Days are counted by adding one calendar day until endTime is reached or passed. For
			// example, start T and end T + 60 h give three buckets starting at T, T + 24 h and T +
			// 48 h. A startTime at or after endTime gives zero days and an empty array. Adding
			// DAY_OF_YEAR keeps the wall-clock time, so a bucket that spans a daylight saving
			// change is 23 or 25 hours long.
			int numDays = 0;
			while (calStartTime.getTimeInMillis() < endTime) {
				calStartTime.add(Calendar.DAY_OF_YEAR, 1);
				numDays++;
			}

			if (numDays >= 0) {
				dailyTotals = new long[numDays][2];
				calStartTime.setTimeInMillis(startTime);
				for (int i = 0; i < numDays; i++) {
					dailyTotals[i][0] = calStartTime.getTimeInMillis();
					calStartTime.add(Calendar.DAY_OF_YEAR, 1);
				} // for

				cursor = database.rawQuery(sql, selectionArgs);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					do {
						long dtTs = cursor.getLong(0); // dtTs from cursor
						long iValue = cursor.getLong(1); // iValue from cursor

						// place CDR into correct day bucket
						for (int i = 0; i < numDays; i++) {
							// The last bucket has no successor to compare against, so it takes
							// every timestamp at or after its own start; the query already limits
							// those to before endTime.
							if (i == numDays - 1 && dtTs >= dailyTotals[i][0]) {
								dailyTotals[i][1] += iValue;
								break;
							}

							if (dtTs >= dailyTotals[i][0]
									&& dtTs <= dailyTotals[i + 1][0]) {
								dailyTotals[i][1] += iValue;
								break;
							}
						} // for
					} while (cursor.moveToNext());
				}
			} // if (numDays >= 0)
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dailyTotals;
	} // getDailyTotals
	
	/**
	 * Returns the summed value based on input parameters.
	 * 
	 * @param startTime
	 *            start time in milliseconds
	 * @param endTime
	 *            end time in miliseconds
	 * @param type
	 *            the three CDR types to sum up
	 * @param direction
	 * @return database value. can be 0 or positive integer
	 */
	public int sumValues(long startTime, long endTime, int[] type, int direction) {
		// Sums iValue over [startTime, endTime) for one direction and for the first three entries
		// of type. The long sum is cast to int. Errors are logged and give 0.
		SQLiteStatement stmt = null;
		int queryResult = 0;
		try {
			String sql = "select sum(iValue) from CdrStatistics where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";
			for (int i = 1; i < 3; i++) {
				sql = sql + " OR iType = ?";
			}
			sql = sql + ")";

			stmt = database.compileStatement(sql);
			stmt.bindLong(1, startTime);
			stmt.bindLong(2, endTime);
			stmt.bindLong(3, direction);
			stmt.bindLong(4, type[0]);
			for (int i = 1; i < 3; i++) {
				stmt.bindLong(4 + i, type[i]);
			}
			return (int) stmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return queryResult;
	}
	
	/**
	 * Returns the maximum timestamp of the CDR entries newer than startTime
	 * with one of the four given types.
	 * 
	 * @param startTime
	 * @return the maximum timestamp or 0
	 */
	public long maxTimestamp(long startTime, int[] type) {
		// startTime is an exclusive bound, and type needs at least four entries. Errors are logged
		// and give 0.
		SQLiteStatement stmt = null;

		long queryResult = 0;

		try {
			// one placeholder per type so that each type is matched on its own
			stmt = database
					.compileStatement("select max(dtTs) from CdrStatistics where dtTs > ? AND "
							+ " iType IN (?,?,?,?)");
			stmt.bindLong(1, startTime);
			for (int i = 0; i < 4; i++) {
				stmt.bindLong(2 + i, type[i]);
			}
			return stmt.simpleQueryForLong();
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return queryResult;
	}
		
	/**
	 * Delete older than 60 days.
	 * 
	 * @return The number of deleted records.
	 */
	public int deleteOldCdr() {
		// Applies the same day-aligned 60-day cutoff as deleteOldConnectTests, here to
		// CdrStatistics. Returns -1 on error.
		int rowCount = 0;
		try {
			long time = System.currentTimeMillis();
			long drift = TimeZone.getDefault().getOffset(time);
			long _60DAYS = 5184000000L;
			long dtDayStart = time + drift;
			dtDayStart -= dtDayStart % DateUtil.DAY_MILLIS;
			long mark = dtDayStart - _60DAYS;
			rowCount += database.delete("CdrStatistics", "dtTs < ? ",
					new String[] { String.valueOf(mark) });
		} catch (Exception ex) {
			rowCount = -1;
			Monitor.logException(ex);
		}
		return rowCount;
	}
	
	/**
	 * Loads the scheduler tasks from from-to range of dates
	 * 
	 * @param startRange
	 * @param endRange
	 * @return {@link ScheduledEvent} array
	 */
	public ScheduledEvent[] loadTasks(long startRange, long endRange) {
		// Selects tasks whose interval overlaps the range, that is, those ending at or after
		// startRange and starting before endRange. For example, a task from 100 to 200 is returned
		// for the range 150 to 300. Both bounds are longs joined into the SQL text.
		Cursor cursor = null;
		ScheduledEvent[] array = new ScheduledEvent[0];
		try {
			String sql = "SELECT * FROM SchedTasks WHERE " + "dtEnd >= "
					+ startRange + " AND dtStart < " + endRange;
			cursor = database.rawQuery(sql, null);
			int cnt = cursor.getCount();
			if (cnt > 0 && cursor.moveToFirst()) {
				array = new ScheduledEvent[cnt];
				int i = 0;
				do {
					// Column 6 is sData and column 7 is iState in the SchedTasks order. sData is
					// Base64-decoded, passed in place through DataUtils.xorWithTable and parsed as
					// JSON into a ScheduledEvent. An error on any row ends the loop, and the array
					// is returned with its unfilled slots left null.
					String data = cursor.getString(6);
					byte[] dataRaw = Base64.decode(data.getBytes(),
							Base64.NO_WRAP);
					DataUtils.xorWithTable(dataRaw, dataRaw.length);
					String dataString = new String(dataRaw);
					JSONObject json = new JSONObject(dataString);
					ScheduledEvent task = new ScheduledEvent(json);
					task.status = cursor.getInt(7);
					array[i++] = task;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}
	
	/**
	 * Update single {@link ScheduledEvent} entry in the DB.
	 * 
	 * @param type
	 * @param name
	 * @param identifier
	 * @param dtStart
	 * @param dtEnd
	 * @param data
	 * @param state
	 */
	public void upsertTask(String type, String name, String identifier,
			long dtStart, long dtEnd, String data, int state) {
		// Stores the task keyed by sIdentifier. The bytes of the data string pass through
		// DataUtils.xorWithKeystream with the fixed seed and are then Base64-encoded without line
		// breaks into sData. A null data string throws before any database call.
		ContentValues values = new ContentValues(7);
		values.put("sType", type);
		values.put("sName", name);
		values.put("sIdentifier", identifier);
		values.put("dtStart", dtStart);
		values.put("dtEnd", dtEnd);
		byte[] dataArray = data.getBytes();
		DataUtils.xorWithKeystream(dataArray, dataArray.length,
				-8526607216885045059L);
		dataArray = Base64.encode(dataArray, Base64.NO_WRAP);
		values.put("sData", new String(dataArray));
		values.put("iState", state);
		int rowsAffected = 0;
		try {
			// The update changes every row with this identifier. Only when no row changed, or the
			// update threw, is a new row inserted.
			rowsAffected = database.update("SchedTasks", values,
					"sIdentifier = ?", new String[] { identifier });
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		if (rowsAffected <= 0) {
			try {
				database.insert("SchedTasks", null, values);
			} catch (Exception ex) {
				Monitor.logException(ex);
			}
		}
	}
	
	/**
	 * Delete tasks with end before specified time
	 * 
	 * @param time
	 * @return the number of deleted tasks
	 */
	public int deleteTasksEndedBefore(long time) {
		// The time bound is exclusive, so a task ending exactly at time is kept.
		int rowCount = 0;
		try {
			rowCount += database.delete("SchedTasks", "dtEnd < ? ",
					new String[] { String.valueOf(time) });
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
		return rowCount;
	}
	
	/**
	 * Deletes the tasks matching all given filters; empty strings, non-positive
	 * times and a state of -1 are not used as filter.
	 * 
	 * @param type
	 * @param name
	 * @param identifier
	 * @param starttime
	 * @param endtime
	 * @param taskState
	 * @return the number of deleted tasks
	 */
	public int deleteTasks(String type, String name, String identifier,
			long starttime, long endtime, int taskState) {
		int rowCount = 0;
		// Each filter in use adds a "column op ?" part and its argument at the same list position,
		// so the i-th ? is bound to whereArgs[i]. For example, type "A", starttime 100, state 2
		// and no other filters give "sType = ? AND dtStart > ? AND iState = ?" with args "A",
		// "100", "2". type, name and identifier must not be null, since length() is called on
		// each.
		List<String[]> whereClauses = new ArrayList<String[]>();
		String[] column = new String[2];

		if (type.length() > 0) {
			column[0] = "sType = ?";
			column[1] = type;
			whereClauses.add(column);
		}

		if (name.length() > 0) {
			column = new String[2];
			column[0] = "sName = ?";
			column[1] = name;
			whereClauses.add(column);
		}

		if (identifier.length() > 0) {
			column = new String[2];
			column[0] = "sIdentifier = ?";
			column[1] = identifier;
			whereClauses.add(column);
		}

		if (starttime > 0) {
			column = new String[2];
			column[0] = "dtStart > ?";
			column[1] = String.valueOf(starttime);
			whereClauses.add(column);
		}

		if (endtime > 0) {
			column = new String[2];
			column[0] = "dtEnd < ?";
			column[1] = String.valueOf(endtime);
			whereClauses.add(column);
		}

		if (taskState != -1) {
			column = new String[2];
			column[0] = "iState = ?";
			column[1] = String.valueOf(taskState);
			whereClauses.add(column);
		}

		int size = whereClauses.size();
		String[] whereArgs = new String[size];
		String clause = "";
		for (int i = 0; i < size; i++) {
			column = whereClauses.get(i);
			if (i == 0) {
				clause = column[0];
			} else {
				clause = clause + " AND " + column[0];
			}
			whereArgs[i] = column[1];
		}

		try {
			rowCount += database.delete("SchedTasks", clause, whereArgs);
		} catch (Exception ex) {
			Monitor.logException(ex);
		}

		return rowCount;
	}
	
	/**
	 * Inserts the signal strength records.
	 * 
	 * @param records
	 */
	public void saveSignals(List<SignalStrengthRecord> records){
		// Inserts all records in one transaction. An insert error is logged for that record alone,
		// which is skipped while the others still commit; a duplicate (date, id, dBm_value) key is
		// one such error. A null list fails before the loop and ends the transaction without
		// committing.
		try {
			database.beginTransaction();
			try {
				Iterator<SignalStrengthRecord> itr = records.iterator();

				while (itr.hasNext()) {
					SignalStrengthRecord record = itr.next();
					try {
						insertSignalStmt.bindLong(1, record.getDate());
						insertSignalStmt.bindLong(2, record.getId());
						insertSignalStmt.bindLong(3, record.getDbmValue());
						insertSignalStmt.bindLong(4, record.getCount());

						insertSignalStmt.executeInsert();
						new StringBuilder("insert SignalEntity: ").append(record.toString());
					} catch (Exception ex) {
						Monitor.logException(ex);
					}
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				Monitor.logException(e);
				return;
			} finally {
				database.endTransaction();
			}

		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	/**
	 * There is no try block, so errors reach the caller. Rows dated exactly at date are kept.
	 */
	public void deleteSignalsBefore(long date) {
		String whereClause = "date < ?";
		database.delete("SignalStrength", whereClause, new String[] {String.valueOf(date) });
	}
	
	public void saveFacetime(SparseArray<HourlyUsage> usageStats) {

		// Replaces the FT table with every bucket, writing one row per uid and date key. Since the
		// primary key of FT is (date, name), a later bucket with the same date and name fails, is
		// logged and skipped, and the transaction still commits.
		try {
			database.beginTransaction();
			try {
				database.delete("FT", null, null);
				for (int i=0; i<usageStats.size(); i++) {
					HourlyUsage hu = usageStats.valueAt(i);
					Integer uid = usageStats.keyAt(i);
					SparseArray<HourlyUsage.Bucket> buckets= hu.getBuckets();
					for (int j=0; j<buckets.size(); j++) {
						HourlyUsage.Bucket bucket = buckets.valueAt(j);
						Integer date = buckets.keyAt(j);
						try {
							new StringBuilder("insert Facetime entry: ").append(hu.getName()).append("|").append(date)
										.append("|").append(bucket.starts).append("|").append(bucket.duration).append("|").append(uid);
							insertFacetimeStmt.bindLong(1, date);
							insertFacetimeStmt.bindLong(2, bucket.starts);
							insertFacetimeStmt.bindLong(3, bucket.duration);
							insertFacetimeStmt.bindString(4, hu.getName());
							insertFacetimeStmt.bindLong(5, uid);
							insertFacetimeStmt.executeInsert();
						} catch (Exception ex) {
							Monitor.logException(ex);
						}
					}
				}

				database.setTransactionSuccessful();

			} catch (Exception ex) {
				Monitor.logException(ex);
			} finally {
				database.endTransaction();
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		}
	}
	
	public SparseArray<HourlyUsage> loadFacetime() {
		// Groups rows by uid, creating one HourlyUsage per uid from the name in its first row and
		// passing each row's date, duration and start count to update. Stored longs are cast to
		// int. Returns an empty array when the table is empty or the query fails.
		Cursor cursor = null;
		SparseArray<HourlyUsage> usageStats = new SparseArray<>();
		try {
			cursor = query("FT", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					int date = (int)cursor.getLong(0);
					int starts = (int)cursor.getLong(1);
					int duration = (int)cursor.getLong(2);
					String name = cursor.getString(3);
					int uid = (int)cursor.getLong(4);
					HourlyUsage hu = usageStats.get(uid);
					if(hu == null){
						hu = new HourlyUsage(name);
						usageStats.put(uid, hu);
					}
					hu.update(date, duration, starts);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Monitor.logException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return usageStats;
	}

	/**
	 * Opens the database file named by the runtime config at schema version 24. A new file gets
	 * every table from onCreate in the current layout, and an existing file at a lower version is
	 * migrated by onUpgrade.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, Monitor.getRuntimeConfig().getDbName(), null, 24);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These definitions must produce the same layout that running every onUpgrade step
			// produces, because the loaders read columns by index. A new column therefore belongs
			// both here and in a new upgrade case.
			db.execSQL("CREATE TABLE IF NOT EXISTS Trace(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");
			db.execSQL("CREATE TABLE IF NOT EXISTS Speedtest(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING, networktype INTEGER, networksubtype INTEGER, networkprovider STRING)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER, iResponseCode INTEGER, iErrorCode INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))");
			db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceApps(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");
			db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, iState INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER, provider STRING, providername STRING)");
			db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, PRIMARY KEY (date,name) )");
		}

		/**
		 * Upgrades the database incrementally
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion,
				final int newVersion) {
			// Case k turns a version-k schema into version k+1, and its break leaves the switch
			// but not the loop, so every later step runs in turn. The first version without a
			// case, 24 or above, reaches default and ends the method. For example, from version 21
			// the cases 21, 22 and 23 run, and then 24 returns. Raising the version means adding a
			// case for the old number and raising the constructor's version; newVersion is not
			// read.
			for (;; oldVersion++) {
				switch (oldVersion) {
				case 1:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
					break;
				case 2:
					// TxMessages is created without iZone and iType here, and step 14 adds them,
					// so the final layout matches onCreate.
					db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
					break;
				case 3:
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
					// Existing rows get type 1 or 3 from the old ismobile text. Rows with any
					// other ismobile value keep the default 0.
					db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
					db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
					break;
				case 4:
					// reads the legacy configuration values, then drops the old table
					PrefsEditor editor =  new PrefsEditor();
					Cursor cursor = null;
					// Each read has its own try block, so a missing row or a missing Configuration
					// table does not stop the migration before the table is dropped.
					try {
						cursor = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);
						if (cursor.moveToFirst()) {
							Long.parseLong(cursor.getString(0));
						}
					} catch (Exception ex) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					try {
						cursor = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);
						if (cursor.moveToFirst()) {
							Integer.parseInt(cursor.getString(0));
						}
					} catch (Exception ex) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					try {
						cursor = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);
						if (cursor.moveToFirst()) {
							Boolean.parseBoolean(cursor.getString(0));
						}
					} catch (Exception ex) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					editor.commit();
					db.execSQL("DROP TABLE IF EXISTS Configuration");
				break;
				case 5:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
					break;
				case 6:
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
					break;
				case 7:
					db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
					break;
				case 8:
					db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
					break;
				case 9:
					db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
					break;
				case 10:
					db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
					break;
				case 11:

					// SQLite cannot change a primary key in place. So after iType is added, with
					// existing rows getting 1 (the type saveTotalTrafficDefault writes), the table
					// is copied to a temporary table keyed on (iDay, iType), dropped, recreated
					// and filled back. The SELECT * copies depend on all three tables having the
					// same column order.
					db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
					db.execSQL("CREATE TABLE TotalTraffic_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ");
					db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
					db.execSQL("DROP TABLE TotalTraffic;");
					db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));");
					db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
					db.execSQL("DROP TABLE TotalTraffic_temp;");

					break;
				case 12:
					db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");

					break;
				case 13:

					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");

					break;
				case 14:

					db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
					db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");

					break;
				case 15:
					db.execSQL("CREATE TABLE IF NOT EXISTS TraceApps(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");
					break;

				case 16: {
					db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");
					try {

						// Removes TraceApps rows whose pkgName is one of the strings "1", "8",
						// "2", "4" or "3". Errors are ignored, so the new SchedTasks table remains
						// even if this delete fails.
						db.delete("TraceApps","pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ?",
								new String[]{Integer.toString(1), Integer.toString(8),
								Integer.toString(2), Integer.toString(4),
								Integer.toString(3) });
					} catch (Exception ex) {

					}

				}

				break;
				case 17:

					// The provider columns are missing here; step 21 adds them to reach the
					// onCreate layout.
					db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER)");

					break;
				case 18:

					db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");

					break;
				case 19:

					db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, PRIMARY KEY (date, name) )");

					break;
				case 20:

					db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");

					break;
				case 21:

					db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN provider STRING");
					db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN providername STRING");

					break;
				case 22:

					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");

					break;
				case 23:

					// Rows that exist before this step get response code -1 and error code 0,
					// which countConnectTestFailures does not count as failures.
					db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");

					break;

				default:
					return;
				}
			}
		}
	}
}
