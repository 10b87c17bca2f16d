/*
 * Registers a proximity sensor with a maximum range of 5, a light sensor and a sticky battery
 * broadcast of 40 out of 50. It then starts TMService and asks its SensorMonitor for a summary
 * through a handler registered under the name "t". Sensor events and a signal-strength change are
 * fed in while the main looper advances the instrumented clock. The single reply is checked for
 * its what code and its summary text.
 */
package com.tm.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tm.location") // its sample times follow the test clock
public class SensorMonitorTest {

	@Test
	public void summaryWeighsTheGivenSensorValuesByTime() {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(prox).setMaximumRange(5f);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(prox);
		shadowOf(sm).addSensor(light);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50);
		ctx.sendStickyBroadcast(battery);

		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		SensorMonitor monitor = Monitor.getCore().getSensorMonitor();
		// Copies each message with Message.obtain because the looper recycles the original once
		// handleMessage returns.
		final List<Message> replies = new ArrayList<>();
		monitor.registerHandler("t", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		});
		// Requested before any event, so the summary covers the events that follow.
		monitor.requestSummary("t");
		ShadowLooper.idleMainLooper();

		// prox 3 for 3 s, light 120 and signal 40 ASU (from 99 = none) for the last 2 s
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] {3f}).setTimestamp(1000000000L).build());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
				.setValues(new float[] {120f}).setTimestamp(2000000000L).build());
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] {0f}).setTimestamp(4000000000L).build());
		// Runs the looper 10 s further so the monitor's pending work, including the reply, is
		// processed.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

		assertEquals(1, replies.size());
		assertEquals(2, replies.get(0).what);
		assertNotNull(replies.get(0).obj);
		// wifi intervals, prox*ms, light*ms, signal*ms, battery per interval, duration, max proximity
		assertEquals("io{v{1}det{0,9000,240000,179000,240,3000,5}}", replies.get(0).obj.toString());
		service.destroy();
	}
}
