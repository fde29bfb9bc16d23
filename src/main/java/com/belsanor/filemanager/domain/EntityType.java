/*
 * Tracks one entity type within a backup task and mirrors its state to the matching entity-type
 * provider row. A new instance starts enabled, pending and at zero progress. onPrepare, onBegin,
 * onProgress or onDone, and onFinish then change length, status and progress in memory. Each of
 * them also issues an update on getContentUri containing only the columns it changed, so the id
 * must already be set. getPackageNames reads the package rows of the owning task, and
 * toContentValues writes the whole row.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.provider.AplicationPackageContract;
import com.belsanor.filemanager.provider.BackupTaskContract;
import com.belsanor.filemanager.provider.EntityTypeContract;

import java.util.ArrayList;

public class EntityType {

    public long id;
    public long taskId;

    public String type;// Entity.Type
    public long length;
    public boolean enabled = true;
    public int status = EntityTypeContract.STATUS_PENDING;
    public long progress = 0;

    public EntityType() {
    }

    public EntityType(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns._ID));
        taskId = cursor.getLong(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.TASK_ID));
        type = cursor.getString(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.TYPE));
        length = cursor.getLong(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.LENGTH));
        // Only a stored 1 counts as enabled.
        enabled = cursor.getInt(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.IS_ENABLED)) == 1;
        status = cursor.getInt(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.STATUS));
        progress = cursor.getLong(cursor.getColumnIndexOrThrow(EntityTypeContract.Columns.PROGRESS));
    }

    public Entity.Type getType() {
        return Entity.Type.valueOf(type);
    }

    /**
     * Looks up the constant by its stored name and passes 0.0 as the second argument. A null or
     * unknown name throws, as in getType.
     */
    public Entity createEntity(Context context) {
        return Entity.Type.valueOf(type).createEntity(context, 0.0);
    }

    /**
     * Collects the package name of every package row linked to taskId, in cursor order, keeping
     * duplicates. A null cursor gives an empty list.
     */
    public ArrayList<String> getPackageNames(ContentResolver cr) {
        ArrayList<String> result = new ArrayList<String>();

        Uri uri = BackupTaskContract.buildAplicationPackageUri(taskId);
        Cursor cursor = cr.query(uri, AplicationPackageContract.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                // Places the cursor before the first row, so the moveToNext loop starts at row
                // zero.
                cursor.moveToPosition(-1);

                while (cursor.moveToNext()) {
                    AplicationPackage pkg = new AplicationPackage(cursor);
                    result.add(pkg.packageName);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Resets status to pending and progress to zero along with the new length. A rerun therefore
     * starts from a clean row both in memory and in the provider.
     */
    public void onPrepare(ContentResolver cr, long length) {
        this.status = EntityTypeContract.STATUS_PENDING;
        this.length = length;
        this.progress = 0;

        ContentValues values = new ContentValues();
        values.put(EntityTypeContract.Columns.LENGTH, length);
        values.put(EntityTypeContract.Columns.STATUS, status);
        values.put(EntityTypeContract.Columns.PROGRESS, progress);

        cr.update(getContentUri(), values, null, null);
    }

    public void onBegin(ContentResolver cr) {
        this.status = EntityTypeContract.STATUS_RUNNING;

        ContentValues values = new ContentValues();
        values.put(EntityTypeContract.Columns.STATUS, status);

        cr.update(getContentUri(), values, null, null);

    }

    /**
     * Adds the increment to the current progress and passes the sum to onDone, which stores it as
     * an absolute value. For example, 500 plus 250.7 gives (long) 750.7, which is 750. The
     * fraction is dropped on each call.
     */
    public void onProgress(ContentResolver cr, double progress) {
        onDone(cr, (long) (this.progress + progress));
    }

    /**
     * Truncates toward zero and writes only the progress column. Status is left as it is.
     */
    public void onDone(ContentResolver cr, double progress) {
        this.progress = (long) progress;

        ContentValues values = new ContentValues();
        values.put(EntityTypeContract.Columns.PROGRESS, this.progress);

        cr.update(getContentUri(), values, null, null);
    }

    public void onFinish(ContentResolver cr) {
        this.status = EntityTypeContract.STATUS_FINISHED;

        ContentValues values = new ContentValues();
        values.put(EntityTypeContract.Columns.STATUS, status);

        cr.update(getContentUri(), values, null, null);
    }

    /**
     * An id of 0 becomes a null _ID, so the row is written without a fixed id of 0.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put(EntityTypeContract.Columns._ID, id == 0 ? null : id);
        result.put(EntityTypeContract.Columns.TASK_ID, taskId);
        result.put(EntityTypeContract.Columns.TYPE, type);
        result.put(EntityTypeContract.Columns.LENGTH, length);
        result.put(EntityTypeContract.Columns.IS_ENABLED, enabled ? 1 : 0);
        result.put(EntityTypeContract.Columns.STATUS, status);
        result.put(EntityTypeContract.Columns.PROGRESS, progress);

        return result;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(EntityTypeContract.CONTENT_URI, id);
    }

    @Override
    public String toString() {
        return "EntityType [id=" + id + ", taskId=" + taskId + ", type=" + type + ", length="
                + length + ", enabled=" + enabled + ", status=" + status + ", progress=" + progress
                + "]";
    }

}
