/*
 * Base of the stand-in servers (the game's server, Omotenashi's and LINE Free Coins' servers, which cannot be had
 * here): an HTTP server on this machine at the host and port of a URL that the app's settings name.
 */
package jp.co.soltavex.gang2.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StubServer {

	protected final HttpServer server;
	protected final URI base;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	protected StubServer(String url) throws IOException {
		base = URI.create(url);
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.setExecutor(executor);
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The decoded pairs of a query string or form body ("a=1&b=2"). */
	protected static Map<String, String> pairs(String encoded) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	protected static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	protected static void respond(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	protected static void respond(HttpExchange exchange, int status, String json) throws IOException {
		respond(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
