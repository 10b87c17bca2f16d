/*
 * Plain mutable holder of received and sent byte totals, split into mobile and wifi.
 */
package com.lanberio.tracing;

/**
 * Byte counters.
 */
public final class ByteCounts
{
	public long rxMobile;

	public long txMobile;

	public long rxWifi;

	public long txWifi;
}
