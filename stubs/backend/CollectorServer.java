package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tm.util.PayloadCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the collector, the server that stores the monitoring's messages and reports
 * (MessageSender posts to .../Services/StoreMessage/PostPlain and .../Tag/PostPlain). A local
 * HTTP server on 127.0.0.1: it decodes each posted body with PayloadCodec, keeps the message for
 * the tests, and answers {"status":10} (with "config"/"taskdef" and the flags when set), or {"status":0} for a
 * body it cannot decode. Other stand-ins add their paths with handle(path, handler).
 * Run alone: java backend.CollectorServer [port] (default 18089, as in core.default); it then
 * prints each message it receives.
 */
public class CollectorServer {

	/** One message as received. */
	public static final class Message {
		public final String path;
		/** The payload fields (ch, seq, tx, z); "msg" holds the decoded text. */
		public final Map<String, String> fields;

		Message(String path, Map<String, String> fields) {
			this.path = path;
			this.fields = fields;
		}

		public String text() {
			return fields.get("msg");
		}
	}

	private final HttpServer server;
	private final List<Message> messages = new ArrayList<Message>();
	/** Sent back with every accepted message when set. */
	public volatile Long config = null;
	public volatile Long taskdef = null;
	/** Feature switches ("flag.*" to 0/1) sent back with every accepted message. */
	public final Map<String, Integer> flags = new ConcurrentHashMap<String, Integer>();
	/** Prints each message received (path and text); set when run alone. */
	private boolean print = false;

	public CollectorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpHandler store = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				store(exchange);
			}
		};
		handle("/Services/StoreMessage/", store);
		handle("/Tag/", store);
		server.setExecutor(Executors.newCachedThreadPool()); SpeedTestBackend.register(this);
	}

	/** Registers a handler for the path (and everything below it). */
	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public CollectorServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The messages received so far, oldest first. */
	public synchronized List<Message> getMessages() {
		return new ArrayList<Message>(messages);
	}

	/** Waits up to timeoutMs until at least count messages arrived; returns them. */
	public synchronized List<Message> awaitMessages(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (messages.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return getMessages();
	}

	private void store(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/PostPlain")) {
			reply = "{\"status\":0}";
		} else {
			try {
				Map<String, String> fields = PayloadCodec.parsePayload(readBody(exchange));
				if (fields.get("msg") == null) {
					throw new IllegalArgumentException("no message");
				}
				synchronized (this) {
					messages.add(new Message(path, fields));
					notifyAll();
				}
				if (print) {
					System.out.println(path + " " + fields.get("msg"));
				}
				StringBuilder sb = new StringBuilder("{\"status\":10");
				if (config != null) {
					sb.append(",\"config\":").append(config);
				}
				if (taskdef != null) {
					sb.append(",\"taskdef\":").append(taskdef);
				}
				for (Map.Entry<String, Integer> flag : flags.entrySet()) {
					sb.append(",\"").append(flag.getKey()).append("\":").append(flag.getValue());
				}
				reply = sb.append("}").toString();
			} catch (RuntimeException e) {
				reply = "{\"status\":0}";
			}
		}
		respond(exchange, 200, reply);
	}

	public static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		CollectorServer collector = new CollectorServer(port);
		collector.print = true;
		collector.start();
		System.out.println("collector stand-in on http://127.0.0.1:" + port);
	}
}
