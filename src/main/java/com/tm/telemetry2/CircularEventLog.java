package com.tm.telemetry2;

import com.tm.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed ring of 100 timestamp/value samples, accepting at most one per second.
 */
public final class CircularEventLog{

	private final class EventEntry {
		private long	timestamp;
		private int	value;

		public EventEntry(long ts, int val) {
			timestamp	= ts;
			value = val;
		}

		public final long getTimestamp() {
			return timestamp;
		}

		public final int getValue() {
			return value;
		}
	}

	private final int capacity = 100;
	protected List<EventEntry>	entries;
	private   int				writeIndex;
	private   boolean			wrapped;

	/**
	 * Creates a new {Link CircularEventLog}.
	 */
	public CircularEventLog() {
		entries		= new ArrayList<EventEntry>(capacity);
		writeIndex	= 0;
		wrapped		= false;
	}

	/**
	 * Adds an entry to the circular buffer.
	 *
	 * @param ts
	 * @param signal
	 */
	public final void add(long ts, int signal) {
		if (entries == null)
			return;

		// Check if we must skip this sample
		if (writeIndex > 0 || wrapped) {
			// A sample less than 1000 ms after the newest one, at writeIndex-1 or after a wrap in
			// the last slot, is dropped.
			if (ts - entries.get((writeIndex + capacity - 1) % capacity).getTimestamp() < 1000)
				return;
		}

		// Add entry to the list, overwriting the oldest one once the buffer is full
		final EventEntry entry = new EventEntry(ts, signal);
		// Before the first wrap, writeIndex equals the list size, so add appends. Afterwards the
		// oldest slot is overwritten in place.
		if (wrapped)
			entries.set(writeIndex, entry);
		else
			entries.add(writeIndex, entry);

		// Go to next index and wrap
		writeIndex++;
		if (writeIndex == capacity) {
			writeIndex	= 0;
			wrapped		= true;
		}
	}

	/**
	 * Serializes the circular buffer.
	 *
	 * @return Serialized form.
	 */
	public final String serialize() {

		// Prepare output string
		final StringBuilder out	= new StringBuilder();
		out.append("v{1}");

		// Entries are written in slot order. After a wrap, the oldest entry sits at writeIndex,
		// not at slot 0.
		for (final EventEntry sample: entries) {
			final StringBuilder value = new StringBuilder("ss{");
			value.append(DataUtils.toHex(sample.getTimestamp())).append("|").append(sample.getValue()).append("}");
			out.append(value.toString());
		}

		// Done
		return out.toString();
	}
}
