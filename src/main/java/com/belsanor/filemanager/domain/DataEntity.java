/*
 * Maps one row of the data-entity provider table to public fields and back. The cursor constructor
 * reads the id, name and type plus two flags stored as integers. toContentValues writes the same
 * five columns, storing the flags as 1 or 0.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.provider.DataEntityContract;

public class DataEntity {

    public long id;
    public String name;
    public String type;//Entity.Type
    public boolean enabled;
    public boolean selected;

    public DataEntity() {
    }

    /**
     * Entity.Type.valueOf throws IllegalArgumentException when type names no constant, and
     * NullPointerException when type is null.
     */
    public Entity.Type getType() {
        return Entity.Type.valueOf(type);
    }

    public DataEntity(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(DataEntityContract.Columns._ID));
        name = cursor.getString(cursor.getColumnIndexOrThrow(DataEntityContract.Columns.NAME));
        type = cursor.getString(cursor.getColumnIndexOrThrow(DataEntityContract.Columns.TYPE));
        // Only a stored 1 reads as true; 0 or any other integer reads as false, for both flags.
        enabled = cursor.getInt(cursor.getColumnIndexOrThrow(DataEntityContract.Columns.ENABLED)) == 1;
        selected = cursor.getInt(cursor.getColumnIndexOrThrow(DataEntityContract.Columns.SELECTED)) == 1;
    }

    /**
     * An id of 0, as left by the no-argument constructor, is put as a null _ID, so an unsaved
     * entity never writes the value 0 as its id.
     */
    public ContentValues toContentValues(Context context) {
        ContentValues result = new ContentValues();
        result.put(DataEntityContract.Columns._ID, id == 0 ? null : id);
        result.put(DataEntityContract.Columns.NAME, name);
        result.put(DataEntityContract.Columns.TYPE, type);
        result.put(DataEntityContract.Columns.ENABLED, enabled ? 1 : 0);
        result.put(DataEntityContract.Columns.SELECTED, selected ? 1 : 0);

        return result;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(DataEntityContract.CONTENT_URI, id);
    }

    @Override
    public String toString() {
        return "DataEntity [id=" + id + ", name=" + name + ", type=" + type + ", enabled=" + enabled
                + ", selected=" + selected + "]";
    }
}
