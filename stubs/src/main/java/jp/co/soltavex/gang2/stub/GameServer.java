/*
 * Stand-in for the game's server, which is not part of this project: its billing reflection API on this machine.
 * It takes the app's "json=" POST, keeps the order it names, and answers with a result code and isGoldSale.
 * A test or a try starts it on the address that GANG2_BILLING_API_PATH names.
 */
package jp.co.soltavex.gang2.stub;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer extends StubServer {

	private final List<String> orders = new CopyOnWriteArrayList<String>();
	private volatile String resultCode = "200";
	private volatile boolean goldSale;

	/** Listens on the host and port of the URL, and answers its path. */
	public GameServer(String url) throws IOException {
		super(url);
		server.createContext(base.getPath(), exchange -> {
			String body = body(exchange);
			try {
				JSONObject request = new JSONObject(body.startsWith("json=") ? body.substring(5) : body);
				orders.add(request.getString("orderId"));
				respond(exchange, 200, new JSONObject().put("resultCode", resultCode).put("isGoldSale", goldSale ? 1 : 0).toString());
			} catch (Exception e) {
				respond(exchange, 400, "{\"resultCode\":\"400\"}");
			}
		});
	}

	@Override
	public GameServer start() {
		super.start();
		return this;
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
