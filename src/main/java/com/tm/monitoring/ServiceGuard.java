package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;

import com.tm.corelib.ROContext;

import java.util.List;

public abstract class ServiceGuard {

	/**
	 * True if no monitored package is running at the moment
	 * 
	 * @return true if no package running, false else
	 */
	public static boolean isNoMonitoredServiceRunning() {

		RuntimeConfig config = Monitor.getRuntimeConfig();

		// With the TM+ flag set, the running services are not queried at all.
		if (config.getBooleanFlag("core.flag.tmplus", false)) {
			// running inside TM+, no check necessary
			return true;
		}

		String[] packageNames = config.getMsgTransPackages();

		// A null or empty package list means nothing is monitored, so the result is true.
		if (packageNames != null && packageNames.length > 0) {
			Exception caughtException = null;

            // check within try/catch region 
			try {
				final ActivityManager am = (ActivityManager) ROContext
						.getApplicationContext().getSystemService(
								Context.ACTIVITY_SERVICE);
				
				// From Android 8.0 this returns only the caller's own services.
				final List<ActivityManager.RunningServiceInfo> srvInfoList = am
						.getRunningServices(Integer.MAX_VALUE);

				for (final ActivityManager.RunningServiceInfo srvInfo : srvInfoList) {
					for (String msgTrans : packageNames) {
						if (msgTrans.equals(srvInfo.service.getPackageName())) {
							return false;
						}
					}
				}
			}
			catch(Exception e)
			{
				caughtException = e;
			}
			
			// Any failure is logged and reported as no monitored service running.
			if (caughtException != null)
			{
				Monitor.logException(caughtException);
			}
		}
		return true;
	}

}
