/*
 * Fetches the status page for a host once with a 3000 ms timeout and posts its body as a String in
 * message 98; a null or empty body posts nothing.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.os.Message;

import com.tm.util.DataUtils;

public final class StatusFetchTask extends CancellableTask
{
	private final Handler handler;
	private final String url;
	private boolean running;
	
	public StatusFetchTask(Handler handler, String url)
	{
        this.running = true;
        this.handler = handler;
		this.url = url;
    }
	
	@Override
	public final void run()
	{
		String statusUrl = NetUtils.buildStatusUrl(this.url);
		byte[] body = null;
		

		while(running){
			body = DataUtils.fetchUrlWithTimeout(statusUrl, 3000);
			
			// The loop body runs at most once, and a cancel() before run() skips the fetch.
			this.running = false;
		}
		
		if(body != null && body.length > 0){
			String page = new String(body);
			
			Message message = handler.obtainMessage(98, page);
	    	message.sendToTarget();
		}
	}

	@Override
	public final void cancel() 
	{
        this.running = false;
    }
}
