package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the speed-test side of the servers, added to the CollectorServer:
 * the config server's speed-test server list (read from speedtest_servers.txt, one
 * "range;urlTemplate;count;name" per line), the speed-test host (download files, upload scripts,
 * web test pages), the HTTP-ping target and the QoS feedback service, which answers from the
 * speed-test records the collector has received. Each test-file connection is paced to the
 * speed of a server link (LINK_BITS_PER_SECOND), so that a transfer lasts long enough for the
 * runner to sample it (it takes its first sample after 100 ms).
 */
public final class SpeedTestBackend {

	/** Time the served resources were last changed (Last-Modified of the HTTP-ping target). */
	private static final long MODIFIED = System.currentTimeMillis() / 1000 * 1000;
	/** Body bytes received by the upload scripts. */
	public static final AtomicLong uploadedBytes = new AtomicLong();
	private static final Pattern FILE = Pattern.compile("testvec_(\\d+)(M?)\\.bin");
	private static final long LINK_BITS_PER_SECOND = 100000000L;

	public static void register(final CollectorServer server) {
		server.handle("/mobile_clients/configs/speedtest/", SpeedTestBackend::serverList);
		server.handle("/testfolder/", SpeedTestBackend::testFolder);
		server.handle("/testpage", SpeedTestBackend::testPage);
		server.handle("/favicon.ico", SpeedTestBackend::pingTarget);
		server.handle("/Services/Feedback/", exchange -> feedback(exchange, server.getMessages()));
	}

	/** {"speedtest_server_url":[lines of the data file]}, {port} replaced by the port asked. */
	static void serverList(HttpExchange exchange) throws IOException {
		StringBuilder sb = new StringBuilder("{\"speedtest_server_url\":[");
		String sep = "";
		String port = String.valueOf(exchange.getLocalAddress().getPort());
		for (String line : Files.readAllLines(Paths.get("stubs/backend/speedtest_servers.txt"))) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				sb.append(sep).append('"').append(line.trim().replace("{port}", port)).append('"');
				sep = ",";
			}
		}
		CollectorServer.respond(exchange, 200, sb.append("]}").toString());
	}

	/** GET testvec_&lt;n&gt;[M].bin streams n KiB (MiB with M); POST counts the body and returns the count. */
	static void testFolder(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[65536];
			long count = 0;
			long start = System.nanoTime();
			for (int n; (n = in.read(buffer)) > 0; ) {
				count += n;
				pace(count, start);
			}
			uploadedBytes.addAndGet(count);
			CollectorServer.respond(exchange, 200, String.valueOf(count));
			return;
		}
		Matcher m = FILE.matcher(path);
		if (!m.find()) {
			CollectorServer.respond(exchange, 404, "");
			return;
		}
		long size = Long.parseLong(m.group(1)) << (m.group(2).isEmpty() ? 10 : 20);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, size);
		byte[] block = new byte[65536];
		long start = System.nanoTime();
		try (OutputStream out = exchange.getResponseBody()) {
			for (long left = size; left > 0; left -= block.length) {
				out.write(block, 0, (int) Math.min(block.length, left));
				pace(size - left, start);
			}
		} catch (IOException e) {
			// the client stops reading at its time or volume limit
		}
	}

	/** Waits until bytes could have passed the link since start. */
	private static void pace(long bytes, long start) throws IOException {
		long due = start + bytes * 8 * 1000000000L / LINK_BITS_PER_SECOND - System.nanoTime();
		try {
			if (due > 0) Thread.sleep(due / 1000000, (int) (due % 1000000));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** The web test page named by the first path segment. */
	static void testPage(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().split("/")[1];
		StringBuilder sb = new StringBuilder("<html><head><title>").append(name).append("</title></head><body>");
		for (int i = 1; i <= 20; i++) {
			sb.append("<p>Paragraph ").append(i).append(" of the page ").append(name).append(".</p>");
		}
		byte[] data = sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	/** A 16x16 icon; 304 when If-Modified-Since is not older than its Last-Modified. */
	static void pingTarget(HttpExchange exchange) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(MODIFIED)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since != null && format.parse(since.trim()).getTime() >= MODIFIED) {
				exchange.sendResponseHeaders(304, -1);
				exchange.close();
				return;
			}
		} catch (ParseException e) {
			// an unreadable date asks for the full resource
		}
		ByteBuffer ico = ByteBuffer.allocate(6 + 16 + 40 + 16 * 16 * 4 + 16 * 4).order(ByteOrder.LITTLE_ENDIAN);
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		ico.put((byte) 16).put((byte) 16).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32)
				.putInt(ico.capacity() - 22).putInt(22);
		ico.putInt(40).putInt(16).putInt(32).putShort((short) 1).putShort((short) 32).putInt(0).putInt(16 * 16 * 4)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		for (int i = 0; i < 16 * 16; i++) {
			ico.putInt(0xFF000000 | (i * 0x010101));
		}
		exchange.getResponseHeaders().set("Content-Type", "image/x-icon");
		exchange.sendResponseHeaders(200, ico.capacity());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(ico.array());
		}
	}

	/**
	 * {"res":number of records,"fbk":[{"t":"d|u|p","w":mean on WLAN,"m":mean on mobile}]} over the
	 * received speed-test records: download and upload in kbit/s (clientResultMain), ping in ms (ICMP
	 * rtt avg). A mean without records is 0.
	 */
	static void feedback(HttpExchange exchange, List<CollectorServer.Message> messages) throws IOException {
		Pattern[] values = {
				Pattern.compile("SpeedTestDL\\{.*?clientResultMain\\{(\\d+)\\}", Pattern.DOTALL),
				Pattern.compile("SpeedTestUL\\{.*?clientResultMain\\{(\\d+)\\}", Pattern.DOTALL),
				Pattern.compile("PingICMP\\{.*?min/avg/max/mdev = [\\d.]+/([\\d.]+)/", Pattern.DOTALL) };
		double[][] sums = new double[3][2];
		int[][] counts = new int[3][2];
		int records = 0;
		for (CollectorServer.Message message : messages) {
			String text = message.text();
			if (text == null || !text.contains("SpeedTestConfig{")) {
				continue;
			}
			records++;
			int net = text.contains("nw{1#") ? 0 : 1;
			for (int t = 0; t < values.length; t++) {
				Matcher m = values[t].matcher(text);
				if (m.find()) {
					sums[t][net] += Double.parseDouble(m.group(1));
					counts[t][net]++;
				}
			}
		}
		StringBuilder sb = new StringBuilder("{\"res\":").append(records).append(",\"fbk\":[");
		String[] types = { "d", "u", "p" };
		for (int t = 0; t < types.length; t++) {
			sb.append(t > 0 ? "," : "").append("{\"t\":\"").append(types[t]).append('"');
			sb.append(",\"w\":").append(counts[t][0] > 0 ? sums[t][0] / counts[t][0] : 0);
			sb.append(",\"m\":").append(counts[t][1] > 0 ? sums[t][1] / counts[t][1] : 0).append('}');
		}
		CollectorServer.respond(exchange, 200, sb.append("]}").toString());
	}
}
