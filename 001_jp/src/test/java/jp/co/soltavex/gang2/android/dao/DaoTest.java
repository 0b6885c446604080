/*
 * Runs OrderDao and UserDao against the app's database. Orders are inserted uncompleted and
 * completed by row id or by order id, and user info is inserted, read back and deleted. Both DAOs
 * return null, not an empty list or object, when nothing matches.
 */
package jp.co.soltavex.gang2.android.dao;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import jp.co.soltavex.gang2.android.GameTestRunner;
import jp.co.soltavex.gang2.android.OrderDto;
import jp.co.soltavex.gang2.android.UuidDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class DaoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static OrderDto order(String orderId, String productId) {
		OrderDto dto = new OrderDto();
		dto.orderId = orderId;
		dto.productId = productId;
		return dto;
	}

	@Test
	public void ordersStayUncompletedUntilCompletedByIdOrOrderId() {
		OrderDao dao = new OrderDao();
		assertNull(dao.getUncompletedOrder(context));
		assertNull(dao.getOrderAll(context));

		dao.insertOrder(context, order("GPA.1", "gold_100"));
		dao.insertOrder(context, order("GPA.2", "gold_500"));
		ArrayList<OrderDto> open = dao.getUncompletedOrder(context);
		assertEquals(2, open.size());
		assertEquals("GPA.1", open.get(0).orderId);
		assertEquals("gold_100", open.get(0).productId);
		// New orders start with completionFlg 0 and come back in insertion order.
		assertEquals(0, open.get(0).completionFlg);

		dao.updateOrderComplete(context, open.get(0).id);
		open = dao.getUncompletedOrder(context);
		assertEquals(1, open.size());
		assertEquals("GPA.2", open.get(0).orderId);

		// Once one order is completed by row id and the other by order id, getUncompletedOrder
		// gives null. getOrderAll still returns both, the second now with completionFlg 1.
		dao.updateOrderComplete(context, "GPA.2");
		assertNull(dao.getUncompletedOrder(context));
		ArrayList<OrderDto> all = dao.getOrderAll(context);
		assertEquals(2, all.size());
		assertEquals(1, all.get(1).completionFlg);
	}

	@Test
	public void userInfoInsertReadDelete() {
		UserDao dao = new UserDao();
		assertNull(dao.getUuid(context));
		assertNull(dao.getUserInfo(context));

		ContentValues values = new ContentValues();
		values.put("info_1", "uuid-1");
		values.put("info_2", "key-1");
		// info_1 holds the uuid and info_2 the key, as getUserInfo's uuId and key show.
		dao.insertUuid(context, values);
		assertEquals("uuid-1", dao.getUuid(context));
		UuidDto dto = dao.getUserInfo(context);
		assertEquals("uuid-1", dto.uuId);
		assertEquals("key-1", dto.key);

		dao.deleteUser(context);
		assertNull(dao.getUserInfo(context));
	}
}
