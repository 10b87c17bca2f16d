/*
 * Measures download throughput by fetching one URL with an HTTP GET and timing each buffer read.
 * run records the device-wide receive byte counter from TrafficStats, with a timestamp, into the
 * SpeedTestCollector at phase indices 0 to 4. It then streams the body through a ThroughputLog
 * sample per read and finally reports an error code and message via onTaskFinished. cancel shares
 * the running flag, stream and connection fields with run, so it can stop the loops and release
 * resources; run also calls it itself when any step after URL parsing fails.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.tm.monitoring.Monitor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends CancellableTask {

    private final SpeedTestCollector                test;
    private final SpeedTestCollector.ThroughputLog  log;
    private final String                            url;
    /**
     * Volatile because cancel can be called from a different thread than run, and both the outer
     * loop and the read loop poll this flag.
     */
    private volatile boolean                        running = true;
    private InputStream                             inputStream = null;
    private HttpURLConnection                       connection = null;

    public DownloadTask(final SpeedTestCollector test,
            final SpeedTestCollector.ThroughputLog log,
            final String url) {
        this.test = test;
        this.log = log;
        this.url = url;
    }

	@Override
	public final void run() {
        final Thread thread = Thread.currentThread();
		// A 128 KiB buffer reused for every read; only the length and timing of each read are
		// kept, never the data.
		final byte[] buffer = new byte[131072];
		// Stays 0 unless a phase fails; onTaskFinished receives it together with errorMsg, which
		// is "" on success.
		int errorCode = 0;
		String errorMsg = "";
		// Although written as a loop, one pass ends it: success clears running at the bottom and
		// every failure breaks out.
		while (!thread.isInterrupted() && running) {
            long time = SystemClock.elapsedRealtime();
			long bytes = TrafficStats.getTotalRxBytes();
            // Phase samples are index 0 before the URL is parsed, 1 after it, 2 before connect, 3
            // before the response stream is opened and 4 once it is open; TrafficStats counts all
            // received traffic on the device, not only this connection.
            test.recordSampleAt(0, time, bytes);
            URL urlobj;
			try {
				urlobj = new URL(url);
				bytes = TrafficStats.getTotalRxBytes();
                time = SystemClock.elapsedRealtime();
                test.recordSampleAt(1, time, bytes);
			}
			catch (Exception e) {
				errorCode = 501;
				errorMsg = e.getMessage();
				// Nothing has been opened yet, so clearing the flag is enough and cancel is not
				// needed.
				running = false;
				break;
			}
			try {
				connection = (HttpURLConnection) urlobj.openConnection();
				connection.setRequestMethod("GET");
				bytes = TrafficStats.getTotalRxBytes();
                time = SystemClock.elapsedRealtime();
                test.recordSampleAt(2, time, bytes);
                connection.connect();
			}
			catch (Exception e) {
				errorCode = 502;
				errorMsg = e.getMessage();
				cancel();
				break;
			}
			try {
				bytes = TrafficStats.getTotalRxBytes();
                time = SystemClock.elapsedRealtime();
                test.recordSampleAt(3, SystemClock.elapsedRealtime(), bytes);
				inputStream = connection.getInputStream();
				bytes = TrafficStats.getTotalRxBytes();
                time = SystemClock.elapsedRealtime();
                test.recordSampleAt(4, time, bytes);
			}
			catch (Exception e) {
				errorCode = 503;
				errorMsg = e.getMessage();
				cancel();
				break;
			}
			int len;
			try {
                long timeBegin = SystemClock.elapsedRealtime();
				len = inputStream.read(buffer);
                long timeEnd = SystemClock.elapsedRealtime();
                // The first read is logged outside the loop so the loop condition can test its
                // length; an immediate end of stream (-1) is still logged and skips the loop.
                log.addSample(timeBegin, timeEnd, len);
                while (len > 0 && !thread.isInterrupted() && running) {
                    timeBegin = SystemClock.elapsedRealtime();
                    len = inputStream.read(buffer);
                    timeEnd = SystemClock.elapsedRealtime();
                    // The final read that returns -1 is logged too before the condition ends the
                    // loop.
                    log.addSample(timeBegin, timeEnd, len);
                    // A true result ends reading early; the stream is then closed normally and
                    // errorCode stays 0.
                    if (test.updateProgress()) {
                        break;
                    }
				}
			}
			catch (Exception e) {
				errorCode = 505;
				errorMsg = e.getMessage();
				cancel();
				break;
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			}
			catch (Exception e) {
				// Ignore
			}
			if (connection != null) {
				try {
					connection.disconnect();
				}
				catch (Exception e) {
                    Monitor.logException(e);
				}
				connection = null;
			}
			running = false;
		}
        // Reached on every path, success or failure, because each failure only breaks out of the
        // loop.
        test.onTaskFinished(errorCode, errorMsg);
	}

	@Override
	public final void cancel() {
        // Clearing running first makes run's loops stop at their next check; the fields are nulled
        // after closing so that run's own cleanup and a repeated cancel skip them.
        running = false;
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		}
		catch (Exception e) {
			// Ignore
		}
		if (connection != null) {
			try {
				connection.disconnect();
                connection = null;
			}
			catch (Exception e) {
				// Ignore
			}
		}
	}
}
