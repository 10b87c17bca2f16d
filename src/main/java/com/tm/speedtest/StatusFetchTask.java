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
		String statis_url = NetUtils.buildStatusUrl(this.url);
		byte[] xml_as_byte_array = null;
		

		// The body runs at most once. Cancelling before run skips the download.
		while(running){
			xml_as_byte_array = DataUtils.fetchUrlWithTimeout(statis_url, 3000);
			
			this.running = false;
		}
		
		// Only a non-empty response is reported, as message 98. On failure the handler receives
		// nothing.
		if(xml_as_byte_array != null && xml_as_byte_array.length > 0){
			// Decodes with the platform default charset.
			String xml_as_string = new String(xml_as_byte_array);
			
			Message message = handler.obtainMessage(98, xml_as_string);
	    	message.sendToTarget();
		}
	}

	@Override
	public final void cancel() 
	{
        this.running = false;
    }
}
