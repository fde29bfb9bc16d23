/*
 * Holds one installed application's record tied to a backup task. It is built either from the
 * package manager's data or from a provider row, and turned back into ContentValues for inserting
 * or updating that row.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.provider.AplicationPackageContract;

public class AplicationPackage {
	public long id;
	public long backupTaskId;
	public String packageName;
	public String fileName;
    public String displayName;

	
	public AplicationPackage() {		
	}

    /**
     * Takes the package name and the path of the public APK from the PackageInfo. displayName
     * stays null when the package manager gives no label.
     */
    public AplicationPackage(long backupTaskId, PackageInfo pi, PackageManager pm) {
        this.backupTaskId = backupTaskId;
        this.packageName = pi.packageName;
        this.fileName = pi.applicationInfo.publicSourceDir;
        CharSequence label = pm.getApplicationLabel(pi.applicationInfo);
        if (label != null) {
            this.displayName = label.toString();
        }
    }

	/**
	 * Reads the row at the cursor's current position. Every column must be in the query
	 * projection, or getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	public AplicationPackage(Cursor c) {
        this.id = c.getLong(c.getColumnIndexOrThrow(AplicationPackageContract.Columns._ID));
        this.backupTaskId = c.getLong(c.getColumnIndexOrThrow(AplicationPackageContract.Columns.TASK_ID));
        this.packageName = c.getString(c.getColumnIndexOrThrow(AplicationPackageContract.Columns.PACKAGE_NAME));
        this.fileName = c.getString(c.getColumnIndexOrThrow(AplicationPackageContract.Columns.FILE_NAME));
        this.displayName = c.getString(c.getColumnIndexOrThrow(AplicationPackageContract.Columns.DISPLAY_NAME));
	}

    public String getDisplayName() {
        return this.displayName;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(
            AplicationPackageContract.CONTENT_URI,
            this.id
        );
    }
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// An id of 0 means the record is not yet stored, so null is written for the key column
		// instead of 0.
		values.put(AplicationPackageContract.Columns._ID, this.id == 0 ? null : this.id);
		values.put(AplicationPackageContract.Columns.TASK_ID, this.backupTaskId);
		values.put(AplicationPackageContract.Columns.PACKAGE_NAME, this.packageName);
		values.put(AplicationPackageContract.Columns.FILE_NAME, this.fileName);
		values.put(AplicationPackageContract.Columns.DISPLAY_NAME, this.displayName);
		
		return values;
	}
}
