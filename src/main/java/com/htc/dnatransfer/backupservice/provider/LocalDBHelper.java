/*
 * Wraps the provider's Package and progress tables in simple calls and tracks per-file byte counts
 * for a running transfer in memory. bulkInsertFile and bulkInsertAccessFile register files in
 * static maps: path to package, path to (transferred, total) sizes, and a per-package
 * PackageTransfer with running totals. updateAccessFileProgress and setFileComplete then add byte
 * deltas to those totals and write the resulting percentage to the progress table through
 * updateMediaProgress. All instances share the static maps until clear empties them.
 */
package com.htc.dnatransfer.backupservice.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.htc.dnatransfer.legacy.utils.HashUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.vo.FileProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalDBHelper {
	private static final String TAG = LocalDBHelper.class.getSimpleName();
	private ContentResolver mResolver;
	public static final String[] PACKAGE_PROJECTION = new String[] { "packageName", "status" };

	/**
	 * Maps path to (bytes transferred so far, file size). The first value lets each later report
	 * add only the increase.
	 */
	private static HashMap<String, Pair<Long, Long>> mFileTransferedSizeMap = new HashMap<String, Pair<Long, Long>>();
	private static HashMap<String, String> mPackageFileMap = new HashMap<String, String>();
	private static HashMap<String, PackageTransfer> mPackageTransferSizeMap = new HashMap<String, PackageTransfer>();
	/**
	 * Paths to remove after restore. getDeleteFileSet returns this live set.
	 */
	private static HashSet<String> sDeleteSet = new HashSet<String>();
	private static HashMap<String, String> sSession2FileMap = new HashMap<String, String>();

	public LocalDBHelper(Context context) {
		mResolver = context.getContentResolver();
	}

	public void clear() {
		sDeleteSet.clear();
		mFileTransferedSizeMap.clear();
		mPackageFileMap.clear();
		mPackageTransferSizeMap.clear();
		sSession2FileMap.clear();
	}

	public void updatePackageStatus(String pkg, int status) {
		LogUtil.d(TAG, "updatePackageStatus", pkg, status);
		int affectedRowCount = mResolver.update(TablePackage.CONTENT_URI,
				TablePackage.PackageColumns.getContentValue(pkg, status), null,
				new String[] { pkg });

		// A zero-row result is only logged; no Package row is created here.
		if (affectedRowCount == 0) {
			LogUtil.w(TAG, "updatePackageStatus affected 0 rows");
		}
	}

	public void addPackage(ArrayList<String> packages, int status) {
		LogUtil.d(TAG, "add packages");
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();

		for (String pkg : packages) {
			list.add(TablePackage.PackageColumns.getContentValue(pkg, status));
			LogUtil.d(TAG, "package name = " + pkg);
		}

		mResolver.bulkInsert(TablePackage.CONTENT_URI, list.toArray(new ContentValues[list.size()]));
	}

	public void removeAll() {
		LogUtil.d(TAG, "remove all", "Uri: ", TablePackage.CONTENT_URI);
		mResolver.delete(TablePackage.CONTENT_URI, null, null);
		mResolver.delete(TableProgress.CONTENT_URI, null, null);
	}

	public HashMap<String, Integer> queryStatusExceptStatus(int status) {
		LogUtil.d(TAG, "queryStatus");
		String selection = null;

		// -1 disables the filter, which is how queryStatus gets every row. Otherwise rows with
		// exactly that status are left out, with the int concatenated into the SQL.
		if (status != -1) {
			selection = "status <> " + status;
		}

		Cursor c = mResolver.query(TablePackage.CONTENT_URI, null,
				selection, null, null);
		HashMap<String, Integer> results = new HashMap<String, Integer>();
		// A null cursor raises NullPointerException instead of returning an empty map. The map is
		// keyed by packageName, so a repeated name keeps the last row's status.
		if (c == null) {
			throw new NullPointerException("LocalDBHelper queryStatus: Null cursor");
		}

		try {
			int index_status = c.getColumnIndex("status");
			int index_name = c.getColumnIndex("packageName");
			int tmpStatus;
			String tmpName;
			while (c.moveToNext()) {
				tmpStatus = c.getInt(index_status);
				tmpName = c.getString(index_name);
				results.put(tmpName, tmpStatus);
			}

		} finally {
			c.close();
		}

		return results;
	}

	public HashMap<String, Integer> queryStatus() {
		return queryStatusExceptStatus(-1);
	}

	public HashMap<String, Integer> queryIncludeStatus(int status) {
		LogUtil.d(TAG, "queryIncludeStatus");

		String selection = "status = " + status;

		// Rows are requested sorted by packageName, but a HashMap does not keep that order.
		Cursor c = mResolver.query(TablePackage.CONTENT_URI, null, selection,null, "packageName");
		HashMap<String, Integer> results = new HashMap<String, Integer>();

		if (c == null) {
			throw new NullPointerException("LocalDBHelper queryStatus: Null cursor");
		}

		LogUtil.d(TAG, "count=", c.getCount());
		try {
			int index_status = c.getColumnIndex("status");
			int index_name = c.getColumnIndex("packageName");
			int tmpStatus;
			String tmpName ;

			while (c.moveToNext()) {
				tmpStatus = c.getInt(index_status);
				tmpName = c.getString(index_name);
				results.put(tmpName, tmpStatus);
			}

		} finally {
			c.close();
		}

		return results;
	}

	public ArrayList<String> getAccessFile() {
		ArrayList<String> result = new ArrayList<String>();

		// Returns a fresh list of every path registered with byte tracking.
		for (String key : mFileTransferedSizeMap.keySet()) {
			result.add(key);
		}

		return result;
	}

	public HashMap<String, String> getSession2PathMap() {
		// Returns the live static map rather than a copy, so changes through it reach every
		// instance.
		return sSession2FileMap;
	}

	/**
	 * Only these three packages get byte-level progress from updateAccessFileProgress.
	 */
	private boolean needUpdateFileProgress(String pkg) {
		return "com.htc.musicbackup".equals(pkg) 
				|| "com.htc.sdcardbackup".equals(pkg)
				|| "com.htc.backupapplications".equals(pkg);
	}

	public void updateAccessFileProgress(String path, long transferredSize, long totalSize) {
		if (mPackageFileMap.containsKey(path)) {

			String pkg = mPackageFileMap.get(path);
			if (needUpdateFileProgress(pkg) && mFileTransferedSizeMap.containsKey(path)) {
				Pair<Long, Long> p = mFileTransferedSizeMap.get(path);

				// Only the increase since the last report is added. A previous count of 100 and a
				// new one of 250 adds 150 to the package total.
				long addSize = transferredSize - p.first;
				LogUtil.d(TAG, "current=", transferredSize, " prev=", p.first);
				PackageTransfer pt = mPackageTransferSizeMap.get(pkg);
				pt._transferedSize += addSize;

				mFileTransferedSizeMap.put(path, new Pair<Long, Long>(
						transferredSize, p.second));
				mPackageTransferSizeMap.put(pkg, pt);
				// The percentage uses the raw sizes before updateMediaProgress scales them: 300 of
				// 1200 gives 25.
				updateMediaProgress(pkg, pt._index, pt._totalNumber,
						pt._transferedSize, pt._totalSize,
						(int) ((pt._transferedSize * 100) / pt._totalSize));
				LogUtil.d(TAG, "trans=", pt._transferedSize, " total=", pt._totalSize);
			} else {
				LogUtil.d(TAG, "path is not in list or we don't need to update the progress", path);
			}

		} else {
			LogUtil.d(TAG, "error happen, path is not belong to any package ", path);
		}
	}

	public void updateFileProgress(String packageName, int index, int totalNumber,
			int fileProgress) {
		// Writes file counts and a percentage with type 0 and no byte sizes, through the same
		// progress update path as updateMediaProgress.
		ContentValues values = new ContentValues();

		values.put("packageName", packageName);
		values.put("current", index);
		values.put("total", totalNumber);
		values.put("percent", fileProgress);
		values.put("type", 0);

		mResolver.update(TableProgress.CONTENT_URI, values, "packageName=?", new String[] { packageName });
	}

	public void updateMediaProgress(String packageName, int index, int totalNumber, long transferredSize,
			long totalSize, int percent) {

		// Sizes are divided by 1024 twice, so 5,242,880 becomes 5. The comparison below works on
		// these whole units.
		transferredSize /= 1024;
		transferredSize /= 1024;

		FileProgress prog = getFileProgress(packageName);

		// Skips the write when the stored transfered value, index and percent already match,
		// avoiding a database write and notification for each small step. With no stored row,
		// getFileProgress reports zeros, so an all-zero update writes nothing.
		if (prog.transfered() == transferredSize && prog.getIndex() == index && prog.getPercentage() == percent) {

		} else {
			totalSize /= 1024;
			totalSize /= 1024;

			ContentValues values = TableProgress.ProgressColumns.getContentValue(
					packageName, index, totalNumber, percent, transferredSize, totalSize);
			LogUtil.v(TAG, "updateMediaProgress ", values);

			mResolver.update(TableProgress.CONTENT_URI, values, "packageName=?", new String[] { packageName });
		}

	}

	/**
	 * Finishing a file adds the bytes not yet reported and advances the file index. A file at
	 * (400, 1000) adds 600 and becomes (1000, 1000). A file already at full size is ignored, so a
	 * repeated call changes nothing.
	 */
	public void setFileComplete(String path) {
		if (mFileTransferedSizeMap.containsKey(path)) {

			String pkg = mPackageFileMap.get(path);
			Pair<Long, Long> p = mFileTransferedSizeMap.get(path);

			PackageTransfer pt = mPackageTransferSizeMap.get(pkg);

			if (!p.first.equals(p.second)) {

				pt._index += 1;
				pt._transferedSize += (p.second - p.first);
				mFileTransferedSizeMap.put(path, new Pair<Long, Long>(p.second, p.second));
				mPackageTransferSizeMap.put(pkg, pt);
				updateMediaProgress(pkg, pt._index, pt._totalNumber,
						pt._transferedSize, pt._totalSize,
						(int) ((pt._transferedSize * 100) / pt._totalSize));
			}

		} else {
			LogUtil.d(TAG, "path is not in list or we don't need update progress", path);

		}
	}

	public void bulkInsertAccessFile(String packageName, List<String> paths, boolean deleteAfterRestore) {
		// Music and SD-card packages are tracked per path with zeroed sizes. All other packages go
		// into the session map instead.
		if ("com.htc.musicbackup".equals(packageName) || "com.htc.sdcardbackup".equals(packageName)) {
			for (String path : paths) {
				mPackageFileMap.put(path, packageName);
				mFileTransferedSizeMap.put(path, new Pair<Long, Long>(0L, 0L));

				if (deleteAfterRestore) {
					sDeleteSet.add(path);
				}
			}
		} else {
			for (String path : paths) {
				if (path.startsWith(File.separator))
					path = "file://" + path;

				String sesstionId = HashUtil.hash(path);
				sSession2FileMap.put(sesstionId, path);

				if (deleteAfterRestore) {
					sDeleteSet.add(path);
				}
			}
		}
	}

	public HashSet<String> getDeleteFileSet() {
		return sDeleteSet;
	}

	/**
	 * paths is a flat list in groups of batch_fields entries: the path first, then its size as a
	 * decimal string, with the rest of each group skipped. With batch_fields 3, [a, 100, x, b,
	 * 200, y] registers two files totalling 300 and a PackageTransfer with index 0 and count 2.
	 */
	public void bulkInsertFile(String packageName, ArrayList<String> paths, int batch_fields) {
		long totalSize = 0;
		long size = 0;
		String path = null;
		long length = paths.size();

		for (int i = 0; i < length; i += batch_fields) {
			path = paths.get(i);
			size = Long.parseLong(paths.get(i + 1));
			mPackageFileMap.put(path, packageName);
			mFileTransferedSizeMap.put(path, new Pair<Long, Long>(0L, size));
			totalSize += size;
		}

		LogUtil.v(TAG, "totalSize=", totalSize);
		mPackageTransferSizeMap.put(packageName, new PackageTransfer(0L, totalSize, 0, paths.size() / batch_fields));
		// Requests a zero-progress row for the package, subject to the skip check in
		// updateMediaProgress.
		updateMediaProgress(packageName, 0, paths.size() / batch_fields, 0L, totalSize, 0);
	}

	/**
	 * Records the photo/video agent's (path, size, time) triples like any other batch of files.
	 */
	public void bulkInsertSDCardFile(String packageName, ArrayList<String> paths) {
		bulkInsertFile(packageName, paths, 3);
	}

	public ArrayList<FileProgress> getFileProgress(ArrayList<String> packages) {
		String[] args = packages.toArray(new String[packages.size()]);
		// One "?" per package, so three packages give IN (?,?,?), and names are bound as arguments
		// rather than spliced into the SQL.
		String list = TextUtils.join(",", Collections.nCopies(args.length, "?"));

		final String selection = "packageName IN " + "(" + list + ")";
		Cursor c = mResolver.query(TableProgress.CONTENT_URI, null, selection, args, null);
		ArrayList<FileProgress> result = new ArrayList<FileProgress>();
		if (c != null) {
			try {
				int index_fileCurrent = c.getColumnIndex("current");
				int index_fileTotal = c.getColumnIndex("total");
				int index_percent = c.getColumnIndex("percent");
				int index_packageName = c.getColumnIndex("packageName");
				int index_type = c.getColumnIndex("type");
				int index_transfered = c.getColumnIndex("transfered");
				int index_totalsize =  c.getColumnIndex("totalsize");

				int fileCurrent;
				int fileTotal;
				int percent;
				String packageName;
				int type;
				long transfered;
				long totalsize;

				while (c.moveToNext()) {
					fileCurrent = c.getInt(index_fileCurrent);
					fileTotal = c.getInt(index_fileTotal);
					percent = c.getInt(index_percent);
					packageName = c.getString(index_packageName);
					type = c.getInt(index_type);
					transfered = c.getLong(index_transfered);
					totalsize = c.getLong(index_totalsize);

					result.add(new FileProgress(packageName, fileCurrent, fileTotal, percent, type, transfered, totalsize));
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}

		return result;
	}

	public FileProgress getFileProgress(String packageName) {
		Cursor c = mResolver.query(TableProgress.CONTENT_URI, null, "packageName=?", new String[] { packageName },null);
		int index = 0;
		// When no row exists these defaults are returned, with total -1 instead of 0.
		int total = -1;
		int percent = 0;
		int type = 0;
		long transfered = 0;
		long totalsize = 0;

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					index = c.getInt(c.getColumnIndex("current"));
					total = c.getInt(c.getColumnIndex("total"));
					percent = c.getInt(c.getColumnIndex("percent"));
					type = c.getInt(c.getColumnIndex("type"));
					transfered = c.getLong(c.getColumnIndex("transfered"));
					totalsize = c.getLong(c.getColumnIndex("totalsize"));
				}
			} finally {
				c.close();
			}
		}
		return new FileProgress(packageName, index, total, percent, type, transfered, totalsize);
	}

	/**
	 * Running totals for one package: bytes reported, total bytes, files completed and file count.
	 * Instances are changed in place, so the put calls after each change store the same object
	 * again.
	 */
	private class PackageTransfer {
		public long _transferedSize;
		public long _totalSize;
		public int _index;
		public int _totalNumber;

		public PackageTransfer(long transferredSize, long totalSize, int index, int totalNumber) {
			_transferedSize = transferredSize;
			_totalSize = totalSize;
			_index = index;
			_totalNumber = totalNumber;
		}
	}
}
