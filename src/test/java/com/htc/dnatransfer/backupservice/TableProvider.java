/*
 * Content provider for tests that serves each registered URI path from its own table in an
 * in-memory SQLite database. register installs it under an authority, and table calls, which can
 * be chained, create a table and insert rows for a path. query then maps the URI path to that
 * table and passes the caller's projection, selection, arguments and sort order straight to
 * SQLite. Writes through the provider API are refused; rows can only be added through table.
 */
package com.htc.dnatransfer.backupservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a system provider (contacts, call log, SMS, calendar, media, browser, settings):
 * each URI path it is given is a table in an in-memory database, queried with the caller's
 * projection, selection and order. Paths it was not given answer null, as a missing provider does.
 */
public class TableProvider extends ContentProvider {
    /**
     * In-memory database owned by this provider instance; it goes away with the instance.
     */
    private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
    /**
     * URI path to generated table name, such as "/bookmarks" to "t0".
     */
    private final Map<String, String> mTables = new HashMap<>();

    public static TableProvider register(String authority) {
        return Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    /** A table at the URI's path with these comma-separated columns and rows. */
    public TableProvider table(Uri uri, String columns, Object[]... rows) {
        // Names come from the table count, so the first table is t0 and the next t1. Registering
        // the same path again points it at the new table.
        String table = "t" + mTables.size();
        mTables.put(uri.getPath(), table);
        // "_id, url" splits into {"_id", "url"}, giving CREATE TABLE t0 (_id NUMERIC,url NUMERIC).
        String[] names = columns.split(",\\s*");
        // NUMERIC, as a provider's number columns are, so "_id=?" with a text argument matches.
        mDb.execSQL("CREATE TABLE " + table + " (" + String.join(" NUMERIC,", names) + " NUMERIC)");
        // Each row must give one value per column, in column order. The placeholder count follows
        // the row, but the column list names every column.
        for (Object[] row : rows) {
            // A row of three values builds "?,?,?", and the values are bound as arguments, so null
            // values stay SQL NULL.
            StringBuilder marks = new StringBuilder("?");
            for (int i = 1; i < row.length; i++) {
                marks.append(",?");
            }
            mDb.execSQL("INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES (" + marks + ")", row);
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; tables are added later through table.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = mTables.get(uri.getPath());
        // The groupBy and having arguments are always null, and an unknown path yields null
        // instead of an empty cursor.
        return table == null ? null : mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
