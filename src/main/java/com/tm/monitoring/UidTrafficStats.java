package com.tm.monitoring;

import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Only on JELLY_BEAN_MR2 are per-uid byte counts read from /proc/uid_stat. Every other API level
 * uses TrafficStats.
 */
public final class UidTrafficStats {

	/**
	 * Get the total received bytes using {@link TrafficStats#getUidRxBytes(int)}.
	 * 
	 * @param uid
	 *            The {@code uid}.
	 * @return a {@link Long} or -1 if the data is unsupported.
	 */
	public static Long getUidRxBytes(final int uid) {
		return getUidRxBytesAt(uid, System.currentTimeMillis());
	}

	/**
	 * Get the total received bytes for {@code uid} at {@code timestamp}.
	 * @param uid The {@code uid}.
	 * @param timestamp The timestamp for received bytes.
	 * @return a {@link Long} or -1 if the data is unsupported.
	 */
	public static Long getUidRxBytesAt(int uid, long timestamp) {
		// check SDK and return if not needed manual handling
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return TrafficStats.getUidRxBytes(uid);
		}

		// check timestamp and create receive snapshot
		if(uidRxTimestamp != timestamp)
		{
			// The snapshot is re-read only when the timestamp changes. Calls with the same
			// timestamp, such as several uids queried in one millisecond, share one read.
			uidRxSnapshot = readRxSnapshot();
			uidRxTimestamp = timestamp;
		}
		else if(uidRxSnapshot == null)
		{
			// apply missed timestamp
			uidRxTimestamp = timestamp;
		}

