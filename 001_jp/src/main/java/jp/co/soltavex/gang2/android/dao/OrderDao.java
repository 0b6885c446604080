/*
 * Reads and writes rows of the orders table, where completion_flg is 0 for an open order and 1
 * once it is completed. Each method opens its own DBHelper (false for the reads, true for the
 * writes), works through helper.db and calls cleanup in finally, so no cursor or helper is kept
 * between calls. Reads copy each cursor row into an OrderDto by column position. Writes run one
 * statement inside a transaction, and errors are logged and swallowed rather than thrown.
 */
package jp.co.soltavex.gang2.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import jp.co.soltavex.gang2.android.OrderDto;
import jp.co.soltavex.gang2.android.helper.DBHelper;
import jp.co.soltavex.gang2.util.Logger;

public class OrderDao {

	private static final String TAG = OrderDao.class.getSimpleName();
	public static final String TABLE_NAME = "orders";
	/**
	 * The order here fixes the cursor indexes 0 to 3 used in both read loops, and COLUMNS[3] is
	 * used as the flag column name in the filter, so reordering this array changes both.
	 */
	public static String[] COLUMNS = { "_id", "order_id", "product_id", "completion_flg" };

	/**
	 * Returns orders whose completion_flg is 0, or null (not an empty list) when none match or the
	 * query throws, so callers must check for null.
	 */
	public ArrayList<OrderDto> getUncompletedOrder(Context ctx) {
		
		Cursor mCursor = null;
		DBHelper helper = null;
		ArrayList<OrderDto> dataList = null;
		try {
			helper = new DBHelper(ctx, false);
			String selection = COLUMNS[3] + " = ? ";
			String[] selectionArgs = { "0" };
			
			mCursor = helper.db.query(TABLE_NAME, COLUMNS, selection , selectionArgs, null, null, null );
			
			if(mCursor != null && mCursor.getCount() > 0){
				
				dataList = new ArrayList<OrderDto>();
				
				mCursor.moveToFirst();
				for( int i = 0; i < mCursor.getCount(); i++){
					
					OrderDto item = new OrderDto();
					item.id = mCursor.getInt(0);
					item.orderId = mCursor.getString(1);
					item.productId = mCursor.getString(2);
					item.completionFlg = mCursor.getInt(3);
					
					dataList.add(item);
					
                    // The loop is bounded by getCount and also stops as soon as moveToNext reports
                    // no further row, so it never reads past the last row.
                    if (!mCursor.moveToNext()) {
                        break;
                    }
				}
			}
			
			return dataList;
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
			if (helper != null) {
				helper.cleanup();
			}
		}
		return dataList;
	}

	/**
	 * Uses the same row mapping as getUncompletedOrder but with no filter, and logs each row; it
	 * also returns null for an empty table or on error.
	 */
	public ArrayList<OrderDto> getOrderAll(Context ctx) {
		
		Logger.d("---------- getOrderAll -------", "getOrderAll");
		
		Cursor mCursor = null;
		DBHelper helper = null;
		ArrayList<OrderDto> dataList = null;
		try {
			helper = new DBHelper(ctx, false);
			mCursor = helper.db.query(TABLE_NAME, COLUMNS, null , null, null, null, null );
			
			if(mCursor != null && mCursor.getCount() > 0){
				
				dataList = new ArrayList<OrderDto>();
				
				mCursor.moveToFirst();
				for( int i = 0; i < mCursor.getCount(); i++){
					
					OrderDto item = new OrderDto();
					item.id = mCursor.getInt(0);
					item.orderId = mCursor.getString(1);
					item.productId = mCursor.getString(2);
					item.completionFlg = mCursor.getInt(3);
					
					dataList.add(item);
					
					mCursor.moveToNext();
                                        
					Logger.d("------------- all data !!! ---------",
							"id:" + item.id 
						+ ",orderId:" + item.orderId 
						+ ", productId:" + item.productId 
						+ ", completionFlg:" + item.completionFlg);
				}
			}
			
			return dataList;
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
			if (helper != null) {
				helper.cleanup();
			}
		}
		return dataList;
	}
	
	public void insertOrder( Context context, OrderDto orderDto){
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(context, true);
			
			helper.db.beginTransaction();
			
			// New orders always start with completion_flg 0, so they appear in getUncompletedOrder
			// until an updateOrderComplete overload runs; _id is not bound and is left to the
			// table.
			SQLiteStatement st = helper.db.compileStatement("insert into orders(order_id, product_id, completion_flg) values (?, ?, ?)");
			st.bindString(1, orderDto.orderId);
			st.bindString(2, orderDto.productId);
			st.bindLong(3, 0);
			st.executeInsert();
			
			helper.db.setTransactionSuccessful();
		} 
		catch (Exception e){
			
			if(e != null)
				Log.e(this.getClass().getName(), e.getMessage());
		} 
		finally {
			if(helper != null){
				// endTransaction commits only if setTransactionSuccessful was reached, so an
				// exception inside the try leaves the table unchanged.
				helper.db.endTransaction();
				helper.cleanup();
			}
		}
	}
	
	/**
	 * Marks a single row by its _id; an id that matches no row changes nothing and is not reported
	 * to the caller.
	 */
	public void updateOrderComplete(Context context, int _id){
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(context, true);
			
			helper.db.beginTransaction();
			
			SQLiteStatement st = helper.db.compileStatement("update orders set completion_flg = ? where _id = ?");
			st.bindLong(1, 1);
			st.bindLong(2, _id);
			st.execute();
			
			helper.db.setTransactionSuccessful();
		} 
		catch (Exception e){
			
			if(e != null){
				Log.e(this.getClass().getName(), e.getMessage());
				e.printStackTrace();
			}
		} 
		finally {
			if(helper != null){
				helper.db.endTransaction();
				helper.cleanup();
			}
		}
	}
	
	/**
	 * Matches on order_id, so every row that shares this order_id is set to flag 1.
	 */
	public void updateOrderComplete(Context context, String orderId){
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(context, true);
			
			helper.db.beginTransaction();
			
			SQLiteStatement st = helper.db.compileStatement("update orders set completion_flg = ? where order_id = ?");
			st.bindLong(1, 1);
			st.bindString(2, orderId);
			st.execute();
			
			helper.db.setTransactionSuccessful();
		} 
		catch (Exception e){
			
			if(e != null){
				Log.e(this.getClass().getName(), e.getMessage());
				e.printStackTrace();
			}
		} 
		finally {
			if(helper != null){
				helper.db.endTransaction();
				helper.cleanup();
			}
		}
	}
	
}
