/*
 * Stand-in for the vCard library's VCardComposer (no registry serves it): reads the contacts
 * provider's raw contacts (or contacts) with the caller's selection and composes one vCard 2.1
 * entry per contact from its data rows: name, phone numbers and e-mail addresses.
 */
package com.android.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.nio.charset.StandardCharsets;

public class VCardComposer {
    private static final String NO_ERROR = "No error";
    private static final String FAILED_TO_GET_DATABASE_INFO = "Failed to get database information";
    private static final String CRLF = "\r\n";

    private final ContentResolver mResolver;
    private boolean mUseRawContact = false;
    private Cursor mCursor;
    private String mErrorReason = NO_ERROR;

    /**
     * vcardType is ignored here and every entry is written as vCard 2.1, unlike the vCard library,
     * whose composer takes the version and charset from this type.
     */
    public VCardComposer(Context context, int vcardType) {
        mResolver = context.getContentResolver();
    }

    /** true: one entry per raw contact; false: one per aggregated contact. */
    public void setUseRawContact(boolean useRawContact) {
        mUseRawContact = useRawContact;
    }

    /**
     * Opens the contacts to compose. false when none can be read (reason "No error" when the
     * query simply found nothing).
     */
    public boolean init(String selection, String[] selectionArgs) {
        mCursor = mResolver.query(mUseRawContact ? ContactsContract.RawContacts.CONTENT_URI
                : ContactsContract.Contacts.CONTENT_URI, new String[] { "_id" }, selection, selectionArgs, "_id");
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

    /** The vCard of the current contact; moves on to the next one. */
    public String createOneEntry() {
        long id = mCursor.getLong(0);
        mCursor.moveToNext();
        StringBuilder names = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        Cursor data = mResolver.query(ContactsContract.Data.CONTENT_URI, null,
                (mUseRawContact ? ContactsContract.Data.RAW_CONTACT_ID : ContactsContract.Data.CONTACT_ID) + "=?",
                new String[] { String.valueOf(id) }, null);
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    String mimeType = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        appendProperty(names, "N", get(data, StructuredName.FAMILY_NAME) + ";"
                                + get(data, StructuredName.GIVEN_NAME) + ";" + get(data, StructuredName.MIDDLE_NAME)
                                + ";" + get(data, StructuredName.PREFIX) + ";" + get(data, StructuredName.SUFFIX));
                        appendProperty(names, "FN", get(data, StructuredName.DISPLAY_NAME));
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        appendProperty(lines, "TEL;" + phoneType(data.getInt(data.getColumnIndex(Phone.TYPE))),
                                get(data, Phone.NUMBER));
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        appendProperty(lines, "EMAIL;" + emailType(data.getInt(data.getColumnIndex(Email.TYPE))),
                                get(data, Email.ADDRESS));
                    }
                }
            } finally {
                data.close();
            }
        }
        if (names.length() == 0) {
            names.append("N:").append(CRLF);
        }
        // An entry holds only N, FN, TEL and EMAIL lines; the library's composer also writes
        // postal addresses, organizations, notes, websites and other data rows.
        return "BEGIN:VCARD" + CRLF + "VERSION:2.1" + CRLF + names + lines + "END:VCARD" + CRLF;
    }

    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private static String get(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        String value = index < 0 ? null : c.getString(index);
        return value == null ? "" : value;
    }

    private static String phoneType(int type) {
        switch (type) {
        case Phone.TYPE_HOME:
            return "HOME;VOICE";
        case Phone.TYPE_MOBILE:
            return "CELL";
        case Phone.TYPE_WORK:
            return "WORK;VOICE";
        case Phone.TYPE_FAX_WORK:
            return "WORK;FAX";
        case Phone.TYPE_FAX_HOME:
            return "HOME;FAX";
        case Phone.TYPE_PAGER:
            return "PAGER";
        default:
            return "VOICE";
        }
    }

    private static String emailType(int type) {
        switch (type) {
        case Email.TYPE_HOME:
            return "HOME";
        case Email.TYPE_WORK:
            return "WORK";
        case Email.TYPE_MOBILE:
            return "CELL";
        default:
            return "INTERNET";
        }
    }

    /** NAME:value, or quoted-printable UTF-8 when the value is not plain printable ASCII. */
    static void appendProperty(StringBuilder out, String name, String value) {
        boolean plain = true;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 || ch > 0x7e) {
                plain = false;
                break;
            }
        }
        if (plain) {
            out.append(name).append(':').append(value).append(CRLF);
            return;
        }
        out.append(name).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int v = b & 0xff;
            if (v >= 0x21 && v <= 0x7e && v != '=') {
                out.append((char) v);
            } else {
                out.append('=').append(String.format("%02X", v));
            }
        }
        out.append(CRLF);
    }
}
