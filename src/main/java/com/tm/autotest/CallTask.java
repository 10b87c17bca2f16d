/*
 * Call-specific task snapshot that adds the incoming numbers, the call state at start and end, and
 * the call start and end times to the base fields in pipe and semicolon forms; -1 marks a state or
 * time not recorded.
 */
package com.tm.autotest;

import com.tm.util.DateUtil;

public final class CallTask extends AutoTestSnapshot {

	public String[] mtNumbers = {""};

	public int startState = -1;
	public int endState = -1;

	public long callStartTime = -1;
	public long callEndTime = -1;

	public CallTask(AutoTestTask2 task) {
		super(task);
	}

	@Override
	final void captureFrom(AutoTestTask2 task) {
		super.captureFrom(task);
	}

	@Override
	final String toPipeString() {
		StringBuilder result = pipeBuilder();
		for(String number : mtNumbers) {
			result.append("|").append(number);
		}
		// Times are formatted through DateUtil here, while the semicolon form appends the raw
		// millisecond values.
		result.append("|").append(startState).append("|").append(endState)
		.append("|").append(DateUtil.formatTimestamp(callStartTime))
		.append("|").append(DateUtil.formatTimestamp(callEndTime));
		return result.toString();
	}

	@Override
	final String toSemicolonString() {
		StringBuilder result = semicolonBuilder();
		for(String number : mtNumbers) {
			result.append(";").append(number);
		}
		result.append(";").append(startState).append(";").append(endState).append("|")
		.append(callStartTime).append("|").append(callEndTime);
		return result.toString();
	}

}