		// return value (or invalid)
		return uidRxSnapshot != null ? uidRxSnapshot.get(uid, -1L) : -1L;
	}

	/**
	 * UID RX stats open/close timestamp
	 */
	private static long uidRxTimestamp = 0;
	
	/**
	 * UID RX stats snapshot
	 */
	private static SparseArray<Long> uidRxSnapshot;

	/**
	 * File channels for uid/rx stats
	 */
	private static SparseArray<FileChannel> uidRxChannels;

	/**
	 * Get the total transmitted bytes using {@link TrafficStats#getUidTxBytes(int)}.
	 * 
	 * @param uid
	 *            The {@code uid}.
	 * @return a {@link Long} or -1 if the data is unsupported.
	 */
	public static Long getUidTxBytes(int uid) {
		return getUidTxBytesAt(uid, System.currentTimeMillis());
	}

	/**
	 * Get the total transmitted bytes for {@code uid} at {@code timestamp}.
	 * @param uid The {@code uid}.
	 * @param timestamp The timestamp for transmitted bytes.
	 * @return a {@link Long} or -1 if the data is unsupported.
	 */
	public static Long getUidTxBytesAt(int uid, long timestamp) {
		// check SDK and return if not needed manual handling
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return TrafficStats.getUidTxBytes(uid);
		}

		// check timestamp and create transmit snapshot
		if(uidTxTimestamp != timestamp)
		{
			uidTxSnapshot = readTxSnapshot();
			uidTxTimestamp = timestamp;
		}
		else if(uidTxSnapshot == null)
		{
			// apply missed timestamp
			uidTxTimestamp = timestamp;
		}

		// return value (or invalid)
		return uidTxSnapshot != null ? uidTxSnapshot.get(uid, -1L) : -1L;
	}

	private static long uidTxTimestamp = 0;
	private static SparseArray<Long> uidTxSnapshot;
	private static SparseArray<FileChannel> uidTxChannels;
	
	/**
	 * Open all uid stat channels.
	 */
	public static void openUidStatChannels() {
		String[] uidDirs = null;
		SparseArray<FileChannel> rxChannels = null;
		SparseArray<FileChannel> txChannels = null;

		// create file channels
		uidDirs = new File("/proc/uid_stat/").list();
		// list() gives null when the directory is missing or unreadable. Both channel fields then
		// end up null.
		if (uidDirs != null) {
			rxChannels = new SparseArray<>(uidDirs.length);
			txChannels = new SparseArray<>(uidDirs.length);
			for (int i = 0; i < uidDirs.length; i++) {
				try {
					FileChannel channel = new FileInputStream(new File(
							new File("/proc/uid_stat/" + uidDirs[i]),
							"tcp_rcv")).getChannel();
					// The directory name is the uid. A non-numeric name throws, is logged and is
					// skipped. If tcp_snd fails to open, that uid keeps only its rx channel.
					rxChannels.append(Integer.parseInt(uidDirs[i]), channel);
					channel = new FileInputStream(new File(new File(
							"/proc/uid_stat/" + uidDirs[i]), "tcp_snd"))
							.getChannel();
					txChannels.append(Integer.parseInt(uidDirs[i]), channel);
				} catch (Exception e) {
					Monitor.logException(e);
				}
			}
		}

		// close old channels
		closeUidStatChannels();

		// up channels
		uidRxChannels = rxChannels;
		// Assigned only after closeUidStatChannels, which sets both fields to null. Assigning
		// earlier would lose the new channels.
		uidTxChannels = txChannels;
	}
	
	/**
	 * Close all uid stats channels.
	 */
	public static void closeUidStatChannels()
	{
		// close old rx channels
		SparseArray<FileChannel> oldChannels = uidRxChannels;
		// The field is cleared before closing, so a failed close never leaves closed channels
		// referenced.
		uidRxChannels = null;
		if (oldChannels != null) {
			for (int i = 0; i < oldChannels.size(); i++) {
				try {
					FileChannel channel = oldChannels.valueAt(i);
					if (channel != null) {
						channel.close();
					}
				} catch (Exception e) {
					Monitor.logException(e);
				}
			}
		}
		oldChannels = uidTxChannels;
		uidTxChannels = null;
		if (oldChannels != null) {
			for (int i = 0; i < oldChannels.size(); i++) {
				final FileChannel channel = oldChannels.valueAt(i);
				try {
					if (channel != null) {
						channel.close();
					}
				} catch (Exception e) {
					Monitor.logException(e);
				}
			}
		}
	}

	/**
	 * Read an RX snapshot
	 * @return a snapshot sparse array.
	 */
	private static SparseArray<Long> readRxSnapshot() {
		// read snapshot
		final ByteBuffer rxBuffer = ByteBuffer.allocateDirect(20);
		final SparseArray<Long> snapshot = new SparseArray<>();

		// open uid stats handles
		if (uidRxChannels == null || uidRxChannels.size() == 0) {
			// Channels are opened lazily on the first read, or again when none are open.
			openUidStatChannels();
		}

		// read
		if (uidRxChannels != null) {
			for (int i = 0; i < uidRxChannels.size(); i++) {
				try {
					FileChannel in = uidRxChannels.valueAt(i);
					if (in != null && in.isOpen()) {
						// Rewinding re-reads the current value of the already open proc file.
						in.position(0L);
						int read = in.read(rxBuffer);
						long rxBytes = Long.parseLong(new String(rxBuffer
								.array(), 0, read - 1));
						// One buffer serves all uids, so it is reset before the next read.
						rxBuffer.clear();
						snapshot.put(uidRxChannels.keyAt(i), rxBytes);
					}
				} catch (IOException e) {
					Monitor.logException(e);
				}
			}
		}
		return snapshot;
	}
	
	/**
	 * Read a TX snapshot
	 * @return a snapshot sparse array.
	 */
	private static SparseArray<Long> readTxSnapshot() { 
		// read snapshot
		final ByteBuffer txBuffer = ByteBuffer.allocateDirect(20);
		final SparseArray<Long> snapshot = new SparseArray<>();

		// open uid stats handles
		if (uidTxChannels == null || uidTxChannels.size() == 0) {
			// Opening here also reopens the rx channels, since openUidStatChannels replaces both
			// sets.
			openUidStatChannels();
		}

		// read
		if (uidTxChannels != null) {
			for (int i = 0; i < uidTxChannels.size(); i++) {
				try {
					FileChannel in = uidTxChannels.valueAt(i);
					if (in != null && in.isOpen()) {
						in.position(0L);
						int read = in.read(txBuffer);
						long txBytes = Long.parseLong(new String(txBuffer
								.array(), 0, read - 1));
						txBuffer.clear();
						snapshot.put(uidTxChannels.keyAt(i), txBytes);
					}
				} catch (IOException e) {
					Monitor.logException(e);
				}
			}
		}
		return snapshot;
	}
	
}
