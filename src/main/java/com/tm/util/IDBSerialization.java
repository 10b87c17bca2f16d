package com.tm.util;

/**
 * A part that backs itself up to the database through the SerializationQueue.
 */
public interface IDBSerialization {
	/** Prepares a snapshot; false means there is nothing to write now. */
	boolean shouldSerialize();

	/** Writes the prepared snapshot; runs on the queue's worker thread. */
	void serialize(TrafficDatabase db);

	/** Drops the prepared snapshot when the queue cannot run it. */
	void discard();
}
