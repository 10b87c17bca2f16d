/*
 * Runs TMService under Robolectric and checks how configuration and permission state drive it. A
 * flag in a local CollectorServer's reply changes which permissions PermissionChecker reports
 * missing. Missing permissions stop the service until granting them starts it again. RecordStore
 * entries are persisted, changed by a command in the collector's reply, and dropped when their
 * request fails. Each test gets a fresh service from startService, and stopService shuts down any
 * collector a test started before destroying the service; tests wait on network threads by polling
 * in 50 ms steps for up to 10 s.
 */
package com.tm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.tm.corelib.ROContext;
import com.tm.monitoring.GrantedApplication;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import backend.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * Some tests replace this with a newly built service; stopService destroys whichever one it
	 * holds last.
	 */
	private ServiceController<TMService> service;
	/**
	 * Stays null unless a test starts a collector; a test that stops it itself sets it back to
	 * null so stopService does not stop it twice.
	 */
	private CollectorServer collector;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(TMService.class).create();
	}

	@After
	public void stopService() {
		if (collector != null) {
			collector.stop();
		}
		service.destroy();
	}

	@Test
	public void flagFromTheCollectorDecidesWhetherPhoneStateIsRequired() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission is denied first, so this shows it counts as missing before the flag
		// arrives.
		assertTrue(PermissionChecker.getMissingPermissions().contains(Manifest.permission.READ_PHONE_STATE));

		// The collector listens on the port of the configured primary server URL, so the core's
		// own messages reach it.
		collector = new CollectorServer(new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort()).start();
		collector.flags.put("flag.permissions.required.read _phone_state", 0);
		// Sending any message makes the core talk to the collector, and the collector's reply
		// carries the flag.
		Monitor.getInstance().sendMessage("t", "x");
		// Polls up to 200 times at 50 ms, about 10 s, until the flag has been applied.
		for (int i = 0; i < 200 && FeatureFlags.getPhoneStatePermission(); i++) {
			Thread.sleep(50);
		}
		// Rebuilding the service checks permissions again under flag 0, so READ_PHONE_STATE is no
		// longer listed as missing.
		service.destroy();
		service = Robolectric.buildService(TMService.class).create();
		assertFalse(PermissionChecker.getMissingPermissions().contains(Manifest.permission.READ_PHONE_STATE));
		// Applies the flag as 1 directly through FeatureFlags, undoing the 0 the collector sent.
		FeatureFlags.getInstance().applyConfig(new JSONObject().put("flag.permissions.required.read _phone_state", 1));
	}

	@Test
	public void withoutThePermissionsTheServiceStopsAndGrantingThemRestartsIt() {
		// The service from startService is destroyed because permissions are checked when a
		// service is created.
		service.destroy();
		shadowOf(app).denyPermissions(GrantedApplication.REQUIRED);
		service = Robolectric.buildService(TMService.class).create();
		assertTrue(TMService.isStopped());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(Monitor.getCore().isRunning());
		assertNull(Monitor.getStorage());
		// checkPermissions(true) fails while permissions are missing and starts no service, as the
		// next line confirms.
		assertFalse(PermissionChecker.checkPermissions(true));
		assertNull(shadowOf(app).getNextStartedService());

		// Granting exactly the missing permissions makes checkPermissions(true) succeed and start
		// TMService; its intent is then used to build the new service.
		shadowOf(app).grantPermissions(PermissionChecker.getMissingPermissions().toArray(new String[0]));
		assertTrue(PermissionChecker.checkPermissions(true));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TMService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(TMService.class, started).create();
		assertTrue(ROContext.getApplicationContext() != null && !TMService.isStopped());
		assertTrue(Monitor.getCore().isRunning());
	}

	@Test
	public void recordIsStoredAndEachChangeSentOrDroppedWhenNotSent() throws Exception {
		collector = new CollectorServer(new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort()).start();
		RecordStore store = Monitor.getCore().getRecordStore();
		store.add(new BasicRecord(), null);
		// Waits up to 10 s for the first message, which is the record's upload.
		collector.awaitMessages(1, 10000);

		// A fresh RecordStore loading from storage stands in for a restart, showing the record was
		// saved and not only held in memory.
		RecordStore reloaded = new RecordStore();
		reloaded.load();
		assertTrue(reloaded.contains(ReportRecord.RecordType.SECOND));

		// the command comes with the collector's reply to a message of the core
		collector.config = 1992022802L;
		Monitor.getInstance().sendMessage("t", "x");
		// Waits for three messages in all; the third, at index 2, is checked for the changed
		// state.
		collector.awaitMessages(3, 10000);
		// Cleared so later replies carry no command.
		collector.config = null;
		assertEquals(ReportRecord.StateKind.SECOND, store.findByType(ReportRecord.RecordType.SECOND).state);
		assertTrue(collector.getMessages().get(2).text().contains("dAM{e0{v{2}"));
		assertTrue(collector.getMessages().get(2).text().contains("state{1}res{1}"));
		// stored as changed: a restart reads it back
		reloaded = new RecordStore();
		reloaded.load();
		assertEquals(ReportRecord.StateKind.SECOND, reloaded.findByType(ReportRecord.RecordType.SECOND).state);

		// With the collector gone the result report cannot be sent, so the callback runs once and
		// the record is dropped.
		collector.stop();
		collector = null;
		AtomicInteger told = new AtomicInteger();
		store.setResult(ReportRecord.RecordType.SECOND, false, told::incrementAndGet);
		for (int i = 0; i < 200 && told.get() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, told.get());
		assertFalse(store.contains(ReportRecord.RecordType.SECOND));
	}

	@Test
	public void aFailedRequestDropsItsOwnRecordAndNotANewerOne() throws Exception {
		RecordStore store = Monitor.getCore().getRecordStore();
		BasicRecord newer = new BasicRecord();
		newer.state = ReportRecord.StateKind.THIRD; // kept when its own request fails
		AtomicInteger told = new AtomicInteger();
		// the collector's port takes the requests and answers none: both fail once it closes
		int port = new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort();
		// Binding the port with a backlog of 50 and never accepting leaves both requests waiting
		// until the socket closes at the end of the try block.
		try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			store.add(new BasicRecord(), told::incrementAndGet);
			store.add(newer, told::incrementAndGet);
		}
		for (int i = 0; i < 200 && told.get() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, told.get());
		// The record added second replaced the first under type SECOND, so the first request's
		// failure must not remove it.
		assertSame(newer, store.findByType(ReportRecord.RecordType.SECOND));
	}
}
