/*
 * Holds the SIM operator code, operator name and country ISO that PrefsStore compares.
 */
package com.tm.storage;

public final class SimInfo
{

	public final long	cacheDurationMs	= 1000 * 60 * 60;

	public String	simOperator;
	public String	simOperatorName;
	public String	simCountryIso;
}
