/*
 * Defines the copy_config table (columns, projection, MIME types and URIs), the SQL that creates
 * it, and a pass over its stored rows. getSql returns drop-and-create SQL for any database below
 * version 17, so those upgrades discard existing rows; from version 17 on it returns null. clearDb
 * reads every row inside one transaction, and the URI helpers derive per-type and per-id URIs from
 * CONTENT_URI.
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
import com.belsanor.filemanager.domain.CopyConfig;

public class CopyConfigContract {
    
    public interface Columns extends BaseColumns {

        /**
         * Display name of this config
         *
         * Type: TEXT
         */
        public final static String DISPLAY_NAME = "display_name";

        /**
         * Cut or copy operation
         *
         * Type: INTEGER 
         */
        public final static String CUTCOPY = "cutcopy";

        /**
         * Number of files
         *
         * Type: INTEGER 
         */
        public final static String NUMBER_OF_FILES = "number_of_files";

        /**
         * Number of files length
         *
         * Type: LONG 
         */
        public final static String NUMBER_OF_FILES_LENGTH = "number_of_files_length";

        /**
         * Number of copy files
         *
         * Type: INTEGER 
         */
        public final static String NUMBER_OF_COPY_FILES = "number_of_copy_files";

        /**
         * Number of copy folders
         *
         * Type: INTEGER 
         */
        public final static String NUMBER_OF_COPY_FOLDERS = "number_of_copy_folders";
        
        /**
         * Config data
         *
         * Type: BLOB 
         */
        public final static String CONFIG = "config";
    
    }
    
    /** Mime-type of copy config entries */
    private static final String MIME_TYPE = "vnd.com.belsanor.filemanager.entry."
            + CopyConfigContract.TABLE_NAME;
            
    /** Name of db table for this contract */
    public static final String TABLE_NAME = "copy_config";
    
    /** MIME type for lists of copy configs */
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
            + MIME_TYPE;
    
    /** MIME type for a single copy config item */
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
            + MIME_TYPE;
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.entry"
            +  "/" + TABLE_NAME);
    
    /**
     * Used as a sort order, the bare column name sorts ascending by display name.
     */
    public static final String SORT_ORDER = Columns.DISPLAY_NAME;
    
    /** Read content projection */
    public final static String[] PROJECTION = {
        Columns._ID,
        Columns.DISPLAY_NAME,
        Columns.CUTCOPY,
        Columns.CONFIG,
        Columns.NUMBER_OF_FILES,
        Columns.NUMBER_OF_FILES_LENGTH,
        Columns.NUMBER_OF_COPY_FILES,
        Columns.NUMBER_OF_COPY_FOLDERS
    };
    
    /**
     * Example: oldVersion 0 and oldVersion 16 both get getCreateSql, while oldVersion 17 gets
     * null. newVersion is not consulted.
     */
    static String getSql(int oldVersion, int newVersion) {
        String result = null;
        if (oldVersion < 17) {
            result = getCreateSql();
        } 
        return result;
    }
    
    /**
     * The string holds two statements separated by "//": drop, then create. Here _id is a plain
     * INTEGER with no primary key or autoincrement, so the table does not generate ids itself.
     */
    private static String getCreateSql() {
        final StringBuilder builder = new StringBuilder();
        
        builder.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);
        builder.append("//");
        
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Columns._ID).append(" INTEGER,");
        builder.append(Columns.DISPLAY_NAME).append(" TEXT,");
        builder.append(Columns.CUTCOPY).append(" INTEGER,");
        builder.append(Columns.NUMBER_OF_FILES).append(" INTEGER,");
        // SQLite has no LONG type. A declared type containing none of INT, CHAR, CLOB, TEXT, BLOB,
        // REAL, FLOA or DOUB gets NUMERIC affinity, which stores whole numbers as integers of up
        // to 64 bits.
        builder.append(Columns.NUMBER_OF_FILES_LENGTH).append(" LONG,");
        builder.append(Columns.NUMBER_OF_COPY_FILES).append(" INTEGER,");
        builder.append(Columns.NUMBER_OF_COPY_FOLDERS).append(" INTEGER,");
        builder.append(Columns.CONFIG).append(" BLOB");
        builder.append(")");
              
        return builder.toString();
    }
    
    /**
     * A CopyConfig is built for each row and its config is read. A null result, or any exception
     * from getConfig, is caught and the row is passed over with no update. The transaction is
     * marked successful unless the query or cursor raises SQLException, which is logged instead.
     */
    static void clearDb(final SQLiteDatabase db) {
        Log.i(Constants.LOG_TAG, "Clear older format of TransportConfig from database");
        db.beginTransaction();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, PROJECTION, null, null, null, null, null);
            if (c != null) {
               while (c.moveToNext()) {
                   CopyConfig copyConfig = new CopyConfig(c);
                   try {
                       AbstractConfig config = copyConfig.getConfig();
                       if (config == null) {
                           throw new Exception();
                       }
                   } catch (Exception e) {
                   }
               }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.w(Constants.LOG_TAG, "Problem while upgrading TransportConfig", e);
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }
    
    public static Uri buildTransportTypeUri(String transportType) {
        return CONTENT_URI.buildUpon().appendPath(TABLE_NAME)
                .appendPath(transportType).build();
    }

    /**
     * Example: id 7 gives .../copy_config/7.
     */
    public static Uri buildTransportUriWithId(long transportId) {
        return ContentUris.withAppendedId(CONTENT_URI, transportId);
    }
}
