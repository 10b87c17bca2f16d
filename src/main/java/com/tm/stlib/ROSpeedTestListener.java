/*
 * Callbacks through which ROSpeedTest reports run, task and server-request events and obtains the
 * WebView used by the website task.
 */
package com.tm.stlib;

import android.webkit.WebView;

public interface ROSpeedTestListener
{
    void onSpeedtestDidStart(String tid);

    void onSpeedtestDidFinish(String tid);

    void onSpeedtestDidCancel(String tid);

    void onSpeedtestTaskDidStart(ROSpeedTest.ROSTType type);

    void onSpeedtestTaskDidFinish(ROSpeedTest.ROSTType type, ROSTTaskResult result);

    /**
     * progress is the runner value divided by 100; value is the runner's measured value.
     */
    void onSpeedtestTask(ROSpeedTest.ROSTType type, double progress, double value);

    enum SKIP_REASON {
        SERVER_NOT_AVAILABLE
    }

    void onSpeedtestSkipped(SKIP_REASON reason);

    void onSpeedtestServerRequestProgress(int progress);

    void onSpeedtestServerRequestDidFinish();

    /**
     * Must return non-null when the website task starts; its WebViewClient is replaced for the
     * page load and cleared at completion.
     */
    WebView getWebView();
}
