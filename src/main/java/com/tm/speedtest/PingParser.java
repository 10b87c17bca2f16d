/*
 * Turns the text output of a ping command into measurements. parsePingResult wraps the output, the
 * target and any earlier error into an HttpResponse and fills min, avg, max and mdev from the
 * summary line. parsePingAverage pulls the per-reply times and averages the three fastest of
 * exactly five.
 */
package com.tm.speedtest;

import java.util.Arrays;

public final class PingParser {
	public static HttpResponse parsePingResult(String response, String url, int errorCode, String errorMessage)
	{
		HttpResponse result = new HttpResponse();
		result.errorCode = errorCode;
		result.errorMessage = errorMessage;
		result.output = response == null ? "" : response;
		result.target = url == null ? "" : url;
		// A null or empty output replaces any passed error with 506.
		if (response == null || response.length() == 0) {
			result.errorCode = 506;
			result.errorMessage = "Invalid ping response";
			return result;
		}
		// The summary is only looked for once a '---' appears past the start, and the first ' = '
		// then marks the values. For example, 'min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms' yields
		// the four numbers before the next space.
		int startPos = response.indexOf("---");
		if (startPos > 0) {
			startPos = response.indexOf(" = ");
		}
		if (startPos > 0) {
			startPos += 3;
		}
		int endPos = response.indexOf(" ", startPos);
		String[] values = null;
		if (startPos > 0 && endPos > startPos) {
			values = response.substring(startPos, endPos).split("/");
			// Any other field count leaves the four values unset without an error, while a number
			// that fails to parse replaces the error with 506.
			if (values != null && values.length == 4) {
				try {
					result.min = Double.parseDouble(values[0]);
					result.avg = Double.parseDouble(values[1]);
					result.max = Double.parseDouble(values[2]);
					result.mdev = Double.parseDouble(values[3]);
				} catch (Exception e) {
					result.errorCode = 506;
					result.errorMessage = "Can not parse ping values";
				}
			}
		}
		return result;
	}

	public static double parsePingAverage(String response)
	{
		if (response == null || response.length() == 0) {
			return 0;
		}
		double[] values = new double[5]; 
		int count = response.length();
		// Parse the "time=... ms" values
		String seqValue = null;
		int valCount = 0;
		String opentag = "time=";
		String closetag = "ms";
		int openpos = response.indexOf(opentag, 0);
		int closepos = response.indexOf(closetag, openpos);
		// A 'time=' at index 0 is not matched, and each later match reads the text up to the
		// following 'ms'.
		while (openpos > 0 && closepos > openpos && closepos < count) {
			int seqStart = openpos + opentag.length();
			if (closepos > seqStart) {
				seqValue = response.substring(seqStart, closepos);
				if (valCount >= 0 && valCount < 5) {
					try {
						// A value that fails to parse stays 0 but is still counted, so it sorts
						// first.
						values[valCount] = Double.parseDouble(seqValue.trim());
					} catch (Exception e) {}
					valCount++;
				}
			}
			openpos = response.indexOf(opentag, openpos + opentag.length());
			closepos = response.indexOf(closetag, openpos);
		}
		double avgValue = 0;
		// Exactly five readings are needed, otherwise 0 is returned. For example, 12, 10, 30, 11,
		// 15 sort to 10, 11, 12, 15, 30, and (10+11+12)/3 gives 11, truncated to a whole number.
		if (valCount == 5) {
			Arrays.sort(values);
			for (int i = 0; i < 3; i++) {
				avgValue += values[i];
			}
			avgValue  /= 3;
			avgValue = (int) avgValue;
		}
		return avgValue; 
	}

}
