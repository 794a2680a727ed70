/*
 * Keeps tracking events in one SQLite table with an autoincrement id and a text column.
 * getInstance must run first to create the shared helper. After that, setEvent inserts a row,
 * queryEvent returns every row in id order as one JSON array, and deleteEvent removes all rows.
 * Every public method is synchronized on the class, so calls from several threads run one at a
 * time. Before getInstance, the other methods throw NullPointerException on the null helper.
 */
package sept.buriedtrack.nativecode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * SQLite store of tracking events: each event is kept as its JSON text, in the order stored.
 */
public class DBOperation {

    private static final String DB_NAME = "buriedtrack.db";
    private static final String TABLE = "event";

    private static DBHelper dbHelper;

    /**
     * 打开（或创建）数据库
     *
     * @param context
     */
    public static synchronized void getInstance(Context context) {
        if (dbHelper == null) {
            // The application context is kept, so the helper holds no activity. Later calls with
            // any context reuse the first helper.
            dbHelper = new DBHelper(context.getApplicationContext());
        }
    }

    /**
     * 保存一条事件
     *
     * @param json
     */
    public static synchronized void setEvent(String json) {
        ContentValues values = new ContentValues();
        values.put("data", json);
        dbHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * 查询全部事件
     *
     * @return JSON 数组文本，如 [{"$event_type":"app_launch",...}]
     */
    public static synchronized String queryEvent() {
        JSONArray array = new JSONArray();
        // Ordering by the autoincrement id returns events in the order they were inserted.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT data FROM " + TABLE + " ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                try {
                    // Each row is parsed back into its JSON value, so objects nest in the result
                    // instead of appearing as quoted strings. For example, {"a":1} comes back as
                    // an object.
                    array.put(new JSONTokener(data).nextValue());
                } catch (JSONException e) {
                    // 不是 JSON 的事件按原文本返回
                    array.put(data);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return array.toString();
    }

    /**
     * 清空事件
     */
    public static synchronized void deleteEvent() {
        dbHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the database file does not exist yet, so the table is
            // created once.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
