/*
 * Times up to five HTTP exchanges against one URL on a worker thread and reports through an
 * Android Handler. The constructor posts message 311. run() takes a fresh HttpTimingProbe through
 * connect, request, header read and parse, and content read, closes it and keeps its buildResult.
 * The first failure ends the loop, and the results gathered so far go out as message 313, followed
 * 100 ms later by message 310.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.os.Message;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class LatencyTask extends CancellableTask
{
	private final Handler handler;
	private final String url;
	private final int iterations;

	private volatile boolean running;
	
	public LatencyTask(Handler handler, String url)
	{
        this.running = true;
        this.iterations = 5;
		this.handler = handler;
		this.url = url;
		handler.sendEmptyMessage(311);
    }
	
	@Override
	public final void run()
	{
        List<Object> results = new ArrayList<Object>(5);
		
        String error = "";

		URL pureUrl;
		for (int i = 0; (this.running) && (i < iterations); ++i) {
			try {
				pureUrl = new URL(url);
			} catch (Exception e1) {
				error = e1.getMessage();
				break;
			}

			HttpTimingProbe probe = new HttpTimingProbe(pureUrl);
			try {
				probe.connect();
			} catch (Exception e) {
				error = e.getMessage();
				break;
			}
			try {
				probe.sendRequest();
				probe.readHeaders();
				probe.parseHeaders();
			} catch (Exception e) {
				error = e.getMessage();
				// Once connect has succeeded the probe is closed before leaving; a failed connect
				// breaks without closing.
				probe.close();
				break;
			}
			try {
				probe.readContent();
			} catch (Exception e) {
				error = e.getMessage();
				probe.close();
				break;
			}
			probe.close();

			results.add(probe.buildResult(0, error));
		}

		Message message = handler.obtainMessage(
				313, results);
		message.sendToTarget();
		
		handler.sendEmptyMessageDelayed(
				310, 100L);
	}

	@Override
	public final void cancel() 
	{
        this.running = false;
    }
}
