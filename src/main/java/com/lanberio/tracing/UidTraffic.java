/*
 * Keeps the network traffic history of one UID: a list of TrafficCounters entries for recent
 * intervals, plus three hashtables of TrafficBytes totals keyed by day (tagged and untagged) and
 * by month. updateEntry turns absolute rx/tx counter readings into deltas and either extends the
 * last entry or starts a new one. dumpTo later writes finished entries as hex-encoded hourly
 * records and folds each written entry into the day and month tables through aggregateEntry, which
 * removes it from the list. The report methods combine live entries with those tables, and persist
 * and load move all of this state to and from TrafficDatabase tables. Day and month keys come from
 * dayKey and monthKey, whose values grow with time, so purgeOldEntries can drop old keys by plain
 * comparison.
 */
package com.lanberio.tracing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.tm.util.DataUtils;
import com.tm.util.DateUtil;
import com.tm.util.DeviceUtils;
import com.tm.util.TimeUtils;
import com.tm.util.TrafficDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

public final class UidTraffic {
	/**
	 * Intervals in insertion order. The last element is the one updateEntry extends, and dumpTo
	 * and aggregateEntry remove elements once they are summarised.
	 */
	private final ArrayList<TrafficCounters> entries;
	/**
	 * Per-day totals of aggregated entries whose tagged flag was set, keyed by dayKey.
	 * dailyHistory below holds the untagged ones under the same keys.
	 */
	private final Hashtable<Integer, TrafficBytes> dailyHistoryTagged;
	private final Hashtable<Integer, TrafficBytes> dailyHistory;
	/**
	 * Per-month totals keyed by the monthKey of the billing month in which an entry started. Both
	 * tagged and untagged entries feed it.
	 */
	private final Hashtable<Integer, TrafficBytes> monthlyHistory;
	
	public boolean roaming;
	
	private String packageName;
	private String appName;
	/**
	 * Set by resolveNames when a package or a label could be found. Here they are only stored and
	 * persisted.
	 */
	public boolean packageKnown;
	public boolean labelKnown;
	private int uid;

	
	/**
	 * Deep copy: each entry is copied through TrafficCounters.copy and each history value is
	 * cloned, so byte updates on the copy leave the source's counters as they were. The key
	 * Integers and the name strings are shared.
	 */
	public UidTraffic(UidTraffic uidTraffic){
		this.entries = new ArrayList<TrafficCounters>(uidTraffic.entries.size());
		
		for (TrafficCounters trafficCounters : uidTraffic.entries) {
			this.entries.add(trafficCounters.copy());
		}
		
		this.dailyHistoryTagged = new Hashtable<Integer, TrafficBytes>(uidTraffic.dailyHistoryTagged.size());
		
		{
			Enumeration<Integer> keys = uidTraffic.dailyHistoryTagged.keys();
			while(keys.hasMoreElements()){
				Integer key = keys.nextElement();
				TrafficBytes trafficBytes = (TrafficBytes) uidTraffic.dailyHistoryTagged.get(key).clone(); 
				this.dailyHistoryTagged.put(key, trafficBytes);
			}
		}
		
		this.dailyHistory = new Hashtable<Integer, TrafficBytes>(uidTraffic.dailyHistory.size());
		
		{
			Enumeration<Integer> keys = uidTraffic.dailyHistory.keys();
			while(keys.hasMoreElements()){
				Integer key = keys.nextElement();
				TrafficBytes trafficBytes = (TrafficBytes) uidTraffic.dailyHistory.get(key).clone(); 
				this.dailyHistory.put(key, trafficBytes);
			}
		}
		
		this.monthlyHistory = new Hashtable<Integer, TrafficBytes>(uidTraffic.monthlyHistory.size());
		
		{
			Enumeration<Integer> keys = uidTraffic.monthlyHistory.keys();
			while(keys.hasMoreElements()){
				Integer key = keys.nextElement();
				TrafficBytes trafficBytes = (TrafficBytes) uidTraffic.monthlyHistory.get(key).clone(); 
				this.monthlyHistory.put(key, trafficBytes);
			}
		}
		
		this.roaming = uidTraffic.roaming;
		this.packageName = uidTraffic.packageName;
		this.packageKnown = uidTraffic.packageKnown;
		this.labelKnown = uidTraffic.labelKnown;
		this.appName = uidTraffic.appName;
		this.uid = uidTraffic.uid;
		
	}
	/**
	 * Starts with empty entries, empty histories and empty names. uid stays 0 until another
	 * constructor or load sets it.
	 */
	public UidTraffic() {
		this.entries = new ArrayList<TrafficCounters>(10);
		this.dailyHistoryTagged = new Hashtable<Integer, TrafficBytes>(3);
		this.dailyHistory = new Hashtable<Integer, TrafficBytes>(3);
		this.monthlyHistory = new Hashtable<Integer, TrafficBytes>(2);
		this.appName = "";
		this.packageName = "";
		this.roaming = false;
		this.packageKnown = false;
		this.labelKnown = false;
	}

	public UidTraffic(int uid) {
		this();
		this.uid = uid;
	}

	/**
	 * The given name serves as both the package name and the app name until setNames or
	 * resolveNames replaces them.
	 */
	public UidTraffic(int uid, String name) {
		this(uid);

		this.appName = name;
		this.packageName = name;
	}

	public final void setNames(String packageName, String appName) {
		this.packageName = packageName;
		this.appName = appName;
	}

	protected final ArrayList<TrafficCounters> getEntries() {
		return this.entries;
	}

	public final int getUid() {
		return this.uid;
	}

	protected final void resolveNames(Context context) {
		try {
			// get package names from package manager and generate default app
			// name
			PackageManager pm = context.getPackageManager();
			// The placeholders are written first, so any exception from the package manager leaves
			// these readable defaults in place.
			this.packageName = "Package name unknown";
			this.appName = "[UID=" + this.uid + "] Application name unknown";

			// check if UID is shared system UID
			if (DeviceUtils.isSystemUid(this.uid)) {
				this.packageKnown = true;
				this.appName = DeviceUtils.getSystemUidDescription(this.uid);
				this.labelKnown = true;
			}

			// try to resolve UIDs to package names
			String[] packages = pm.getPackagesForUid(this.uid);
			if (packages != null) {
				this.packageName = packages[0];
				this.packageKnown = true;

				ApplicationInfo application = pm.getApplicationInfo(packages[0],
						PackageManager.GET_META_DATA);
				if (application != null) {
					CharSequence appLabel = pm.getApplicationLabel(application);
					if (appLabel != null) {
						this.appName = appLabel.toString();
						this.labelKnown = true;
					}
				}
			}
		} catch (Exception ex) {
			new StringBuilder("updateTextData: ").append(ex.toString());
		}
	}

