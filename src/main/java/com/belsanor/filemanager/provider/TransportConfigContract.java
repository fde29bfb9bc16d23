/*
 * Defines the transport_config table, whose rows pair a transport type with a serialized config
 * blob, and builds URIs for one config or for all configs of a type. DbHelper runs the create SQL
 * for databases older than version 17. On every create and upgrade it then calls clearDb, which
 * walks all rows and replaces any config that cannot be read back with a default config for the
 * row's type.
 */
package com.belsanor.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.TransportConfig;

import java.io.IOException;

public class TransportConfigContract {

    public static final String TABLE_NAME = "transport_config";
    private static final String MIME_TYPE = "vnd.com.belsanor.filemanager.entry." + TABLE_NAME;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + MIME_TYPE;
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + MIME_TYPE;

    /**
     * Lists of configs are ordered by display name.
     */
    public static final String SORT_ORDER = Columns.DISPLAY_NAME;

    public static final String[] PROJECTION = {
            Columns._ID,
            Columns.TYPE,
            Columns.DISPLAY_NAME,
            Columns.DESCRIPTION,
            Columns.CONFIG
    };
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.entry/" + TABLE_NAME);

    static String getSql(int oldVersion, int newVersion) {
        // From version 17 on, null tells DbHelper.execSQL to run nothing and keeps the rows; below
        // 17 the table is dropped and rebuilt empty.
        return (oldVersion < 17) ? getCreateSql() : null;
    }

    private static String getCreateSql() {
        final StringBuilder createSql = new StringBuilder();
        createSql.append("DROP TABLE IF EXISTS " + TABLE_NAME);
        createSql.append("//");
        createSql.append("CREATE TABLE " + TABLE_NAME + " (");
        createSql.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createSql.append(Columns.TYPE).append(" TEXT,");
        createSql.append(Columns.DISPLAY_NAME).append(" TEXT,");
        createSql.append(Columns.DESCRIPTION).append(" TEXT,");
        createSql.append(Columns.CONFIG).append(" BLOB");
        createSql.append(")");
        return createSql.toString();
    }

    /**
     * Rewrites rows whose config cannot be read with a fresh default config.
     */
    static void clearDb(SQLiteDatabase db) {
        Log.i(Constants.LOG_TAG, "Clear older format of TransportConfig from database");
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // Reads all rows, with no selection and no ordering.
            cursor = db.query(TABLE_NAME, PROJECTION, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final TransportConfig transportConfig = new TransportConfig(cursor);
                    try {
                        // A null config is thrown as an Exception so that it takes the same repair
                        // path as a config that fails to read.
                        final AbstractConfig config = transportConfig.getConfig();
                        if (config == null) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // The default config gets the row's display name as its name and an empty
                        // directory.
                        final AbstractConfig config = transportConfig.getType().createConfig();
                        config.setDirectory("");
                        config.setName(transportConfig.displayName);

                        try {
                            // If serialization throws IOException, configData keeps what the row
                            // already held, and the update below writes that back.
                            transportConfig.configData = config.toByteArray();
                        } catch (IOException e1) {
                            // NOP
                        }

                        final String[] selectionArgs = new String[]{String.valueOf(transportConfig.id)};
                        // Updates by _id while the cursor is still open, inside the same
                        // transaction.
                        db.update(TABLE_NAME, transportConfig.toContentValues(), Columns._ID + " = ?", selectionArgs);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.w(Constants.LOG_TAG, "Problem while upgrading TransportConfig", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public interface Columns extends BaseColumns {
        String TYPE = "type";
        String DISPLAY_NAME = "display_name";
        String DESCRIPTION = "description";
        String CONFIG = "config";
    }

    public static Uri buildTransportTypeUri(String type) {
        return CONTENT_URI.buildUpon().appendPath(TransportTypeContract.TABLE_NAME).appendPath(type).build();
    }

    public static Uri buildTransportUriWithId(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

}
