package com.tm.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts TMService as Android would, lets the main looper run for -Dspan.minutes (default 30)
 * of device time, pausing 50 ms of real time each minute (and a second at the end) for the background
 * threads (the uploads), prints what the monitoring logs, then destroys the service. Run it with
 * mvn -B -q test -Dtest=StartService
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create().startCommand(0, 1);
		for (long minute = Long.getLong("span.minutes", 30); minute > 0; minute--) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			Thread.sleep(50);
		}
		Thread.sleep(1000);
		service.destroy();
	}
}