	/**
	 * Builds the display info for reports, trying in turn a fixed name, a system UID description,
	 * the label and icon of the single package, the package manager's UID name, and finally the
	 * stored names.
	 */
	private AppInfo createAppInfo(Context context) {
		PackageManager pm = context.getPackageManager();

		// UIDs below 12 keep the stored appName and get no icon or package.
		if (this.uid < 12) {
			return new AppInfo(this.appName);
		} else if (DeviceUtils.isSystemUid(this.uid)) {
			return new AppInfo(DeviceUtils.getSystemUidDescription(this.uid),
					null, DeviceUtils.getPackageNameForUid(pm, this.uid));
		} else {
			try {
				try {
					String[] packages = pm.getPackagesForUid(this.uid);
					// Only a UID mapped to exactly one package gets its label and icon. Shared
					// UIDs fall through to getNameForUid.
					if ((packages != null) && (packages.length == 1)) {
						ApplicationInfo appInfo = pm.getApplicationInfo(
								packages[0], PackageManager.GET_META_DATA);
						if (appInfo != null) {
							Drawable icon = null;
							try {
								// An OutOfMemoryError while loading the icon only leaves the icon
								// null; the label is still used.
								icon = pm.getApplicationIcon(appInfo);
							} catch (OutOfMemoryError err) {
							}

							CharSequence appLabel = pm
									.getApplicationLabel(appInfo);
							if (appLabel != null) {
								return new AppInfo(appLabel.toString(), icon,
										packages[0]);
							}
						}
					}
				} catch (Exception ex) {
					new StringBuilder("getAppDisplayName (1): ").append(ex.toString());
				}
				// Reached when the lookup above yields no label or throws. The stored names are
				// the last resort.
				String name = pm.getNameForUid(this.uid);
				if (name != null) {
					return new AppInfo(name);
				} else {
					return new AppInfo(this.appName, null, this.packageName);
				}
			} catch (Exception ex) {
				new StringBuilder("getAppDisplayName (2): ").append(ex.toString());
			}

		}
		// Only reached when the fallback itself throws, so callers can receive a null AppInfo.
		return null;
	}

	/**
	 * Returns null for an empty list instead of throwing.
	 */
	protected final TrafficCounters getLastEntry() {
		if (this.entries != null && this.entries.size() > 0) {
			return this.entries.get(this.entries.size() - 1);
		}

		return null;
	}

	protected final void addEntry(TrafficCounters counters) {
		if (this.entries != null) {
			this.entries.add(counters);
		}
	}

	/**
	 * Takes the current absolute rx/tx readings and decides whether they extend the last entry or
	 * start a new one. flags carries reasons from the caller to split the entry, and detected
	 * reasons are OR-ed in.
	 */
	protected final int updateEntry(long time, boolean mobile, long rxBytes,
			long txBytes, boolean tagged, int flags) {
		int idx = this.entries.size() - 1;
		try {
			// just add the counters, if no entry exists
			if (idx < 0) {
				TrafficCounters current = new TrafficCounters(time, rxBytes,
						txBytes, mobile, tagged);
				this.entries.add(current);
				return flags;
			}

			TrafficCounters last = this.entries.get(idx);

			// calculate the traffic volume that has been sent since the last
			// call
			long txAmount, rxAmount;
			// For UID 1 the arguments are already deltas. They are used directly as the amounts,
			// and the absolute values stored in entries become zero, so every later entry for this
			// UID starts from zero counters.
			if (this.uid == 1) {
				txAmount = txBytes;
				rxAmount = rxBytes;
				txBytes = 0;
				rxBytes = 0;
			} else {
				// Example: last.rxAtStop 10,000 and rxBytes 12,500 give rxAmount 2,500.
				txAmount = txBytes - last.txAtStop;
				rxAmount = rxBytes - last.rxAtStop;
			}

			// handle traffic values which have been reset in the meantime
			if (txAmount < 0 || rxAmount < 0) {
				txAmount = 0;
				rxAmount = 0;
			}

			// check if one of the criteria has been changed (mobile
			// / tagged / hour / timeout)
			if (this.uid == 1) {
				if (mobile != last.mobile) {
					flags |= FLAG_MOBILE_CHANGE;
				}
				if (tagged != last.tagged) {
					flags |= FLAG_FOREGROUND_CHANGE;
				}
				// Integer division gives the hour number since the epoch. A stopTime of 7,199,999
				// ms is hour 1 and a time of 7,200,000 ms is hour 2, which sets FLAG_HOUR_CHANGE.
				// The three time checks are exclusive, so a timeout or a clock step back is only
				// reported within the same hour.
				if ((int) (last.stopTime / 3600000) != (int) (time / 3600000)) {
					flags |= FLAG_HOUR_CHANGE;
				} else if (time - last.startTime > 5 * 60 * 1000) {
					// The timeout is measured from the entry's start, so an entry is closed at the
					// first reading more than 300,000 ms after it began.
					flags |= FLAG_TIMEOUT;
				} else if (time - last.startTime < 0) {
					flags |= FLAG_TIME_CHANGE;
				}
				if ((last != null) && (last.cleaned))
					flags |= FLAG_CLEANED;
			}

			// Any flag closes the last entry. Its pending amount is added to it first, then a
			// fresh entry starts from the current absolute counters.
			if (flags != 0) {
				// current entry
				if (!last.cleaned) {
					// When nothing was transferred, or when the last entry is marked cleaned, no
					// bytes are added. Only UID 1 entries get their stop time moved.
					if ((txAmount <= 0 && rxAmount <= 0) || (flags & FLAG_CLEANED) != 0) {
						// only move the timestamp
						if (this.uid == 1) {
							last.stopTime = time;
						}
					} else {
						// calculate the time since the last update to sum
						// up the usage time
						// for first update this will be fairly wrong, but
						// we can't do anything to get a more meaningful
						// value
						long timeSinceLastUpdate = time - last.stopTime;
						// add at most 5 min per update
						if (timeSinceLastUpdate < (5 * 60 * 1000)) {
							// Example: a reading 120,000 ms after the previous stop adds 120,000
							// ms, while one 420,000 ms later adds only 300,000 ms.
							last.usageTime += timeSinceLastUpdate;
						} else {
							last.usageTime += (5 * 60 * 1000);
						}

						// add the bytes to the current entry
						last.stopTime = time;
						last.rxBytes += rxAmount;
						last.txBytes += txAmount;

						// remember the absolute counter values of this call
						last.rxAtStop = rxBytes;
						last.txAtStop = txBytes;
						// transferCount counts runs of readings with traffic. It rises only when
						// the previous reading had none.
						if (last.lastTransfer == false) {
							last.transferCount++;
						}
						last.lastTransfer = true;
					}
				}

				// create a new entry
				TrafficCounters current = new TrafficCounters(time, rxBytes,
						txBytes, mobile, tagged);

				// An entry without traffic is replaced rather than kept, except for UID 1, whose
				// entries are appended in this branch.
				if (!last.hasTraffic() && this.uid != 1) {
					// overwrite the entry if its empty
					this.entries.set(idx, current);
				} else {
					// create a new entry to keep
					this.entries.add(current);
				}
			} else {

				// A cleaned last entry is not extended; the reading starts a new entry even
				// without flags.
				if (last.cleaned) {
					// add new entry if current has been cleaned already
					TrafficCounters current = new TrafficCounters(time,
							rxBytes, txBytes, mobile, tagged);

					if (this.uid != 1 && !last.hasTraffic()) {
						// overwrite the entry if its empty
						this.entries.set(idx, current);
					} else {
						// create a new entry to keep
						this.entries.add(current);
					}
				} else {
					// update current entry
					if (!last.hasTraffic() && this.uid != 1) {
						// For an empty entry, the start moves up to the previous reading, so the
						// interval begins where traffic could first have appeared.
						last.startTime = last.stopTime;
					}

					if (txAmount > 0 || rxAmount > 0) {
						// calculate the time since the last update to sum up
						// the usage time for first update this will be fairly
						// wrong, but we can't do anything to get a more
						// meaningful value
						long timeSinceLastUpdate = time - last.stopTime;
						// add at most 5 min per update
						if (timeSinceLastUpdate < (5 * 60 * 1000)) {
							last.usageTime += timeSinceLastUpdate;
						} else {
							last.usageTime += (5 * 60 * 1000);
						}
						if (!last.lastTransfer) {
							last.transferCount++;
						}
						last.lastTransfer = true;
					} else {
						// A reading without traffic ends the current run, so the next reading with
						// traffic counts as a new transfer.
						last.lastTransfer = false;
					}

					last.stopTime = time;
					last.rxBytes += rxAmount;
					last.txBytes += txAmount;

					// remember the absolute counter values of this call
					last.rxAtStop = rxBytes;
					last.txAtStop = txBytes;
				}
			}
		} catch (Exception ex) {
			new StringBuilder().append(getClass().getSimpleName()).append(
					".updateEntry: currentIdx=").append(idx).append(
					", Entries.size=").append(this.entries.size()).append(
					", UID=").append(this.uid);
		}
		// Returns the incoming flags together with any detected ones, also when an exception cut
		// the update short, so the caller can see which criteria split the entry.
		return flags;
	}

