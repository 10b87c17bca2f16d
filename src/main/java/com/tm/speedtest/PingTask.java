/*
 * Runs the system ping command with five probes against a host and reports the parsed result to a
 * Handler. run sends 302 once the process has started and waits for it to exit. It then copies the
 * process's standard output into a buffer and destroys the process. Finally it posts message 304
 * with the HttpResponse built by PingParser, even when a step failed. cancel, called from another
 * thread, stops the loop, closes the streams and destroys the process.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PingTask extends CancellableTask {

	/**
	 * Volatile because cancel writes it from another thread while run reads it.
	 */
	private volatile boolean running = true;
	private final Handler handler;
	private final String url;
	private Process ping = null;
	private InputStream output = null;
	private ByteArrayOutputStream outputBuffer = null;

	public PingTask(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public final void run() {
		int errorCode = 0;
		String errorMessage = "";
		Thread t = Thread.currentThread();
		// The body runs at most once, since every path ends by clearing running or breaking.
		while (!t.isInterrupted() && running) {
			Runtime runtime = Runtime.getRuntime();
			try {
				ping = runtime.exec(new String[] { "ping", "-c 5", url });
			} catch (Exception e1) {
				errorCode = 506;
				errorMessage = e1.getMessage();
				running = false;
				break;
			}
			// Ping
			if (ping != null) {
				try {
					handler.sendEmptyMessage(302);
					ping.waitFor();
				} catch (Exception e) {
					errorCode = 506;
					errorMessage = e.getMessage();
					running = false;
					break;
				}
				// Get output stream
				try {
					output = ping.getInputStream();
				} catch (Exception e) {
					errorCode = 503;
					errorMessage = e.getMessage();
					running = false;
					break;
				}
				byte[] buffer = new byte[1024];
				int count = 0;
				outputBuffer = new ByteArrayOutputStream();
				// Get ping response
				while (count >= 0) {
					try {
						count = output.read(buffer);
                        if (count > 0)
                            outputBuffer.write(buffer, 0, count);
					} catch (Exception e) {
						errorCode = 503;
						errorMessage = e.getMessage();
						running = false;
						break;
					}
				}
			} else {
				errorCode = 503;
				errorMessage = "Ping failed";
			}
			running = false;
		}
		// destroy also closes the process's streams; the output is already in outputBuffer
		if (ping != null) ping.destroy();
		// Build response
		String pingOutput = null;
		// The buffer stays null when the process never started, and the parser then reports 506.
		if (outputBuffer != null) {
			pingOutput = outputBuffer.toString();
		}
		HttpResponse response = PingParser.parsePingResult(pingOutput, url, errorCode, errorMessage);
		// Send response
		handler.obtainMessage(304, response).sendToTarget();
	}

	@Override
	public final void cancel() {
		running = false;
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
		}
		if (outputBuffer != null) {
			try {
				outputBuffer.close();
			} catch (IOException e) {
			}
		}
		if (ping != null) {
			ping.destroy();
		}
	}

}
