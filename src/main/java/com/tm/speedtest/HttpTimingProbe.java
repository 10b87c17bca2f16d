/*
 * Times one plain HTTP GET over a raw socket, stage by stage, and packs the timings and response
 * facts into an HttpProbeResult. Calls must run in this order: the constructor builds the request
 * bytes, connect resolves the host and opens the socket, sendRequest writes the request,
 * readHeaders fills readBuffer up to the header end, parseHeaders reads the status and header
 * pairs from those bytes, readContent reuses the buffer to count body bytes, close stamps endTime,
 * and buildResult reports. Each stage appends a start and an end entry with the same label to the
 * parallel timestamps and stepLabels arrays, and stageDuration later pairs these entries up by
 * label.
 */
package com.tm.speedtest;

import com.tm.util.ByteValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpTimingProbe {
    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    /**
     * Order of the durations in the delay section of the summary. Each name must match a label
     * passed to recordStep, or its slot reads 0.
     */
    private static final String[] stageNames = {
            "connect", "dns lookup", "tcp handshake", "send request",
            "read response header", "parse response header",
            "read content", "read stream"
    };
    URL url;
    int timeoutMs = 0;
    /**
     * Total bytes received, header and body together. Both readHeaders and readContent add to it.
     */
    int bytesRead;
    int addressCount;
    /**
     * Index in readBuffer where HEADERS_END begins, or where the first LINE_END begins when no
     * HEADERS_END was found.
     */
    int headerEnd;
    int connectedIndex;
    byte[] remoteAddress;
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;
    byte[] requestBytes;
    byte[] readBuffer;
    HttpResponseInfo headers;
    int contentTarget;
    long startTime;
    long endTime;
    /**
     * Parallel with stepLabels. stepCount gives the filled length of both arrays.
     */
    long[] timestamps;
    String[] stepLabels;
    int stepCount;
    String ifModifiedSince;

    public HttpTimingProbe(URL url) {
        this.url = url;
        // Used as the connect timeout for each resolved address in connect.
        timeoutMs = 30000;
        SimpleDateFormat formater;
        try {
            formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            formater.setTimeZone(GMT_ZONE);
            // two days before now
            this.ifModifiedSince = formater.format(new Date(System.currentTimeMillis() - 172800000L));
        } catch (Exception e) {
        }

        final String ifModifiedSince = this.ifModifiedSince;
        final String host = url.getHost();
        // Only the path goes into the request line, "/" for a URL without one; any query string
        // of the URL is not sent.
        final String getURL = url.getPath().length() > 0 ? url.getPath() : "/";

        StringBuilder rawRequestBuilder = new StringBuilder();
        rawRequestBuilder.append("GET ").append(getURL).append(" HTTP/1.1\r\n");
        rawRequestBuilder.append("Accept-Encoding:gzip,deflate\r\n");
        rawRequestBuilder.append("Connection:close\r\n");
        rawRequestBuilder.append("Accept:*/*\r\n");
        rawRequestBuilder.append("Host:").append(host).append("\r\n");
        if (ifModifiedSince != null) {
            rawRequestBuilder.append("If-Modified-Since:").append(ifModifiedSince).append("\r\n");
        }

        rawRequestBuilder.append("\r\n");

        // getBytes uses the platform default charset.
        this.requestBytes = rawRequestBuilder.toString().getBytes();
        // Must hold the whole header block, because readHeaders cannot read past these 8192 bytes;
        // readContent later reuses it as scratch space.
        this.readBuffer = new byte[8192];
        this.headers = new HttpResponseInfo();

        // 32 slots hold 16 start/end pairs. Every readTimed call uses one pair, and recordStep
        // doubles both arrays when they are full.
        this.timestamps = new long[32];
        this.stepLabels = new String[32];
    }

    public final void connect() throws IOException {
        final String host = url.getHost();
        int port = url.getPort();
        // getPort gives -1 when the URL names no port, so such a URL falls back to port 80.
        if (port <= 0) {
            port = 80;
        }

        long t0;
        long t1;
        long t2;
        t0 = System.currentTimeMillis();
        this.startTime = t0;
        InetAddress[] ia = InetAddress.getAllByName(host);
        t1 = System.currentTimeMillis();

        // The connect stage spans DNS, the handshake and stream setup: its start is recorded here
        // and its end only at the end of this method. Example: start 1000, lookup done 1040,
        // socket up 1090, streams ready 1095 give connect 95, dns lookup 40 and tcp handshake 50.
        recordStep("connect", t0);
        recordStep("dns lookup", t0);
        recordStep("dns lookup", t1);

        Socket socket = null;
        int addressCount = ia.length;
        this.addressCount = addressCount;
        int idx = 0;
        // try each resolved address until one connects
        while (idx < addressCount) {
            socket = new Socket();
            InetAddress a = ia[idx];
            try {
                t0 = System.currentTimeMillis();
                InetSocketAddress socketAddress = new InetSocketAddress(a, port);
                socket.connect(socketAddress, this.timeoutMs);
                t1 = System.currentTimeMillis();
                connectedIndex = idx;
                remoteAddress = a.getAddress();
                break;
            } catch (IOException e) {
                // A failure on any address but the last moves on to the next one; only the last
                // address's exception reaches the caller.
                if (idx == addressCount - 1) throw e;
            }
            idx++;
        }

        // The socket can still be null here only when the lookup returned no addresses.
        if (socket == null) {
            throw new IOException("Can't establish connection");
        }

        // t0 and t1 come from the successful attempt only, so time spent on failed addresses
        // counts toward connect but not toward tcp handshake.
        recordStep("tcp handshake", t0);
        recordStep("tcp handshake", t1);

        this.socket = socket;
        this.socket.setReceiveBufferSize(8192);
        this.socket.setKeepAlive(false);
        this.inputStream = this.socket.getInputStream();
        this.outputStream = this.socket.getOutputStream();

        t2 = System.currentTimeMillis();
        recordStep("connect", t2);
    }

    public final void sendRequest() throws IOException {
        long t0 = System.currentTimeMillis();
        this.outputStream.write(this.requestBytes);
        this.outputStream.flush();
        long p = System.currentTimeMillis();
        recordStep("send request", t0);
        recordStep("send request", p);
    }

    /**
     * Appends each read after the previous one until HEADERS_END appears, and returns headerEnd.
     * Body bytes that arrive in the same read stay counted in bytesRead. If the stream ends first,
     * or the buffer fills and a zero-length read returns 0, the first LINE_END is taken instead,
     * which leaves parseHeaders only the status line. With neither sequence found, it throws.
     */
    public final int readHeaders() throws IOException {
        long startTime = System.currentTimeMillis();
        byte[] readBuffer = this.readBuffer;
        int offset = 0;
        int length = readBuffer.length;
        InputStream stream = this.inputStream;

        int r = readTimed(stream, this.readBuffer, offset, length, this);
        int headerEnd = -1;
        while (r > 0) {
            this.bytesRead += r;
            // Searches from 0 on every pass, so a HEADERS_END split across two reads is still
            // found.
            headerEnd = indexOfSequence(this.readBuffer, 0, this.bytesRead, ByteValues.HEADERS_END);
            if (headerEnd >= 0) {
                break;
            }
            offset += r;
            length -= r;

            stream = this.inputStream;
            r = readTimed(stream, this.readBuffer, offset, length, this);
        }
        if (headerEnd < 0) {
            headerEnd = indexOfSequence(this.readBuffer, 0, this.bytesRead, ByteValues.LINE_END);
        }
        if (headerEnd < 0) {
            throw new IOException("Invalid response headers");
        }
        this.headerEnd = headerEnd;
        long p = System.currentTimeMillis();
        recordStep("read response header", startTime);
        recordStep("read response header", p);
        return headerEnd;
    }

    /**
     * Must run after readHeaders and before readContent, which overwrites readBuffer. The status
     * code is the text between the first and second space of the status line, so "HTTP/1.1 200 OK"
     * gives 200; a non-numeric code makes parseInt throw.
     */
    public final void parseHeaders() throws Exception {
        long startTime = System.currentTimeMillis();
        byte[] readBuffer = this.readBuffer;
        int startIdx = 0;
        // the last header's line end stands where the blank line starts
        int headerEnd = this.headerEnd + ByteValues.LINE_END.length;
        int statusLineEnd = indexOfSequence(readBuffer, 0, headerEnd, ByteValues.LINE_END);
        if (statusLineEnd < 0) {
            statusLineEnd = headerEnd;
        }
        int codeStart = indexOfByte(this.readBuffer, startIdx, statusLineEnd, (byte) 32);
        int codeEnd = indexOfByte(this.readBuffer, codeStart + 1, statusLineEnd, (byte) 32);
        int count = codeEnd - (codeStart + 1);
        String code = new String(this.readBuffer, codeStart + 1, count);
        this.headers.statusCode = Integer.parseInt(code);
        int lineEnd;
        for (int lineStart = statusLineEnd + ByteValues.LINE_END.length; (lineEnd = indexOfSequence(this.readBuffer, lineStart, headerEnd, ByteValues.LINE_END)) >= 0; lineStart = lineEnd + ByteValues.LINE_END.length) {
            int colon = indexOfByte(this.readBuffer, lineStart, lineEnd, (byte) 58);
            String name;
            String value;
            // The test is colon > 0 rather than >= 0, so a line that begins with a colon is stored
            // like a line with no colon: an empty name and the whole line as its value.
            if (colon > 0) {
                name = new String(this.readBuffer, lineStart, colon - lineStart);
                value = new String(this.readBuffer, colon + 2, lineEnd - colon - 2);
            } else {
                name = "";
                value = new String(this.readBuffer, lineStart, lineEnd - lineStart);
            }
            this.headers.headerPairs.add(name);
            // Names are stored as read and values are trimmed; the lookups in HttpResponseInfo
            // match names ignoring case.
            this.headers.headerPairs.add(value.trim());
        }
        long p = System.currentTimeMillis();
        recordStep("parse response header", startTime);
        recordStep("parse response header", p);
    }

    /**
     * Stops once bytesRead reaches contentTarget or the stream ends. Each read lands at offset 0,
     * so body bytes are counted but not kept. Example: headerEnd 200, a HEADERS_END of n bytes and
     * Content-Length 1000 give a target of 1200 + n. With no Content-Length, the target is one
     * byte short of a header block already read through HEADERS_END, so no body is read.
     */
    public final void readContent() throws IOException {
        long startTime = System.currentTimeMillis();
        int contentLength = this.headers.getContentLength();
        this.contentTarget = this.headerEnd + ByteValues.HEADERS_END.length + contentLength;
        while (this.bytesRead < this.contentTarget) {
            int read = readTimed(this.inputStream, this.readBuffer, 0, this.readBuffer.length, this);
            if (read <= 0) {
                break;
            }
            this.bytesRead += read;
        }

        long p = System.currentTimeMillis();
        recordStep("read content", startTime);
        recordStep("read content", p);
    }

    /**
     * Sets endTime, which buildResult subtracts from startTime, so close must run before
     * buildResult. Each close failure is ignored, so the remaining closes still run.
     */
    public final void close() {
        this.endTime = System.currentTimeMillis();
        try {
            InputStream stream;
            if (this.inputStream != null) {
                stream = this.inputStream;
                stream.close();
            }
        } catch (Exception e) {
        }
        try {
            OutputStream op;
            if (this.outputStream != null) {
                op = this.outputStream;
                op.close();
            }
        } catch (Exception e) {
        }
        try {
            Socket socket;
            if (this.socket != null) {
                socket = this.socket;
                socket.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends one labelled timestamp and doubles both arrays when they are full; for example, the
     * 33rd entry grows them from 32 to 64 slots.
     */
    private void recordStep(String stepName, long time) {
        if (this.stepCount == this.stepLabels.length) {
            this.timestamps = Arrays.copyOf(this.timestamps, this.stepCount * 2);
            this.stepLabels = Arrays.copyOf(this.stepLabels, this.stepCount * 2);
        }
        if (this.stepCount >= 0 && this.stepCount < this.stepLabels.length) {
            this.timestamps[this.stepCount] = time;
            this.stepLabels[this.stepCount] = stepName;
            this.stepCount++;
        }
    }

    /**
     * The summary has a delay section with the eight stage durations in stageNames order, each
     * followed by #, then the total time, and a val section with status, content length, content
     * type, headerEnd, bytesRead, address count, connected index and address, separated by #. When
     * errorCode is above 0, an err section with code#message follows. The address bytes are
     * printed unsigned and joined with dots, so an IPv6 peer gives 16 numbers.
     */
    public final HttpProbeResult buildResult(int errorCode, String errorMsg) {
        HttpProbeResult result = new HttpProbeResult();
        if (errorMsg == null) {
            errorMsg = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("delay{");
        int idx = 0;
        int length = stageNames.length;
        while (idx < length) {
            sb.append(stageDuration(stageNames[idx]));
            sb.append("#");
            idx++;
        }
        sb.append((int) (this.endTime - this.startTime));
        sb.append("}");
        sb.append("val{");
        sb.append(this.headers.statusCode);
        sb.append("#");
        sb.append(this.headers.getContentLength());
        sb.append("#");
        sb.append(this.headers.getContentType());
        sb.append("#");
        sb.append(this.headerEnd);
        sb.append("#");
        sb.append(this.bytesRead);
        sb.append("#");
        sb.append(this.addressCount);
        sb.append("#");
        sb.append(this.connectedIndex);
        sb.append("#");
        byte[] remoteAddress = this.remoteAddress;
        if (remoteAddress != null) {
            int i = 0;
            while (i < this.remoteAddress.length) {
                sb.append(this.remoteAddress[i] & 0xFF);
                if (i < this.remoteAddress.length - 1) {
                    sb.append(".");
                }
                i++;
            }
        }
        sb.append("}");
        if (errorCode > 0) {
            sb.append("err{");
            sb.append(errorCode);
            sb.append("#");
            // Braces are stripped from the message so it cannot break the brace-delimited
            // sections.
            sb.append(errorMsg.replace("{", "").replace("}", ""));
            sb.append("}");
        }
        result.summary = sb.toString();
        result.totalTime = (int) (this.endTime - this.startTime);
        result.handshakeTime = stageDuration("tcp handshake");
        // Reads the cached field directly; the getContentLength call above has already filled it,
        // or left it at -1.
        result.contentLength = this.headers.cachedContentLength;
        result.statusCode = this.headers.statusCode;
        result.headerLength = this.headerEnd;
        result.bytesRead = this.bytesRead;
        result.errorCode = errorCode;
        result.errorMessage = errorMsg;
        return result;
    }

    // sums the time between each pair of recorded steps with the given name
    private int stageDuration(String stageName) {
        int idx = 0;
        int end = -1;
        int total = 0;
        // Entries with the same label pair up in order: first with second, third with fourth; an
        // unmatched last start adds nothing. Example: read stream at 10, 30, 40 and 45 gives 20 +
        // 5 = 25.
        while (idx < this.stepCount) {
            if (stageName.equals(this.stepLabels[idx])) {
                if (end < 0) {
                    end = idx;
                } else {
                    total += (int) (this.timestamps[idx] - this.timestamps[end]);
                    end = -1;
                }
            }
            idx++;
        }
        return total;
    }

    /**
     * Static, but records on the given probe. Each call adds one read stream pair, so that stage
     * totals the time spent blocked in read across headers and body. Returns read's own result,
     * which is -1 at end of stream.
     */
    private static int readTimed(InputStream inputStream, byte[] buffer, int offset, int length, HttpTimingProbe probe) throws IOException {
        long t0 = System.currentTimeMillis();
        int read = inputStream.read(buffer, offset, length);
        long t1 = System.currentTimeMillis();
        probe.recordStep("read stream", t0);
        probe.recordStep("read stream", t1);
        return read;
    }

    /**
     * Returns the first index in [start, end) that holds the delimiter, or -1. A start or end
     * outside 0..buffer.length throws, while start >= end just returns -1.
     */
    private static int indexOfByte(byte[] buffer, int start, int end, byte delimiter) {
        if (start < 0 || start > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (end < 0 || end > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = start; i < end; i++) {
            if (buffer[i] == delimiter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index i in [start, end - delimiters.length] at which every delimiter byte
     * matches, so a match must finish by end; returns -1 if there is none. An empty delimiters
     * array matches at start.
     */
    private static int indexOfSequence(byte[] buffer, int start, int end, byte[] delimiters) {
        if (start < 0 || start > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (end < 0 || end > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        int idx = -1;
        int last = end - delimiters.length;
        int i = start;
        while (i <= last && idx < 0) {
            idx = i;
            int j = 0;
            while (j < delimiters.length) {
                byte b = delimiters[j];
                if (b != buffer[i + j]) {
                    idx = -1;
                    break;
                }
                j++;
            }
            i++;
        }
        return idx;
    }
}
