/*
 * Downloads one test file with HTTP GET and discards its bytes, reading 128 KB at a time until end
 * of stream, interruption or cancel. It then posts message 320 with no payload on success and
 * failure alike. cancel() sets the volatile running flag to false, closes the stream and
 * disconnects. run() uses it on its own failures, and another thread can call it to stop a
 * download in progress.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.tm.monitoring.Monitor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class WarmupDownloadTask extends CancellableTask
{
	private final Handler handler;
	private final String fileUrl;
	private volatile boolean running;

	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	
	public WarmupDownloadTask(Handler handler, String url)
	{
	    this.running = true;
	    Random rnd = new Random();
		// nextInt() may be negative, giving a query such as param=-42; each instance requests its
		// own URL.
		this.fileUrl = url + "/testfolder/testvec_00512.bin?param=" + rnd.nextInt();
		this.handler = handler;
    }

	@Override
	public final void run()
    {
		Thread thread = Thread.currentThread();
		byte[] buffer = new byte[131072];
		
		long Tnow = 0;
		
		String error = "";
		
		long Urx = 0;
		long Nrx = 0;

		// Every path through the body ends in a break or clears running, so it runs at most once.
		while ((!thread.isInterrupted()) && (this.running)) {
			Tnow = SystemClock.elapsedRealtime();
			Urx = TrafficStats.getTotalRxBytes();
			URL url;
			try {
				url = new URL(fileUrl);
				Nrx = TrafficStats.getTotalRxBytes();
				Tnow = SystemClock.elapsedRealtime();
			} catch (Exception e1) {
				error = e1.getMessage();
				this.running = false;
				break;
			}
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				
				Nrx = TrafficStats.getTotalRxBytes();
				Tnow = SystemClock.elapsedRealtime();
				connection.connect();
			} catch (Exception e1) {
				error = e1.getMessage();
				// cancel() releases the stream and connection before leaving; message 320 is still
				// posted below.
				cancel();
				break;
			}

			try {
				Nrx = TrafficStats.getTotalRxBytes();
				Tnow = SystemClock.elapsedRealtime();
				Tnow = SystemClock.elapsedRealtime();
				
				inputStream = connection.getInputStream();
				Nrx = TrafficStats.getTotalRxBytes();
				Tnow = SystemClock.elapsedRealtime();

			} catch (Exception e) {
				error = e.getMessage();
				cancel();
				break;
			}

			try {
				int n = 0;
				Tnow = SystemClock.elapsedRealtime();
				n = inputStream.read(buffer);
				Tnow = SystemClock.elapsedRealtime();
				// The loop ends at end of stream (-1), on interrupt, or when cancel() clears
				// running. A stream closed by cancel() makes read throw into the catch below.
				while ((n > 0) && (!thread.isInterrupted()) && (this.running)) {
					Tnow = SystemClock.elapsedRealtime();
					n = inputStream.read(buffer);
	    			Tnow = SystemClock.elapsedRealtime();
				}
			} catch (Exception e) {
				error = e.getMessage();
				cancel();
				break;
			}

			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (NullPointerException e) {
					Monitor.logException(e);
				}
				connection = null;
			}
			this.running = false;
		}
		
		Message message = handler.obtainMessage(320, null);
		message.sendToTarget();
	}

	@Override
	public final void cancel() 
	{
		this.running = false;
		try{
			if(this.inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		}
		catch(Exception e){
		}
		
		if(connection != null){
			try{
				connection.disconnect();
				connection = null;
			}
			catch (Exception e)
			{
			}
		}
    }
}
