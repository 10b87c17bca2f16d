/*
 * Describes one speedtest server: a name, a URL template that can spread load over numbered hosts,
 * and an inclusive numeric prefix range it serves.
 */
package com.tm.speedtest;

/**
 * A class defining a speedtest server.
 */

public final class SpeedTestServer {
    private int rangeStart;
    private int rangeEnd;
    private String urlTemplate;
    private int serverCount;
    private String name;

    public SpeedTestServer() {
        this(1001, "", 1, "");
    }

    /**
     * range packs both bounds, so 262264 gives start 262 and end 264, and 0 gives an unrestricted
     * server. serverCount is raised to at least 1.
     */
    public SpeedTestServer(int range, String urlTemplate, int serverCount, String name) {
        this.rangeStart = range / 1000;
        this.rangeEnd = range % 1000;
        this.urlTemplate = urlTemplate;
        this.serverCount = Math.max(1, serverCount);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    final String getUrl() {
        long unixtime = System.currentTimeMillis();
        String ret = urlTemplate;
        if (serverCount > 1) {
            // Picks 1 to serverCount from the clock. With 3 servers, millis 999999 gives 0, which
            // maps to 3. With one server the placeholder is left as is.
            int idx = (int) (unixtime % serverCount);
            if (idx == 0)
                idx = serverCount;
            ret = ret.replace("[SERVER_IDX]", String.valueOf(idx));
        }
        return ret;
    }

    public final boolean isUnrestricted() {
        return rangeStart == 0 && rangeEnd == 0;
    }

    public final boolean isInRange(int prefix) {
        return prefix >= rangeStart && rangeEnd >= prefix;
    }
}
