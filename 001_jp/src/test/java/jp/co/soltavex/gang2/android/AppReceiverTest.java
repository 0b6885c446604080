/*
 * Drives the purchase flow between chaos, AppService and AppReceiver against a GameServer started
 * at the GANG2_BILLING_API_PATH environment value. The tests check what reaches the server, the
 * order rows in OrderDao, the static DevPayLoad_List and CALL_RETRY_FLG, toasts, broadcasts and
 * lines printed to standard output. setUp starts the server, clears the payload list, starts the
 * activity and captures System.out. tearDown restores System.out before stopping the server and
 * destroying the activity. The tests run the main looper by hand, and await keeps running it until
 * the stored order is completed.
 */
package jp.co.soltavex.gang2.android;

import static jp.co.soltavex.gang2.android.GameTestRunner.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import jp.co.soltavex.gang2.android.dao.OrderDao;
import jp.co.soltavex.gang2.stub.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(GameTestRunner.class)
public class AppReceiverTest {

	private static final String API = System.getenv("GANG2_BILLING_API_PATH");

	private final Application app = RuntimeEnvironment.getApplication();
	private final OrderDao orders = new OrderDao();
	private ActivityController<chaos> game;
	private GameServer server;
	private PrintStream out;
	private ByteArrayOutputStream printed;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(API).start();
		// DevPayLoad_List is static, so it is emptied before each test to keep earlier payloads
		// out of its assertions.
		chaos.DevPayLoad_List.clear();
		game = Robolectric.buildActivity(chaos.class).setup();
		out = System.out;
		printed = new ByteArrayOutputStream();
		// Output is captured so the tests can look for the paymentCompletion line that gets
		// printed.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
		server.stop();
		game.destroy();
	}

	/**
	 * Builds the signed JSON with a single gold_100 order. The nonce, order id, purchase state and
	 * payload are the values each test varies.
	 */
	private static String signedData(long nonce, String orderId, String purchaseState, String payload) throws Exception {
		JSONObject order = new JSONObject().put("orderId", orderId).put("purchaseState", purchaseState)
				.put("productId", "gold_100").put("packageName", "jp.co.soltavex.gang2.android")
				.put("developerPayload", payload);
		return new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
	}

	// the game asks for a purchase: chaos makes the payload and starts AppService with it
	private Intent requestPurchase() {
		chaos.requestPurchase("gold_100");
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.example.dungeons.REQUEST_PURCHASE", request.getAction());
		assertEquals("gold_100", request.getStringExtra("product_id"));
		return request;
	}

	private static String payload(Intent request) {
		// Turns the int extra into text exactly as AppService does before sending it as
		// DEVELOPER_PAYLOAD.
		return Integer.toString(request.getIntExtra("developer_payload", 0));
	}

	@Test
	public void purchaseStartedThroughChaosIsReflectedAndOrderCompleted() throws Exception {
		server.setGoldSale(true);
		Intent request = requestPurchase();
		Robolectric.buildService(AppService.class, request).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// the stand-in's checkout is never paid
		Intent code = shadowOf(app).getNextStartedService();
		assertEquals("com.android.vending.billing.RESPONSE_CODE", code.getAction());
		// The response-code intent carries the id that AppService stored from the purchase
		// response.
		assertEquals(AppService.PURCHASE_REQUEST_ID, code.getLongExtra("request_id", -1));
		assertEquals(Consts.ResponseCode.RESULT_USER_CANCELED.ordinal(), code.getIntExtra("response_code", -1));
		assertTrue(server.orders().isEmpty());

		// the market's report of the purchase, carrying the program's payload and a nonce the app issued
		Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName());
		changed.putExtra("inapp_signed_data", signedData(Security.generateNonce(), "GPA.1", "0", payload(request)));
		changed.putExtra("inapp_signature", "sig+1");
		app.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();

		// the reflection API is called off the main thread, which the receiver leaves free
		await(() -> orders.getOrderAll(app) != null && orders.getOrderAll(app).get(0).completionFlg == 1);
		assertEquals(Arrays.asList("GPA.1"), server.orders());
		assertTrue(printed.toString().contains("chaos.paymentCompletion(gold_100, true) [AppReceiver]"));
		assertNull(orders.getUncompletedOrder(app));
		assertTrue(chaos.DevPayLoad_List.isEmpty());
		// After a successful reflection the order is completed, the payload is removed and no
		// retry is left pending.
		assertFalse(AppReceiver.CALL_RETRY_FLG);
	}

	@Test
	public void failedAnswerRetriedEverySecondUntilReflected() throws Exception {
		String payload = payload(requestPurchase());
		server.setResultCode("500");

		new AppReceiver().requestWebApi(app, "sig", signedData(2, "GPA.2", "0", payload));
		// The failed call records the order on the server, leaves it uncompleted locally and
		// schedules a retry.
		assertTrue(AppReceiver.CALL_RETRY_FLG);
		assertEquals(1, server.orders().size());
		assertEquals(1, orders.getUncompletedOrder(app).size());

		server.stop();
		// With the server stopped, the retry one second later fails too and keeps the flag set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppReceiver.CALL_RETRY_FLG);

		server = new GameServer(API).start();
		// The next retry a second later reaches the restarted server, completes the order and ends
		// the retries; the new server records one order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, server.orders().size());
		assertNull(orders.getUncompletedOrder(app));
		assertTrue(printed.toString().contains("chaos.paymentCompletion(gold_100, false)"));
		assertTrue(chaos.DevPayLoad_List.isEmpty());
		// On success the receiver broadcasts LOAD_PAGE and shows the completion toast.
		assertEquals("jp.co.soltavex.gangroad.android.LOAD_PAGE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertFalse(AppReceiver.CALL_RETRY_FLG);
		assertEquals("Purchase Complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownPayloadOrCancelledPurchaseChangesNothing() throws Exception {
		String payload = payload(requestPurchase());

		// A payload the app never issued is sent first, then a known payload with purchase state
		// 1.
		new AppReceiver().requestWebApi(app, "sig", signedData(3, "GPA.3", "0", "-1"));
		new AppReceiver().requestWebApi(app, "sig", signedData(3, "GPA.3", "1", payload));

		// Only one order reaches the server and nothing is completed. The issued payload stays in
		// the list, and the cancellation toast is the last one shown.
		assertEquals(1, server.orders().size());
		assertFalse(printed.toString().contains("paymentCompletion"));
		assertEquals(1, orders.getUncompletedOrder(app).size());
		assertEquals(Arrays.asList(Integer.valueOf(payload)), chaos.DevPayLoad_List);
		assertEquals("課金処理が取り消されました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void broadcastsReachAppServiceAndStopAtTheNonceCheck() throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		Intent forged = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		forged.putExtra("inapp_signed_data", signedData(12345, "GPA.4", "0", "9"));
		forged.putExtra("inapp_signature", "sig");
		// A broadcast with a nonce the app never issued sends nothing to the server; the receiver
		// only starts AppService.
		new AppReceiver().onReceive(app, forged);
		assertTrue(server.orders().isEmpty());
		assertEquals(AppService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
		notify.putExtra("notification_id", "n-1");
		new AppReceiver().onReceive(app, notify);
		Intent info = shadowApp.getNextStartedService();
		assertEquals("com.example.dungeons.GET_PURCHASE_INFORMATION", info.getAction());
		Robolectric.buildService(AppService.class, info).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// the market answers unpaid: the nonce the app issued, and no orders
		Intent code = shadowApp.getNextStartedService();
		assertEquals("com.android.vending.billing.RESPONSE_CODE", code.getAction());
		Intent changed = shadowApp.getNextStartedService();
		JSONObject answer = new JSONObject(changed.getStringExtra("inapp_signed_data"));
		// The answer's nonce is one Security knows, and its empty order list means nothing is
		// reflected.
		assertTrue(Security.isNonceKnown(answer.getLong("nonce")));
		assertEquals(0, answer.getJSONArray("orders").length());
		assertTrue(server.orders().isEmpty());
	}
}
