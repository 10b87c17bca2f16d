/*
 * Runs ROSpeedTest end to end under Robolectric against a local CollectorServer listening on the
 * port of the primary URL in the core.default configuration. Each test builds a ROSpeedTest whose
 * boolean flags pick the tasks, starts it, and pumps the main looper in real time until the
 * listener has recorded a finish. The listener turns every callback into a string in events and
 * keeps each task result in results, so tests can check the exact call order. Robolectric's
 * WebView fetches nothing, so loadPage fetches the requested URL itself and drives the
 * WebViewClient callbacks. The fields cancelOnPing and stopServerOnList let a test cancel the run
 * or lose the server from inside a callback.
 */
package com.tm.stlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.stlib.ROSpeedTest.ROSTType;
import com.tm.storage.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.CollectorServer;
import backend.SpeedTestBackend;

/**
 * A host app's speed test through ROSpeedTest against the stand-ins (port of core.default).
 * The test plays the WebView: it loads the requested page and reports it to the page-load
 * client, as Robolectric's WebView loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ROSpeedTestTest {

	private CollectorServer server;
	private WebView webView;
	private final List<String> events = new ArrayList<>();
	private final List<ROSTTaskResult> results = new ArrayList<>();
	/**
	 * One-shot switch: the first ping progress callback clears it and cancels the test, so
	 * cancelSpeedtest is called only once.
	 */
	private boolean cancelOnPing;
	/**
	 * When set, the server is stopped as soon as the server request finishes, so every transfer
	 * after it fails.
	 */
	private boolean stopServerOnList;
	private ROSpeedTest test;

	/**
	 * Tests compare events.toString() with a literal sequence, so these prefixes ("start ", "begin
	 * ", "end ", "cancel ", "finish ") must match the assertions exactly.
	 */
	private final ROSpeedTestListener listener = new ROSpeedTestListener() {
		public void onSpeedtestDidStart(String tid) { events.add("start " + tid); }
		public void onSpeedtestDidFinish(String tid) { events.add("finish " + tid); }
		public void onSpeedtestDidCancel(String tid) { events.add("cancel " + tid); }
		public void onSpeedtestTaskDidStart(ROSTType type) { events.add("begin " + type); }
		public void onSpeedtestTaskDidFinish(ROSTType type, ROSTTaskResult result) {
			events.add("end " + type);
			results.add(result);
		}
		// Progress is not recorded; this callback only serves to inject the cancel during the ping
		// task.
		public void onSpeedtestTask(ROSTType type, double progress, double value) {
			if (cancelOnPing && type == ROSTType.ROSTTypePing) {
				cancelOnPing = false;
				test.cancelSpeedtest();
			}
		}
		public void onSpeedtestSkipped(SKIP_REASON reason) { events.add("skipped"); }
		public void onSpeedtestServerRequestProgress(int progress) { }
		public void onSpeedtestServerRequestDidFinish() {
			if (stopServerOnList) {
				server.stop();
			}
		}
		// ROSpeedTest loads its page into this WebView, and loadPage reads the last loaded URL
		// back through its shadow.
		public WebView getWebView() { return webView; }
	};

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
		// The server must listen on the port of the configured primary URL, because the code under
		// test sends its requests to that URL.
		int port = new URL(ConfigLoader.load(app, "core.default").getPrimaryServerUrl()).getPort();
		server = new CollectorServer(port).start();
		webView = new WebView(app);
		// The counter is static and outlives a test, so it is reset here to count only this test's
		// upload.
		SpeedTestBackend.uploadedBytes.set(0);
	}

	@After
	public void tearDown() {
		server.stop();
		// Only some tests call Monitor.init, so the instance may be null here.
		if (Monitor.getInstance() != null) {
			Monitor.getInstance().stop();
		}
	}

	/** Runs the main looper with a clock that follows real time until done. */
	private void pumpUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Each pass advances the looper clock by 5 ms and also sleeps 5 ms, so delays posted to
		// the looper and work on network threads move forward at about the same pace.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			Thread.sleep(5);
		}
		// If the wait times out, the failure message includes the events recorded so far, which
		// shows how far the run got.
		assertTrue("timed out, events " + events, done.getAsBoolean());
	}

	/** The last message received that contains part, polling the collector up to tries times, 50 ms apart. */
	private CollectorServer.Message awaitMessage(String part, int tries) throws InterruptedException {
		CollectorServer.Message found = null;
		// Each pass scans every message and keeps the last match. The loop stops after the first
		// pass that finds one, but it still sleeps 50 ms after that pass. With tries at 200, it
		// gives up and returns null after about 10 s.
		for (int i = 0; i < tries && found == null; i++) {
			for (CollectorServer.Message m : server.getMessages()) {
				if (m.text().contains(part)) {
					found = m;
				}
			}
			Thread.sleep(50);
		}
		return found;
	}

	private boolean finished() {
		return events.stream().anyMatch(e -> e.startsWith("finish"));
	}

	/** Loads the requested page as the WebView would and reports it to its client. */
	private void loadPage() throws InterruptedException {
		// Waits until ROSpeedTest has asked the WebView to load a page.
		pumpUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 30000);
		String url = shadowOf(webView).getLastLoadedUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		// The body is read and thrown away. Any failure, such as a stopped server, is passed on as
		// a connect error, and onPageFinished is called in either case, as a real WebView would.
		try (InputStream in = new URL(url).openStream()) {
			while (in.read(new byte[4096]) > 0) {
			}
		} catch (Exception e) {
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
		}
		client.onPageFinished(webView, url);
	}

	@Test
	public void runsEachTaskAgainstTheStandInsUploadsAndStoresTheResult() throws Exception {
		// the host's monitoring runs, and the user let it use the location
		Application app = RuntimeEnvironment.getApplication();
		// Monitor has to run for the record to reach the collector and for the result to be stored
		// in the history checked at the end.
		Monitor.init(app, ConfigLoader.load(app, "core.default")).start();
		PrefsStore.setOptInOut(0);
		test = new ROSpeedTest(app, listener, true, true, true, true, true, true);
		assertTrue(test.startSpeedtest());
		// an LTE cell at -95 dBm and a GPS fix during the test
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.137154);
		fix.setLongitude(11.576124);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// The page load is driven here, before the wait for finish, because the test cannot end
		// until the page task reports its end.
		loadPage();
		pumpUntil(this::finished, 60000);

		String tid = test.getUniqueSpeedTestId();
		assertTrue(tid, tid.matches("android_\\d{14}_\\d{8}_\\d{6}_\\d{4}_\\d{4}_[01]"));
		// The server URL the test chose is the local server's own address and port.
		assertEquals("http://127.0.0.1:" + server.getPort(), test.getSpeedtestServerURL());
		assertEquals("DE", test.getSpeedtestServerIsoCountryCode());
		// order: download, upload, HTTP ping, ping, then the page (which has no start callback)
		assertEquals("[start " + tid + ", begin ROSTTypeDownload, end ROSTTypeDownload, begin ROSTTypeUpload, end ROSTTypeUpload, "
				+ "begin ROSTTypePingHttp, end ROSTTypePingHttp, begin ROSTTypePing, end ROSTTypePing, end ROSTTypeWebsite, finish " + tid + "]",
				events.toString());
		// Every task result must be valid and must carry the environment captured when it started.
		for (ROSTTaskResult result : results) {
			assertTrue(result.toString(), result.isValid());
			assertNotNull(result.getEnvironmentStart());
		}
		// The -95 dBm RSRP set above appears both at the start of the first task and at the end of
		// the ping.
		assertEquals(Integer.valueOf(-95), test.getDLResult().getEnvironmentStart().getSignalStrength());
		assertEquals(Integer.valueOf(-95), test.getPingResult().getEnvironmentEnd().getSignalStrength());
		assertTrue(test.getDLResult().getThroughput() > 0);
		assertTrue(test.getULResult().getThroughput() > 0);
		assertTrue(SpeedTestBackend.uploadedBytes.get() > 0);
		assertNotNull(test.getWebResult().getDownloadTimeSeconds());

		// the record goes to the collector behind the device header
		CollectorServer.Message record = awaitMessage("SpeedTestConfig{", 200);
		assertNotNull(record);
		String text = record.text();
		assertTrue(text, text.startsWith("hdr{") && text.contains("uid{" + tid + "}"));
		// Longitude comes before latitude, each multiplied by one million and written in lowercase
		// hex, so 11.576124 becomes 11576124 and then "b0a33c".
		String location = "l{x{" + Integer.toHexString(11576124) + "#" + Integer.toHexString(48137154) + "#";
		for (String part : new String[] { "SpeedTestDL{", "SpeedTestUL{", "PingHTTP{", "val{200#1150#", "PingICMP{", "5 received",
				"WebDownload{", "skipped{false}", location, "gps{" }) {
			assertTrue(part, text.contains(part));
		}
		// No task in the record reported an error code.
		assertFalse(text, text.contains("errorCode{"));

		// stored with the user's consent, listed by the history
		ROSTHistoryEntry[] history = ROSTHistory.getSpeedTests();
		// The history holds exactly one entry, and its speeds are the integer parts of the
		// download and upload throughputs.
		assertEquals(1, history.length);
		assertEquals(test.getDLResult().getThroughput().intValue(), history[0].getSpeedDownlink());
		assertEquals(test.getULResult().getThroughput().intValue(), history[0].getSpeedUplink());
		assertEquals("mobile", history[0].getNetwork());
	}

	@Test
	public void aPageErrorMarksOnlyTheWebResult() throws Exception {
		// Only the flags for the HTTP ping and the page are on, which is why exactly two results
		// are expected below.
		test = new ROSpeedTest(RuntimeEnvironment.getApplication(), listener, false, false, false, true, true, false);
		assertTrue(test.startSpeedtest());
		pumpUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 30000);
		// The server stops only after the page has been requested, so the HTTP ping before it
		// succeeded and only the page fetch in loadPage fails.
		server.stop();
		loadPage();
		pumpUntil(this::finished, 30000);

		assertEquals(2, results.size());
		assertTrue(test.getHttpPingResult().isValid());
		assertFalse(test.getWebResult().isValid());
	}

	@Test
	public void theHttpPingAsksAHostOnlyUrlForItsRootAndTimesALongBody() throws Exception {
		// the host's root sends 12000 bytes in 16 parts, 10 ms apart
		server.handle("/", exchange -> {
			exchange.sendResponseHeaders(200, 12000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 16; i++) {
					out.write(new byte[750]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		Monitor.init(app, ConfigLoader.load(app, "core.default")).start();
		// The URL has a host and no path, and the handler above answers only on the root, which
		// the 200 status checked below confirms.
		Monitor.getRuntimeConfig().getSpeedTestConfig().put("core.st.ping.http.url", "http://127.0.0.1:" + server.getPort());
		test = new ROSpeedTest(app, listener, false, false, false, true, false, false);
		assertTrue(test.startSpeedtest());
		pumpUntil(this::finished, 30000);

		CollectorServer.Message record = awaitMessage("PingHTTP{", 100);
		assertNotNull(record);
		String text = record.text();
		// conn{delay{connect#dns#handshake#send#header#parse#content#reads#total}val{status#length#...
		Matcher conn = Pattern.compile("conn\\{delay\\{(?:\\d+#){6}(\\d+)#\\d+#\\d+\\}val\\{(\\d+)#(\\d+)#").matcher(text);
		int count = 0;
		while (conn.find()) {
			count++;
			assertEquals(text, "200#12000", conn.group(2) + "#" + conn.group(3));
			assertTrue(text, Integer.parseInt(conn.group(1)) > 0);
		}
		// Exactly five connection entries are expected, each with status 200, length 12000 and a
		// content time above zero.
		assertEquals(text, 5, count);
	}

	@Test
	public void aTransferFailingOnTheLostServerEndsTheTestOnce() throws Exception {
		// Only the download and upload flags are on.
		test = new ROSpeedTest(RuntimeEnvironment.getApplication(), listener, true, true, false, false, false, false);
		stopServerOnList = true;
		assertTrue(test.startSpeedtest());
		pumpUntil(this::finished, 30000);
		pumpUntil(() -> results.size() == 1, 10000);
		// After the first finish, another 3 s of looper time and 1 s of real time pass, so a late
		// second finish from another failing transfer would show up before the count below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(results.get(0).isValid());
		// The failed download ends the test, so the upload never begins.
		assertFalse(events.toString(), events.contains("begin ROSTTypeUpload"));
		assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("finish")).count());
	}

	@Test
	public void cancelEndsTheTestAndSendsTheBareRecord() throws Exception {
		// The ping and page flags are on; the cancel arrives during the ping.
		test = new ROSpeedTest(RuntimeEnvironment.getApplication(), listener, false, false, true, false, true, false);
		cancelOnPing = true;
		assertTrue(test.startSpeedtest());
		pumpUntil(this::finished, 30000);
		String tid = test.getUniqueSpeedTestId();
		assertTrue(events.toString(), events.contains("cancel " + tid));

		CollectorServer.Message record = awaitMessage("uid{" + tid + "}", 100);
		assertNotNull(record);
		// The record sent on cancel starts directly with SpeedTestConfig{, with no hdr{ in front
		// as the full record in the first test has.
		assertTrue(record.text(), record.text().startsWith("SpeedTestConfig{"));
		// the ping's end is reported as failed, and the web page is never loaded
		pumpUntil(() -> results.size() == 1, 10000);
		assertFalse(results.get(0).isValid());
		// A null URL shows the page task never asked the WebView to load anything.
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}
}
