/*
 * Keeps the user record in the info table, with info_1 read as the uuid and info_2 as a key. Each
 * call opens its own DBHelper, false for reads and true for writes, and releases it in finally;
 * errors are logged, and the read methods then return null.
 */
package jp.co.soltavex.gang2.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import jp.co.soltavex.gang2.android.UuidDto;
import jp.co.soltavex.gang2.android.helper.DBHelper;

public class UserDao {

	private static final String TAG = UserDao.class.getSimpleName();
	public static final String TABLE_NAME = "info";
	public static String[] COLUMNS = { "info_1", "info_2" };

	/**
	 * Only the first row of the result is read, so if the table holds more than one row, which
	 * uuid comes back depends on the query's unspecified row order.
	 */
	public String getUuid(Context ctx) {
		
		Cursor mCursor = null;
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx, false);
			mCursor = helper.db.query(TABLE_NAME, COLUMNS, null , null, null, null, null );
			
			if(mCursor != null && mCursor.getCount() > 0){
				mCursor.moveToFirst();
				return mCursor.getString(0);
			}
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
		return null;
	}
	
	public UuidDto getUserInfo(Context ctx) {
		
		Cursor mCursor = null;
		DBHelper helper = null;
		// Stays null when the table is empty, so callers get null both when no user exists and
		// when the query fails.
		UuidDto dto = null;
		try {
			helper = new DBHelper(ctx, false);
			mCursor = helper.db.query(TABLE_NAME, COLUMNS, null , null, null, null, null );
			
			if(mCursor != null && mCursor.getCount() > 0){
				mCursor.moveToFirst();
				
				dto = new UuidDto();
				dto.uuId = mCursor.getString(0);
				dto.key = mCursor.getString(1);
			}
			
			return dto;
			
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
		return dto;
	}
	
	public void insertUuid( Context ctx, ContentValues values){
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx, true);
			
			// Inserts the values as given, with no check for an existing row; to replace the
			// record, call deleteUser first.
			helper.db.insert( TABLE_NAME, null , values);
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(helper != null)
				helper.cleanup();
		}
	}
	
	public void deleteUser(Context ctx){
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx, true);
			// A null where clause removes every row in info.
			helper.db.delete(TABLE_NAME, null, null);
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(helper != null)
				helper.cleanup();
		}
	}

}
