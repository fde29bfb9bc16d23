package com.belsanor.filemanager.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the application packages attached to a backup task. Rows point to their task
 * through TASK_ID and are removed by the delete trigger built in BackupTaskContract.
 */
public class AplicationPackageContract {
    
    public interface Columns extends BaseColumns {
        
        /**
         * ID of task
         * 
         * Type: INTEGER
         */
        public final static String TASK_ID = "task_id";
        
        /**
         * Package name
         *
         * Type: TEXT
         */
        public final static String PACKAGE_NAME = "package_name";

        /**
         * Path to apk file
         *
         * Type: TEXT
         */
        public final static String FILE_NAME = "filename";

        /**
         * Application name
         *
         * Type: TEXT
         */
        public final static String DISPLAY_NAME = "display_name";
    }
    
    /** Mime-type of application package entries */
    private static final String MIME_TYPE = "vnd.com.belsanor.filemanager.entry." + AplicationPackageContract.TABLE_NAME;
    
    /** MIME type for lists of aplications packages */
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_TYPE;
    
    /** MIME type for a single aplications package item */
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_TYPE;
    
    /** Name of db table for this contract */
    public static final String TABLE_NAME = "aplication_package";
    
    /**
     * Uses the same entry authority as the other entry contracts, with the table name as the only
     * path segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.entry"
            +  "/" + TABLE_NAME);
    
    
    /** Read content projection */
    public final static String[] PROJECTION = {
        Columns._ID,
        Columns.TASK_ID,
        Columns.PACKAGE_NAME,
        Columns.FILE_NAME,
        Columns.DISPLAY_NAME
    };
    
    /**
     * Generate and return specific SQL for upgrading the local database between
     * the requested version range.
     * 
     * @param oldVersion Version current installed in user device, and to be
     *            upgraded from.
     * @param newVersion Final version that database should end at, by running
     *            returned SQL.
     * @return Valid SQL to raise database between versions, or <code>null</code>
     *         when no upgrade should be performed.
     */
    public static String getSql(int oldVersion, int newVersion) {
        String result = null;
        // Only a fresh database (old version 0) gets SQL. Every later upgrade returns null and
        // leaves this table as it is.
        if (oldVersion == 0) {
            // Create initial version of schema
            result = getCreateSql();
        }
        return result;
    }

    /** Generate and return SQL for creating table */
    private static String getCreateSql() {
        final StringBuilder builder = new StringBuilder();
        
        // Dropping first lets the create succeed even when a table of this name is left over.
        builder.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);
        // "//" marks the boundary between the two statements packed into one string, keeping the
        // drop before the create.
        builder.append("//");
        
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(Columns.TASK_ID).append(" INTEGER,");
        builder.append(Columns.PACKAGE_NAME).append(" TEXT,");
        builder.append(Columns.FILE_NAME).append(" TEXT,");
        builder.append(Columns.DISPLAY_NAME).append(" TEXT");
        builder.append(")");
        
        return builder.toString();
    }
}
