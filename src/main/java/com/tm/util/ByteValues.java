package com.tm.util;

/**
 * Byte sequences of the HTTP wire format.
 */
public final class ByteValues {
	public static final byte[] LINE_END = { '\r', '\n' };
	public static final byte[] HEADERS_END = { '\r', '\n', '\r', '\n' };
}
