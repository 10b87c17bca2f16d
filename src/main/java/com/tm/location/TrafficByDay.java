package com.tm.location;

import com.lanberio.tracing.TrafficStats2;
import com.tm.util.IClock;
import com.tm.util.TrafficDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Traffic of one place (home, work, ...) per day of the year.
 */
public final class TrafficByDay {

	/**
	 * Keyed by day of year (1 to 366). The year is not part of the key, so the same day in
	 * different years shares an entry.
	 */
	TreeMap<Integer, TrafficStats2> byDay = new TreeMap<Integer, TrafficStats2>();
	private TreeMap<Integer, TrafficStats2> snapshot = null;
	private final Calendar calendar = new GregorianCalendar();

	/**
	 * Add stats for a sample.
	 *
	 * @param time  The time.
	 * @param stats The stats.
	 */
	public final void addSample(long time, TrafficStats2 stats) {
		this.calendar.setTimeInMillis(time);

		// A map for each day
		Integer key = this.calendar.get(Calendar.DAY_OF_YEAR);
		TrafficStats2 todayStats = this.byDay.get(key);

		// Create if necessary
		if (todayStats == null) {
			todayStats = new TrafficStats2();
			// A fresh object receives the caller's stats, so the map never holds the caller's
			// instance.
			todayStats.add(stats);
			this.byDay.put(key, todayStats);
		} else {
			todayStats.add(stats);
		}
	}

	public final void flushTo(TrafficDatabase db, LocationTraffic.LocationType place) {
		// Only a snapshot taken by rotate is written. Clearing it afterwards means a second flush
		// without a new rotate writes nothing.
		if (this.snapshot != null) {
			db.saveTotalTraffic(this.snapshot, place);
		}

		this.snapshot = null;
	}


	/**
	 * Drop the days more than 60 days back (keeping up to 30 days ahead) and copy the rest into the snapshot.
	 *
	 * @param clock The clock to use.
	 *
	 * @return True.
	 */
	public final boolean rotate(IClock clock) {
		// Keeps days in [now-60, now+30), wrapping at year end. Example: day 100 gives to=40,
		// from=130, so keys below 40 and from 130 up are removed. Day 20 gives to=325, from=50, so
		// keys 50 to 324 are removed.
		this.calendar.setTimeInMillis(clock.currentTimeMillis());

		this.calendar.add(Calendar.DAY_OF_YEAR, -60);
		int to = this.calendar.get(Calendar.DAY_OF_YEAR);
		this.calendar.add(Calendar.DAY_OF_YEAR, 90);
		int from = this.calendar.get(Calendar.DAY_OF_YEAR);

		Set<Integer> remove = new HashSet<Integer>();

		if (to > 0 && from > to) {
			remove.addAll(this.byDay.headMap(to).keySet());
			remove.addAll(this.byDay.tailMap(from).keySet());
		} else {
			remove.addAll(this.byDay.subMap(from, to).keySet());
		}

		for (Integer key : remove) {
			this.byDay.remove(key);
		}

		// Copy the remaining days into the snapshot, published once complete, as the serialization
		// thread may flush and clear the earlier one meanwhile
		TreeMap<Integer, TrafficStats2> snapshot = new TreeMap<Integer, TrafficStats2>();

		for (Integer key : this.byDay.keySet()) {
			TrafficStats2 dayStats = new TrafficStats2();
			dayStats.copyFrom(this.byDay.get(key));

			snapshot.put(key, dayStats);
		}
		this.snapshot = snapshot;

		return true;
	}

	public final void clearSnapshot() {
		this.snapshot = null;
	}

}
