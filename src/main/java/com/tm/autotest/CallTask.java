package com.tm.autotest;

import com.tm.util.DateUtil;

public final class CallTask extends AutoTestSnapshot {

	public String[] mtNumbers = {""};

	public int startState = -1;
	public int endState = -1;

	public long startTime2 = -1;
	public long endTime2 = -1;

	public CallTask(AutoTestTask task) {
		super(task);
	}

	@Override
	final void captureFrom(AutoTestTask task) {
		super.captureFrom(task);
	}

	@Override
	final String toPipeString() {
		// Each MT number adds its own "|" field, e.g. {"a","b"} adds "|a|b". The field count
		// therefore varies with the list length.
		StringBuilder result = pipeBuilder();
		for(String number : mtNumbers) {
			result.append("|").append(number);
		}
		result.append("|").append(startState).append("|").append(endState)
		.append("|").append(DateUtil.formatTimestamp(startTime2))
		.append("|").append(DateUtil.formatTimestamp(endTime2));
		return result.toString();
	}

	@Override
	final String toSemicolonString() {
		StringBuilder result = semicolonBuilder();
		for(String number : mtNumbers) {
			result.append(";").append(number);
		}
		// Here the two times are written as raw milliseconds rather than formatted.
		result.append(";").append(startState).append(";").append(endState).append("|")
		.append(startTime2).append("|").append(endTime2);
		return result.toString();
	}

}
