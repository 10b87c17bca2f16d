/*
 * Works out whether the device is at home, at work, out or roaming, and credits traffic to that
 * place for each day. Wi-Fi state broadcasts and cell changes call resolvePlace, which compares
 * the current BSSID or serving cell with the learned home and work values. The result goes to
 * setPlace. Before the place changes, updateDaily reads the traffic totals from the TrafficTracer,
 * subtracts the previous totals with transferStats and adds the difference to the outgoing place's
 * TrafficByDay. For saving, shouldSerialize credits pending traffic, writes the home and work data
 * to preferences and snapshots each TrafficByDay. After that, serialize writes the snapshots to
 * the database or discard drops them.
 */
package com.tm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.android.ITelephonyManager;
import com.tm.android.IWifiManager;
import com.tm.connection.ConnectionHelper;
import com.tm.monitoring.Monitor;
import com.tm.roaming.RoamingChecker;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;
import com.lanberio.tracing.TrafficStats2;
import com.lanberio.tracing.TrafficTracer;
import com.tm.util.CellInfo;
import com.tm.util.DayBuckets;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.TrafficDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

public final class LocationTraffic implements IDBSerialization {

	public enum LocationType {
		SPENT_OUT, HOME, WORK, ROAMING
	}

	/**
	 * Home, work, spent out and roaming.
	 */
	final TrafficByDay homeTraffic, workTraffic, spentOutTraffic, roamingTraffic;

	// ---------------------------------------------------------------

	/**
	 * Day of the last update and the traffic totals read at that time.
	 */
	private Calendar lastDay = null;
	/**
	 * Scratch calendar that updateDaily sets to the current time, so it can compare the day
	 * against lastDay.
	 */
	private final Calendar today = new GregorianCalendar();
	private final TrafficTracer statsFactory;
	/**
	 * Baseline totals from the last update; transferStats replaces its fields with each newer
	 * reading.
	 */
	private TrafficStats2 currentStats;

	/**
	 * Current place.
	 */
	private LocationType currentPlace = LocationType.SPENT_OUT;

	// --------------------------------------------------------------------
	ArrayList<CellInfo> homeCells = new ArrayList<CellInfo>(5);
	/**
	 * Compared with equals against the current BSSID; while null it never matches, so home is then
	 * found only through homeCells.
	 */
	String homeBssid;
	String homeName;

	ArrayList<CellInfo> workCells = new ArrayList<CellInfo>(5);
	String workBssid;
	String workName;

	// -------------------------------------------------------------
	private final String CELL_SEPARATOR = "|";

	// -------------------------------------------------------------

	protected CellLocation cellLocation;
	protected final ITelephonyManager telephonyManager;

	/**
	 * Re-resolves the place on each Wi-Fi state broadcast; the receiver must be registered through
	 * getWifiReceiver for this to happen.
	 */
	final class WifiStateReceiver extends BroadcastReceiver {

		private final LocationTraffic owner;

		public WifiStateReceiver(LocationTraffic traffic) {
			owner = traffic;
		}

