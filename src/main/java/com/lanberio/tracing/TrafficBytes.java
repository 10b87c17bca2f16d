package com.lanberio.tracing;

import com.tm.util.DataUtils;

/**
 * Traffic counters container class
 */
public final class TrafficBytes implements Cloneable
{

	/**
	 * All fields are primitives, so the shallow copy is complete. The class implements Cloneable,
	 * so Object.clone does not throw here and null is never returned.
	 */
	@Override
	public final Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			String className = getClass().getSimpleName();
			StringBuilder strb = new StringBuilder();
			strb.append(className).append(".clone() failed: ").append(cnse.getMessage());
		}
		return o;
	}

	protected long rx = 0;

	protected long tx = 0;

	protected long rxForeground = 0;

	protected long txForeground = 0;

	/**
	 * Default constructor with a 0 traffic counters set.
	 */
	public TrafficBytes()
	{
	}

	/**
	 * Constructor with all four counters.
	 * 
	 * @param rx
	 *            received bytes.
	 * @param tx
	 *            transmitted bytes.
	 * @param rx_f
	 *            received foreground bytes.
	 * @param tx_f
	 *            transmitted foreground bytes.
	 */
	public TrafficBytes(long rx, long tx, long rx_f, long tx_f)
	{
		this.rx = rx;
		this.tx = tx;
		this.rxForeground = rx_f;
		this.txForeground = tx_f;
	}

	/**
	 * Returns whether byte counters are set.
	 * 
	 * @return true whether traffic counters are set.
	 */
	protected final boolean hasBytes()
	{
		// Any non-zero counter counts, including a negative one.
		return rx != 0 || tx != 0 || rxForeground != 0 || txForeground != 0;
	}

	/**
	 * Increments the traffic counters.
	 * 
	 * @param _rx
	 *            the received value to add.
	 * @param _tx
	 *            the transmitted value to add.
	 * @param mobile
	 *            a flag indicating that the traffic should be added to rx/tx instead of the
	 *            foreground counters.
	 */
	protected final void addBytes(long _rx, long _tx, boolean mobile)
	{
		// When mobile is false, the values go to the foreground counters, which
		// AppTraffic.addBytes adds to its wifi fields.
		if (mobile)
		{
			rx += _rx;
			tx += _tx;
		}
		else
		{
			rxForeground += _rx;
			txForeground += _tx;
		}
	}

	/**
	 * Method to print the values in the field.
	 * 
	 * @return the string
	 */
	@Override
	public final String toString()
	{
		StringBuilder b = new StringBuilder();

		String _rx_f = DataUtils.formatSize(rxForeground,
				DataUtils.DisplayMode.FIRST);
		String _tx_f = DataUtils.formatSize(txForeground,
				DataUtils.DisplayMode.FIRST);
		String _rx = DataUtils.formatSize(rx,
				DataUtils.DisplayMode.FIRST);
		String _tx = DataUtils.formatSize(tx,
				DataUtils.DisplayMode.FIRST);
		// Output format is "foregroundRx/foregroundTx  rx/tx", with the foreground pair first.
		b.append(_rx_f).append('/').append(_tx_f);
		b.append("  ");
		b.append(_rx).append('/').append(_tx);

		return b.toString();
	}
}
