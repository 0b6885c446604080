/*
 * Stand-in for the Omotenashi measurement server, which cannot be had here, on this machine at the address that the
 * app's OMOTENASHI_SDK_SERVER_URL meta-data names. It keeps each request it receives (path, query, form, headers),
 * issues install IDs for conversions, hands out its smart ads and serves their images, and answers a measured ad
 * with the redirect to its landing page. A test's own call may slow the answers of one endpoint down, to make its
 * requests time out.
 */
package jp.co.soltavex.gang2.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmotenashiServer extends StubServer {

	/** One request as the server received it. */
	public static class Request {
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> form;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		Request(HttpExchange exchange, String body) {
			path = exchange.getRequestURI().getPath();
			query = pairs(exchange.getRequestURI().getRawQuery());
			form = pairs(body);
			exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
		}
	}

	private static final int[] ADS = { 1, 2 };
	// each ad's art: a solid block in a colour of its own, 640x100 (a banner 100 high at the SDK's 320 DPI base)
	private static final int[] AD_COLORS = { 0x1565C0, 0xEF6C00 };

	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	public OmotenashiServer(String url) throws IOException {
		super(url);
		for (int i = 0; i < ADS.length; i++) {
			images.put("/images/" + ADS[i] + ".png", image(new Color(AD_COLORS[i])));
		}
		server.createContext("/", exchange -> {
			Request request = new Request(exchange, body(exchange));
			byte[] image = images.get(request.path);
			if (image != null) {
				respond(exchange, 200, "image/png", image);
				return;
			}
			requests.add(request);
			try {
				Thread.sleep(delays.getOrDefault(request.path, 0L));
				respond(exchange, 200, answer(request).toString());
			} catch (Exception e) {
				respond(exchange, 500, "{}");
			}
		});
	}

	private JSONObject answer(Request request) throws Exception {
		switch (request.path) {
		case "/Conversion":
			return new JSONObject().put("INSTALL_ID", UUID.randomUUID().toString());
		case "/AdLink":
			JSONArray ads = new JSONArray();
			for (int id : ADS) {
				ads.put(new JSONObject().put("AD_ID", id).put("URL", base + "/images/" + id + ".png"));
			}
			return new JSONObject().put("ADS", ads);
		case "/MeasurementAd":
			return new JSONObject().put("redirect", base + "/landing/" + request.form.get("AD_ID"));
		default:
			return new JSONObject().put("STATUS", "OK");
		}
	}

	private static byte[] image(Color color) throws IOException {
		BufferedImage image = new BufferedImage(640, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	@Override
	public OmotenashiServer start() {
		super.start();
		return this;
	}

	/** The requests received so far, images aside, in order. */
	public List<Request> requests() {
		return requests;
	}

	/** Answers the requests to this path (such as "/MeasurementAd") this much later from now on. */
	public void setDelay(String path, long millis) {
		delays.put(path, millis);
	}
}
