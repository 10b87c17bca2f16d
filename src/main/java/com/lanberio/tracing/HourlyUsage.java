package com.lanberio.tracing;

import android.util.SparseArray;

/**
 * Foreground use of one app: starts and duration per date key (table FT).
 */
public final class HourlyUsage {
	public static final class Bucket {
		public int starts;
		public int duration;
	}

	private final String name;
	private final SparseArray<Bucket> buckets = new SparseArray<Bucket>();

	public HourlyUsage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public SparseArray<Bucket> getBuckets() {
		return buckets;
	}

	/** Adds the starts and duration to the bucket of the date. */
	public void update(int date, int duration, int starts) {
		Bucket bucket = buckets.get(date);
		if (bucket == null) {
			bucket = new Bucket();
			buckets.put(date, bucket);
		}
		bucket.starts += starts;
		bucket.duration += duration;
	}
}
