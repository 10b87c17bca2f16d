/*
 * Collects a ten-second sample of proximity, light, signal strength, network type and battery,
 * then sends a summary to a registered handler. requestSummary posts message 1 to this object's
 * own handler. Its case clears the samples, registers the sensor and signal listeners, and
 * schedules message 2 ten seconds later carrying the same id. Until then onSensorChanged and
 * onSignalStrengthChanged add a Sample under lock for each event. Message 2 unregisters the
 * listeners, copies the samples, builds time-weighted sums with buildSummary, and sends
 * "io{v{1}det{...}}" to the handler registered for that id.
 */
package com.tm.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.Monitor;
import com.tm.observer.ListenerRegistry;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.signal.SignalInfo;
import com.tm.util.TimeUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class SensorMonitor implements SensorEventListener, Handler.Callback, ROSignalStrengthEvaluatedChangedListener {

	/**
	 * Reply targets by request id; registering again with the same id replaces the earlier
	 * handler.
	 */
	ConcurrentHashMap<String, Handler> handlers;
	/**
	 * Message code for each id's reply, read in case 2.
	 */
	ConcurrentHashMap<String, Integer> replyCodes;

	private Context context;
	private Handler handler;
	/**
	 * Guards samples, which is written by the sensor and signal callbacks and copied in case 2.
	 */
	private Object lock = new Object();
	private long lastDuration;
	private final String SEPARATOR = ",";

	/**
	 * 200 ms in nanoseconds, compared with SensorEvent timestamps, which are in nanoseconds.
	 */
	private long minIntervalNanos = 200000000L;
	private long lastProxTime;
	private long lastLightTime;

	private int lightEventCount;
	private int proxEventCount;

	private enum SensorType {
		UNKNOWN(-1),
		PROX(0),
		LIGHT(1), 
		GYRO(2), 
		ACC(3),
		ROT(4),
		MAGN(5),
		SIG(6),
		WIFI(7),
		BtnLoc(8),
		BtnMob(9);

		private final int code;

		private SensorType(int code) {
			this.code = code;
		}
	}

	// -----------------------------------------------------------
	private final class Sample {
		/**
		 * Snapshot of all values when an event arrives; the copy constructor lets copySamples hand
		 * out separate objects.
		 */
		private long time;
		private int prox, light, signal, networkType, battery;

		public Sample(long time, int prox, int light, int signal, int networkType, int battery) {
			this.time = time;
			this.prox = prox;
			this.light = light;
			this.signal = signal;
			this.networkType = networkType;
			this.battery = battery;
		}

		public Sample(Sample s) {
			this.time = s.time;
			this.prox = s.prox;
			this.light = s.light;
			this.signal = s.signal;
			this.networkType = s.networkType;
			this.battery = s.battery;
		}

		public final long getTime() {
			return time;
		}

		public final int getProx() {
			return prox;
		}

		public final int getLight() {
			return light;
		}

		public final int getSignal() {
			return signal;
		}

		public final int getNetworkType() {
			return networkType;
		}

		public final int getBattery() {
			return battery;
		}

		@Override
		public final String toString() {
			return TimeUtils.formatTime(time) + " | " + prox + " | " + light + " | " + signal + " | " + networkType + " | " + battery;
		}
	}

	private List<Sample> samples = new ArrayList<Sample>(10);
	int proxValue = 0;
	int maxProx = 0;
	int lightValue = 0;
	int maxLight = 0;

	/**
	 * Used as the proximity or light value when the device has no such sensor.
	 */
	private final int INVALID_VALUE = -9999;

	Sensor proxSensor;
	Sensor lightSensor;

	// -----------------------------------------------------------
	public SensorMonitor(Context context) {
		this.context = context;
		this.handler = new Handler(this);
		this.handlers = new ConcurrentHashMap<String, Handler>();
		this.replyCodes = new ConcurrentHashMap<String, Integer>();

		this.connectivityManager = Monitor.getConnectivityManager();
		this.telephonyManager = Monitor.getTelephonyManager();
	}

	/**
	 * A null id or null handler is ignored.
	 */
	public final void registerHandler(String id, Handler handler) {
		if (id != null) {
			if (handler != null) {
				this.handlers.put(id, handler);
				// message code of the reply sent to this handler
				this.replyCodes.put(id, 2);
			}
		}
	}

	/**
	 * Sampling starts on this object's own handler thread, not on the caller's thread.
	 */
	public final void requestSummary(String id) {
		// start sampling
		Message m = handler.obtainMessage(1);
		m.obj = id;
		handler.sendMessage(m);
	}

	// --------------------------------------------------------------------
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		try {
			SensorType type = SensorType.UNKNOWN;
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// Events closer than 200 ms to the last accepted one do not update the value; for
				// example, timestamps of 0.25 s and then 0.35 s accept only the first.
				if (event.timestamp - lastProxTime > minIntervalNanos) {
					proxValue = (int) event.values[0];
					lastProxTime = event.timestamp;
					type = SensorType.PROX;
					proxEventCount++;
				}
			} else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				if (event.timestamp - lastLightTime > minIntervalNanos) {
					lightValue = (int) event.values[0];
					lastLightTime = event.timestamp;
					type = SensorType.LIGHT;
					lightEventCount++;
				}
			}

			// A sample is recorded for every event, including those the throttle skipped, using
			// the latest values.
			recordSample();
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	// -----------------------------------------------------------
	@Override
	public final boolean handleMessage(Message msg) {
		try {
			SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			ListenerRegistry registry = Monitor.getInstance().getListenerRegistry();
			// Handle the message.
			switch (msg.what) {
			// Starts sampling: clears old samples and resets the sensor state so that a new
			// request starts fresh.
			case 1: // start sampling

				lastDuration = 0;
				synchronized (lock) {
					if (samples == null) {
						samples = new ArrayList<Sample>(10);
					}
					samples.clear();
				}

				proxSensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (proxSensor == null) {
					proxValue = INVALID_VALUE;
					maxProx = INVALID_VALUE;
				} else {
					manager.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
					lastProxTime = 0;
					// Until the first proximity event, the value is the sensor's maximum range.
					proxValue = (int) proxSensor.getMaximumRange();
					maxProx = (int) proxSensor.getMaximumRange();
				}

				lightSensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT);
				if (lightSensor == null) {
					lightValue = INVALID_VALUE;
					maxLight = INVALID_VALUE;
				} else {
					manager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
					lastLightTime = 0;
					maxLight = (int) lightSensor.getMaximumRange();
				}

				// Registers for signal strength changes so that onSignalStrengthChanged adds
				// samples during the window.
				registry.register(this);

				Message endMsg = handler.obtainMessage(2);
				endMsg.obj = msg.obj;
				// Passes on the request id so that case 2 can reply to the right handler after
				// 10000 ms.
				handler.sendMessageDelayed(endMsg, 10000);

				break;
			case 2: // stop sampling and report

				// Listeners are removed before copying, so later events no longer change the
				// sampled set.
				manager.unregisterListener(this);

				registry.unregister(this);

				List<Sample> list = copySamples();

				String details = buildSummary(list);
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
				
				df.applyPattern("##.###");

				StringBuilder sb = new StringBuilder();

				// Output is "io{v{1}det{<summary>}}"; buildSummary returns "" rather than null
				// when there are no samples, so "det{}" then appears.
				sb.append("io{");

				sb.append("v{");
				sb.append("1");
				sb.append("}");

				if (details != null) {
					sb.append("det{");
					sb.append(details);
					sb.append("}");
				}

				sb.append("}");

				String id = (String) msg.obj;
				// If no handler is registered for the id, the summary is dropped. The message code
				// comes from replyCodes, set at registration.
				Handler h = handlers.get(id);
				if (h != null) {
					// The reply carries the StringBuilder itself as obj.
					Message callback = h.obtainMessage(replyCodes.get(id));
					callback.obj = sb;
					h.sendMessage(callback);
				}

				break;
			}

		} catch (Exception e) {
			Monitor.logException(e);
		}

		// False lets the Handler's own handleMessage also see the message, as Handler.Callback
		// defines.
		return false;
	}

	// -------------------------------------------------------------------
	boolean busy = false;
	TelephonyManager telephonyManager;
	ConnectivityManager connectivityManager;

	private int networkType = -1;
	/**
	 * 99 stays in the samples until the first signal event arrives.
	 */
	private int signalLevel = 99;

	@Override
	public final void onSignalStrengthChanged(SignalInfo signal) {

		// A null signal adds no sample and clears busy.
		if (signal == null) {
			busy = false;
			return;
		}

		try {
			if (busy)
				return;

			busy = true;

			this.signalLevel = signal.getStrength();

			NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
			// -1 marks that there is no active network.
			this.networkType = (ninfo == null) ? -1 : ninfo.getType();

			recordSample();
		} catch (Exception e) {
			Monitor.logException(e);
		} finally {
			busy = false;
		}
	}

	private void recordSample() {
		long time = System.currentTimeMillis();
		Sample sample = new Sample(time, proxValue, lightValue, this.signalLevel, this.networkType, BatteryInfo.getLevel());

		synchronized (lock) {
			samples.add(sample);
		}
	}

	/**
	 * Weights each sample's values by the time until the next sample. For example, samples at 0 ms
	 * (prox 5), 200 ms (prox 0) and 500 ms give a proximity sum of 200*5 + 300*0 = 1000 and a
	 * duration of 500. The last sample only marks the end time. A single sample leaves every sum
	 * at 0 except the sensor range, and an empty list gives "".
	 */
	private String buildSummary(List<Sample> list) {
		if (list == null)
			return "";

		int count = list.size();
		if (count <= 0)
			return "";

		Sample current = list.get(0);
		long lastTime = current.getTime();
		int lastProx = current.getProx();
		double sensorSpace = maxProx;
		int lastLight = current.getLight();
		int lastSignal = current.getSignal();
		int lastNetworkType = current.getNetworkType();
		int lastBattery = current.getBattery();

		int[] sums = new int[7];

		for (int i=0; i<6; ++i) {
			sums[i] = 0;
		}

		for (int i = 1; i < count; ++i) {
			Sample next = list.get(i);
			long duration = next.getTime() - lastTime;

			// Counts the intervals that started on network type 1, which is
			// ConnectivityManager.TYPE_WIFI.
			sums[0] += (lastNetworkType == 1) ? 1 : 0;

			sums[1] += (int) duration * lastProx;
			sums[2] += (int) duration * lastLight;
			sums[3] += (int) duration * lastSignal;
			// Battery is added once per interval and is not weighted by time.
			sums[4] += lastBattery;
			sums[5] += (int) duration;

			lastTime = next.getTime();
			lastProx = next.getProx();
			lastLight = next.getLight();
			lastSignal = next.getSignal();
			lastNetworkType = next.getNetworkType();
			lastBattery = next.getBattery();
		}

		// The proximity sensor's maximum range, or -9999 if there is no such sensor, so readers
		// can scale the proximity sum.
		sums[6] = (int) sensorSpace;

		String details = String.format("%d", sums[0]) + SEPARATOR +
		/*
		 * PROX
		 */
		String.format("%d", sums[1]) + SEPARATOR +
		/*
		 * LIGHT
		 */
		String.format("%d", sums[2]) + SEPARATOR +
		/*
		 * SIGNAL
		 */
		String.format("%d", sums[3]) + SEPARATOR +
		/*
		 * BATTERY
		 */
		String.format("%d", sums[4]) + SEPARATOR +
		/*
		 * DURATION
		 */
		String.format("%d", sums[5]) + SEPARATOR +
		/*
		 * SENSOR_SPACE
		 */
		String.format("%d", sums[6]);

		// Keeps the total duration covered by this summary in milliseconds.
		lastDuration = sums[5];

		return details;

	}

	/**
	 * Copies under lock so the summary works on a fixed list even if a callback is still adding
	 * samples.
	 */
	private ArrayList<Sample> copySamples() {
		if (samples == null) {
			return null;
		}

		ArrayList<Sample> copy;

		synchronized (lock) {
			copy = new ArrayList<Sample>(samples.size());

			for (Sample sample : samples)
				copy.add(new Sample(sample));
		}

		return copy;
	}
}
