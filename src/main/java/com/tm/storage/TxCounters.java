/*
 * Holds the transmission counters PrefsStore keeps under the tx keys, each starting at zero.
 */
package com.tm.storage;

public final class TxCounters
{

	public int	number		= 0;
	public int	failed		= 0;
	public int	success		= 0;
	public int	dropped		= 0;

}
