/*
 * Holds the column names and schema of a "quotes" SQLite table, along with helpers that create it,
 * rebuild it on upgrade and fill it from another database file. createTable and upgradeTable work
 * on a database passed in by the caller. loadOldData reads every row from ORIGINAL_DATA_PATH in
 * sequence order and inserts it into the given database.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.htc.dnatransfer.legacy.utils.LogUtil;

/**
 * Holds constants only; the private constructor prevents instances. BaseColumns supplies the _ID
 * name that matches the _id key created below.
 */
public class QuoteColumns implements BaseColumns {
    private static final String TAG = QuoteColumns.class.getSimpleName();
    private QuoteColumns() {
    }

    public static final String TABLE_NAME = "quotes";

    public static final String NAME = "_name";

    public static final String SYMBOL = "_symbol";

    public static final String PRICE = "_price";

    public static final String CHANGE = "_change";

    public static final String PERCENT = "_percent";

    public static final String OPEN = "_open";

    public static final String HIGH = "_high";

    public static final String LOW = "_low";

    public static final String VOLUME = "_volume";

    public static final String LINK = "_link";

    public static final String TYPE = "_type";

    public static final String SEQUENCE = "_sequence";

    public static final String UPDATE_TIME = "_updatetime";

    public static final String ATTRIBUTE = "_attribute";

    public static final String CHART_1D = "_chart1";

    public static final String CHART_1M = "_chart2";

    public static final String CHART_3M = "_chart3";

    public static final String CHART_1Y = "_chart4";

    /**
     * With this order, rows with sequences 2.0, 0.5 and 1.0 are returned as 0.5, 1.0, 2.0.
     */
    public static final String DEFAULT_SORT_ORDER = SEQUENCE + " ASC";

    public static void createTable(SQLiteDatabase db) {
        LogUtil.d(TAG, "createTable");
        // SYMBOL is UNIQUE, so a second row with the same symbol is rejected. Under SQLite's type
        // rules, FLOAT columns get REAL affinity and LONG columns get NUMERIC affinity.
        db.execSQL("CREATE TABLE " + TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NAME + " TEXT,"
                + SYMBOL + " TEXT UNIQUE,"
                + PRICE + " FLOAT,"
                + CHANGE + " FLOAT,"
                + PERCENT + " FLOAT,"
                + OPEN + " FLOAT,"
                + HIGH + " FLOAT,"
                + LOW + " FLOAT,"
                + VOLUME + " LONG,"
                + LINK + " TEXT,"
                + TYPE + " INTEGER,"
                + SEQUENCE + " FLOAT,"
                + UPDATE_TIME + " LONG,"
                + ATTRIBUTE + " INTEGER,"
                + CHART_1D + " TEXT,"
                + CHART_1M + " TEXT,"
                + CHART_3M + " TEXT,"
                + CHART_1Y + " TEXT"
                + ");");
    }

    /**
     * Both version numbers are ignored: any upgrade drops the table, losing every stored quote,
     * and recreates it empty with the current schema.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + QuoteColumns.TABLE_NAME);
        createTable(db);
    }

    private static final String ORIGINAL_DATA_PATH = "/data/stock/stock.db";

    // Copies the quotes from the original stock database into db
    private static void loadOldData(SQLiteDatabase db) {
        SQLiteDatabase originalDatabase = null;
        Cursor cursor = null;
        try {
            // The source is opened read-only. If the file or table is missing, the exception is
            // caught below and logged, and nothing is inserted; rows inserted before a later
            // failure stay in db.
            originalDatabase = SQLiteDatabase.openDatabase(ORIGINAL_DATA_PATH, null,
                    SQLiteDatabase.OPEN_READONLY);
            cursor = originalDatabase.query(TABLE_NAME, null, null, null, null, null,
                    DEFAULT_SORT_ORDER);
            while (cursor.moveToNext()) {
                // CHANGE and PERCENT are not read, so they stay null in the inserted rows.
                ContentValues values = new ContentValues();
                values.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
                values.put(SYMBOL, cursor.getString(cursor.getColumnIndex(SYMBOL)));
                values.put(PRICE, cursor.getFloat(cursor.getColumnIndex(PRICE)));
                values.put(OPEN, cursor.getFloat(cursor.getColumnIndex(OPEN)));
                values.put(HIGH, cursor.getFloat(cursor.getColumnIndex(HIGH)));
                values.put(LOW, cursor.getFloat(cursor.getColumnIndex(LOW)));
                values.put(VOLUME, cursor.getLong(cursor.getColumnIndex(VOLUME)));
                values.put(LINK, cursor.getString(cursor.getColumnIndex(LINK)));
                values.put(TYPE, cursor.getInt(cursor.getColumnIndex(TYPE)));
                values.put(SEQUENCE, cursor.getFloat(cursor.getColumnIndex(SEQUENCE)));
                values.put(UPDATE_TIME, cursor.getLong(cursor.getColumnIndex(UPDATE_TIME)));
                // getColumnIndex returns -1 when the source table has no ATTRIBUTE column. In that
                // case the attribute and all four chart columns are left out and stay null in the
                // new row.
                if (cursor.getColumnIndex(ATTRIBUTE) != -1) {
                    values.put(ATTRIBUTE, cursor.getInt(cursor.getColumnIndex(ATTRIBUTE)));
                    values.put(CHART_1D, cursor.getString(cursor.getColumnIndex(CHART_1D)));
                    values.put(CHART_1M, cursor.getString(cursor.getColumnIndex(CHART_1M)));
                    values.put(CHART_3M, cursor.getString(cursor.getColumnIndex(CHART_3M)));
                    values.put(CHART_1Y, cursor.getString(cursor.getColumnIndex(CHART_1Y)));
                }
                // insert() returns -1 on a constraint failure rather than throwing, so a row whose
                // symbol is already present is skipped and the loop continues.
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "loadOldData()", e);
        } finally {
            // Either handle may still be null if opening or querying failed; both are closed even
            // after an exception.
            if (cursor != null) {
                cursor.close();
            }
            if (originalDatabase != null) {
                originalDatabase.close();
            }
        }
    }

}
