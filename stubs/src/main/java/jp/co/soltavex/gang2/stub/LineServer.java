/*
 * Stand-in for the LINE Free Coins conversion server, which cannot be had here, on this machine at the address that
 * the app's Line.RequestUrl meta-data names. It keeps each conversion form it receives and answers with the
 * "response" JSON: status 1 (done) for a LINE referrer digest, 0 (retry) otherwise. A test's own call may make it
 * answer 0 to the next requests, as a busy server does.
 */
package jp.co.soltavex.gang2.stub;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LineServer extends StubServer {

	private final List<Map<String, String>> conversions = new CopyOnWriteArrayList<Map<String, String>>();
	private final AtomicInteger busy = new AtomicInteger();

	public LineServer(String url) throws IOException {
		super(url);
		server.createContext(base.getPath(), exchange -> {
			Map<String, String> form = pairs(body(exchange));
			conversions.add(form);
			String digest = form.get("digest");
			boolean done = busy.getAndUpdate(n -> Math.max(0, n - 1)) == 0 && digest != null && digest.startsWith("LINE");
			try {
				JSONObject response = new JSONObject().put("status", done ? 1 : 0).put("action", form.get("action"))
						.put("result", done ? "ok" : "retry");
				respond(exchange, 200, new JSONObject().put("response", response).toString());
			} catch (Exception e) {
				respond(exchange, 500, "{}");
			}
		});
	}

	@Override
	public LineServer start() {
		super.start();
		return this;
	}

	/** The forms received so far, in order. */
	public List<Map<String, String>> conversions() {
		return conversions;
	}

	/** Answers the next count requests with status 0. */
	public void setBusy(int count) {
		busy.set(count);
	}
}
