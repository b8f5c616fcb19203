/*
 * Describes the progress table, which holds per-package item counts, a percent, a type and byte
 * sizes; it supplies the content URI, the CREATE TABLE statement and a helper that fills
 * ContentValues for a row.
 */
package com.htc.dnatransfer.backupservice.provider;

import android.content.ContentValues;
import android.net.Uri;

public class TableProgress {

    static final String TABLE_NAME = "progress";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(DNAProvider.CONTENT_URI, TABLE_NAME);
    public static final class ProgressColumns {
        public static final String PKGNAME = "packageName";

        public static final String PRO_CURRENT = "current";
        public static final String PRO_TOTAL = "total";
        public static final String PRO_PERCENT = "percent";
        public static final String PRO_TYPE = "type";
        public static final String VIEW_TRANSFERED = "transfered";
        public static final String VIEW_TOTALSIZE = "totalsize";

        /**
         * Fills every column; type is always set to 1, while a row inserted without type gets the
         * column default of 0.
         */
        public static ContentValues getContentValue(String packageName, int current, int total, int percent, long transfered, long totalsize) {
            ContentValues values = new ContentValues();
            values.put(PKGNAME, packageName);
            values.put(PRO_CURRENT, current);
            values.put(PRO_TOTAL, total);
            values.put(PRO_PERCENT, percent);
            values.put(PRO_TYPE, 1);
            values.put(VIEW_TRANSFERED, transfered);
            values.put(VIEW_TOTALSIZE, totalsize);
            return values;
        }
    }

    public static String getCreateTableSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        // packageName is the primary key, so each package has at most one progress row.
        sb.append(ProgressColumns.PKGNAME).append(" TEXT PRIMARY KEY,");
        sb.append(ProgressColumns.PRO_CURRENT).append(" INTEGER DEFAULT 0,");
        sb.append(ProgressColumns.PRO_TOTAL).append(" INTEGER DEFAULT 0,");
        sb.append(ProgressColumns.PRO_PERCENT).append(" INTEGER DEFAULT 0,");
        sb.append(ProgressColumns.PRO_TYPE).append(" INTEGER DEFAULT 0,");
        // SQLite gives the declared type LONG numeric affinity, so the long byte counts stay
        // stored as integers.
        sb.append(ProgressColumns.VIEW_TRANSFERED).append(" LONG DEFAULT 0,");
        sb.append(ProgressColumns.VIEW_TOTALSIZE).append(" LONG DEFAULT 0");
        sb.append(");");
        return sb.toString();
    }
}
