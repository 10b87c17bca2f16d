package com.tm.util;

import com.tm.storage.TxCounters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The plain payload encoding of the message protocol. A message goes out as the form body
 * "ch=channel&seq=code|number|attempts[&tx=number.success.failed.dropped]&z=0|1&msg=text", where
 * text is the URL-safe Base64 of the UTF-8 message, gzipped when z=1.
 */
public final class PayloadCodec {

	/** Gzips the data when compress is set, else copies it. */
	public static byte[] encrypt(byte[] data, boolean compress) {
		return compress ? DataUtils.gzipCompress(data) : data.clone();
	}

	/** Reverses encrypt: gzipped data (magic 1f 8b) is unpacked, other data copied. */
	public static byte[] decrypt(byte[] data) {
		if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
			return DataUtils.gzipDecompress(data);
		}
		return data.clone();
	}

	/** Encodes a queued message for its TxMessages row. */
	public static String encodeBase64Aes(String message) {
		return Base64.getEncoder().encodeToString(encrypt(message.getBytes(StandardCharsets.UTF_8), false));
	}

	public static String decodeBase64Aes(String stored) {
		return new String(decrypt(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
	}

	/**
	 * Builds the form body of a message.
	 *
	 * @param compress gzip the message text
	 * @param withCounters append the transmission counters
	 */
	public static String buildPayload(String message, boolean compress, boolean withCounters, TxCounters counters, int msgCount, int channel) {
		StringBuilder sb = new StringBuilder();
		sb.append("ch=").append(channel).append("&seq=").append(msgCount);
		if (withCounters && counters != null) {
			sb.append("&tx=").append(counters.number).append('.').append(counters.success)
					.append('.').append(counters.failed).append('.').append(counters.dropped);
		}
		byte[] text = encrypt(message.getBytes(StandardCharsets.UTF_8), compress);
		sb.append("&z=").append(compress ? 1 : 0);
		sb.append("&msg=").append(Base64.getUrlEncoder().withoutPadding().encodeToString(text));
		return sb.toString();
	}

	/** Reads a form body of buildPayload back into its fields, "msg" decoded to the message text. */
	public static Map<String, String> parsePayload(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String msg = fields.get("msg");
		if (msg != null) {
			byte[] text = Base64.getUrlDecoder().decode(msg);
			fields.put("msg", new String("1".equals(fields.get("z")) ? DataUtils.gzipDecompress(text) : text, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** A 64-bit hash (the CRC-64 of DataUtils) of the UTF-8 text. */
	public static long hashToLong(String text) {
		return Long.parseUnsignedLong(DataUtils.crc64(text, 1), 16);
	}
}
