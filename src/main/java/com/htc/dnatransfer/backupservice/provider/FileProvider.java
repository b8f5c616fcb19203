/*
 * Hands out read-only file descriptors for files under the app's files directory, addressed by
 * integer tokens instead of paths. A caller holding the open-file permission first inserts a token
 * with a relative path, which is kept only in an in-memory SparseArray. It then opens a content
 * URI ending in that token. delete forgets every token, and query and update are not supported.
 */
package com.htc.dnatransfer.backupservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
	private static final String PERMISSION_OPEN_FILE = "com.htc.backupservice.PERMISSION_OPEN_FILE";
	public final static Uri CONTENT_URI = Uri
			.parse("content://com.htc.dnatransfer.backupservice");

	private File mDataDir;
	private SparseArray<String> mPackageMapping = new SparseArray<String>();

	/**
	 * Succeeds for the provider's own process as well as for callers holding PERMISSION_OPEN_FILE.
	 * Every supported access method runs it first.
	 */
	private void checkCallerPermission(Uri uri) {
		if (getContext().checkCallingOrSelfPermission(PERMISSION_OPEN_FILE) == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException("Permission denial: " + uri + " requires " + PERMISSION_OPEN_FILE);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkCallerPermission(uri);
		mPackageMapping.clear();
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkCallerPermission(uri);
		// openFile treats the value stored under packageName as a path relative to mDataDir.
		// Reusing a token overwrites its earlier entry.
		int token = values.getAsInteger("token");
		String pkg = values.getAsString("packageName");
		mPackageMapping.put(token, pkg);
		return uri;
	}

	@Override
	public boolean onCreate() {
		mDataDir = getContext().getFilesDir();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		throw new UnsupportedOperationException("Unsupported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Unsupported");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		checkCallerPermission(uri);
		// The last path segment must parse as an int, so ".../backupservice/7" looks up token 7.
		String token = uri.getLastPathSegment();
		String path = mPackageMapping.get(Integer.parseInt(token), null);
		if (path == null)
			throw new FileNotFoundException("No such file");
		File file = new File(mDataDir, path);
		boolean inside;
		try {
			// Comparing canonical paths, after ".." and links are resolved, keeps the file inside
			// mDataDir. The appended separator stops a sibling directory such as "files2" from
			// passing as a prefix match of "files".
			inside = file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			inside = false;
		}
		if (!inside)
			throw new FileNotFoundException("No such file");
		// Always opened read-only, whatever mode was requested.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

	}
	
}
