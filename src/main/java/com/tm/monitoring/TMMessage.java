package com.tm.monitoring;

/**
 * A part that sends its own message type to the collector.
 */
public interface TMMessage {

	interface CallBack {
	}

	String getMessageType();

	String getVersion();

	CallBack getCallBack();
}
