/*
 * Holds one stored transport configuration: a type name, display name, description and serialized
 * config bytes, loaded from and written to the transport-config provider. The static load methods
 * return the first row of a query, or null. The cursor constructor reads five columns from the
 * current row. getConfig deserializes the bytes once and caches the result, setConfig refreshes
 * bytes, cache, type and description together, and getTransport builds a Transport from the cached
 * config.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class TransportConfig {

    public long id;

    /**
     * Expected to hold the name of an AbstractConfig.Type constant; getType throws when it does
     * not.
     */
    public String type;

    public String displayName;

    public String description;

    public byte[] configData;

    /**
     * Cache shared by getConfig, which fills it lazily, and setConfig, which overwrites it.
     */
    private AbstractConfig config;

    /**
     * Ids of zero or below return null without a query. Otherwise the id is appended to the
     * content URI and the Uri overload does the work.
     */
    public static TransportConfig load(ContentResolver cr, long configId) {
        TransportConfig result = null;

        if (configId > 0) {
            Uri uri = ContentUris.withAppendedId(TransportConfigContract.CONTENT_URI, configId);
            result = load(cr, uri);
        }

        return result;
    }

    /**
     * Only the first row is read, and an absent or empty cursor yields null. The cursor is closed
     * even if the constructor throws.
     */
    public static TransportConfig load(ContentResolver cr, Uri uri) {
        TransportConfig result = null;

        Cursor cursor = cr.query(uri, TransportConfigContract.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new TransportConfig(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public TransportConfig() {
    }

    /**
     * Reads the cursor's current row. Each column must be in the query's projection, or
     * getColumnIndexOrThrow throws.
     */
    public TransportConfig(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(TransportConfigContract.Columns._ID));
        type = cursor.getString(cursor
                .getColumnIndexOrThrow(TransportConfigContract.Columns.TYPE));
        displayName = cursor.getString(cursor
                .getColumnIndexOrThrow(TransportConfigContract.Columns.DISPLAY_NAME));
        description = cursor.getString(cursor
                .getColumnIndexOrThrow(TransportConfigContract.Columns.DESCRIPTION));
        configData = cursor.getBlob(cursor
                .getColumnIndexOrThrow(TransportConfigContract.Columns.CONFIG));
    }

    public AbstractConfig.Type getType() {
        return AbstractConfig.Type.valueOf(type);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Keeps type and description in step with the serialized bytes. The config also replaces any
     * one cached by getConfig.
     */
    public void setConfig(AbstractConfig config) throws IOException {
        configData = config.toByteArray();
        this.config = config;
        type = config.getType().name();
        description = config.getDescription();
    }

    /**
     * Deserializes configData only while no config is cached. A failure leaves the cache null, so
     * later calls retry.
     */
    public AbstractConfig getConfig() throws StreamCorruptedException,
            IllegalArgumentException, IOException, ClassNotFoundException {
        if (config == null) {
            config = AbstractConfig.fromByteArray(configData);
        }
        return config;
    }

    public Transport getTransport() throws StreamCorruptedException,
            IllegalArgumentException, IOException, ClassNotFoundException {
        return TransportCreator.create(getConfig());
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(TransportConfigContract.CONTENT_URI, id);
    }

    /**
     * Leaves out _ID, so these values never carry the id; the id appears only in getContentUri.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put(TransportConfigContract.Columns.TYPE, type);
        result.put(TransportConfigContract.Columns.DISPLAY_NAME, displayName);
        result.put(TransportConfigContract.Columns.DESCRIPTION, description);
        result.put(TransportConfigContract.Columns.CONFIG, configData);

        return result;
    }

}
