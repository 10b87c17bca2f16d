/*
 * Tests how MessageSender uploads monitoring messages to a CollectorServer on the configured
 * primary port. It also tests the queue in Monitor storage that holds messages no server took.
 * Every test creates TMService, but the collector starts only when a test calls startCollector, so
 * sends before that fail and are queued. awaitQueued and awaitText poll every 50 ms, up to 200
 * times, for a given queue count or for a message ending with a suffix.
 */
package com.tm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import backend.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class MessageUploadTest {
	private ServiceController<TMService> service;
	private CollectorServer collector;

	@Before
	public void startService() {
		service = Robolectric.buildService(TMService.class).create();
	}

	@After
	public void stopService() {
		if (collector != null) {
			collector.stop();
		}
		service.destroy();
	}

	private void startCollector() throws Exception {
		int port = new URL(Monitor.getRuntimeConfig().getPrimaryServerUrl()).getPort();
		collector = new CollectorServer(port).start();
	}

	private static void awaitQueued(int count) throws InterruptedException {
		// txCount is the number of queued messages; the check runs after about 10 s even if the
		// count never matched.
		for (int i = 0; i < 200 && Monitor.getStorage().txCount() != count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, Monitor.getStorage().txCount());
	}

	private CollectorServer.Message awaitText(String suffix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (CollectorServer.Message m : collector.getMessages()) {
				if (m.text().endsWith(suffix)) {
					return m;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not received: " + suffix);
	}

	@Test
	public void messageReachesTheCollector() throws Exception {
		startCollector();
		// On arrival the text is wrapped as sms{e{1}}, behind a header that starts with hdr{vc{.
		Monitor.getInstance().sendMessage("sms", "e{1}");

		CollectorServer.Message got = awaitText("sms{e{1}}");
		assertTrue(got.path.endsWith("/Services/StoreMessage/PostPlain"));
		assertTrue(got.text().startsWith("hdr{vc{"));
	}

	@Test
	public void unsentMessageWaitsInTheQueueAndGoesOutAfterTheNextSend() throws Exception {
		// No collector runs yet, so this send fails and the message is queued.
		Monitor.getInstance().sendMessage("T", "first");
		awaitQueued(1);

		startCollector();
		Monitor.getInstance().sendMessage("T", "second");
		awaitText("T{second}");
		// the resent message carries the time it was first sent
		assertTrue(awaitText("T{first}").text().startsWith("dt{"));
		awaitQueued(0);
	}

	@Test
	public void queuedMessageIsDroppedOnItsThirdFailedTry() throws Exception {
		Monitor.getInstance().sendMessage("T", "lost");
		awaitQueued(1);
		// a run without a message only drains the queue
		ConnectionSettings drain = new ConnectionSettings();
		// The send that queued it was the first failed try. This drain leaves it queued, and the
		// next drain drops it.
		new MessageSender(drain).run();
		assertEquals(1, Monitor.getStorage().txCount());
		new MessageSender(drain).run();
		assertEquals(0, Monitor.getStorage().txCount());
	}

	@Test
	public void listenerHearsFailureOnlyWhenNoServerTookTheMessage() throws Exception {
		final List<String> heard = new Vector<String>();
		ConnectionSettings settings = new ConnectionSettings();
		settings.listener = new ServerHelperResponseListener() {
			public void onStringReceived(String error) { heard.add("string"); }
			public void onJsonReceived(JSONObject json) { heard.add("json"); }
			public void onTimeReceived(long config) { heard.add("config" + config); }
			public void onDelayReceived(long taskdef) { heard.add("taskdef" + taskdef); }
			public void onFailure() { heard.add("failure"); }
		};
		settings.message = "a";
		new MessageSender(settings).run();
		// With no server listening, the listener hears two string callbacks and one failure. With
		// the collector running and config set to 7, it gets the JSON reply and the config value
		// instead, and no failure.
		assertEquals("[string, string, failure]", heard.toString());

		heard.clear();
		startCollector();
		collector.config = 7L;
		settings.message = "b";
		new MessageSender(settings).run();
		assertEquals("[json, config7]", heard.toString());
	}
}
