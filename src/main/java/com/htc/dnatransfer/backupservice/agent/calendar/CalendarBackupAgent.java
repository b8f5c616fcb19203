/*
 * Exports calendar events from the calendar content provider as one concatenated text entity,
 * followed by a separate entity holding the event count. onCreate registers a helper whose
 * performBackup calls backupPCEvent. The base onBackup runs that helper, and only afterwards does
 * this class's onBackup write the count that backupPCEvent left in mCalendarCount. restoreEntity
 * ignores its data and no state is written, so each backup exports everything.
 */
package com.htc.dnatransfer.backupservice.agent.calendar;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.htc.dnatransfer.backupservice.HtcBackupAgentHelper;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CalendarBackupAgent extends HtcBackupAgentHelper{
	private final static String TAG = CalendarBackupAgent.class.getSimpleName();
	private final static Uri CalendarContract_Events_CONTENT_URI = Uri.parse(
	           "content://com.android.calendar/" + "events");
	ArrayList<Object> mCalendarList = new ArrayList<Object>();
	private Context mContext;
	/**
	 * Count from the latest backupPCEvent query; it is reset to 0 before each query, so it stays 0
	 * when the cursor is null.
	 */
	private int mCalendarCount = 0;
	
	@Override
	public int getAgentStringRes() {
		return R.string.agent_name_calendar;
	}

	@Override
	public String getAgentPackageName() {
		return "com.htc.calendar";
	}
	

	@Override
	public void onCreate() {
		LogUtil.v(TAG, "onCreate!");
		mContext = getApplicationContext();
		// The helper registered here is what super.onBackup later drives to run the event export.
		addHelper("Calendar_PC_Event", new CalendarBackupHelper());
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		// This must run first, because the helper it drives sets the mCalendarCount that is
		// written below.
		super.onBackup(oldState, data, newState);
		// Append the number of backed-up events as a separate entity.
		byte[] amount = String.valueOf(mCalendarCount).getBytes();
		// With 12 events, the entity data is the two bytes of the text "12".
		data.writeEntityHeader("amount_for_frisbee", amount.length);
		data.writeEntityData(amount, amount.length);
		LogUtil.d(TAG, "onBackup finished");
	}
	
	public class CalendarBackupHelper implements BackupHelper {

		@Override
		public void performBackup(
				ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState) {
			// oldState and newState are ignored, so no incremental comparison is made.
			backupPCEvent(data);
			
		}

		@Override
		public void restoreEntity(BackupDataInputStream data) {
		}

		@Override
		public void writeNewStateDescription(ParcelFileDescriptor newState) {
		}
		
	}
	
	
	
	private void backupPCEvent(BackupDataOutput data){
		LogUtil.d(TAG, "backupPCEvent");
		Cursor c = null;
		// Column names differ before Ice Cream Sandwich, and the older schema gets no deleted
		// filter because DELETED is empty there.
		String ACCOUNT_TYPE = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "_sync_account_type" : "account_type";
		String ACCESS_LEVEL = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "access_level" : "calendar_access_level";
		String DELETED = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "" : "deleted";
		try {
			String whereClause = "";
			String exportList[] = {"com.htc.pcsc", "com.lge.sync", "com.motorola.calendar", "LOCAL", "local", "com.android.huawei.phone", "Local Phone Account", "localhost"};
			// Joining yields a list such as ('a','b'); none of the exportList values contain
			// quotes, so none need escaping.
			String whereList = "(" + "'" + TextUtils.join("','", exportList) + "')";

			whereClause += ACCOUNT_TYPE + " IN " + whereList;

			// Only list calendars with an access level of at least 500.
			whereClause += " AND " + ACCESS_LEVEL + " >= 500 ";

			// Only list events that are not deleted.
			if (DELETED.length() > 1) {
				whereClause += " AND " + DELETED + " = 0 ";
			}
			
			// All columns are requested because each cursor row is handed whole to VCalendarUtils.
			// On newer releases the filter reads account_type IN (...) AND calendar_access_level
			// >= 500 AND deleted = 0.
			c = getContentResolver().query(CalendarContract_Events_CONTENT_URI, null, whereClause, null, null);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			
			mCalendarCount = 0;
			if(c != null)
				mCalendarCount = c.getCount();
			
			// Each row adds one text block in cursor order; an empty result fails moveToFirst and
			// leaves the stream empty.
			if (c != null && c.moveToFirst()) {
				do {
					VCalendarUtils calendar = new VCalendarUtils(c, mContext);
					LogUtil.d(TAG, "backupPCEvent: parse a event: ", calendar.summary);
					byte[] temp = calendar.getContent().getBytes();
					bytestream.write(temp, 0, temp.length);
					
					// Cancelling returns without reporting progress or writing the entity, while
					// finally still closes the cursor.
					if(this.isCanceled()){
						return;
					}
				} while (c.moveToNext());
			}
			
			// Report full progress.
			updateProgress(mCalendarCount, mCalendarCount);
			
			// When no event produced content, the key is left out entirely rather than written
			// with zero length.
			if (bytestream.size() > 0) {
				byte[] events = bytestream.toByteArray();
				data.writeEntityHeader("Calendar_PC_Event", events.length);
				data.writeEntityData(events, events.length);
				
				LogUtil.v(TAG, "backup length:", events.length);
			}
		} catch (Exception e) {
			// Failures are logged and rethrown, so the backup fails instead of claiming every event.
			if (c == null) {
				LogUtil.d(TAG, "cursor is null");
				LogUtil.e(TAG, e.getMessage(), e);
			} else if (c.isClosed()) {
				LogUtil.d(TAG, "cursor is closed");
			} else {
				LogUtil.d(TAG, "cursor size: ", c.getCount());
			}
			throw new IllegalStateException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	public long getEstimateSize() {
		// Only counts the calendar events.
		Cursor cursor = null;
		int count = 0;
		try {
			String colums[] = { "_id" };
			// No account, access or deletion filter is applied here, so the estimate can exceed
			// the number of events exported.
			cursor = getBaseContext().getContentResolver().query(Uri.parse("content://com.android.calendar/events"), colums, null, null, null);
			if (cursor != null)
				count = cursor.getCount();
		} catch (Exception e) {
			// A failed query is logged and the estimate falls back to 0.
			LogUtil.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.d(TAG, "Count of Calendar events: ", count);
		return count;
	}
}
