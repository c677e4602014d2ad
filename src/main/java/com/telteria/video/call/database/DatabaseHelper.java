/*
 * Stores report records in a local SQLite table so they can be looked up, have their retry count
 * changed, and be removed. One shared instance opens a writable database in its constructor and
 * keeps it in a static field that every read and write uses. getInstance() must therefore run
 * before any other method touches the database. Rows are selected by the pair of cid and type,
 * which the table does not make unique, and each new row starts with a retry count of 1.
 */
package com.telteria.video.call.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteria.video.base.core.VideoContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;
    private static SQLiteDatabase database;

    private static final String DATABASE_NAME = "telteriaStats.db";

    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "telteriaStats";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_CID = "cid";

    private static final String COLUMN_DATA = "data";

    private static final String COLUMN_TYPE = "type";

    private static final String COLUMN_TIME = "time";

    private static final String COLUMN_RETRY_COUNT = "retry_count";

    /**
     * Opens the database in the Android context held by VideoContext. If the first
     * getWritableDatabase call throws, it is tried once more, and an exception from that second
     * try propagates.
     */
    private DatabaseHelper() {
        super(VideoContext.getInstance().getAndroidContext(), DATABASE_NAME, null, DATABASE_VERSION);
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            database = getWritableDatabase();
        }
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID +
                " integer primary key autoincrement, " + COLUMN_CID
                + " integer," + COLUMN_DATA + " text," + COLUMN_TYPE + " text," + COLUMN_TIME + " integer,"
                + COLUMN_RETRY_COUNT + " integer)");
    }

    /**
     * Appends a new row on each call, even when a row with the same cid and type already exists.
     * The row is stamped with the current wall-clock time in milliseconds and a retry count of 1.
     */
    public void saveReportData(String cid, JSONObject jsonObject, String type) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CID, cid);
        values.put(COLUMN_DATA, jsonObject.toString());
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_TIME, System.currentTimeMillis());
        values.put(COLUMN_RETRY_COUNT, 1);
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row that matches both cid and type, so duplicates saved by saveReportData are
     * deleted together.
     */
    public void deleteReportData(String cid, String type) {
        database.delete(TABLE_NAME, COLUMN_CID + " = ? and " + COLUMN_TYPE + " = ?", new String[]{cid, type});
    }

    /**
     * Overwrites retry_count on every row matching cid and type. Setting it to 4 or more drops
     * those rows from getFailedJsonObject.
     */
    public void updateReportRetryTime(String cid, String type, int retryTime) {
        String selection = COLUMN_CID + " =? and " + COLUMN_TYPE + " =?";
        String[] selectArgs = new String[]{cid, type};
        ContentValues cValue = new ContentValues();
        cValue.put(COLUMN_RETRY_COUNT, retryTime);
        database.update(TABLE_NAME, cValue, selection, selectArgs);
    }

    /**
     * Returns null when no row matches. When several rows match, the loop keeps overwriting
     * reportInfo, so the last row the cursor visits is returned.
     */
    public DatabaseReportInfo getSaveReportData(String cid, String type) {
        DatabaseReportInfo reportInfo = null;
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_CID + "=?" + " and " + COLUMN_TYPE + " =?", new String[]{cid, type}, null, null, null, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                reportInfo = new DatabaseReportInfo();
                reportInfo.cid = cursor.getString(cursor.getColumnIndex(COLUMN_CID));
                reportInfo.jsonObject = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                reportInfo.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                reportInfo.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                reportInfo.retryTime = cursor.getInt(cursor.getColumnIndex(COLUMN_RETRY_COUNT));
            }
        }
        cursor.close();
        return reportInfo;
    }

    public List<DatabaseReportInfo> getFailedJsonObject() {
        DatabaseReportInfo reportInfo = null;
        List<DatabaseReportInfo> infos = new ArrayList<>();
        // Selects rows whose retry count is at most 3: a row saved with 1 qualifies until
        // updateReportRetryTime raises it to 4. Returns an empty list, never null, when no rows
        // qualify.
        Cursor cursor = database.query(TABLE_NAME, null, " " + COLUMN_RETRY_COUNT + " <=3", null, null, null, null, null);
        while (cursor.moveToNext()) {
            reportInfo = new DatabaseReportInfo();
            reportInfo.cid = cursor.getString(cursor.getColumnIndex(COLUMN_CID));
            reportInfo.jsonObject = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
            reportInfo.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            reportInfo.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
            reportInfo.retryTime = cursor.getInt(cursor.getColumnIndex(COLUMN_RETRY_COUNT));
            infos.add(reportInfo);
        }
        cursor.close();
        return infos;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
