/*
 * Holds one saved cut or copy operation as a row of the copy-config content provider: an id,
 * display name, serialized config bytes, a cut/copy flag, file and folder counts and a total
 * length. The static load methods query the provider, build an instance from the first row with
 * the cursor constructor, and close the cursor. toContentValues writes the same eight columns
 * back. getConfig turns the bytes into an object on first use and keeps it, and getTransport
 * builds a Transport from that object.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class CopyConfig {

    public long id;

    public String displayName;

    /**
     * Serialized form of the config. setConfig replaces it, and getConfig reads it only while the
     * cache is empty.
     */
    public byte[] configData;

    /**
     * Read as cut when 1 and as copy when 0. Any other value makes both isCut and isCopy return
     * false.
     */
    private int cutCopy;

    private int numberOfFiles;

    private long numberOfFilesLength;

    private int numberOfCopyFiles;

    private int numberOfCopyFolders;

    /**
     * Cache filled by the first successful getConfig call. It is null until then, including right
     * after the cursor constructor.
     */
    private AbstractConfig config;

    /**
     * Returns null without querying when configId is zero or negative, so an unset id needs no
     * special handling by callers. Otherwise it appends the id to the content URI (id 7 gives
     * CONTENT_URI/7) and delegates to the Uri overload.
     */
    public static CopyConfig load(ContentResolver cr, long configId) {
        CopyConfig result = null;

        if (configId > 0) {
            Uri uri = ContentUris.withAppendedId(CopyConfigContract.CONTENT_URI, configId);
            result = load(cr, uri);
        }

        return result;
    }

    /**
     * Returns null when the query gives no cursor or an empty one. With several rows only the
     * first is read. The finally block closes the cursor even if the constructor throws.
     */
    public static CopyConfig load(ContentResolver cr, Uri uri) {
        CopyConfig result = null;

        Cursor cursor = cr.query(uri, CopyConfigContract.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new CopyConfig(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public CopyConfig(long id) {
        this.id = id;
    }

    /**
     * Reads the row the cursor is already positioned on. getColumnIndexOrThrow throws
     * IllegalArgumentException for any column missing from the query's projection.
     */
    public CopyConfig(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(CopyConfigContract.Columns._ID));
        displayName = cursor.getString(cursor.getColumnIndexOrThrow(CopyConfigContract.Columns.DISPLAY_NAME));
        configData = cursor.getBlob(cursor.getColumnIndexOrThrow(CopyConfigContract.Columns.CONFIG));
        cutCopy = cursor.getInt(cursor.getColumnIndexOrThrow(CopyConfigContract.Columns.CUTCOPY));
        numberOfFiles = cursor.getInt(cursor
                .getColumnIndexOrThrow(CopyConfigContract.Columns.NUMBER_OF_FILES));
        numberOfFilesLength = cursor.getLong(cursor
                .getColumnIndexOrThrow(CopyConfigContract.Columns.NUMBER_OF_FILES_LENGTH));
        numberOfCopyFiles = cursor.getInt(cursor
                .getColumnIndexOrThrow(CopyConfigContract.Columns.NUMBER_OF_COPY_FILES));
        numberOfCopyFolders = cursor.getInt(cursor
                .getColumnIndexOrThrow(CopyConfigContract.Columns.NUMBER_OF_COPY_FOLDERS));
    }

    public void setCutCopy(int cutCopy) {
        this.cutCopy = cutCopy;
    }

    public int getCutCopy() {
        return cutCopy;
    }

    public boolean isCut() {
        return cutCopy == 1;
    }

    public boolean isCopy() {
        return cutCopy == 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }
    public int getNumberOfCopyFiles() {
        return numberOfCopyFiles;
    }

    public void setNumberOfCopyFiles(int numberOfCopyFiles) {
        this.numberOfCopyFiles = numberOfCopyFiles;
    }

    public long getNumberOfFilesLength() {
        return numberOfFilesLength;
    }

    public void setNumberOfFilesLength(long numberOfFilesLength) {
        this.numberOfFilesLength = numberOfFilesLength;
    }

    public void setConfig(AbstractConfig config) throws IOException {
        configData = config.toByteArray();
    }

    /**
     * Deserializes configData only while the cache is null. If deserialization throws, nothing is
     * cached, so the next call tries again.
     */
    public AbstractConfig getConfig() throws StreamCorruptedException,
            IllegalArgumentException, IOException, ClassNotFoundException {
        if (config == null) {
            config = AbstractConfig.fromByteArray(configData);
        }
        return config;
    }

    /**
     * Any error from getConfig reaches the caller unchanged, before TransportCreator is called.
     */
    public Transport getTransport() throws StreamCorruptedException,
            IllegalArgumentException, IOException, ClassNotFoundException {
        return TransportCreator.create(getConfig());
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(CopyConfigContract.CONTENT_URI, id);
    }

    /**
     * Unlike DataEntity and EntityType, this puts _ID as it is, so an id of 0 is written as 0
     * rather than null.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put(CopyConfigContract.Columns._ID, id);
        result.put(CopyConfigContract.Columns.DISPLAY_NAME, displayName);
        result.put(CopyConfigContract.Columns.CONFIG, configData);
        result.put(CopyConfigContract.Columns.CUTCOPY, cutCopy);
        result.put(CopyConfigContract.Columns.NUMBER_OF_FILES, numberOfFiles);
        result.put(CopyConfigContract.Columns.NUMBER_OF_FILES_LENGTH, numberOfFilesLength);
        result.put(CopyConfigContract.Columns.NUMBER_OF_COPY_FILES, numberOfCopyFiles);
        result.put(CopyConfigContract.Columns.NUMBER_OF_COPY_FOLDERS, numberOfCopyFolders);

        return result;
    }

    public int getNumberOfCopyFolders() {
        return numberOfCopyFolders;
    }

    public void setNumberOfCopyFolders(int numberOfCopyFolders) {
        this.numberOfCopyFolders = numberOfCopyFolders;
    }

}
