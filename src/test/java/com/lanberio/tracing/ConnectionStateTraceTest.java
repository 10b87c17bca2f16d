/*
 * Feeds data-connection changes into the telephony listener that TMService registers. It then
 * checks the DCST block the core appends to a report: a repeated state adds no second record, and
 * appending drains the trace. The records are matched with regular expressions, not parsed.
 */
package com.lanberio.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTraceTest {

	@Test
	public void dataConnectionChangesAreTracedAndReportedOnce() {
		ServiceController<TMService> service = Robolectric.buildService(TMService.class).create();
		// Appends the singleton's current records into a builder that is thrown away, so records
		// left from before this test cannot add to the count of two below.
		ConnectionStateTrace.getInstance().appendTo(new StringBuilder());
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is the one the service registered on the shadow TelephonyManager, so
		// calling its callback directly delivers the events without a radio.
		PhoneStateListener phone = shadowOf(tm).getListener();
		phone.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		// the same state again within 5 minutes is no new record
		phone.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		phone.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

		StringBuilder report = new StringBuilder();
		Monitor.getCore().appendTrace(report);
		// Group 1 holds the e{...} records inside DCST{v{2}...}. Splitting it on the closing brace
		// leaves one "e{hex#hex|state|..." string per record. The state is 2 (DATA_CONNECTED)
		// first, then 0 (DATA_DISCONNECTED).
		Matcher block = Pattern.compile("DCST\\{v\\{2\\}((?:e\\{[^}]*\\})*)\\}").matcher(report);
		assertTrue(report.toString(), block.find());
		String[] records = block.group(1).split("\\}");
		assertEquals(2, records.length);
		assertTrue(records[0], records[0].matches("e\\{[0-9a-f]+#-?[0-9a-f]+\\|2\\|.*"));
		assertTrue(records[1], records[1].matches("e\\{[0-9a-f]+#-?[0-9a-f]+\\|0\\|.*"));

		// a report drains the trace
		StringBuilder next = new StringBuilder();
		Monitor.getCore().appendTrace(next);
		assertEquals(-1, next.indexOf("DCST{"));
		service.destroy();
	}
}
