/*
 * Stand-in for the game's server, which is not part of this project: its billing reflection API on this machine.
 * It takes the app's "json=" POST, keeps the order it names, and answers with a result code and isGoldSale.
 * A test or a try starts it on the address that GANG2_BILLING_API_PATH names.
 */
package jp.co.soltavex.gang2.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {

	private final HttpServer server;
	private final List<String> orders = new CopyOnWriteArrayList<String>();
	private volatile String resultCode = "200";
	private volatile boolean goldSale;

	/** Listens on the host and port of the URL, and answers its path. */
	public GameServer(String url) throws IOException {
		URI uri = URI.create(url);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			int status = 200;
			try {
				String json = body.startsWith("json=") ? body.substring(5) : body;
				JSONObject request = new JSONObject(json);
				orders.add(request.getString("orderId"));
				answer = new JSONObject().put("resultCode", resultCode).put("isGoldSale", goldSale ? 1 : 0).toString();
			} catch (Exception e) {
				status = 400;
				answer = "{\"resultCode\":\"400\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	public GameServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The order ids of the requests received, in order. */
	public List<String> orders() {
		return orders;
	}

	/** The result code answered from now on ("200" reflects the payment, "500" is a server error). */
	public void setResultCode(String code) {
		resultCode = code;
	}

	public void setGoldSale(boolean sale) {
		goldSale = sale;
	}
}
