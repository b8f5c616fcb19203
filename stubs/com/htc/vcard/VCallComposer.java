/*
 * Stand-in for the phone maker's VCallComposer (no registry serves it): reads the call log with the
 * caller's selection and composes one entry per call: number, type, date (UTC) and duration.
 */
package com.htc.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VCallComposer {
    private static final String NO_ERROR = "No error";
    private static final String FAILED_TO_GET_DATABASE_INFO = "Failed to get database information";
    private static final String CRLF = "\r\n";

    private final ContentResolver mResolver;
    private Cursor mCursor;
    private String mErrorReason = NO_ERROR;

    public VCallComposer(Context context, int vcardType) {
        mResolver = context.getContentResolver();
    }

    /**
     * Opens the calls to compose. false when none can be read (reason "No error" when the query
     * simply found nothing).
     */
    public boolean init(String selection, String[] selectionArgs) {
        mCursor = mResolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION }, selection, selectionArgs,
                CallLog.Calls.DATE);
        if (mCursor == null) {
            mErrorReason = FAILED_TO_GET_DATABASE_INFO;
            return false;
        }
        if (mCursor.getCount() == 0 || !mCursor.moveToFirst()) {
            mErrorReason = NO_ERROR;
            terminate();
            return false;
        }
        return true;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /** The entry of the current call; moves on to the next one. */
    public String createOneEntry() {
        String number = mCursor.getString(0);
        int type = mCursor.getInt(1);
        long date = mCursor.getLong(2);
        long duration = mCursor.getLong(3);
        mCursor.moveToNext();
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "BEGIN:VCALL" + CRLF
                + "TEL;" + callType(type) + ":" + (number == null ? "" : number) + CRLF
                + "X-CALL-DATE:" + utc.format(new Date(date)) + CRLF
                + "X-CALL-DURATION:" + duration + CRLF
                + "END:VCALL" + CRLF;
    }

    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private static String callType(int type) {
        switch (type) {
        case CallLog.Calls.INCOMING_TYPE:
            return "INCOMING";
        case CallLog.Calls.OUTGOING_TYPE:
            return "OUTGOING";
        case CallLog.Calls.MISSED_TYPE:
            return "MISSED";
        case CallLog.Calls.VOICEMAIL_TYPE:
            return "VOICEMAIL";
        case CallLog.Calls.REJECTED_TYPE:
            return "REJECTED";
        case CallLog.Calls.BLOCKED_TYPE:
            return "BLOCKED";
        default:
            return "TYPE" + type;
        }
    }
}
