/*
 * Orders TrafficCounters ascending by total, received or sent bytes, as chosen by the mode given
 * to the constructor; the no-argument constructor sorts by total.
 */
package com.lanberio.tracing;

import java.util.Comparator;

/**
 * Compares two process traffic instances.
 */
public final class TrafficComparator implements Comparator<TrafficCounters>
{
	public static int SORT_TOTAL = 0;
	public static int SORT_RX = 1;
	public static int SORT_TX = 2;
	private int m_sortMode = 0;

	public TrafficComparator()
	{
		super();
		m_sortMode = SORT_TOTAL;
	}

	public TrafficComparator(int mode)
	{
		super();
		m_sortMode = mode;
	}

	/**
	 * Compares the two specified process traffic counters for order. Returns a negative integer, zero, or a positive
	 * integer.
	 */
	@Override
	public final int compare(TrafficCounters lhs, TrafficCounters rhs)
	{
		// Only the three listed modes compare anything; any other mode makes every pair equal.
		// Values come from the getters, which report negatives as 0. Example in total mode: 100+50
		// against 120+10 returns 1.
		if (m_sortMode == SORT_TOTAL)
		{
			long lhsTotal = lhs.getRxBytes() + lhs.getTxBytes();
			long rhsTotal = rhs.getRxBytes() + rhs.getTxBytes();
			if (lhsTotal > rhsTotal)
			{
				return 1;
			}
			else if (lhsTotal != rhsTotal)
			{
				return -1;
			}
		}
		else if (m_sortMode == SORT_RX)
		{
			long lhsRx = lhs.getRxBytes();
			long rhsRx = rhs.getRxBytes();
			if (lhsRx > rhsRx)
			{
				return 1;
			}
			else if (lhsRx != rhsRx)
			{
				return -1;
			}
		}
		else if (m_sortMode == SORT_TX)
		{
			long lhsTx = lhs.getTxBytes();
			long rhsTx = rhs.getTxBytes();
			if (lhsTx > rhsTx)
			{
				return 1;
			}
			else if (lhsTx != rhsTx)
			{
				return -1;
			}
		}
		return 0;
	}
}