	protected final boolean hasRecentTraffic() {
		// UIDs below 12, other than 5 and 7, are reported as having traffic without any check.
		if (this.uid >= 12 || this.uid == 5
				|| this.uid == 7) {
			for (TrafficCounters entry : this.entries) {
				// For UIDs 5 and 7 any entry with traffic counts. For the others, only entries
				// already marked cleaned count.
				if ((!entry.cleaned && (this.uid != 5 && this.uid != 7))
						|| !entry.hasTraffic())
					continue;
				return true;
			}

			// Falls back to the monthly totals under the keys of the current and the previous
			// plain calendar month.
			GregorianCalendar currentTime = new GregorianCalendar();
			int currKey = monthKey(currentTime);
			if (this.monthlyHistory.containsKey(currKey)) {
				TrafficBytes bytes = this.monthlyHistory.get(currKey);
				if (bytes.hasBytes()) {
					return true;
				}
			}
			currentTime.add(Calendar.MONTH, -1);
			currKey = monthKey(currentTime);
			if (this.monthlyHistory.containsKey(currKey)) {
				TrafficBytes bytes = this.monthlyHistory.get(currKey);
				if (bytes.hasBytes()) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	public final String getIdentifier() {
		return this.packageName + "." + this.appName + " (" + this.uid + ")";
	}

	@Override
	public final String toString() {
		String result = "";
		for (TrafficCounters counter : this.entries) {
			if (counter.mobile) {
				result = result + "   Mobile Traffic --";
			} else {
				result = result + "   Wifi Traffic --";
			}
			result = result + "   StartTime: " + new Date(counter.startTime);
			result = result + "   StopTime: " + new Date(counter.stopTime);
			result = result + "   RxBytes: " + counter.rxBytes;
			result = result + "   TxBytes: " + counter.txBytes;
			result = result + "   isCleaned: " + counter.cleaned;
			result = result + "   rxBytesUncleansed: " + counter.rxUncleansed;
			result = result + "   txBytesUncleansed: " + counter.txUncleansed;
			result = result + "\n";
		}
		return result;
	}

	/**
	 * Sums the tagged and untagged daily totals under day's key, then adds every live entry whose
	 * start has the same day of the month as day. The totals' rx and tx go into the mobile fields
	 * and their foreground parts into the wifi fields. Live entries go to mobile or wifi according
	 * to their mobile flag.
	 */
	public final TrafficStats2 getDailySummary(Calendar day) {
		TrafficStats2 report = new TrafficStats2();

		Integer key = dayKey(day);
		if (this.dailyHistoryTagged.containsKey(key)) {
			TrafficBytes bytes = this.dailyHistoryTagged.get(key);
			report.mobileRx += bytes.rx;
			report.mobileTx += bytes.tx;
			report.wifiRx += bytes.rxForeground;
			report.wifiTx += bytes.txForeground;
		}
		if (this.dailyHistory.containsKey(key)) {
			TrafficBytes bytes = this.dailyHistory.get(key);
			report.mobileRx += bytes.rx;
			report.mobileTx += bytes.tx;
			report.wifiRx += bytes.rxForeground;
			report.wifiTx += bytes.txForeground;
		}

		boolean matchingDay;
		GregorianCalendar cal = new GregorianCalendar();
		for (int i = this.entries.size() - 1; i >= 0; i--) {
			TrafficCounters current = this.entries.get(i);
			cal.setTimeInMillis(current.startTime);
			matchingDay = cal.get(Calendar.DAY_OF_MONTH) == day
					.get(Calendar.DAY_OF_MONTH);

			if (matchingDay && current.mobile) {
				report.mobileRx += current.rxBytes;
				report.mobileTx += current.txBytes;
			} else if (matchingDay) {
				report.wifiRx += current.rxBytes;
				report.wifiTx += current.txBytes;
			}
		}

		return report;
	}

	/**
	 * Builds a report of the live entries that started in the current billing month, where a month
	 * begins on day monthStart, plus that month's aggregated totals.
	 */
	public final AppTraffic getMonthlyReport(int monthStart, Context context) {
		AppTraffic report;

		AppInfo info = createAppInfo(context);

		Calendar cal = new GregorianCalendar();
		Calendar from = new GregorianCalendar();
		report = new AppTraffic(this.uid, this.roaming, info);

		for (TrafficCounters appTraffic : this.entries) {

			// Now is re-read for each entry. Both now and the entry start are moved back one month
			// when their day lies before monthStart, so they compare by billing month. Example:
			// with monthStart 15 and today the 10th, now counts as last month; an entry from the
			// 20th of last month matches, while one from the 14th of last month falls into the
			// month before.
			cal.setTimeInMillis(System.currentTimeMillis());
			from.setTimeInMillis(appTraffic.startTime);
			if (cal.get(Calendar.DAY_OF_MONTH) < monthStart) {
				cal.add(Calendar.MONTH, -1);
			}
			if (from.get(Calendar.DAY_OF_MONTH) < monthStart) {
				from.add(Calendar.MONTH, -1);
			}
			if (from.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
					&& from.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
				report.addCounters(appTraffic);
				
				if(this.uid==5){
					new StringBuilder( " - StartTime: ").append(TimeUtils.formatTime(appTraffic.startTime));
					new StringBuilder(" - StopTime: ").append(TimeUtils.formatTime(appTraffic.stopTime));
					new StringBuilder(" - StopRxBytes = ").append(appTraffic.rxAtStop);
					new StringBuilder(" - CountRxBytes = ").append(appTraffic.rxBytes);
					new StringBuilder(" - StopTxBytes = ").append(appTraffic.txAtStop);
					new StringBuilder(" - CountTxBytes = ").append(appTraffic.txBytes);
					
				}

			}
		}

		// The history key uses the same billing-month shift as aggregateEntry, so the totals of
		// already aggregated entries join the live ones.
		Calendar refCal = new GregorianCalendar();
		if (refCal.get(Calendar.DAY_OF_MONTH) < monthStart) {
			refCal.add(Calendar.MONTH, -1);
		}
		Integer key = monthKey(refCal);
		if (this.monthlyHistory.containsKey(key)) {
			TrafficBytes bytes = this.monthlyHistory.get(key);
			report.addBytes(bytes);
		}

		return report;
	}

	/**
	 * Adds the live entries whose start falls on today's dayKey and today's tagged and untagged
	 * daily totals, so the report covers the current day.
	 */
	public final AppTraffic getCurrentMonthReport(Context context) {
		AppInfo info = createAppInfo(context);

		AppTraffic report;
		GregorianCalendar cal = new GregorianCalendar();

		report = new AppTraffic(this.uid, this.roaming, info);

		Integer historyKey = dayKey(new GregorianCalendar());
		for (TrafficCounters appTraffic : this.entries) {
			// historyKey is an Integer and dayKey returns int, so == unboxes and compares values.
			if (historyKey == dayKey(appTraffic.toCalendar(cal))) {
				report.addCounters(appTraffic);
			}
		}
		TrafficBytes historyBytes;
		if (this.dailyHistoryTagged.containsKey(historyKey)) {
			historyBytes = this.dailyHistoryTagged.get(historyKey);
			report.addBytes(historyBytes);
		}
		if (this.dailyHistory.containsKey(historyKey)) {
			historyBytes = this.dailyHistory.get(historyKey);
			report.addBytes(historyBytes);
		}

		return report;
	}

	/**
	 * Combines the live entries that lie wholly inside [from, to] with the daily totals of each
	 * day the range touches.
	 */
	public final AppTraffic getReportBetween(long from, long to,
			Context context) {
		AppTraffic report;

		AppInfo info = createAppInfo(context);
		report = new AppTraffic(this.uid, this.roaming, info);

		for (TrafficCounters appTraffic : this.entries) {
			// Entries are counted only when they lie wholly inside [from, to]. The history loop
			// below adds one daily key per calendar day that the range touches.
			if ((appTraffic.startTime < from) || (appTraffic.stopTime > to)) {
				continue;
			}
			report.addCounters(appTraffic);
		}

		GregorianCalendar day = new GregorianCalendar();
		// Starts at midnight of from's day so that this day's key is included. After each add the
		// loop variable takes the next midnight and the loop ends once that passes to. Example:
		// from at noon on one day and to at noon two days later visits three keys.
		for (long i = DateUtil.getStartOfDay(from); i <= to; i = day.getTimeInMillis()) {
			day.setTimeInMillis(i);

			Integer key = dayKey(day);

			if (this.dailyHistoryTagged.containsKey(key)) {
				TrafficBytes dailyBytes = this.dailyHistoryTagged.get(key);
				report.addBytes(dailyBytes);
			}
			if (this.dailyHistory.containsKey(key)) {
				TrafficBytes dailyBytes = this.dailyHistory.get(key);
				report.addBytes(dailyBytes);
			}

			day.add(Calendar.DAY_OF_YEAR, 1);
		}

		return report;
	}

	/**
	 * Drops daily totals older than about a month and monthly totals older than about six months,
	 * so the tables stay bounded.
	 */
	private void purgeOldEntries() {
		long now = new Date().getTime();
		GregorianCalendar dayCal = new GregorianCalendar();
		GregorianCalendar monthCal = new GregorianCalendar();
		// keep 31 days of daily and 186 days of monthly history
		dayCal.setTime(new Date(now - 31 * 24 * 60 * 60 * 1000L));
		monthCal.setTime(new Date(now - 186 * 24 * 60 * 60 * 1000L));

		int dailyStart = dayKey(dayCal);
		int monthlyStart = monthKey(monthCal);

		Enumeration<Integer> keys = this.dailyHistoryTagged.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			if (key.intValue() <= dailyStart) {
				this.dailyHistoryTagged.remove(key);
			}
		}

		keys = this.dailyHistory.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			if (key.intValue() <= dailyStart) {
				this.dailyHistory.remove(key);
			}
		}

		keys = this.monthlyHistory.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			if (key.intValue() <= monthlyStart) {
				this.monthlyHistory.remove(key);
			}
		}
	}

