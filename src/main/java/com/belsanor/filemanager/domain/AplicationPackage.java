package com.belsanor.filemanager.domain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.provider.AplicationPackageContract;

/**
 * Row model for one application package recorded against a backup task; rows are linked to the
 * task through backupTaskId.
 */
public class AplicationPackage {
	public long id;
	public long backupTaskId;
	public String packageName;
	public String fileName;
    public String displayName;

	
	public AplicationPackage() {		
	}

    /**
     * id stays 0 here, so toContentValues writes a null _id for this new row. displayName stays
     * null when the package manager returns no label.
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
	 * Every listed column must be in the cursor's projection, or getColumnIndexOrThrow throws.
	 */
	public AplicationPackage(Cursor c) {
        this.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        this.backupTaskId = c.getLong(c.getColumnIndexOrThrow("task_id"));
        this.packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
        this.fileName = c.getString(c.getColumnIndexOrThrow("filename"));
        this.displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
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
		// An id of 0 marks an object not yet stored, so _id is written as null rather than 0.
		values.put("_id", this.id == 0 ? null : this.id);
		values.put("task_id", this.backupTaskId);
		values.put("package_name", this.packageName);
		values.put("filename", this.fileName);
		values.put("display_name", this.displayName);
		
		return values;
	}
}
