/*
 * Declares a public interface without methods; any class can implement it unchanged.
 */
package com.tm.monitoring;

public interface TMUpdateListener {
}