	/**
	 * Folds entry i into the day and month totals and then removes it. The caller must walk
	 * indices so that this removal does not skip entries.
	 */
	private void aggregateEntry(int i, int monthStart) {
		long newRx = 0;
		long newTx = 0;
			int summaryKey;
			GregorianCalendar start = new GregorianCalendar();
			try {
				// An out-of-range index returns before anything is removed.
				if ((i < 0) || (i >= this.entries.size())) {
					return;
				}

				TrafficCounters current = this.entries.get(i);

				// Entries without traffic change no totals but are still removed below.
				if (current.hasTraffic()) {
					// The day key comes from toCalendar, while the month key comes from startTime
					// with the billing-month shift. For example, monthStart 15 puts an entry from
					// the 3rd under the previous month's key.
					GregorianCalendar entryCal = current.toCalendar(start);
					summaryKey = dayKey(entryCal);
					entryCal.setTimeInMillis(current.startTime);
					if (entryCal.get(Calendar.DAY_OF_MONTH) < monthStart) {
						entryCal.add(Calendar.MONTH, -1);
					}
					Integer monthKey = Integer.valueOf(monthKey(entryCal));

					TrafficBytes summaryBytes = null;
					TrafficBytes monthlyBytes;

					if ((current.tagged)
							&& (this.dailyHistoryTagged.containsKey(summaryKey))) {
						summaryBytes = this.dailyHistoryTagged
								.get(summaryKey);
					} else if ((!current.tagged)
							&& (this.dailyHistory.containsKey(summaryKey))) {
						summaryBytes = this.dailyHistory
								.get(summaryKey);
					} else {
						summaryBytes = new TrafficBytes();
					}
					if (this.monthlyHistory.containsKey(monthKey)) {
						monthlyBytes = this.monthlyHistory
								.get(monthKey);
					} else {
						monthlyBytes = new TrafficBytes();
					}
					// Only cleaned entries add their bytes. An uncleaned entry with traffic adds
					// zero, though it still creates the day and month keys if they are missing.
					if (current.cleaned) {
						newRx = current.getRxBytes();
						newTx = current.getTxBytes();
					}
					summaryBytes.addBytes(newRx, newTx, current.mobile);
					monthlyBytes.addBytes(newRx, newTx, current.mobile);
					// The tagged flag picks the table the day total is written back to, the same
					// table it was read from.
					if (current.tagged) {
						this.dailyHistoryTagged.put(summaryKey, summaryBytes);
					} else {
						this.dailyHistory.put(summaryKey, summaryBytes);
					}
					this.monthlyHistory
							.put(Integer.valueOf(monthKey), monthlyBytes);

				}
			} catch (Exception localException) {
			}

			// Removal happens even when the aggregation above threw, so a failing entry is dropped
			// rather than retried.
			try {
				this.entries.remove(i);
			} catch (Exception localException1) {
			}
		
	}

