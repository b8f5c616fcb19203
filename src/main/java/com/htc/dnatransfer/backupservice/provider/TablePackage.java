/*
 * Describes the Package table: its content URI, its column names, the CREATE TABLE statement, and
 * a helper that packs a package name and a status into ContentValues.
 */
package com.htc.dnatransfer.backupservice.provider;

import android.content.ContentValues;
import android.net.Uri;

public class TablePackage {

    static final String TABLE_NAME = "Package";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(DNAProvider.CONTENT_URI, TABLE_NAME);
    public static final class PackageColumns {
        public static final String PACKAGENAME = "packageName";

        public static final String STATUS = "status";

        public static ContentValues getContentValue(String packageName, int status) {
            ContentValues values = new ContentValues();
            // A null name leaves the key column out, so the values then hold only status.
            if (packageName != null) {
                values.put(PACKAGENAME, packageName);
            }
            values.put(STATUS, status);
            return values;
        }
    }

    public static String getCreateTableSQL() {
        StringBuilder sb = new StringBuilder();
        // Builds CREATE TABLE Package(packageName TEXT PRIMARY KEY,status INTEGER DEFAULT 0);
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sb.append(PackageColumns.PACKAGENAME).append(" TEXT PRIMARY KEY,");
        sb.append(PackageColumns.STATUS).append(" INTEGER DEFAULT 0");
        sb.append(");");
        return sb.toString();    }
}
