/*
 * Opens the game's SQLite database, whose orders and info tables are made by onCreate. The
 * readable or writable handle opened by the constructor stays in the public db field until
 * cleanup.
 */
package jp.co.soltavex.gang2.android.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ゲームのデータベース（注文情報・ユーザー情報）を開くヘルパーです。
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "gang2.db";
	private static final int DB_VERSION = 1;

	public SQLiteDatabase db;

	public DBHelper(Context context, boolean writable) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here runs onCreate on a fresh database, so each instance holds an open handle
		// and has to be ended with cleanup.
		db = writable ? getWritableDatabase() : getReadableDatabase();
	}

	// 初回はゲーム（メインスレッド）と課金反映のスレッドが同時に作成することがあるため、既にあれば作らない
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists orders (_id integer primary key autoincrement, order_id text, product_id text, completion_flg integer)");
		db.execSQL("create table if not exists info (info_1 text, info_2 text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void cleanup() {
		db.close();
		close();
	}
}