	/**
	 * Appends to out, day by day, the hourly byte and usage records of entries that are cleaned or
	 * older than today. Each written entry is aggregated away, then old history is purged and
	 * remaining due entries are aggregated. Output has the form trace{name{}pck{}uid{}[uidN{}]
	 * then day{yyyyMMdd}rxtx{...}uc{...} per day, then dl{}M{}N{}}.
	 */
	public final void dumpTo(StringBuilder out, int monthStart, PackageManager pm) {
		final long startTime = System.nanoTime();

        final GregorianCalendar now = new GregorianCalendar();
        final GregorianCalendar calendar = new GregorianCalendar();
        // Midnight at the start of today. Entries starting before this, or cleaned ones, are due
        // for output.
        final GregorianCalendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0);
		final long todayMillis = today.getTimeInMillis();
        boolean open = false;

        // Per-hour scratch arrays indexed by the slot constants; they are reset for every hour.
        final long[] rxBytes = new long[RX_TYPES];
        final long[] txBytes = new long[RX_TYPES];
        final long[] traffic = new long[RX_TYPES];
        final byte[] rxDataSize = new byte[RX_TYPES];
        final byte[] usageDataSize = new byte[RX_TYPES];
        final Formatter[] rxTraffic = new Formatter[RX_TYPES];
        final Formatter[] usageTime = new Formatter[RX_TYPES];
        StringBuilder usageStats = new StringBuilder();

		// Entry count before any removal, reported as M{} next to the remaining count N{}.
		final int entriesCount = this.entries == null ? 0 : this.entries.size();
		int runs = 0;

