/*
 * Serves a page from a local CollectorServer, runs the video test's page fetch against it and
 * checks what is posted to the handler. A page with two streams yields one message 706 whose
 * VideoStreamInfo holds the second stream's decoded URL. A URL that nothing answers yields one
 * message 706 with no object.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.CollectorServer;

/** The video test's page fetch: the stream posted to the speed test's handler as message 706. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

	private final List<Message> posted = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Stores a copy because the looper recycles the message after handleMessage returns.
			posted.add(Message.obtain(msg));
		}
	};

	@Test
	public void twoStreamsAtTheDefaultResolutionPostTheSecondUpToTheMapsEnd() throws Exception {
		// The map's two entries are joined by a comma, and the map is followed by a title that
		// also holds a comma, which must not be read as another entry.
		String page = "<script>var args = {\"url_encoded_fmt_stream_map\": \\\"itag=22\\u0026url=http%3A%2F%2Fv.example%2F22,"
				+ "itag=18\\u0026url=http%3A%2F%2Fv.example%2F18\\\", \"title\": \"a, b\"};</script>";
		CollectorServer server = new CollectorServer(0).start();
		server.handle("/watch", exchange -> CollectorServer.respond(exchange, 200, page));
		try {
			// run() executes on the test thread, so the page is fetched before the server stops;
			// only the post waits for the looper.
			new VideoInfoTask(handler, "http://127.0.0.1:" + server.getPort() + "/watch", new SpeedTestConfig()).run();
		} finally {
			server.stop();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, posted.size());
		assertEquals(706, posted.get(0).what);
		assertNotNull(posted.get(0).obj);
		assertEquals("http://v.example/18", ((VideoStreamInfo) posted.get(0).obj).streamUrl);
	}

	@Test
	public void aPageThatCannotBeFetchedPostsNoStream() throws Exception {
		CollectorServer server = new CollectorServer(0).start();
		String url = "http://127.0.0.1:" + server.getPort() + "/watch";
		// Stopping the server right after reading its port leaves a URL with nothing listening, so
		// the fetch fails.
		server.stop();

		new VideoInfoFetcher(handler, url, new SpeedTestConfig()).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, posted.size());
		assertEquals(706, posted.get(0).what);
		assertNull(posted.get(0).obj);
	}
}
