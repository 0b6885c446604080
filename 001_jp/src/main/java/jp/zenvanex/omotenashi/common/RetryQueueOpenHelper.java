/*
 * Creates and opens the retry database file holding the single requests table. RetryQueue reads
 * and writes this table by the column names id, url, event_date, body and count. onCreate runs
 * only when the file does not exist yet. onUpgrade does nothing, so raising DB_VERSION changes no
 * schema by itself.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RetryQueueOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public RetryQueueOpenHelper(Context context) {
        super(context, "omotenashi_retry_queue.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String ddl = "create table requests ( "
                + "id integer not null primary key autoincrement, "
                + "url text not null, "
                + "event_date text, "
                + "body text, "
                + "count integer not null default 0"
                + ");";

        db.execSQL(ddl);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // まだバージョン1しか無い

    }


}