		// Each run writes one day. At most 100 days are written per call, and any due entries
		// still left are aggregated below without output.
		while(++runs <= 100) {

			// find the first entry that has to be aggregated
			GregorianCalendar oldest = null;
			// Takes the first due entry in list order, not necessarily the oldest, and uses its
			// day.
			for (TrafficCounters entry : entries) {
                if (entry.cleaned || entry.toCalendar(calendar).getTimeInMillis() < todayMillis) {
                    oldest = (GregorianCalendar) calendar.clone();
                    break;
                }
            }

			// no entries that need to be examined?
			if (oldest == null) {
				break;
			}

			final GregorianCalendar day = new GregorianCalendar(oldest.get(Calendar.YEAR), oldest.get(Calendar.MONTH), oldest.get(Calendar.DAY_OF_MONTH));
			final long dayMillis = day.getTimeInMillis();
			final long nextDayMillis = dayMillis + (24 * 60 * 60 * 1000);
			boolean opened = false;
			// Hours run from 23 down to 0. Each hour takes every due entry from its start up to
			// the next midnight. Later hours were already aggregated and removed, so each entry is
			// counted once, in its own hour.
			for(byte h=23;h >= 0;--h) {

				// clear traffic data
				for(int i=0;i<RX_TYPES;i++) {
					rxBytes[i] = 0;
					txBytes[i] = 0;
					rxDataSize[i] = 0;
                }
				// clear time data
				for(int i=0;i<RX_TYPES;i++) {
					traffic[i] = 0;
					usageDataSize[i] = 0;
                }

				day.set(Calendar.HOUR_OF_DAY, h);
				final long hourStart = day.getTimeInMillis();

				if (hourStart < nextDayMillis) {
                    // Walking backwards keeps lower indices valid when aggregateEntry removes
                    // element i.
                    for (int i = this.entries.size() - 1; i >= 0; --i) {
                        final TrafficCounters current = this.entries.get(i);
                        final long timestamp = current.toCalendar(calendar).getTimeInMillis();

                        // Within the window, only cleaned entries or entries from before today are
                        // taken, the same test used to pick the day.
                        if ((timestamp >= hourStart && timestamp < nextDayMillis) && (current.cleaned || (timestamp < todayMillis))) {
                            if (current.mobile) {
                                // Byte totals go to slots 0-3 of rxBytes/txBytes, with foreground
                                // parts in 4-7. In traffic, slots 0-3 hold usage time and 4-7 hold
                                // transfer counts, so the _COUNT and _ACTIVE constants share
                                // values but index different arrays.
                                if (current.tagged) {
                                    // mobile foreground
                                    rxBytes[MOBILE_FOREGROUND] += current.getRxBytes();
                                    txBytes[MOBILE_FOREGROUND] += current.getTxBytes();

                                    // mobile foreground time
                                    traffic[MOBILE_FOREGROUND] += current.usageTime;
                                    traffic[MOBILE_FOREGROUND_COUNT] += current.transferCount;

                                    // mobile foreground counters
                                    rxBytes[MOBILE_FOREGROUND_ACTIVE] += current.getForegroundRx();
                                    txBytes[MOBILE_FOREGROUND_ACTIVE] += current.getForegroundTx();
                                }
                                else {
                                    // mobile background
                                    rxBytes[MOBILE_BACKGROUND] += current.getRxBytes();
                                    txBytes[MOBILE_BACKGROUND] += current.getTxBytes();

                                    // mobile background time
                                    traffic[MOBILE_BACKGROUND] += current.usageTime;
                                    traffic[MOBILE_BACKGROUND_COUNT] += current.transferCount;

                                    // mobile background foreground counters
                                    rxBytes[MOBILE_BACKGROUND_ACTIVE] += current.getForegroundRx();
                                    txBytes[MOBILE_BACKGROUND_ACTIVE] += current.getForegroundTx();
                                }
                            }
                            else {
                                if (current.tagged) {
                                    // wifi foreground
                                    rxBytes[WIFI_FOREGROUND] += current.getRxBytes();
                                    txBytes[WIFI_FOREGROUND] += current.getTxBytes();

                                    // wifi foreground time
                                    traffic[WIFI_FOREGROUND] += current.usageTime;
                                    traffic[WIFI_FOREGROUND_COUNT] += current.transferCount;

                                    // wifi foreground counters
                                    rxBytes[WIFI_FOREGROUND_ACTIVE] += current.getForegroundRx();
                                    txBytes[WIFI_FOREGROUND_ACTIVE] += current.getForegroundTx();
                                }
                                else {
                                    // wifi background
                                    rxBytes[WIFI_BACKGROUND] += current.getRxBytes();
                                    txBytes[WIFI_BACKGROUND] += current.getTxBytes();

                                    // wifi background time
                                    traffic[WIFI_BACKGROUND] += current.usageTime;
                                    traffic[WIFI_BACKGROUND_COUNT] += current.transferCount;

                                    // wifi background foreground counters
                                    rxBytes[WIFI_BACKGROUND_ACTIVE] += current.getForegroundRx();
                                    txBytes[WIFI_BACKGROUND_ACTIVE] += current.getForegroundTx();
                                }
                            }

                            // clean up entry
                            this.aggregateEntry(i, monthStart);
                        }
                    }
				}

				// format received/sent bytes
				byte rxSize = 0;
				// writeHexValue is given the formatter, a value and the running size, and its
				// result becomes the new size. rxDataSize[i] therefore covers both the rx and tx
				// values of the slot, and rxSize counts the slots with any bytes.
				for(int i=0;i<RX_TYPES;i++) {
					if (rxBytes[i] != 0L || txBytes[i] != 0L) {
						rxTraffic[i] = new Formatter();
						rxDataSize[i] = DataUtils.writeHexValue(rxTraffic[i], rxBytes[i], rxDataSize[i]);
						rxDataSize[i] = DataUtils.writeHexValue(rxTraffic[i], txBytes[i], rxDataSize[i]);
                        ++rxSize;
					}
                }

				// convert usage times to seconds
				traffic[MOBILE_FOREGROUND] = traffic[MOBILE_FOREGROUND] / 1000;
				traffic[MOBILE_BACKGROUND] = traffic[MOBILE_BACKGROUND] / 1000;
				traffic[WIFI_FOREGROUND] = traffic[WIFI_FOREGROUND] / 1000;
				traffic[WIFI_BACKGROUND] = traffic[WIFI_BACKGROUND] / 1000;

				byte usageSize = 0;
				for(int i=0;i<RX_TYPES;i++) {
					if (traffic[i] != 0L) {
						usageTime[i] = new Formatter();
						usageDataSize[i] = DataUtils.writeHexValue(usageTime[i], traffic[i], usageDataSize[i]);
                        ++usageSize;
					}
                }

				// write values to string buffer
				if (rxSize > 0 || usageSize > 0) {
					// The header with names and UID is written once per call, before the first day
					// that has data. Nothing is written for a UID with no data.
					if (!open) {
						open = true;
						out.append("trace{");
						out.append("name{").append(this.appName).append("}");
						out.append("pck{").append(this.packageName).append("}");
						out.append("uid{").append(this.uid).append("}");

						// uidN - package name currently resolved for the uid, if it differs
						if (this.uid > 12) {
							String pkg = DeviceUtils.getPackageNameForUid(pm, this.uid);
							if (pkg == null) pkg = "null";
							if (!this.packageName.equals(pkg)) {
								out.append("uidN{").append(pkg).append("}");
							}
						}
					}
					// Each written day opens rxtx{ in out and uc{ in usageStats. Usage records are
					// buffered and appended after the day's rxtx block is closed.
					if (!opened) {
						opened = true;
						out.append("day{").append(dayFormat.format(day.getTime())).append("}");
						out.append("rxtx{");
						usageStats.append("uc{");
					}

					if (rxSize > 0) {
						final Formatter values = new Formatter(out);
						// Hour record: two hex digits for the hour, two for the number of slots,
						// then per slot two hex digits of slot index, one digit of size, and the
						// slot's formatted values. Flushing the outer formatter before appending
						// keeps the field order in out.
						values.format("%02x", h);
						values.format("%02x", rxSize);
						for(int i=0;i<RX_TYPES;i++) {
							if (rxDataSize[i] != 0) {
								values.format("%02x", (byte) i);
								values.format("%01x", rxDataSize[i]);
                                values.flush();
								out.append(rxTraffic[i].toString());
								rxTraffic[i].close();
							}
                        }
						values.close();
					}

					if (usageSize > 0) {
						final Formatter values = new Formatter(usageStats);
						values.format("%02x", h);
						values.format("%02x", usageSize);
						for(int i=0;i<RX_TYPES;i++) {
							if (usageDataSize[i] == 0) continue;

							// The usage slot header packs the slot index, shifted left by two,
							// with the size in the low bits of one byte.
							values.format("%02x", (byte)((i << 2)|usageDataSize[i]));
							values.flush();
							usageStats.append(usageTime[i].toString());
							usageTime[i].close();
						}
						values.close();
					}
				}
			}

			// Closes the day's rxtx block, then appends its uc block and starts a fresh buffer for
			// the next day.
			if (opened) {
				out.append("}");
				usageStats.append("}");
				out.append(usageStats);
				usageStats = new StringBuilder();
			}
		}

