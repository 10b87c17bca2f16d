/*
 * Declares a public interface with no methods, so implementing it requires no code.
 */
package com.tm.monitoring;

public interface TMCounterChangeListener {
}
