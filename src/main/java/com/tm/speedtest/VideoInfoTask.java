/*
 * Downloads a page with an HTTP GET, splits the comma-separated entries of its
 * url_encoded_fmt_stream_map value into VideoStreamInfo objects, and posts one of them, or null,
 * to the Handler as message 706. The constructor parses the URL and clears running if it is
 * malformed; run then skips everything and posts no message. Which entry is posted depends on the
 * core.st.video.res setting read from SpeedTestConfig and on how many entries were found.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class VideoInfoTask extends CancellableTask {

	private String                LOG_TAG = "RO.Videotest";
	private final Handler         handler;
	private final String          urlString;
	private HttpURLConnection     connection = null;
	private InputStream           inputStream = null;
	private URL                   url = null;
	private boolean               running = true;
	private final byte[]          buffer;
	private StringBuilder         content;
	private SpeedTestConfig       settings;

	public VideoInfoTask(
	        final Handler handler, final String url, SpeedTestConfig settings) {
		this.handler = handler;
		this.urlString = url;
		// The response is read in 128-byte pieces and gathered in a ByteArrayOutputStream before
		// being turned into text.
		this.buffer = new byte[128];
		this.content = new StringBuilder();
		this.settings = settings;
		try {
			this.url = new URL(urlString);
		}
		catch (MalformedURLException e) {
			running  = false;
		}
	}

	@Override
	public final void run() {
		Thread thread = Thread.currentThread();
		System.currentTimeMillis();
		// Checked once: run makes a single request and has no loop.
		if ((thread != null) && !thread.isInterrupted() && running) {
			try {
				// Each step catches its own exception and only clears running, so the later steps
				// still execute because running is not checked again.
				connection = (HttpURLConnection) url.openConnection();
			}
			catch (Exception e) {
				running = false;
			}
			try {
				connection.setRequestMethod("GET");
			}
			catch (Exception e) {
				running = false;
			}
			try {
				connection.connect();
			}
			catch (Exception e) {
				running = false;
			}
			ByteArrayOutputStream bytes = null;
			try {
				bytes = new ByteArrayOutputStream();
				inputStream = connection.getInputStream();
				int len = inputStream.read(buffer);
				while (len > 0) {
				    bytes.write(buffer, 0, len);
					len = inputStream.read(buffer);
				}
				bytes.flush();
				// content is replaced only when the whole body was read; otherwise it keeps its
				// initial empty builder, parseStreams finds no key, and null is posted.
				content = new StringBuilder(bytes.toString());
			}
			catch (Exception e) {
				running = false;
			}
			finally {
		        if (bytes != null) {
		            try { bytes.close(); } catch (IOException e) {}
		        }
			}
			
			List<VideoStreamInfo> streams = parseStreams();
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (Exception e) {
				// Ignore
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (streams.size() >= 2) {
			    // With two or more streams, core.st.video.res (default 3) equal to 2 picks the
			    // first entry and 3 picks the second. Any other value posts null. A single stream
			    // is posted whatever the setting.
			    if (settings.getInt(
			            "core.st.video.res", 3) ==
			            VideoPlaybackTest.VideoQuality.QUALITY_MEDIUM) {
				    handler.obtainMessage(706, streams.get(0))
				            .sendToTarget();
			    }
			    else if (settings.getInt(
			            "core.st.video.res", 3) ==
			            VideoPlaybackTest.VideoQuality.QUALITY_HIGH) {
	                handler.obtainMessage(706, streams.get(1))
	                        .sendToTarget();
			    }
			    else {
			        handler.obtainMessage(706, null)
			                .sendToTarget();
			    }
			}
			else if (streams.size() > 0) {
			    handler.obtainMessage(706, streams.get(0))
                        .sendToTarget();
			}
			else {
			    // Reached when no stream-map entries were found, including after a failed
			    // download.
			    handler.obtainMessage(706, null)
                        .sendToTarget();
			}
		}
		System.currentTimeMillis();
	}

	@Override
	public final void cancel() {
		// Closing the stream and disconnecting ends an in-progress request; the fields are not
		// nulled here.
		running = false;
		if (inputStream != null) {
			try { 
				inputStream.close();
			} 
			catch (Exception e) {
				// Ignore
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	// Splits the comma separated entries of the stream map in the page content
	private List<VideoStreamInfo> parseStreams() {
	    // Entries are returned in page order, which decides which index the posting code in run
	    // picks.
	    List<VideoStreamInfo> result = new ArrayList<VideoStreamInfo>();
		int searchPos = content.indexOf("url_encoded_fmt_stream_map"); 
		if (searchPos == -1) {
			return result;
		}
		// The value starts 4 characters past the first colon after the key.
		int pos = content.indexOf(":", searchPos) + 4;
		// The search for the escaped quote (a backslash followed by a quote) that ends the value
		// starts 10 characters past the value start, so an earlier one is not seen; if none is
		// found, streamEnd is -1 and no entries are produced.
		int streamEnd = content.indexOf("\\\"", pos + 10);
		while ((pos < streamEnd) && (pos != -1)) {
			// Comma searches also start 10 characters into the entry, so a comma within its first
			// 10 characters does not split it. A slice stops before the comma, and the next entry
			// begins at the comma itself.
			int end = content.indexOf(",", pos + 10);
			String streamInfo;
			if (end >= 0 && end < streamEnd) {
				streamInfo = content.substring(pos, end);
			}
			else {
				streamInfo = content.substring(pos, streamEnd);
			}
			result.add(VideoStreamInfo.parse(streamInfo));
			// An end of -1 means the slice ran to streamEnd; otherwise the loop stops once pos
			// reaches or passes streamEnd. With end beyond streamEnd, the slice is cut at
			// streamEnd and the next check ends the loop.
			if (end == -1) { break; }
			pos = end;
		}
		return result;
	}
}
