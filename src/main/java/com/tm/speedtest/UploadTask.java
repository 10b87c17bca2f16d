/*
 * Measures upload throughput by streaming random data to one URL over a chunked HTTP request and
 * timing each 1 KiB write. run records the transmit byte counter at phases 0 to 4 into the
 * SpeedTestCollector and writes until updateProgress returns true, the thread is interrupted or
 * cancel clears running. It then drains the response between two recordSample calls and reports
 * through onTaskFinished. cancel shares the running flag and the stream and connection fields with
 * run, so it can stop the write loop and close whatever is open.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class UploadTask extends CancellableTask {

    private final SpeedTestCollector                test;
    private final SpeedTestCollector.ThroughputLog  log;
    /**
     * Volatile because cancel can run on another thread while the write loop polls it.
     */
    private volatile boolean                        running = true;
    private final String                            url;
    private OutputStream                            outputStream = null;
    private InputStream                             inputStream = null;
    private HttpURLConnection                       connection = null;

    public UploadTask(final SpeedTestCollector test,
            final SpeedTestCollector.ThroughputLog log,
            final String url) {
        this.test = test;
        this.log = log;
        this.url = url;
    }

	@Override
	public final void run() {
        final Thread thread = Thread.currentThread();
        int errorCode = 0;
        String errorMsg = "";
		// 600 KiB (614400 bytes) filled once with random bytes; writes walk through it 1 KiB at a
		// time, so consecutive chunks differ.
		final byte[] buffer = new byte[614400];
        Random rand = new Random(System.currentTimeMillis());
        rand.nextBytes(buffer);
        while (!thread.isInterrupted() && running) {
            long time = SystemClock.elapsedRealtime();
            long bytes = TrafficStats.getTotalTxBytes();
            // Phase samples are index 0 before URL parsing, 1 after it, 2 before connect, 3 after
            // connect and 4 once the output stream is open, all from the device-wide transmit
            // counter.
            test.recordSampleAt(0, time, bytes);
            URL urlobj;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("URL=").append(url);
                urlobj = new URL(url);
                time = SystemClock.elapsedRealtime();
                bytes = TrafficStats.getTotalTxBytes();
                test.recordSampleAt(1, time, bytes);
			}
			catch (Exception e) {
				errorCode = 501;
				errorMsg = e.getMessage();
				// Nothing is open yet, so clearing the flag is enough and cancel is not needed.
				running = false;
				break;
			}
			try {
                connection = (HttpURLConnection) urlobj.openConnection();
				connection.setDoOutput(true);
				// A chunk length of 0 lets HttpURLConnection use its default chunk size, so the
				// body is sent as it is written instead of being buffered to learn a
				// Content-Length.
				connection.setChunkedStreamingMode(0);
                time = SystemClock.elapsedRealtime();
                bytes = TrafficStats.getTotalTxBytes();
                test.recordSampleAt(2, time, bytes);
                connection.connect();
                time = SystemClock.elapsedRealtime();
                bytes = TrafficStats.getTotalTxBytes();
                test.recordSampleAt(3, time, bytes);
			}
			catch (Exception e) {
				errorCode = 502;
				errorMsg = e.getMessage();
				cancel();
				break;
			}
			try {
				outputStream = connection.getOutputStream();
                time = SystemClock.elapsedRealtime();
                bytes = TrafficStats.getTotalTxBytes();
                test.recordSampleAt(4, time, bytes);
			}
			catch (Exception e) {
				errorCode = 504;
				errorMsg = e.getMessage();
				cancel();
				break;
			}
			int bi = 0;
			try {
                long ts1 = SystemClock.elapsedRealtime();
				// The first chunk comes from offset 0; bi then holds the offset of the next chunk.
				outputStream.write(buffer, 0, 1024);
                long ts2 = SystemClock.elapsedRealtime();
                log.addSample(ts1, ts2, 1024);
                bi += 1024;
                while (!thread.isInterrupted() && running) {
                    ts1 = SystemClock.elapsedRealtime();
					outputStream.write(buffer, bi, 1024);
                    ts2 = SystemClock.elapsedRealtime();
                    log.addSample(ts1, ts2, 1024);
                    bi += 1024;
					// Wraps before a slice could pass the end: after writing at 612352, bi becomes
					// 613376, and 613376 + 1024 = 614400 equals the length, so bi resets to 0 and
					// the last 1 KiB slice is never sent.
					if (bi + 1024 >= buffer.length) {
						bi = 0;
					}
                    // A true result ends the body with errorCode still 0, and the task moves on to
                    // reading the response.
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
				// Fetching the response completes the request; its body is read 10 bytes at a time
				// and discarded, with a transmit-counter sample before and after. Failures here
				// are ignored and leave errorCode unchanged.
				inputStream = connection.getInputStream();
				final byte[] tmpbuff = new byte[10];
				test.recordSample(
				        SystemClock.elapsedRealtime(),
				        TrafficStats.getTotalTxBytes());
				while (inputStream.read(tmpbuff) > 0) {
				}
				test.recordSample(
				        SystemClock.elapsedRealtime(),
				        TrafficStats.getTotalTxBytes());
			}
			catch (Exception e) {
				// Ignore
			}
			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
			}
			catch (Exception e) {
				// Ignore
			}
			if (connection != null) {
                connection.disconnect();
                connection = null;
			}
            running = false;
		}
        // Reached on every path, because each failure only breaks out of the loop.
        test.onTaskFinished(errorCode, errorMsg);
	}

    @Override
	public final void cancel() {
		// Clearing running first stops the write loop at its next check; the streams and the
		// connection are then closed if set and nulled so repeated calls skip them.
		running = false;
		if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            }
            catch (IOException e) {
                // Ignore
            }
		}
		if (inputStream != null) {
			try {
                inputStream.close();
                inputStream = null;
			}
            catch (IOException e) {
                // Ignore
            }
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
