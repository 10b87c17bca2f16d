/*
 * Runs auto test tasks end to end in TMService. Each test stores a task configuration, starts the
 * service and lets Robolectric fire the tasks' alarms. It checks the outcome through the per-task
 * counters in PrefsStore, the runner's state and the messages a local CollectorServer received.
 * setUp grants the call permission, reports the phone in service, loads the default configuration
 * and opens the collector on the primary server URL's port; tearDown stops both. runUntil advances
 * device time and also sleeps in real time, for work the looper alone does not finish.
 */
package com.tm.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.autotest.AutoTestTask2.TaskState;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.storage.PrefsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class AutoTestRunTest {
	/**
	 * Both fixed tasks repeat every 60000 ms with a 300 s timeout. Going by their names and the
	 * SpeedTestDL message, type 1 is the speed test and type 3 the data transfer.
	 */
	private static final String SPEED = "{KEY_TASK_TYPE:1,KEY_TASK_ID:1,KEY_TASK_EXECUTION_PERIOD:60000,KEY_TASK_TIME_OUT_SEC:300,"
			+ "KEY_TASK_ST_CONFIG:{'tm.core.st.flag.dl':1}}";
	private static final String DATA = "{KEY_TASK_TYPE:3,KEY_TASK_ID:3,KEY_TASK_EXECUTION_PERIOD:60000,KEY_TASK_TIME_OUT_SEC:300,"
			+ "KEY_TASK_DATA_TRANS_CONFIG:{'tm.core.data.timeout':5000}}";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TMService> service;
	private CollectorServer collector;

	@Before
	public void setUp() throws Exception {
		// Alarms fire once the looper's clock passes them, so idling 61 s runs the first period's
		// tasks.
		ShadowAlarmManager.setAutoSchedule(true);
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
		// Init must come before the collector, because the collector's port is read from the
		// runtime configuration that init loads.
		Monitor.init(app, ConfigLoader.load(app, "core.default"));
		collector = new CollectorServer(new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort()).start();
	}

	@After
	public void tearDown() {
		// service is null when a test has already destroyed it.
		if (service != null) {
			service.destroy();
		}
		collector.stop();
	}

	private static String call(int id, int durSec, int timeoutSec) {
		// Builds a type 2 call task with gen 0, an mo number and an mo duration in seconds.
		// timeoutSec lets a test set a timeout shorter than the call.
		return "{KEY_TASK_TYPE:2,KEY_TASK_ID:" + id + ",KEY_TASK_EXECUTION_PERIOD:60000,KEY_TASK_TIME_OUT_SEC:" + timeoutSec
				+ ",KEY_TASK_CALL_CONFIG:{'tm.core.call.gen':0,'tm.core.call.mo.num':'5550100','tm.core.call.mo.dur':" + durSec + "}}";
	}

	/** Stores the configuration as the scheduler does, then starts the service. */
	private List<AutoTestTask2> startWith(String... tasks) throws Exception {
		// The configuration is saved before the service is created, so the service loads it at
		// create. The returned tasks are the scheduler's own instances, which is why tests read
		// the runner state and started flags from them, not from the objects built here.
		AutoTestState state = new AutoTestState();
		for (String task : tasks) {
			state.tasks.add(new AutoTestTask2(new JSONObject(task)));
		}
		state.save();
		service = Robolectric.buildService(TMService.class).create();
		return Monitor.getCore().getAutoTest().scheduler.getTaskLog().config.tasks;
	}

	private List<String> armedActions() {
		List<String> actions = new ArrayList<>();
		// Only alarms whose intent action starts with com.tm.autotest. are counted, so the
		// service's other alarms are left out.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			String action = shadowOf(alarm.operation).getSavedIntent().getAction();
			if (action != null && action.startsWith("com.tm.autotest.")) {
				actions.add(action);
			}
		}
		return actions;
	}

	/** Lets device time pass (firing alarms), then keeps it running with real time until the condition holds. */
	private static void runUntil(Duration advance, BooleanSupplier done) throws InterruptedException {
		// After the advance, runs up to 600 rounds of 50 ms real sleep plus 50 ms device time,
		// about 30 s. It returns without failing when time runs out, leaving the check to the
		// caller's asserts.
		shadowOf(Looper.getMainLooper()).idleFor(advance);
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static int count(String prefix, AutoTestTask2 task) {
		// A missing key reads as 0.
		return PrefsStore.readInt(prefix + task.taskId, 0);
	}

	private boolean received(String part) {
		for (CollectorServer.Message m : collector.getMessages()) {
			if (m.text().contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void eachTaskRunsOnItsAlarmToItsLoggedEnd() throws Exception {
		List<AutoTestTask2> tasks = startWith(SPEED, call(2, 1, 300), DATA);
		assertEquals(3, armedActions().size());

		runUntil(Duration.ofSeconds(61), () -> received("ATCFG{") && received("SpeedTestDL{"));
		// The call task lasts 1 s, so 2 s more device time lets it end.
		runUntil(Duration.ofSeconds(2), () -> tasks.stream().allMatch(task -> count("CNT_SUCCESS_", task) == 1));
		for (AutoTestTask2 task : tasks) {
			assertEquals(task.getType().name(), 1, count("CNT_ATTEMPT_", task));
			assertEquals(task.getType().name(), 1, count("CNT_SUCCESS_", task));
			assertEquals(TaskState.SUCCESS, task.runner.runStatus);
			assertTrue(task.runner.finished);
		}
		assertTrue(received("LOGAT{v{4}}"));
		assertTrue(received("ATCFG{v{4}qe{0}"));
		// the alarms are armed again for the next period
		assertEquals(3, armedActions().size());
	}

	@Test
	public void taskOverrunningItsTimeoutIsAborted() throws Exception {
		// A 600 s call with a 2 s timeout: once it starts, 3 s more passes the timeout. The task
		// therefore ends as EXTERNAL_TIMEOUT with one failure and no success.
		AutoTestTask2 task = startWith(call(7, 600, 2)).get(0);

		runUntil(Duration.ofSeconds(61), () -> task.started);
		runUntil(Duration.ofSeconds(3), () -> count("CNT_FAIL_", task) == 1);
		assertEquals(1, count("CNT_FAIL_", task));
		assertEquals(TaskState.EXTERNAL_TIMEOUT, task.runner.runStatus);
		assertEquals(0, count("CNT_SUCCESS_", task));
	}

	@Test
	public void alarmDuringARunLeavesItToItsEnd() throws Exception {
		AutoTestTask2 task = startWith(call(8, 90, 300)).get(0);
		runUntil(Duration.ofSeconds(61), () -> task.started);

		// the next period's alarm fires while the 90 s call still runs
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(task.started);
		runUntil(Duration.ofSeconds(40), () -> count("CNT_SUCCESS_", task) == 1);
		assertEquals(1, count("CNT_SUCCESS_", task));
		assertEquals(0, count("CNT_FAIL_", task));
	}

	@Test
	public void speedTestControllerIsBuiltWithoutATask() {
		// Passes as long as the constructor does not throw with both arguments null.
		new AutoTestController(null, null);
	}

	@Test
	public void dataTaskOnAnExcludedRatFailsItsRunCondition() throws Exception {
		// NETWORK_TYPE_LTE is 13, which the task's exclusion list '3|13' contains. The run
		// condition therefore fails with wrongNetworkType, and no ATCFG message is expected.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// the list survives the save and reload of the configuration
		AutoTestTask2 task = startWith("{KEY_TASK_TYPE:3,KEY_TASK_ID:4,KEY_TASK_EXECUTION_PERIOD:60000,"
				+ "KEY_TASK_DATA_TRANS_CONFIG:{'tm.core.data.rat.excl':'3|13'}}").get(0);

		runUntil(Duration.ofSeconds(61), () -> count("CNT_FAIL_", task) == 1);
		assertEquals(TaskState.RUN_CONDITION_FAILED, task.runner.runStatus);
		assertEquals(AutoTestTask2.ResultCodes.wrongNetworkType, task.resultCode);
		assertFalse(received("ATCFG{"));
	}

	@Test
	public void mtCallTaskAnswersAListedCaller() throws Exception {
		AutoTestTask2 task = startWith("{KEY_TASK_TYPE:2,KEY_TASK_ID:5,KEY_TASK_EXECUTION_PERIOD:60000,KEY_TASK_TIME_OUT_SEC:300,"
				+ "KEY_TASK_CALL_CONFIG:{'tm.core.call.gen':1,'tm.core.call.mt.num':['5550198','5550199'],'tm.core.call.mt.dur':30}}").get(0);
		runUntil(Duration.ofSeconds(61), () -> task.started);

		// The ringing broadcast carries 5550199, the second listed number. The answer shows up as
		// an ACTION_MEDIA_BUTTON broadcast sent by the app.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199"));
		shadowOf(Looper.getMainLooper()).idle();
		boolean answered = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			answered |= Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction());
		}
		assertTrue(answered);
	}

	@Test
	public void stopCancelsTheAlarms() throws Exception {
		startWith(SPEED, call(2, 1, 300), DATA);
		assertEquals(3, armedActions().size());

		// Destroying the service must leave no com.tm.autotest. alarm and an empty stored
		// configuration. Setting service to null keeps tearDown from destroying it a second time.
		service.destroy();
		service = null;
		assertTrue(armedActions().isEmpty());
		assertEquals("", PrefsStore.getAutotestCfg());
	}
}
