/*
 * Keeps outgoing request records in an SQLite table so they can be taken back out later in
 * insertion order. getInstance builds one shared instance, and its constructor creates the static
 * RetryQueueOpenHelper that every other method uses, including the static dump, so dump needs
 * getInstance to have run first. enqueue inserts a row and then logs the whole table. dequeue
 * checks count, reads the lowest-id row through fetchOldest and deletes it through delete, all
 * inside one synchronized call on the instance.
 */
package jp.zenvanex.omotenashi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class RetryQueue {

    private static final String TABLE_NAME = "requests";
    public static final int MAX_RETRY_COUNT = 5;

    private static RetryQueue singleton;
    private static RetryQueueOpenHelper helper;

    /**
     * The helper is static and created only once, so the database is opened with the context
     * passed to the first getInstance call.
     */
    private RetryQueue(Context context) {
        if (helper == null) {
            helper = new RetryQueueOpenHelper(context);
        }
    }

    public static synchronized RetryQueue getInstance(Context context) {
        if (singleton == null) {
            singleton = new RetryQueue(context);
        }
        return singleton;
    }

    /**
     * insert returns the new row id, or -1 on failure; autoincrement ids start at 1, so ret > 0
     * means the row was stored.
     */
    public synchronized boolean enqueue(RetryData rd) {
        ContentValues val = new ContentValues();
        val.put("url", rd.url);
        val.put("event_date", rd.event_date);
        val.put("body", rd.body);
        val.put("count", rd.count);

        long ret = helper.getWritableDatabase().insert(TABLE_NAME, null, val);
        OmoteLog.d(Config.TAG, "エンキューされました。");
        dump();

        return ret > 0;
    }

    /**
     * Returns null when the table is empty. Example: with rows of id 3 and 7, the first call
     * returns id 3 and deletes it, the second returns 7, and the third finds count 0 and returns
     * null. The row is deleted before the caller sees it, so the returned object is the only copy
     * left.
     */
    public synchronized RetryData dequeue() {
        RetryData ret = null;
        Cursor c = null;

        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (!(count() > 0)) {
                return ret;
            }

            // 最古のレコードを取り出す
            ret = fetchOldest(db);

            // 対象レコードを削除
            if (ret != null) {
                long id = ret.id;
                delete(db, id);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;

    }

    /**
     * Logs every row at info level; enqueue calls it after each insert.
     */
    public static void dump() {
        Cursor c = null;

        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            c = db.query(TABLE_NAME, null, null, null, null, null, null);

            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("id"));
                String url = c.getString(c.getColumnIndex("url"));
                String event_date = c.getString(c.getColumnIndex("event_date"));
                String body = c.getString(c.getColumnIndex("body"));
                int count = c.getInt(c.getColumnIndex("count"));
                OmoteLog.i(Config.TAG, String.format("id: %d, url: %s, event_date: %s, count: %d, body: %s",
                        id, url, event_date, count, body));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public long count() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        long count;
        String sql = "select count(*) from " + TABLE_NAME ;

        try {
            c = db.rawQuery(sql, null);
            // count(*) yields exactly one row, so moving to the last row positions the cursor on
            // it.
            c.moveToLast();
            count = c.getLong(0);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    private RetryData fetchOldest(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // Ordering by id ascending with a limit of 1 gives the oldest inserted row, because
            // autoincrement ids only grow.
            c = db.query(TABLE_NAME, null, null, null, null, null, "id asc", "1");
            if (!c.moveToFirst()) {
                return null;
            }
            long id = c.getLong(c.getColumnIndex("id"));
            String endpoint = c.getString(c.getColumnIndex("url"));
            String event_date = c.getString(c.getColumnIndex("event_date"));
            String body = c.getString(c.getColumnIndex("body"));
            int count = c.getInt(c.getColumnIndex("count"));

            RetryData rd = new RetryData(id, endpoint, event_date, body, count);
            return rd;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private boolean delete(SQLiteDatabase db, long id) {
        int deleted =
                db.delete(TABLE_NAME, "id = ?", new String[] {String.valueOf(id)});
        return deleted > 0;
    }
}
