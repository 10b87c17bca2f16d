package com.tm.speedtest;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a page, collects the stream entries of its two format lists and reports the chosen
 * stream to the handler as message 706.
 */
public final class VideoInfoFetcher extends CancellableTask
{
	private final Handler handler;
	private final String url;
	private boolean running;

	private String tag = "RO.Videotest";
	
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private URL pageUrl = null;

	private final byte[] buffer;

	private SpeedTestConfig settings = null;
		
	public VideoInfoFetcher(Handler handler, String url, SpeedTestConfig settings)
	{
        this.running = true;
        this.handler = handler;
		this.url = url;
		this.buffer = new byte[128];
		this.settings = settings;
		
        try {
	    	this.pageUrl = new URL(url);
		} catch (MalformedURLException e) {
			// With running false, run returns at its first check and sends no message.
			this.running = false;
    	}
    }
	
	@Override
	public final void run()
	{
		Thread localThread = Thread.currentThread();
		System.currentTimeMillis();

		if(localThread == null || localThread.isInterrupted() || this.running == false)
	      return;

    	try {
			connection = (HttpURLConnection) pageUrl.openConnection();
		} catch (Exception e1) {
			this.running = false;
		}
		try {
			connection.setRequestMethod("GET");
		} catch (Exception e) {
			this.running = false;
		}
    	try {
			connection.setRequestProperty(
				    "User-Agent", 
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31"
				);
		} catch (Exception e) {
			this.running = false;
		}
		try {
			connection.connect();
		} catch (Exception e) {
			this.running = false;
		}
		
		ByteArrayOutputStream outputStream = null;
		StringBuilder sb = new StringBuilder();

		try {
			outputStream = new ByteArrayOutputStream();
			inputStream = connection.getInputStream();
			
			// Copies in 128-byte chunks until read returns 0 or -1.
			int readed = inputStream.read(buffer);
			
			while(readed > 0){
				outputStream.write(buffer, 0, readed);
				readed = inputStream.read(buffer);
			}
			
			outputStream.flush();
			
			// Decodes with the platform default charset.
			String result = outputStream.toString();
			sb = new StringBuilder(result);
		}
		catch (Exception e) {
			this.running = false;
		}
		finally {
			if(outputStream != null){
				try{ outputStream.close();} catch(IOException e){}
			}
		}
		
		List<VideoStreamInfo> data = new ArrayList<VideoStreamInfo>();

		int index = sb.indexOf("url_encoded_fmt_stream_map");
		int index2 = sb.indexOf("adaptive_fmts");
		
		// Entries after url_encoded_fmt_stream_map are added before those after adaptive_fmts, so
		// the list keeps that order.
		VideoInfoFetcher.parseFormats(data, sb, index);
		VideoInfoFetcher.parseFormats(data, sb, index2);

		// The resolution preference comes from "core.st.video.res", and is 3 when the setting is
		// absent.
		VideoStreamInfo selectedVideo = VideoStreamInfo.selectStream(data, settings.getInt("core.st.video.res", 3));
		
		Message message = handler.obtainMessage(706, selectedVideo);
    	message.sendToTarget();
    }

	@Override
	public final void cancel() 
	{
       this.running = false;
       // Closing the stream and disconnecting end a blocking read in run, whose exception is
       // caught there.
       if(this.inputStream != null)
			try{ inputStream.close();} catch(Exception e){}
       if(connection != null)
    	   connection.disconnect();
    }
	
	// Splits the comma-separated entries of the quoted value following the given position
	private static void parseFormats(List<VideoStreamInfo> list, StringBuilder sb, int index2)
    {
        if(index2 == -1)
            return;
        // num points just past the `":"` that opens the quoted value.
        int num = sb.indexOf("\":\"", index2) + 3;
        // The closing quote and each comma are searched from num+10, so neither counts as a
        // boundary within the first ten characters of an entry.
        int num2 = sb.indexOf("\"", num+10);
        
        while(num < num2 && num != -1)
        {
        	
        	String text;
            int num3 = sb.indexOf(",", num+10);
            
            // With no further comma before the closing quote, the last entry runs up to that quote.
            if(num3 >= 0 && num3 < num2)
                text = sb.substring(num, num3);
            else
                text = sb.substring(num, num2);
            
            VideoStreamInfo videoStreamInfo = VideoStreamInfo.parse(text);
            list.add(videoStreamInfo);
            
            if(num3 == -1)
                break;
            
            num = num3;
        }
    }
}
