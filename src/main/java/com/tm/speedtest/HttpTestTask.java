/*
 * Runs one timed HTTP probe of a URL through HttpTimingProbe in a fixed order (connect, send the
 * request, read and parse headers, read content) and reports to a Handler. A stage that throws
 * stops the probe with its own error code, 501 to 504. When a probe object was created, it is
 * closed and its result is posted as message 322 after a 30 second sleep. Message 911 always
 * follows, carrying 40 on any error or on a status other than 200 or 304, otherwise 0.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;

public final class HttpTestTask extends CancellableTask {

	private boolean running = true;
	private final Handler handler;
	private String url;
	public HttpTestTask(Handler handler, String url)
	{
		this.handler = handler;
		this.url = url;
	}
	@Override
    public final void run() {
		int errorCode = 0;
		String errorMessage = "";
		URL uri = null;
		HttpTimingProbe httpTest = null;
		int responseCode = 0;
		// The body runs at most once, since every failure breaks out and success clears running. A
		// URL that fails to parse leaves httpTest null, so only the 911 message is sent.
		while (running) {
			try {
				uri = new URL(url);
			}
			catch (Exception e1) {
				errorCode = 501;
				errorMessage = e1.getMessage();
				break;
			}
			// Create tester
			httpTest = new HttpTimingProbe(uri);
			// Connect test socket
			try {
				httpTest.connect();
			}
			catch (Exception e1) {
				errorCode = 502;
				errorMessage = e1.getMessage();
				break;
			}
			// Send request
			try {
				httpTest.sendRequest();
				// Read headers
				httpTest.readHeaders();
				// Parse headers
				httpTest.parseHeaders();
			}
			catch (Exception e1) {
				errorCode = 503;
				errorMessage = e1.getMessage();
				break;
			}
			// Read content
			try {
				httpTest.readContent();
			}
			catch (Exception e1) {
				errorCode = 504;
				errorMessage = e1.getMessage();
				break;
			}
			// Store response code
			responseCode = httpTest.headers.statusCode;
			running = false;
		} 
		if (httpTest != null) {
			// Close socket
			httpTest.close();
			HttpProbeResult result = httpTest.buildResult(errorCode, errorMessage);
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// An interrupted sleep is only printed, and the result is still posted.
			handler.obtainMessage(322, result).sendToTarget();
		}

		if (errorCode > 0 || (responseCode != 200 && responseCode != 304) ) {
			handler.obtainMessage(911, 40).sendToTarget();
		} else {
			handler.obtainMessage(911, 0).sendToTarget();
		}

    }

	@Override
    public final void cancel()
    {
		running = false;
    }



}
