/*
 * Downloads the speedtest server configuration and reports progress to a Handler. The URL is the
 * runtime config base plus a path read from the runtime settings, with a default file. A JSON
 * reply whose 'speedtest_server_url' list is non-empty and well formed is handed to
 * Monitor.applySpeedtestConfig. A 'speedtest_data_notif' key sends the whole JSON text out as
 * message 2000. Message 1000 is always posted 500 ms later, whether or not the download or parse
 * succeeded.
 */
package com.tm.speedtest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.RuntimeConfig;
import com.tm.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerConfigTask extends CancellableTask {
    Monitor monitor;

    private final Handler handler;

    public ServerConfigTask(Handler handler) {
        this.handler = handler;
        monitor = Monitor.getInstance();
    }

    @Override
    public final void run() {
        RuntimeConfig runtimeConfig = Monitor.getRuntimeConfig();
        final String cfgLocation = "core.location.cfg.speedtest";

        String url = runtimeConfig.getConfigUrl() + "/mobile_clients/configs/" +
                runtimeConfig.getString(cfgLocation, "speedtest/speed_test_v01.txt");

        // 1001 is sent before and after the fetch and after either parse outcome.
        handler.sendEmptyMessage(1001);
        byte[] serverConfData = DataUtils.fetchUrlWithTimeout(url, 5000);
        handler.sendEmptyMessage(1001);
        // An empty reply skips parsing and is only logged, so no third 1001 is sent.
        if (serverConfData.length != 0) {
            try {
                JSONObject serverConfigObject;
                if ((serverConfigObject = Monitor.parseJson(serverConfData)).has("speedtest_server_url")) {
                    // A list that fails validation is dropped without logging, but 1001 is still
                    // sent.
                    if (isValidServerConfig(serverConfigObject))
                        monitor.applySpeedtestConfig(serverConfigObject);
                    handler.sendEmptyMessage(1001);
                } else {
                    Monitor.logException(new Exception("Can't update speedtest server config."));
                    handler.sendEmptyMessage(1001);
                }

                // Checked even when the server list was missing or rejected, and any JSON or parse
                // exception skips it and is logged.
                if (serverConfigObject.has("speedtest_data_notif")) {
                    Bundle bundle = new Bundle();
                    // The bundle carries the full config JSON, not only the notification entry.
                    bundle.putString("SPEEDTEST_DISCLAIMER_TEXT", serverConfigObject.toString());

                    Message msg = new Message();
                    msg.what = 2000;
                    msg.setData(bundle);

                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        } else {
            Monitor.logException(new Exception("Invalid speedtest server config length."));
        }

        handler.sendEmptyMessageDelayed(1000, 500);
    }

    private static boolean isValidServerConfig(JSONObject object) {
        try {
            JSONArray serverArray = object.getJSONArray("speedtest_server_url");

            String[] servers = new String[serverArray.length()];
            for (int i = 0; i < servers.length; i++)
                servers[i] = serverArray.getString(i);

            if (servers.length == 0)
                return false;

            // Each entry needs at least four ';'-separated fields
            for (String server : servers) {
                // The -1 limit keeps trailing empty fields, so 'a;b;c;' gives four parts and
                // passes. 'a;b;c' gives three, which fails the whole list.
                String[] parts = server.split(";", -1);
                if (parts == null || parts.length == 0 || parts.length < 4)
                    return false;
            }
        } catch (Exception e) {
            Monitor.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Has no effect, so run always goes to completion.
     */
    @Override
    public final void cancel() {
    }
}
