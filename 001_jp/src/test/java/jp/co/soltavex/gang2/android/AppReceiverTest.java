package jp.co.soltavex.gang2.android;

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
import jp.co.soltavex.gang2.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(GameTestRunner.class)
public class AppReceiverTest {

	private static final String API = System.getenv("GANG2_BILLING_API_PATH");

	private final Application app = RuntimeEnvironment.getApplication();
	private final OrderDao orders = new OrderDao();
	private GameServer server;
	private PrintStream out;
	private ByteArrayOutputStream printed;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(API).start();
		chaos.DevPayLoad_List.clear();
		out = System.out;
		printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
		server.stop();
	}

	private static String signedData(long nonce, String orderId, String purchaseState, String payload) throws Exception {
		JSONObject order = new JSONObject().put("orderId", orderId).put("purchaseState", purchaseState)
				.put("productId", "gold_100").put("packageName", "jp.co.soltavex.gang2.android")
				.put("developerPayload", payload);
		return new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
	}

	private void insertOrder(String orderId) {
		OrderDto dto = new OrderDto();
		dto.orderId = orderId;
		dto.productId = "gold_100";
		orders.insertOrder(app, dto);
	}

	@Test
	public void paymentReflectedAndOrderCompleted() throws Exception {
		insertOrder("GPA.1");
		chaos.DevPayLoad_List.add(42);
		server.setGoldSale(true);

		new AppReceiver().requestWebApi(app, "sig+1", signedData(1, "GPA.1", "0", "42"));

		assertEquals(Arrays.asList("GPA.1"), server.orders());
		assertTrue(printed.toString().contains("chaos.paymentCompletion(gold_100, true)"));
		assertNull(orders.getUncompletedOrder(app));
		assertTrue(chaos.DevPayLoad_List.isEmpty());
		assertFalse(AppReceiver.CALL_RETRY_FLG);
	}

	@Test
	public void failedAnswerRetriedEverySecondUntilReflected() throws Exception {
		insertOrder("GPA.2");
		chaos.DevPayLoad_List.add(7);
		server.setResultCode("500");

		new AppReceiver().requestWebApi(app, "sig", signedData(2, "GPA.2", "0", "7"));
		assertTrue(AppReceiver.CALL_RETRY_FLG);
		assertEquals(1, server.orders().size());
		assertEquals(1, orders.getUncompletedOrder(app).size());

		server.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppReceiver.CALL_RETRY_FLG);

		server = new GameServer(API).start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, server.orders().size());
		assertNull(orders.getUncompletedOrder(app));
		assertTrue(chaos.DevPayLoad_List.isEmpty());
		assertEquals("jp.co.soltavex.gangroad.android.LOAD_PAGE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertFalse(AppReceiver.CALL_RETRY_FLG);
		assertEquals("Purchase Complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownPayloadOrCancelledPurchaseChangesNothing() throws Exception {
		insertOrder("GPA.3");
		chaos.DevPayLoad_List.add(5);

		new AppReceiver().requestWebApi(app, "sig", signedData(3, "GPA.3", "0", "6"));
		new AppReceiver().requestWebApi(app, "sig", signedData(3, "GPA.3", "1", "5"));

		assertEquals(1, server.orders().size());
		assertFalse(printed.toString().contains("paymentCompletion"));
		assertEquals(1, orders.getUncompletedOrder(app).size());
		assertEquals(Arrays.asList(5), chaos.DevPayLoad_List);
		assertEquals("課金処理が取り消されました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void broadcastsReachAppServiceAndStopAtTheNonceCheck() throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		chaos.DevPayLoad_List.add(9);
		Intent forged = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		forged.putExtra("inapp_signed_data", signedData(12345, "GPA.4", "0", "9"));
		forged.putExtra("inapp_signature", "sig");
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
		assertTrue(Security.isNonceKnown(answer.getLong("nonce")));
		assertEquals(0, answer.getJSONArray("orders").length());
		assertTrue(server.orders().isEmpty());
	}

	@Test
	public void responseCodesAndResultJson() {
		assertEquals(Consts.ResponseCode.RESULT_OK, Consts.ResponseCode.valueOf(0));
		assertEquals(Consts.ResponseCode.RESULT_USER_CANCELED, Consts.ResponseCode.valueOf(1));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(99));
		assertEquals("200", Util.getResultJson("{\"resultCode\":\"200\",\"isGoldSale\":0}"));
		assertNull(Util.getResultJson("<html>error</html>"));
		assertNull(Util.getResultJson(null));
	}
}
