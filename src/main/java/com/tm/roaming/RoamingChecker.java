package com.tm.roaming;

/**
 * Roaming from the operator codes: the network's country (MCC) differs from the SIM's.
 */
public final class RoamingChecker {

	public static boolean isRoaming(String networkOperator, String simOperator) {
		if (networkOperator == null || simOperator == null || networkOperator.length() < 3 || simOperator.length() < 3) {
			return false;
		}
		return !networkOperator.substring(0, 3).equals(simOperator.substring(0, 3));
	}
}
