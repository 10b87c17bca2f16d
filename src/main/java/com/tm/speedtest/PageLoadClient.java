/*
 * Turns WebView page events into messages for the given Handler: a start timestamp under 402, a
 * finish timestamp under 403 followed by an empty 400 one second later, and the error code as a
 * string under 507. Timestamps are wall-clock milliseconds boxed as Long.
 */
package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitoring.Monitor;

public final class PageLoadClient extends WebViewClient {

    private final Handler handler;

    public PageLoadClient(Handler handler) {
        super();

        this.handler = handler;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            long timestamp = System.currentTimeMillis();

            handler.obtainMessage(402, Long.valueOf(timestamp)).sendToTarget();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        try {
            long timestamp = System.currentTimeMillis();
            handler.obtainMessage(403, Long.valueOf(timestamp)).sendToTarget();

            // Delayed by 1000 ms, so the 400 message arrives after the 403 finish message.
            handler.sendEmptyMessageDelayed(400, 1000);
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            handler.obtainMessage(507, String.valueOf(errorCode)).sendToTarget();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
