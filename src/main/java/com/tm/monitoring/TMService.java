package com.tm.monitoring;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tm.corelib.ROContext;

/**
 * The background service that Android starts; it runs the monitoring while it lives.
 */
public class TMService extends Service {

	private static TMService running = null;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		try {
			Monitor.init(this, ConfigLoader.load(this, "core.default")).start();
			// without the required permissions the service ends; PermissionChecker.checkPermissions(true)
			// starts it again once they are granted
			if (!Monitor.getCore().isRunning()) {
				running = null;
				stopSelf();
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Monitor monitor = Monitor.getInstance();
		if (monitor != null) {
			monitor.stop();
		}
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static TMService getRunning() {
		return running;
	}

	public static boolean isStopped() {
		return running == null;
	}

	/**
	 * Starts the service again, e.g. once the missing permissions are granted.
	 */
	public static void restart() {
		Context context = running != null ? running : ROContext.getApplicationContext();
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, TMService.class);
		context.stopService(intent);
		context.startService(intent);
	}

	/**
	 * Saves the parts' state once new statistics were stored.
	 */
	public void flushServiceStats() {
		MonitoringCore core = Monitor.getCore();
		if (core != null) {
			core.saveState();
		}
	}
}
