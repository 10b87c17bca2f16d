/*
 * An empty interface: it declares no methods, so implementers owe nothing.
 */
package com.tm.roaming;

public interface RoamingStateChangeListener {
}
