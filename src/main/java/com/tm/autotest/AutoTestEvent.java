package com.tm.autotest;

import android.support.annotation.NonNull;

import com.tm.monitoring.Monitor;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auto Test Event
 * <p/>单个event 数据结构包括：
 * <p/>（1）时间信息：表示事件发生的时间，同时包括人类可读时间和时间戳；
 * <p/>（2）事件类型：具体为EventType中定义的事件；
 * <p/>（3）事件值：某些事件含有的对应数值；
 * <p/>（4）call ticket：事件所属的call ticket。
 *
 */
public final class AutoTestEvent {


	/**
	 * 事件的类型
	 */
	public enum EventType {
		CALL_STATE_CHANGED, CALL_RIL_ALERT, CALL_RIL_CONNECT, APC_INVOKE_CALL_START, APC_INVOKE_CALL_END, UNDEFINED;
	}

	/**
	 * Each event holds its own formatter, so a SimpleDateFormat's mutable state is never shared
	 * between events.
	 */
	private SimpleDateFormat timeFormat;
	private String value;
	private EventType type;
	private long timestamp;
	private TaskTicket callTicket;

	public AutoTestEvent(@NonNull EventType type, long timestamp, TaskTicket callTicket) {
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		this.timestamp = 0;
		this.type = EventType.UNDEFINED;
		this.timestamp = timestamp;
		this.type = type;
		this.value = null;
		this.callTicket = callTicket;
	}

	public AutoTestEvent(@NonNull EventType type, long timestamp, String value, TaskTicket callTicket) {
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		this.timestamp = 0;
		this.type = EventType.UNDEFINED;
		this.timestamp = timestamp;
		this.type = type;
		this.value = value;
		this.callTicket = callTicket;
	}

	/**
	 * 将事件序列化为由单键JSON对象组成的JSON数组。
	 */
	@Override
	public final String toString() {
		// Output order is fixed: v, t_epoch (as a string), t_human, event, optional event_val,
		// call_id. A null or empty value omits event_val. Without a ticket call_id is the string
		// "-1". On JSONException the empty string is returned.
		String result = "";
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject job = new JSONObject();
			job.put("v", 1);
			jsonArray.put(job);
			job = new JSONObject();
			job.put("t_epoch", String.valueOf(timestamp));
			jsonArray.put(job);
			job = new JSONObject();
			job.put("t_human", timeFormat.format(timestamp));
			jsonArray.put(job);
			job = new JSONObject();
			job.put("event", type.toString());
			jsonArray.put(job);
			if (value != null && value.length() > 0) {
				job = new JSONObject();
				job.put("event_val", value);
				jsonArray.put(job);
			}
			if(callTicket != null) {
				job = new JSONObject();
				job.put("call_id", callTicket.initTime);
				jsonArray.put(job);
			} else {
				job = new JSONObject();
				job.put("call_id", "-1");
				jsonArray.put(job);
			}
			result = jsonArray.toString();
		} catch (JSONException e) {
			Monitor.logException(e);
		}
		return result;
	}

}