		public final void onReceive(Context context, Intent intent) {
			try {
				// A missing extra gives UNKNOWN, which resolvePlace handles in its cell-based
				// default branch.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				LocationType locationType = owner.resolvePlace(state);
				owner.setPlace(locationType);
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
	}

	private final WifiStateReceiver wifiReceiver;
	private String currentBssid;
	private final IWifiManager wifiManager;

	// ---------------------------------------------------------------
	final class CellListener extends PhoneStateListener {

		private final LocationTraffic owner;

		public CellListener(LocationTraffic traffic) {
			owner = traffic;
		}

		@Override
		public final void onCellLocationChanged(CellLocation location) {
			try {
				// The cell location is fetched again from the telephony manager, and the argument
				// is not used.
				cellLocation = Monitor.getCellLocation(owner.telephonyManager);
				boolean isConnected = Monitor.isConnected();
				boolean isRoaming;
				// Roaming can only be detected while the core and its roaming checker exist;
				// otherwise the operator comparison is skipped.
				if (Monitor.getCore() != null && Monitor.getCore().getRoamingChecker() != null) {
					Monitor.getCore().getRoamingChecker();
					// The decision uses the static RoamingChecker.isRoaming. The core's
					// checker only has to be present.
					isRoaming = RoamingChecker.isRoaming(owner.telephonyManager.getNetworkOperator(), owner.telephonyManager.getSimOperator());
				} else {
					isRoaming = false;
				}

				ConnectionHelper.getInstance();
				if (ConnectionHelper.isRoamingActive(isConnected || isRoaming)) {
					owner.setPlace(LocationType.ROAMING);
				} else {
					// Leave roaming and fall back to the normal place detection
					owner.setPlace(LocationType.SPENT_OUT);

					// A cell change brings no Wi-Fi state, so the last state seen by resolvePlace
					// is used again.
					LocationType locationType = owner.resolvePlace(owner.lastWifiState);
					owner.setPlace(locationType);
				}
			} catch (Exception e) {
				Monitor.logException(e);
			}

		}
	}

	private final PhoneStateListener phoneListener;
	private final IClock clock;
	/**
	 * Stays 0 until the first resolvePlace; 0 is not WIFI_STATE_ENABLED, so the cell-based branch
	 * applies.
	 */
	protected int lastWifiState;

	/**
	 * Lets callers outside the listener run the same roaming and place logic, for example after
	 * clearing home or work.
	 */
	public final void onCellChanged(CellLocation location) {
		try {
			phoneListener.onCellLocationChanged(location);
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	// --------------------------------------------------------------------

	public LocationTraffic(IClock clock, IWifiManager wifiManager, ITelephonyManager telephonyManager, TrafficTracer statsFactory) {
		this.clock = clock;
		this.wifiManager = wifiManager;
		this.telephonyManager = telephonyManager;
		this.statsFactory = statsFactory;

		wifiReceiver = new WifiStateReceiver(this);
		phoneListener = new CellListener(this);

		this.homeTraffic = new TrafficByDay();
		this.workTraffic = new TrafficByDay();
		this.spentOutTraffic = new TrafficByDay();
		this.roamingTraffic = new TrafficByDay();
		this.lastDay = new GregorianCalendar();

		this.lastDay.setTimeInMillis(clock.currentTimeMillis());

		// Sets the starting totals so that the first updateDaily credits only the traffic since
		// construction.
		this.currentStats = this.statsFactory.getTotalStats(this.lastDay);
	}

	/**
	 * Reads the current BSSID, and keeps the place at ROAMING if it already is. With Wi-Fi
	 * enabled, a BSSID equal to the home or work BSSID decides the place, and the current cell is
	 * added to that place's cells. In any other Wi-Fi state, the current cell is looked up in the
	 * learned cells instead.
	 */
	final LocationType resolvePlace(int state) {
		LocationType locationType = LocationType.SPENT_OUT;

		// ---
		currentBssid = wifiManager.getBssid();

		if (currentPlace == LocationType.ROAMING) {
			return LocationType.ROAMING;
		}

		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			// Enabled but with no BSSID (not associated), the place stays SPENT_OUT and no cell is
			// learned.
			if (currentBssid != null) {
				if (currentBssid.equals(homeBssid)) {
					locationType = LocationType.HOME;
				} else if (currentBssid.equals(workBssid)) {
					locationType = LocationType.WORK;
				}

				// Cells are added only once, using isSameCell, so staying on a known cell does not
				// grow the list.
				if (cellLocation != null) {
					CellInfo info = new CellInfo();
					info.update(cellLocation);

					if (locationType == LocationType.HOME) {
						boolean found = false;
						for (CellInfo cell : homeCells) {
							if (cell.isSameCell(info)) {
								found = true;
								break;
							}
						}

						if (!found) {
							homeCells.add(info);
						}
					} else if (locationType == LocationType.WORK) {
						boolean found = false;
						for (CellInfo cell : workCells) {
							if (cell.isSameCell(info)) {
								found = true;
								break;
							}
						}

						if (!found) {
							workCells.add(info);
						}
					}
				}
			}
			break;
		case WifiManager.WIFI_STATE_DISABLED:
		// Enabling, disabling and unknown states all go here and use only the serving cell.
		default:

			currentBssid = null;

			CellInfo info = new CellInfo();
			info.update(cellLocation);

			if (containsCell(homeCells, info)) {
				locationType = LocationType.HOME;
			} else if (containsCell(workCells, info)) {
				locationType = LocationType.WORK;
			} else {
				locationType = LocationType.SPENT_OUT;
			}

			break;
		}

		// Not reached when returning early for ROAMING, so lastWifiState keeps its previous value
		// in that case.
		lastWifiState = state;

		return locationType;
	}

	public final void clearHome() {
		this.homeTraffic.byDay.clear();
		this.homeBssid = null;
		this.homeName = null;
		this.homeCells.clear();
		// Runs place detection again so that a device at the cleared home is no longer counted as
		// HOME.
		this.onCellChanged(this.cellLocation);
	}

	public final void clearWork() {
		this.workTraffic.byDay.clear();
		this.workBssid = null;
		this.workName = null;
		this.workCells.clear();
		this.onCellChanged(this.cellLocation);
	}

	public final void clearSpentOut() {
		this.spentOutTraffic.byDay.clear();
	}

	public final void clearRoaming() {
		this.roamingTraffic.byDay.clear();
	}

	/**
	 * @return The receiver for considering when detecting a location.
	 */
	public final BroadcastReceiver getWifiReceiver() {
		return this.wifiReceiver;
	}

	/**
	 * @return The current place.
	 */
	public final LocationType getPlace() {
		return this.currentPlace;
	}

	/**
	 * updateDaily runs before currentPlace is changed, so the traffic up to this moment goes to
	 * the place being left. Setting the same place again credits nothing.
	 */
	final void setPlace(LocationType place) {
		if (place != currentPlace) {
			updateDaily();
		}

		currentPlace = place;
	}

	/**
	 * A null list counts as containing no cells.
	 */
	private static boolean containsCell(ArrayList<CellInfo> cells, CellInfo cell) {
		if (cells == null)
			return false;

		for (CellInfo c : cells) {
			if (cell.isSameCell(c)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called on each place change and before serialization. Only DAY_OF_YEAR is compared, so the
	 * same day number in another year counts as the same day.
	 */
	private void updateDaily() {
		long now = this.clock.currentTimeMillis();
		this.today.setTimeInMillis(now);

		if (this.lastDay.get(Calendar.DAY_OF_YEAR) != this.today.get(Calendar.DAY_OF_YEAR)) {
			// Day changed: close the last day and start today
			TrafficStats2 trafficStats = this.statsFactory.getTotalStats(this.lastDay);
			transferStats(currentStats, trafficStats);
			// The rest of the previous day's traffic goes to that day's date under the current
			// place.
			this.addToPlaceStats(this.lastDay.getTimeInMillis(), trafficStats);

			TrafficStats2 todayStats = this.statsFactory.getTotalStats(today);
			// Today's whole total is credited as it is and becomes the new baseline.
			addToPlaceStats(today.getTimeInMillis(), todayStats);
			currentStats = todayStats;
		} else {
			// Same day
			TrafficStats2 trafficStats = this.statsFactory.getTotalStats(this.today);
			transferStats(this.currentStats, trafficStats);
			addToPlaceStats(this.today.getTimeInMillis(), trafficStats);
		}

		this.lastDay.setTimeInMillis(now);
	}

	/**
	 * Sends the sample to the TrafficByDay of currentPlace, which at this point is still the place
	 * being left.
	 */
	private void addToPlaceStats(long time, TrafficStats2 stats) {
		switch (currentPlace) {
		case HOME:
			this.homeTraffic.addSample(time, stats);
			break;
		case WORK:
			this.workTraffic.addSample(time, stats);
			break;
		case SPENT_OUT:
			this.spentOutTraffic.addSample(time, stats);
			break;
		case ROAMING:
			this.roamingTraffic.addSample(time, stats);
			break;
		}
	}

	// Turns newStats into the difference to oldStat and stores the new totals in oldStat
	private static void transferStats(final TrafficStats2 oldStat, final TrafficStats2 newStats) {

		// For example, with an old value of 1000 and a new value of 1500, newStats gets 500 and
		// oldStat becomes 1500. If the new value is 800, the counter has gone back, so newStats
		// gets 0 and oldStat becomes 800.
		long mobileRx = newStats.mobileRx;
		newStats.mobileRx = (newStats.mobileRx > oldStat.mobileRx) ? newStats.mobileRx - oldStat.mobileRx : 0;
		oldStat.mobileRx = mobileRx;

		long mobileTx = newStats.mobileTx;
		newStats.mobileTx = (newStats.mobileTx > oldStat.mobileTx) ? newStats.mobileTx - oldStat.mobileTx : 0;
		oldStat.mobileTx = mobileTx;

		long wifiRx = newStats.wifiRx;
		newStats.wifiRx = (newStats.wifiRx > oldStat.wifiRx) ? newStats.wifiRx - oldStat.wifiRx : 0;
		oldStat.wifiRx = wifiRx;

		long wifiTx = newStats.wifiTx;
		newStats.wifiTx = (newStats.wifiTx > oldStat.wifiTx) ? newStats.wifiTx - oldStat.wifiTx : 0;
		oldStat.wifiTx = wifiTx;

	}

	/**
	 * Returns an empty map if no place matches; otherwise it groups the place's day entries within
	 * firstTime and lastTime using DayBuckets.
	 */
	public final TreeMap<Long, TrafficStats2> getTraffic(LocationTraffic.LocationType locationType, long firstTime, long lastTime) {
		TreeMap<Long, TrafficStats2> aggregated = new TreeMap<Long, TrafficStats2>();

		TrafficByDay trafficByDay = null;

		switch (locationType) {
		case HOME:
			trafficByDay = this.homeTraffic;
			break;
		case WORK:
			trafficByDay = this.workTraffic;
			break;
		case SPENT_OUT:
			trafficByDay = this.spentOutTraffic;
			break;
		case ROAMING:
			trafficByDay = this.roamingTraffic;
			break;
		}

		if (trafficByDay != null) {
			aggregated = DayBuckets.groupByDay(trafficByDay.byDay, firstTime, lastTime);
		}

		return aggregated;
	}

	// IDBSerialization implementation ------------------------------------------------------------------------

	@Override
	public final void serialize(TrafficDatabase db) {
		try {
			// Each flushTo writes the snapshot made by the last shouldSerialize and clears it, so
			// a second serialize with no new rotate writes nothing.
			spentOutTraffic.flushTo(db, LocationType.SPENT_OUT);

			workTraffic.flushTo(db, LocationType.WORK);

			homeTraffic.flushTo(db, LocationType.HOME);

			roamingTraffic.flushTo(db, LocationType.ROAMING);

		} catch (Exception e) {

		}

	}

	/**
	 * Must run before serialize, because serialize only writes the snapshots that rotate makes
	 * here. Always returns true.
	 */
	@Override
	public final boolean shouldSerialize() {

		// Credits traffic up to now before saving. The rotate calls afterwards build the snapshots
		// that serialize writes.
		updateDaily();

		final PrefsEditor preferences = new PrefsEditor();

		preferences.putString("loctraffic.bssid_home", homeBssid);
		preferences.putString("loctraffic.name_home", homeName);
		StringBuffer servingCells = new StringBuffer();
		for (CellInfo cell : homeCells) {
			// Each cell string is followed by "|", so the stored value ends with a separator;
			// loadFrom skips the empty pieces this produces.
			servingCells.append(cell.toString() + CELL_SEPARATOR);
		}
		preferences.putString("loctraffic.servingcells_home", servingCells.toString());

		preferences.putString("loctraffic.bssid_work", workBssid);
		preferences.putString("loctraffic.name_work", workName);
		servingCells = new StringBuffer();
		for (CellInfo cell : workCells) {
			servingCells.append(cell.toString() + CELL_SEPARATOR);
		}
		preferences.putString("loctraffic.servingcells_work", servingCells.toString());

		preferences.commit();

		// Rotating after updateDaily makes the snapshots include the traffic credited just before.
		this.spentOutTraffic.rotate(this.clock);
		this.workTraffic.rotate(this.clock);
		this.homeTraffic.rotate(this.clock);
		this.roamingTraffic.rotate(this.clock);

		return true;
	}

	@Override
	public final void discard() {
		// Drops the pending snapshots without saving them; the daily maps keep their data.
		this.spentOutTraffic.clearSnapshot();
		this.workTraffic.clearSnapshot();
		this.homeTraffic.clearSnapshot();
		this.roamingTraffic.clearSnapshot();
	}

	/**
	 * Adds to the cells already held rather than replacing them, then fills each place's day map
	 * from the database.
	 */
	public final void loadFrom(TrafficDatabase db) {
		this.homeBssid = PrefsStore.readString("loctraffic.bssid_home", null);
		this.homeName = PrefsStore.readString("loctraffic.name_home", null);
		String cellsReaded = PrefsStore.readString("loctraffic.servingcells_home", "");
		if (cellsReaded != null && !cellsReaded.isEmpty()) {
			// String.split takes a regex, so the "|" separator is escaped to keep it from being
			// read as alternation.
			for (String cell : cellsReaded.split("\\" + CELL_SEPARATOR)) {
				if ((cell != null) && !cell.isEmpty()) {
					CellInfo info = new CellInfo();
					info.parse(cell);
					homeCells.add(info);
				}
			}
		}

		this.workBssid = PrefsStore.readString("loctraffic.bssid_work", null);
		this.workName = PrefsStore.readString("loctraffic.name_work", null);
		cellsReaded = PrefsStore.readString("loctraffic.servingcells_work", "");
		if (cellsReaded != null && !cellsReaded.isEmpty()) {
			for (String cell : cellsReaded.split("\\" + CELL_SEPARATOR)) {
				if ((cell != null) && !cell.isEmpty()) {
					CellInfo info = new CellInfo();
					info.parse(cell);
					workCells.add(info);
				}
			}
		}

		try {
			db.loadTotalTraffic(spentOutTraffic.byDay, LocationType.SPENT_OUT);
			db.loadTotalTraffic(workTraffic.byDay, LocationType.WORK);
			db.loadTotalTraffic(homeTraffic.byDay, LocationType.HOME);
			db.loadTotalTraffic(roamingTraffic.byDay, LocationType.ROAMING);
		} catch (Exception e) {

		}
	}
}
