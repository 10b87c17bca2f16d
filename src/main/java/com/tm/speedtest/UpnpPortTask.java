/*
 * Sends the SOAP request built by RouterUtil.buildSoapRequest to a host's UPnP port over a plain
 * socket, collects the whole reply as text and posts it to the Handler as message 99. At most one
 * attempt is made, because every path through the loop clears running or breaks. After a connect
 * or I/O failure, whatever was collected is still posted, which can be an empty string. cancel
 * only clears the flag, so it has an effect only before the attempt starts.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class UpnpPortTask extends CancellableTask {

	private final Handler handler;
	private final String label;
	private final String host;
	private boolean running = true;

	public UpnpPortTask(Handler handler, String label, String host) {
		this.handler = handler;
		this.label = label;
		this.host = host;
	}

	@Override
	public final void run() {
        final int     serverPort = RouterUtil.getUpnpPort();
		final String  request = RouterUtil.buildSoapRequest(host);
		final int     timeout = 3000;
		final byte[] buffer = new byte[1024];
        ByteArrayOutputStream content = new ByteArrayOutputStream();
		while (running) {
			Socket        socket = new Socket();
			InputStream   inputStream = null;
			OutputStream  outputStream = null;
			try {
                // The connect timeout is 3000 ms; no read timeout is set, so the reads wait until
                // the router closes the connection, as the request's Connection: close header
                // asks.
                socket.connect(
                        new InetSocketAddress(host, serverPort), timeout);
                socket.setReceiveBufferSize(1024*8);
                socket.setKeepAlive(false);
                inputStream  = socket.getInputStream();
                outputStream = socket.getOutputStream();
				outputStream.write(request.getBytes());
				outputStream.flush();
				int len = inputStream.read(buffer);
				// Reads until end of stream, appending each chunk; a read returning 0 would also
				// end the collection.
				while (len > 0) {
				    content.write(buffer, 0, len);
				    len = inputStream.read(buffer);
				}
                running = false;
			}
			catch (IOException e) {
				running = false;
				break;
			}
			finally {
				try {
					if (inputStream != null) inputStream.close();
				}
				catch (IOException e) {}
				try {
					if (outputStream != null) outputStream.close();
				}
				catch (IOException e) {}
			}
			running = false;
		}
        String output = content.toString();
		try {
		    content.close();
		} catch (IOException e) {}
        // Message 99 carries the reply text as obj and is sent whether or not the exchange
        // succeeded.
        handler.obtainMessage(99, output).sendToTarget();
	}

	@Override
	public final void cancel() {
	    running = false;
	}
}
