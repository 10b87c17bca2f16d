package com.tm.util;

/** Time source, replaceable in tests. */
public interface IClock {

	long currentTimeMillis();

	long elapsedRealtime();
}