		// purge old entries
		purgeOldEntries();

		// aggregate and remove old entries
		for(int i = this.entries.size() - 1;i >= 0;i--) {
            // Entries still due after the 100-day cap are aggregated here without output. Walking
            // backwards keeps indices valid during removal.
            TrafficCounters current = this.entries.get(i);
            if (current.cleaned || current.toCalendar(calendar).getTimeInMillis() < todayMillis) {
                this.aggregateEntry(i, monthStart);
            }
        }

		if (open) {
			// dl{} is the elapsed time of this call in milliseconds, from nanoseconds divided by
			// 1E06.
			out.append("dl{").append((int) ((System.nanoTime() - startTime) / 1E06)).append("}");
			out.append("M{").append(entriesCount).append("}");
			out.append("N{").append(this.entries.size()).append("}");
			out.append("}");
		}
	}

	/**
	 * Writes the trace row, then one aggregation row per history key, then one row per live entry,
	 * using the database's prepared statements.
	 */
	public final void persist(TrafficDatabase database) {
		database.insertTrace(this.uid, this.packageName, this.appName,
				this.roaming, this.packageKnown, this.labelKnown);

		if (this.dailyHistoryTagged != null) {
			Enumeration<Integer> enumer = this.dailyHistoryTagged.keys();
			while (enumer.hasMoreElements()) {
				Integer key = enumer.nextElement();
				insertAggregation(database, AGGREGATION_TYPE_TAGGED_DAILY,
						key.intValue(), this.dailyHistoryTagged.get(key));
			}
		}

		if (this.dailyHistory != null) {
			Enumeration<Integer> enumer = this.dailyHistory.keys();
			while (enumer.hasMoreElements()) {
				Integer key = enumer.nextElement();
				insertAggregation(database, AGGREGATION_TYPE_DAILY,
						key.intValue(), this.dailyHistory.get(key));
			}
		}

		if (this.monthlyHistory != null) {
			Enumeration<Integer> enumer = this.monthlyHistory.keys();
			while (enumer.hasMoreElements()) {
				Integer key = enumer.nextElement();
				insertAggregation(database, AGGREGATION_TYPE_MONTHLY,
						key.intValue(), this.monthlyHistory.get(key));
			}
		}

		for (TrafficCounters entry : this.entries) {
			database.insertEntryStmt.bindString(1, Integer.toString(this.uid));
			database.insertEntryStmt.bindLong(2, entry.startTime);
			database.insertEntryStmt.bindLong(3, entry.stopTime);

			// Only the end counters are kept in memory, so the start counters are derived. For
			// example, rxAtStop 12,500 with rxBytes 2,500 stores start 10,000 and stop 12,500, and
			// load subtracts them back.
			long rxStart = entry.rxAtStop - entry.rxBytes;
			long rxStop = entry.rxAtStop;
			database.insertEntryStmt.bindLong(4, rxStart);
			database.insertEntryStmt.bindLong(5, rxStop);

			long txStart = entry.txAtStop - entry.txBytes;
			long txStop = entry.txAtStop;
			database.insertEntryStmt.bindLong(6, txStart);
			database.insertEntryStmt.bindLong(7, txStop);

			// The eight combinations of mobile, tagged and cleaned map to distinct type codes. The
			// type is stored as text.
			int type = 0;
			if (entry.mobile && entry.tagged && !entry.cleaned) {
				type = DATA_ENTRY_TYPE_FOREGROUND;
			} else if (entry.mobile && !entry.tagged && !entry.cleaned) {
				type = DATA_ENTRY_TYPE_BACKGROUND;
			} else if (!entry.mobile && entry.tagged && !entry.cleaned) {
				type = DATA_ENTRY_TYPE_WIFI_FOREGROUND;
			} else if (!entry.mobile && !entry.tagged && !entry.cleaned) {
				type = DATA_ENTRY_TYPE_WIFI_BACKGROUND;
			} else if (entry.mobile && entry.tagged && entry.cleaned) {
				type = DATA_ENTRY_TYPE_FOREGROUND_DAILY;
			} else if (entry.mobile && !entry.tagged && entry.cleaned) {
				type = DATA_ENTRY_TYPE_BACKGROUND_DAILY;
			} else if (!entry.mobile && entry.tagged && entry.cleaned) {
				type = DATA_ENTRY_TYPE_WIFI_FOREGROUND_DAILY;
			} else if (!entry.mobile && !entry.tagged && entry.cleaned) {
				type = DATA_ENTRY_TYPE_WIFI_BACKGROUND_DAILY;
			}
			database.insertEntryStmt.bindString(8, Integer.toString(type));

			database.insertEntryStmt.bindLong(9, entry.usageTime);
			database.insertEntryStmt.bindString(10,
					Integer.toString(entry.transferCount));
			database.insertEntryStmt.bindString(11,
					Boolean.toString(entry.lastTransfer));

			database.insertEntryStmt.executeInsert();
		}
	}

	/**
	 * Binds one history total as a row: UID, aggregation type, day or month key, then rx, tx and
	 * the two foreground values.
	 */
	private void insertAggregation(TrafficDatabase database, int type,
			int date, TrafficBytes bytes) {
		database.insertAggregationStmt.bindString(1,
				Integer.toString(this.uid));
		database.insertAggregationStmt.bindLong(2, type);
		database.insertAggregationStmt.bindLong(3, date);
		database.insertAggregationStmt.bindLong(4, bytes.rx);
		database.insertAggregationStmt.bindLong(5, bytes.tx);
		database.insertAggregationStmt.bindLong(6, bytes.rxForeground);
		database.insertAggregationStmt.bindLong(7, bytes.txForeground);
		database.insertAggregationStmt.executeInsert();
	}

	/**
	 * Rebuilds entries and history tables from the rows persist writes. Failures in either query
	 * are swallowed, leaving whatever was read before the failure.
	 */
	protected final int load(TrafficDatabase database, int uid) {
		// The UID from loadTrace replaces the argument for both queries and is also the return
		// value.
		this.uid = database.loadTrace(this, uid);

		String selection = "uid = ?";
		String[] selectionArgs = { new Integer(this.uid).toString() };
		String[] columns = { "start", "stop", "startrxbytes", "stoprxbytes",
				"starttxbytes", "stoptxbytes", "type", "usagetime",
				"transfercounter", "lasttransfer" };

		try {
			Cursor cursor = database.query("TraceEntries", columns, selection,
					selectionArgs, null);
			// Cursor indices follow the columns array: 0 start, 1 stop, 2-5 byte counters, 6 type,
			// 7 usage time, 8 transfer count, 9 last-transfer flag.
			if (cursor.moveToFirst()) {
				do {
					long rxStart = cursor.getLong(2);
					long rxStop = cursor.getLong(3);
					long txStart = cursor.getLong(4);
					long txStop = cursor.getLong(5);

					long usageTime = cursor.getLong(7);
					int transferCount = cursor.getInt(8);
					boolean transfer = Boolean.parseBoolean(cursor.getString(9));

					TrafficCounters entry = new TrafficCounters(
							cursor.getLong(0), cursor.getLong(1),
							rxStop - rxStart, rxStop, txStop - txStart,
							txStop, cursor.getInt(6), usageTime, transferCount,
							transfer);
					this.entries.add(entry);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			new StringBuilder("TraceEntries.deserialize failed on UID ").append(this.uid);
		}

		try {
			// All columns are selected. Indices 2-7 are read as type, key, rx, tx, rxForeground
			// and txForeground, the same order insertAggregation binds after the UID.
			Cursor cursor = database.query("TraceAggregations", null,
					selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				do {
					int type = (int) cursor.getLong(2);
					Integer index = (int) cursor.getLong(3);
					TrafficBytes aggregation = new TrafficBytes(
							cursor.getLong(4), cursor.getLong(5), cursor
									.getLong(6), cursor.getLong(7));

					// Rows of any other type are ignored.
					switch (type) {
					case AGGREGATION_TYPE_DAILY:
						this.dailyHistory.put(index, aggregation);
						break;
					case AGGREGATION_TYPE_TAGGED_DAILY:
						this.dailyHistoryTagged.put(index, aggregation);
						break;
					case AGGREGATION_TYPE_MONTHLY:
						this.monthlyHistory.put(index, aggregation);
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception error) {
			new StringBuilder("TraceEntries.deserialize of data aggreations failed on UID ").append(this.uid);
		}

		return this.uid;
	}

	/**
	 * Sums only the entries not yet marked by markAllSeen, so calls separated by markAllSeen
	 * return the traffic since the last mark.
	 */
	public final ByteCounts getTotals() {
		ByteCounts result = new ByteCounts();
		for (TrafficCounters entry : this.entries) {
			if (entry.seen) {
				continue;
			}

			if (entry.mobile) {
				result.rxMobile += entry.getRxBytes();
				result.txMobile += entry.getTxBytes();
			} else {
				result.rxWifi += entry.getRxBytes();
				result.txWifi += entry.getTxBytes();
			}
		}

		return result;
	}

	public final void markAllSeen() {
		for (TrafficCounters entry : this.entries) {
			entry.seen = true;
		}
	}

	/**
	 * Month index times 100, plus the day, plus 10,000 per year offset. Month index 4, day 9 and
	 * offset 110 give 400 + 9 + 1,100,000 = 1,100,409. Because month*100 + day stays below 10,000,
	 * later days have larger keys.
	 */
	private static int dayKey(Calendar currentTime) {
		return currentTime.get(Calendar.MONTH) * 100
				+ currentTime.get(Calendar.DAY_OF_MONTH) + 10000
				* yearOffset(currentTime);
	}

	/**
	 * Month index plus 100 per year offset. Month index 11 with offset 110 gives 11,011 and the
	 * following month gives 11,100, so keys keep time order.
	 */
	private static int monthKey(Calendar currentTime) {
		return currentTime.get(Calendar.MONTH) + 100 * yearOffset(currentTime);
	}

	/**
	 * All years before 1900 map to 0.
	 */
	private static int yearOffset(Calendar currentTime) {
		int currentYear = currentTime.get(Calendar.YEAR);
		if (currentYear < 1900) {
			return 0;
		}
		return currentYear - 1900;
	}

    // flags reported by updateEntry
    private static final int FLAG_MOBILE_CHANGE = 0x01;
    /**
     * Each flag is a separate bit, so updateEntry can OR several together and callers can test
     * them with &.
     */
    private static final int FLAG_TIMEOUT = 0x02;
    private static final int FLAG_HOUR_CHANGE = 0x04;
    private static final int FLAG_TIME_CHANGE = 0x08;
    private static final int FLAG_CLEANED = 0x10;
    private static final int FLAG_FOREGROUND_CHANGE = 0x20;

    // slots of the per-hour arrays in dumpTo
    private static final int RX_TYPES = 8;
    /**
     * Slots 0-3 hold byte totals or usage time; slots 4-7 hold foreground byte counts or transfer
     * counts, depending on the array. RX_TYPES covers all eight.
     */
    private static final int WIFI_FOREGROUND = 0;
    private static final int WIFI_BACKGROUND = 1;
    private static final int MOBILE_FOREGROUND = 2;
    private static final int MOBILE_BACKGROUND = 3;
    private static final int WIFI_FOREGROUND_COUNT = 4;
    private static final int WIFI_BACKGROUND_COUNT = 5;
    private static final int MOBILE_FOREGROUND_COUNT = 6;
    private static final int MOBILE_BACKGROUND_COUNT = 7;
    private static final int WIFI_FOREGROUND_ACTIVE = 4;
    private static final int WIFI_BACKGROUND_ACTIVE = 5;
    private static final int MOBILE_FOREGROUND_ACTIVE = 6;
    private static final int MOBILE_BACKGROUND_ACTIVE = 7;

    // entry types stored in TraceEntries
    private static final int DATA_ENTRY_TYPE_WIFI_FOREGROUND = 0;
    private static final int DATA_ENTRY_TYPE_WIFI_BACKGROUND = 1;
    private static final int DATA_ENTRY_TYPE_FOREGROUND = 2;
    private static final int DATA_ENTRY_TYPE_BACKGROUND = 3;
    private static final int DATA_ENTRY_TYPE_WIFI_FOREGROUND_DAILY = 4;
    private static final int DATA_ENTRY_TYPE_WIFI_BACKGROUND_DAILY = 5;
    private static final int DATA_ENTRY_TYPE_FOREGROUND_DAILY = 6;
    private static final int DATA_ENTRY_TYPE_BACKGROUND_DAILY = 7;

    // aggregation types stored in TraceAggregations
    private static final int AGGREGATION_TYPE_DAILY = 0;
    private static final int AGGREGATION_TYPE_TAGGED_DAILY = 1;
    private static final int AGGREGATION_TYPE_MONTHLY = 2;

    private static final CharSequence INDENT = "    ";
    /**
     * Formats the day{} value in dumpTo with US digits, whatever the device locale.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
}
