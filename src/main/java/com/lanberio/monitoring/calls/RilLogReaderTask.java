/*
 * Runs the shared command in a background task only to learn whether it writes any output, and
 * sends message 5 to the call handler as soon as it does. Before starting the process, the
 * background thread posts a delayed message 1 to a second handler. If that message arrives first,
 * this task is cancelled and the process is destroyed, which unblocks the pending read.
 */
package com.lanberio.monitoring.calls;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.Monitor;
import com.tm.config.PermissionChecker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs RilLogTrace.commandLine in the background and sends message 5 to handler once any output
 * appears. A 10 second timeout cancels the task.
 */
public final class RilLogReaderTask extends AsyncTask implements Handler.Callback {
    /**
     * Receives message 5. When it is null, output is still read but nobody is told.
     */
    Handler handler;
    private Handler timeoutHandler;
    private volatile Process process;

    public RilLogReaderTask(Handler callHandler) {
        handler = callHandler;
        // Handler(Callback) binds to the Looper of the constructing thread, so the task must be
        // created on a thread that has one, and handleMessage runs there rather than in
        // doInBackground.
        timeoutHandler = new Handler(this);
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        BufferedInputStream bis = null;
        int size = 90;

        try {

            if (!PermissionChecker.hasLogsPermission())
                return null;

            // Posted before exec, so a command that blocks without writing anything is still ended
            // 10 s later.
            if (timeoutHandler != null)
                timeoutHandler.sendEmptyMessageDelayed(1, 10000L);

            // Kept in a volatile field so that handleMessage, on the handler thread, sees the
            // process started here.
            Process p = process = Runtime.getRuntime().exec(RilLogTrace.commandLine);

            InputStream stdout = p.getInputStream();

            bis = new BufferedInputStream(stdout);
            byte[] data = new byte[size];
            int byteReadSize;
            int lastReadSize = 0;
            // Stop at the first chunk of output
            while ((byteReadSize = bis.read(data)) != -1) {
                if (byteReadSize > 0) {
                    lastReadSize = byteReadSize;
                    break;
                }
            }

            if (lastReadSize > 0 && handler != null) {
                handler.sendEmptyMessage(5);
            }
        } catch (IOException e) {
            Monitor.logException(e);
        } finally {
            try {
                if (bis != null)
                    bis.close();
            } catch (IOException ioe) {
            }
        }
        return null;
    }

    @Override
    public final boolean handleMessage(Message message) {
        try {
            // Only message 1 is acted on. Every message returns false.
            switch (message.what) {
                case 1:
                    // An interrupt does not end a read on the process's output; ending the
                    // process does.
                    cancel(true);
                    if (process != null)
                        process.destroy();
                    break;
            }
        } catch (Exception ex) {
            Monitor.logException(ex);
        }
        return false;
    }
}
