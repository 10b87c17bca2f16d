package com.tm.telemetry2;

import com.tm.signal.SignalInfo;
import com.tm.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring of 120 signal samples. serialize emits at most 30 of them: densely for the newest and
 * thinned further back.
 */
public final class CircularSignalLog{

	private final class SignalEntry {
		private long	timestamp;
		private SignalInfo signal;
		private int	cellIndex;

		public SignalEntry(long ts, SignalInfo sig, int cellIndex) {
			timestamp	= ts;
			signal		= sig;
			this.cellIndex	= cellIndex;
		}

		public final long getTimestamp() {
			return timestamp;
		}

		public final SignalInfo getSignal() {
			return signal;
		}
	}

	private final int capacity = 120;
	private final int maxSamples = 30;

	protected  List<SignalEntry> entries;
	private    int				writeIndex;
	private    boolean			wrapped;

	/**
	 * Creates a new {Link CircularSignalLog}.
	 */
	public CircularSignalLog() {
		entries		= new ArrayList<SignalEntry>(capacity);
		writeIndex	= 0;
		wrapped		= false;
	}

	/**
	 * Adds an entry to the circular buffer.
	 *
	 * @param ts
	 * @param signal
	 * @param cellIndex
	 */
	public final void add(long ts, SignalInfo signal, int cellIndex) {
		if (entries == null)
			return;

		// Check if we must skip this sample
		if (writeIndex > 0) {
			if (ts - entries.get(writeIndex-1).getTimestamp() < 1000)
				return;
		}

		// Add entry to the list, overwriting the oldest one once the buffer is full
		final SignalEntry entry = new SignalEntry(ts, signal, cellIndex);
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

		// Prepare short list of samples based on time, walking back from the newest entry
		final List<Integer> samples	= new ArrayList<Integer>(maxSamples);
		Long lastKeptTime = new Long(0);
		// Walks backward from the newest entry. At slot 0 it continues from the end only after a
		// wrap; otherwise it stops after the oldest entry.
		int index = writeIndex;
		for (int i = 0; i < capacity; i++) {
			if (index <= 0) {
				if (!wrapped)
					break;
				else
					index = capacity;
			}
			index--;

			// The 10 newest entries are always kept. Older ones are kept only when at least 5000
			// ms older than the last kept sample. Example: at one sample per second, this takes 10
			// entries plus 20 × 5, covering about 110 entries of the 120.
			if (i < 10) {
				samples.add(index);
				lastKeptTime = new Long(entries.get(index).getTimestamp());
			} else {
				final long ts = entries.get(index).getTimestamp();
				if (lastKeptTime - ts >= 5000) {
					samples.add(index);
					lastKeptTime = new Long(entries.get(index).getTimestamp());
				}
			}

			if (samples.size() == maxSamples)
				break;
		}

		// Prepare output string
		final StringBuilder out	= new StringBuilder();
		out.append("v{1}");
		// samples are collected newest first, so they are emitted in reverse, oldest first.
		// Entries without SignalInfo are left out.
		for (int i = samples.size(); i > 0; i--) {
			final SignalEntry sample = entries.get(samples.get(i - 1));
			final SignalInfo val = sample.getSignal();
			if (val != null) {
				final CharSequence appendval = val.toReport();
				out.append("i{");
				out.append(DataUtils.toHex(sample.getTimestamp()));
				out.append("}");
				out.append(appendval);
			}
		}

		// Done
		return out.toString();
	}
}
