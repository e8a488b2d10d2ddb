/*
 * SQLite store of download records looked up by dlid, in a database file named after the
 * application package. One table holds the video id, url, title, thumbnail, file name and folder,
 * size, a state string and a message. add inserts a row, the update methods change size, state or
 * msg by dlid, and the readers return rows as maps from column name to string. downloadList
 * returns only rows in state DOWNLOAD_FINISH, newest first, which is what AdapterDownload
 * displays.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes existing databases run
     * onUpgrade.
     */
    private static final int VERSION = 1;

    public DownloadDB(Context context) {
        // For example, package "com.example.app" gives the file "com.example.app_download.db".
        super(context, context.getApplicationContext().getPackageName() + "_download.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id gives the insertion order that downloadList sorts by. dlid has no
        // UNIQUE constraint, so single-row lookups return whichever matching row SQLite yields
        // first.
        String createTableSQL =
                "CREATE TABLE download("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "dlid TEXT,"
                        + "video_id TEXT,"
                        + "url TEXT,"
                        + "title TEXT,"
                        + "thumbnailUri TEXT,"
                        + "filename TEXT,"
                        + "savePath TEXT,"
                        + "size INTEGER,"
                        + "state TEXT,"
                        + "msg TEXT)";
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String dropTableSQL = "DROP TABLE IF EXISTS download";
        db.execSQL(dropTableSQL);
    }

    /**
     * Leaves state and msg NULL, so a new row stays out of downloadList until updateState sets
     * DOWNLOAD_FINISH. Returns true unless a SQLException is thrown.
     */
    public boolean add(final String dlid, final String video_id, final String url, final String title, final String thumbnailUri, final String filename, final String savePath, final Long size) {
        boolean result = true;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("dlid", dlid);
            values.put("video_id", video_id);
            values.put("url", url);
            values.put("title", title);
            values.put("thumbnailUri", thumbnailUri);
            values.put("filename", filename);
            values.put("savePath", savePath);
            values.put("size", size);
            db.insert("download", null, values);
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when at least one row carries this dlid.
     */
    public boolean exists(String dlid) {
        String query = "SELECT id FROM download WHERE dlid = ? LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        try {
            // String.valueOf turns a null dlid into the text "null", which matches only a row
            // storing that text and never an SQL NULL.
            c = db.rawQuery(query, new String[]{String.valueOf(dlid)});
            if (c != null && c.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns an empty map when nothing matches, so callers' get calls then yield null. Unlike
     * downloadList, the map has no dlid key, and size comes back as decimal text.
     */
    public HashMap<String, String> data(String dlid) {
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, String> hashMap = new HashMap<>();

        Cursor cursor = null;
        try {
            String query = "SELECT * FROM download WHERE "
                    + "dlid= ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(dlid)});
            if (cursor != null && cursor.moveToFirst()) {
                String video_id = cursor.getString(cursor.getColumnIndex("video_id"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String savePath = cursor.getString(cursor.getColumnIndex("savePath"));
                String size = cursor.getString(cursor.getColumnIndex("size"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String msg = cursor.getString(cursor.getColumnIndex("msg"));

                hashMap.put("video_id", video_id);
                hashMap.put("url", url);
                hashMap.put("title", title);
                hashMap.put("thumbnailUri", thumbnailUri);
                hashMap.put("filename", filename);
                hashMap.put("savePath", savePath);
                hashMap.put("size", size);
                hashMap.put("state", state);
                hashMap.put("msg", msg);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hashMap;
    }

    /**
     * Changes every row with this dlid; an unknown dlid changes nothing and raises no error.
     */
    public void updateSize(String dlid, long size) {
        SQLiteDatabase db = this.getWritableDatabase();

        String updateSQL = "UPDATE download SET size = ?" +
                " WHERE dlid = ?";

        db.execSQL(updateSQL, new Object[]{size, String.valueOf(dlid)});
    }

    /**
     * A null state or msg is stored as the text "null" through String.valueOf, not as SQL NULL.
     */
    public void updateState(String dlid, String state, String msg) {
        SQLiteDatabase db = this.getWritableDatabase();

        String updateSQL = "UPDATE download SET state = ?" +
                ", msg = ?" +
                " WHERE dlid = ?";

        db.execSQL(updateSQL, new Object[]{String.valueOf(state), String.valueOf(msg), String.valueOf(dlid)});
    }

    /**
     * Checks existence first, so an unknown dlid never opens the writable database.
     */
    public void delete(String dlid) {
        if(exists(dlid)) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM download WHERE dlid = ?", new Object[]{String.valueOf(dlid)});
        }
    }

    /**
     * Sets state only; msg keeps whatever value it had.
     */
    public void updateState(String dlid, String state) {
        SQLiteDatabase db = this.getWritableDatabase();

        String updateSQL = "UPDATE download SET state = ?" +
                " WHERE dlid = ?";

        db.execSQL(updateSQL, new Object[]{String.valueOf(state), String.valueOf(dlid)});
    }

    /**
     * Rows with a NULL state or any state other than DOWNLOAD_FINISH are left out. No match gives
     * an empty list, never null.
     */
    public ArrayList<HashMap<String, String>> downloadList() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> mapArrayList = new ArrayList<>();

        Cursor cursor = null;
        try {
            String query = "SELECT * FROM download WHERE "
                    + "state = 'DOWNLOAD_FINISH' ORDER BY id DESC";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();

                    String dlid = cursor.getString(cursor.getColumnIndex("dlid"));
                    String video_id = cursor.getString(cursor.getColumnIndex("video_id"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String savePath = cursor.getString(cursor.getColumnIndex("savePath"));
                    String size = cursor.getString(cursor.getColumnIndex("size"));
                    String state = cursor.getString(cursor.getColumnIndex("state"));
                    String msg = cursor.getString(cursor.getColumnIndex("msg"));

                    map.put("dlid", dlid);
                    map.put("video_id", video_id);
                    map.put("url", url);
                    map.put("title", title);
                    map.put("thumbnailUri", thumbnailUri);
                    map.put("filename", filename);
                    map.put("savePath", savePath);
                    map.put("size", size);
                    map.put("state", state);
                    map.put("msg", msg);

                    mapArrayList.add(map);

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mapArrayList;
    }

    /**
     * Returns null both when no row matches and when the row's state is NULL.
     */
    public String state(String dlid) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            String query = "SELECT state FROM download WHERE "
                    + "dlid = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(dlid)});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("state"));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse lookup from video id to the first matching dlid, or null when there is none.
     */
    public String dlid(String video_id) {
        String query = "SELECT dlid FROM download WHERE video_id = ? LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(video_id)});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("dlid"));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row whatever its state. A SQLException is logged and yields 0, and the long
     * result is narrowed to int.
     */
    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        long count = 0;
        try {
            count = DatabaseUtils.queryNumEntries(db, "download");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }
}
