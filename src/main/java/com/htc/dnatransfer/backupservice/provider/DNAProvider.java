/*
 * Serves two SQLite tables, Package and progress, through a content provider, with a static
 * UriMatcher choosing the table for each URI. onCreate opens the database once and keeps it in
 * mDatabase, which every other method uses, so nothing works until that open succeeds. Writes go
 * through replace, which overwrites a row with a conflicting key instead of rejecting it.
 * Successful inserts and updates notify observers of the URI.
 */
package com.htc.dnatransfer.backupservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;

public class DNAProvider extends ContentProvider {
	public static volatile boolean REMOTE_SDCARD = false;
	public static String REMOTE_SENSE_VERSION = "5.0";
	public static final Uri CONTENT_URI = Uri.parse("content://com.htc.dnatransfer.legacy");
	private static final String TAG = DNAProvider.class.getSimpleName();

	/**
	 * Only the plain "Package" (10001) and "progress" (10003) paths are acted on by the methods
	 * below. Any other code goes to their default branches.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI("com.htc.dnatransfer.legacy", "Package", 10001);
		sUriMatcher.addURI("com.htc.dnatransfer.legacy", "Package/*", 10000);
		sUriMatcher.addURI("com.htc.dnatransfer.legacy", "progress", 10003);
		sUriMatcher.addURI("com.htc.dnatransfer.legacy", "progress/progress",10004);
	}

	public static volatile boolean IS_NEW_DISPLAY = false;
	private Context mContext;

	private SQLiteDatabase mDatabase;

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		LogUtil.v(TAG, "bulkInsert uri=", uri, "size=", values.length);
		// Counts every value handed to replace, not the rows actually written. An unmatched URI
		// returns -1 before any change notification.
		int returnCount = 0;

		switch (sUriMatcher.match(uri)) {
		case 10001:
			// The whole batch runs in one transaction. If any replace throws,
			// setTransactionSuccessful is skipped and endTransaction in the finally block rolls
			// the batch back.
			try {
				mDatabase.beginTransaction();

				for (ContentValues value : values) {
					mDatabase.replace("Package", null, value);
					returnCount++;
				}

				mDatabase.setTransactionSuccessful();
			} finally {
				// Checking inTransaction keeps endTransaction from running when beginTransaction
				// itself failed.
				if (mDatabase.inTransaction())
					mDatabase.endTransaction();
			}

			break;
		case 10003:
			try {
				mDatabase.beginTransaction();

				for (ContentValues value : values) {
					mDatabase.replace("progress", null, value);
					returnCount++;
				}

				mDatabase.setTransactionSuccessful();
			} finally {
				if (mDatabase.inTransaction())
					mDatabase.endTransaction();
			}

			break;
		default:
			return -1;
		}
		mContext.getContentResolver().notifyChange(uri, null);

		return returnCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Unmatched URIs return -1. Deletes never send a change notification.
		int count = -1;

		switch (sUriMatcher.match(uri)) {
		case 10001:
			// For Package, non-null selectionArgs makes the caller's selection irrelevant: the
			// first argument is bound to the packageName placeholder. Null args wipe the whole
			// table.
			if (selectionArgs != null) {
				LogUtil.v(TAG, "delete one package");
				count = mDatabase.delete("Package",
						"packageName = ? ", selectionArgs);
			} else {
				LogUtil.v(TAG, "delete all");
				count = mDatabase.delete("Package", null, null);
			}
			break;
		case 10003:
			count = mDatabase
					.delete("progress", selection, selectionArgs);
			break;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// replace returns -1 on failure, which becomes an SQLException. On success the caller's
		// own URI is returned, not a row-specific one.
		long rowID = -1;

		switch (sUriMatcher.match(uri)) {
		case 10001:
			rowID = mDatabase.replace("Package", null, values);

			if (rowID > 0) {
				LogUtil.v(TAG, "insert a package ", values.getAsString("packageName"));
				mContext.getContentResolver().notifyChange(uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case 10003:
			rowID = mDatabase.replace("progress", null, values);

			if (rowID > 0) {
				LogUtil.v(TAG, "replace ok");
				mContext.getContentResolver().notifyChange(uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return uri;
	}

	@Override
	public boolean onCreate() {
		mContext = getContext();
		boolean ok = false;

		// Retry a few times, wiping a corrupt database between attempts
		for (int i = 0; i < 3 && !ok; i++) {
			try {
				// Version 8 is passed to SQLiteOpenHelper. A file stored with another version
				// triggers onUpgrade, which drops both tables.
				DatabaseHelper dbhelper = new DatabaseHelper(mContext, "DNATransfer.db",
						null, 8);
				mDatabase = dbhelper.getWritableDatabase();
				ok = true;
			} catch (Throwable e) {
				LogUtil.w(TAG, e.getMessage(), e);
				// Removes the whole parent directory of the database file before the next attempt,
				// not just DNATransfer.db.
				deleteCorruptDatabase("DNATransfer.db");
			}
		}

		// If all three attempts fail, mDatabase stays null and false is returned.
		return mDatabase != null;
	}

	private void deleteCorruptDatabase(String dbName) {
		File dbFile = mContext.getDatabasePath(dbName);
		deleteDir(dbFile.getParentFile());
	}

	/**
	 * Deletes depth-first, children before their directory, and returns false at the first child
	 * that cannot be deleted. A plain file is simply deleted, and null yields false.
	 */
	private boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						LogUtil.w(TAG, " delete fail." + children[i]);
						return false;
					}
				}
			}

			return dir.delete();
		}

		return dir != null && dir.delete();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// An unmatched URI leaves the cursor null instead of throwing.
		switch (sUriMatcher.match(uri)) {
		case 10001:
			cursor = this.mDatabase.query("Package", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 10003:
			cursor = this.mDatabase.query("progress", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtil.v(TAG, "update, uri:", uri.toString());
		int count = 0;
		Uri updateUri = uri;

		switch (sUriMatcher.match(uri)) {
		case 10001:
			// The caller's selection is ignored. The only filter is packageName matched against
			// selectionArgs.
			count = mDatabase.update("Package", values, "packageName =? ", selectionArgs);
			for (String arg : selectionArgs) {
				LogUtil.v(TAG, "update package:", arg);
			}
			break;
		case 10003:
			count = mDatabase.update("progress", values, selection, selectionArgs);
			LogUtil.v(TAG, "update progress");
			// When rows changed, the notified URI gets the package name appended, so
			// ".../progress" becomes ".../progress/pkg". When none matched, the values are
			// inserted with replace, the plain URI is notified and 1 is returned, which makes this
			// an upsert.
			if (count > 0) {
				String pkgName = values.getAsString("packageName");
				updateUri = Uri.withAppendedPath(uri, pkgName);
			} else {
				long id = mDatabase.replace("progress", null, values);
				if (id > 0) {
					LogUtil.v(TAG, "add progress ok");
					mContext.getContentResolver().notifyChange(uri, null);
					return 1;
				}
			}
			break;
		case 10006:
			mDatabase.update("progress", values,
					selection, selectionArgs);
			// falls through
		default:
			throw new SQLException("Failed to insert row into " + uri);
		}
		LogUtil.v(TAG, "updated ", count, " packages");

		// Notifies only when rows changed, so a Package update matching nothing stays silent.
		if (count > 0) {
			mContext.getContentResolver().notifyChange(updateUri, null);
		}

		return count;
	}

	/**
	 * Delegates the table schemas to TablePackage and TableProgress. Any version change discards
	 * existing rows by dropping and recreating both tables.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context,String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlitedb) {
			LogUtil.d(TAG, "CloseConnectProvider onCreate()");
			sqlitedb.execSQL(TablePackage.getCreateTableSQL());
			sqlitedb.execSQL(TableProgress.getCreateTableSQL());
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlitedb, int oldVersion, int newVersion) {
			sqlitedb.execSQL("DROP TABLE IF EXISTS Package");
			sqlitedb.execSQL("DROP TABLE IF EXISTS progress");

			onCreate(sqlitedb);
		}
	}
}
