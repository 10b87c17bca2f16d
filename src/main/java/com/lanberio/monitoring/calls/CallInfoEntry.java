package com.lanberio.monitoring.calls;

/**
 * An entry of a CallInfoStore. No members are used yet.
 */
public final class CallInfoEntry {
}
