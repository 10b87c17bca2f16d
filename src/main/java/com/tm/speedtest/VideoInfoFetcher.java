/*
 * Downloads a page with HTTP GET and a desktop browser User-Agent, reads it whole into memory, and
 * pulls stream entries from the quoted values after two keys, url_encoded_fmt_stream_map and
 * adaptive_fmts. Each comma-separated entry becomes a VideoStreamInfo through
 * VideoStreamInfo.parse. VideoStreamInfo.selectStream then picks one using the integer setting
 * core.st.video.res (default 3), and the pick is posted as message 706. cancel() can be called
 * from another thread to close the stream and disconnect.
 */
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
			this.running = false;
    	}
    }
	
	@Override
	public final void run()
	{
		Thread localThread = Thread.currentThread();
		System.currentTimeMillis();

		// A malformed URL already cleared running in the constructor, so run() returns here
		// without posting anything.
		if(localThread == null || localThread.isInterrupted() || this.running == false)
	      return;

    	// Setup failures only clear running and execution goes on. With a null connection the
    	// later calls throw and are caught, leaving sb empty, so both key searches return -1 and
    	// message 706 is still posted with selectStream's pick from an empty list.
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
			
			int read = inputStream.read(buffer);
			
			// read returns -1 at end of stream, ending the loop; each pass copies up to 128 bytes.
			while(read > 0){
				outputStream.write(buffer, 0, read);
				read = inputStream.read(buffer);
			}
			
			outputStream.flush();
			
			// Decoded with the platform default charset.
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

		int mapIndex = sb.indexOf("url_encoded_fmt_stream_map");
		int adaptiveIndex = sb.indexOf("adaptive_fmts");
		
		VideoInfoFetcher.parseFormats(data, sb, mapIndex);
		VideoInfoFetcher.parseFormats(data, sb, adaptiveIndex);

		// settings must be non-null here, or getInt throws.
		VideoStreamInfo selectedVideo = VideoStreamInfo.selectStream(data, settings.getInt("core.st.video.res", 3));
		
		Message message = handler.obtainMessage(706, selectedVideo);
    	message.sendToTarget();
    }

	@Override
	public final void cancel() 
	{
       this.running = false;
       // Closing the stream from another thread makes a blocked read in run() throw, which its
       // catch turns into an empty sb.
       if(this.inputStream != null)
			try{ inputStream.close();} catch(Exception e){}
       if(connection != null)
    	   connection.disconnect();
    }
	
	// Splits the comma-separated entries of the quoted value following the given position
	private static void parseFormats(List<VideoStreamInfo> list, StringBuilder sb, int keyIndex)
    {
        if(keyIndex == -1)
            return;
        // start points just past the `":"` that opens the quoted value.
        int start = sb.indexOf("\":\"", keyIndex) + 3;
        // The closing quote and each comma are searched from start+10, so neither counts as a
        // boundary within the first ten characters of an entry.
        int valueEnd = sb.indexOf("\"", start+10);
        
        while(start < valueEnd && start != -1)
        {
        	
        	String text;
            int comma = sb.indexOf(",", start+10);
            
            // With no further comma before the closing quote, the last entry runs up to that quote.
            if(comma >= 0 && comma < valueEnd)
                text = sb.substring(start, comma);
            else
                text = sb.substring(start, valueEnd);
            
            VideoStreamInfo videoStreamInfo = VideoStreamInfo.parse(text);
            list.add(videoStreamInfo);
            
            if(comma == -1)
                break;
            
            // Each later entry's text begins at its comma. With entries starting at 100, commas at
            // 130 and 160 and the closing quote at 190, the texts are [100,130), [130,160) and
            // [160,190). The next comma search starts at 170 and either finds nothing, which
            // breaks, or lands past 190, which fails the loop test.
            start = comma;
        }
    }
}
