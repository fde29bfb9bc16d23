/*
 * Defines the backup_tasks table (column names, projection, status codes, MIME types and URIs) and
 * generates its SQL. getSql chooses a full drop-and-create for old version 0 or an added column
 * for versions 1 to 16, and both paths also create a trigger that removes a deleted task's rows
 * from the entity type and application package tables. The static resolver helpers reset start
 * times, pick the task with the earliest nonzero start time, and count tasks whose status marks
 * them running. clearDb runs in one transaction and rewrites the transport configuration of rows
 * whose stored config cannot be read. The build*Uri methods derive per-task and per-type child
 * URIs from CONTENT_URI.
 */
package com.belsanor.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.BackupTask;
import com.belsanor.filemanager.domain.TransportType;

import java.io.IOException;

public class BackupTaskContract {
            
    /**
     * The create SQL declares the flag columns (IS_ENABLED, IS_STOPPED, IS_COMPRESS,
     * TRANSPORT_IS_REMOTE) and the counters as INTEGER NOT NULL DEFAULT 0, so a row inserted
     * without them reads 0 in those columns.
     */
    public interface Columns extends BaseColumns {
        
        /**
         * Int with bit 1 is backup is enabled
         * 
         * Type: INTEGER
         */
        public final static String IS_ENABLED = "is_enabled";
        
        /**
         * Int with bit 1 is backup is paused
         * 
         * Type: INTEGER
         */
        public final static String IS_STOPPED = "is_stopped";
        
        /**
         * Display name of this backup
         *
         * Type: TEXT
         */
        public final static String DISPLAY_NAME = "display_name";
        
        /**
         * Password of this backup
         *
         * Type: TEXT
         */
        public final static String PASSWORD = "password";
        
        /**
         * Use compression in backup
         *
         * Type: INTEGER
         */
        public final static String IS_COMPRESS = "is_compress";
          
        /**
         * Alarm hour
         *
         * Type: INTEGER NOT NULL
         */
        public final static String ALARM_HOUR = "alarm_hour";
        
        /**
         * Alarm minutes
         *
         * Type: INTEGER NOT NULL
         */
        public final static String ALARM_MINUTES = "alarm_minutes";
        
        /**
         * Alarm days of week
         *
         * Type: INTEGER NOT NULL
         */
        public final static String ALARM_DAYS_OF_WEEK = "alarm_daysofweek";

        /**
         * Start time of this backup in millis since epoch
         *
         * Type: INTEGER NOT NULL
         */
        public final static String START_TIME = "start_time";

        /**
         * Count of backups started using this task.
         * 
         * Type: INTEGER NOT NULL
         */
        public final static String BACKUP_COUNTER = "backup_counter";
        
        /**
         * Transport type
         *
         * Type: TEXT
         */
        public final static String TRANSPORT_TYPE = "transport_type";

        /**
         * Transport icon
         *
         * Type: INTEGER NOT NULL
         */
        public final static String TRANSPORT_ICON = "transport_icon";

        /**
         * Transport display name
         *
         * Type: TEXT
         */
        public final static String TRANSPORT_DISPLAY_NAME = "transport_display_name";

        /**
         * Transport description
         *
         * Type: TEXT
         */
        public final static String TRANSPORT_DESCRIPTION = "transport_description";

        /**
         * Transport remote
         *
         * Type: INTEGER NOT NULL
         */
        public final static String TRANSPORT_IS_REMOTE = "transport_is_remote";

        /**
         * Transport config type id
         *
         * Type: INTEGER NOT NULL
         */
        public final static String TRANSPORT_CONFIG_INDEX = "transport_config_index";

        /**
         * Transport configuration
         *
         * Type: BLOB
         */
        public final static String TRANSPORT_CONFIG = "transport_config";

        /**
         * Current progress status.
         * 
         * Type: INTEGER NOT NULL
         */
        public final static String PROGRESS_STATUS = "progress_status";
        
        /**
         * Current progress status message.
         * 
         * Type: TEXT
         */
        public final static String PROGRESS_STATUS_MESSAGE = "progress_status_message";
        
        /**
         * Current length of progress.
         * 
         * Type: INTEGER NOT NULL
         */
        public final static String PROGRESS_LENGTH = "progress_length";
        
        /**
         * Current done value of progress.
         * 
         * Type: INTEGER NOT NULL
         */
        public final static String PROGRESS_DONE = "progress_done";
        
        /**
         * Current entity type of progress.
         * 
         * Type: TEXT
         */
        public final static String PROGRESS_ENTITY = "progress_entity_type";
        
        /**
         * Current path of progress.
         * 
         * Type: TEXT
         */
        public final static String PROGRESS_PATH = "progress_path";
        
    }
    
    /**
     * These codes are stored in PROGRESS_STATUS. hasRunningTasks treats only STATUS_RUNNING (200)
     * and STATUS_PROGRESS (201) as running, so a new status that should count as running must also
     * go into its IN list.
     */
    public static final int STATUS_PENDING = 100;

    public static final int STATUS_RUNNING = 200;
  
    public static final int STATUS_PROGRESS = 201;
    
    public static final int STATUS_FINISHED = 400;

    public static final int STATUS_CANCELED = 401;
    
    /**
     * In this file these values are only compared for equality, through the IN list, so their
     * numeric order plays no part here.
     */
    public static final int STATUS_ERROR_UNKNOWN = 300;
    
    /** Mime-type of backup task entries */
    private static final String MIME_TYPE = "vnd.com.belsanor.filemanager.entry."
                                            + BackupTaskContract.TABLE_NAME;
    
    /** MIME type for lists of backup tasks */
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                                                   + MIME_TYPE;
    
    /** MIME type for a single backup task item */
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                                                   + MIME_TYPE;
    
    /** Name of db table for this contract */
    public static final String TABLE_NAME = "backup_tasks";
    
    /**
     * The column name is used with no direction, so SQLite sorts ascending and getNextBackupTask
     * sees the smallest nonzero start time first.
     */
    public static final String SORT_ORDER = Columns.START_TIME;
    
    /**
     * These are the path segments appended by the build*Uri methods, after a task id or directly
     * after CONTENT_URI.
     */
    private static final String ENTITY_TYPE_PATH = "entity_type";
    private static final String APP_PACKAGE_PATH = "aplication_package";
    private static final String TRANSPORT_TYPES_PATH = "transport_types";
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.entry"
                                                    +  "/" + TABLE_NAME);
    
    /** Read content projection */
    public final static String[] PROJECTION = {
        Columns._ID,
        Columns.IS_ENABLED,
        Columns.IS_STOPPED,
        Columns.DISPLAY_NAME,
        Columns.PASSWORD,
        Columns.IS_COMPRESS,
        Columns.ALARM_HOUR,
        Columns.ALARM_MINUTES,
        Columns.ALARM_DAYS_OF_WEEK,
        Columns.START_TIME,
        Columns.TRANSPORT_TYPE,
        Columns.TRANSPORT_ICON,
        Columns.TRANSPORT_DISPLAY_NAME,
        Columns.TRANSPORT_DESCRIPTION,
        Columns.TRANSPORT_IS_REMOTE,
        Columns.TRANSPORT_CONFIG_INDEX,
        Columns.TRANSPORT_CONFIG,

        Columns.PROGRESS_STATUS,
        Columns.PROGRESS_STATUS_MESSAGE,
        Columns.PROGRESS_LENGTH,
        Columns.PROGRESS_DONE,
        Columns.PROGRESS_ENTITY,
        Columns.PROGRESS_PATH,
        Columns.BACKUP_COUNTER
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
    static String getSql(int oldVersion, int newVersion) {
        // The result stays null for oldVersion 17 and above, so a caller must treat null as
        // nothing to run. newVersion has no effect on the choice.
        String result = null;
        if (oldVersion == 0) {
            // Create initial version of schema
            result = getCreateSql();
        } else {
            // Example: oldVersion 12 gets getUpgradeSql, which adds BACKUP_COUNTER and recreates
            // the trigger, while oldVersion 17 skips both branches and returns null.
            if (oldVersion < 17) {
                result = getUpgradeSql();
            } 
        }                        
       
        return result;
    }

    /**
     * Several statements are put into one string, each followed by the "//" separator: drop the
     * table, create it with every current column, then the two trigger statements. clearDb and the
     * resolver helpers query with PROJECTION, so every name listed there must exist as a column
     * here.
     */
    private static String getCreateSql() {
        final StringBuilder builder = new StringBuilder();
        
        // Dropping first lets the SQL run over an existing table, and any rows already in that
        // table are lost.
        builder.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);
        builder.append("//");
        
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(Columns.IS_ENABLED).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.IS_STOPPED).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.DISPLAY_NAME).append(" TEXT,");
        builder.append(Columns.PASSWORD).append(" TEXT,");
        builder.append(Columns.IS_COMPRESS).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.ALARM_HOUR).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.ALARM_MINUTES).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.ALARM_DAYS_OF_WEEK).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.START_TIME).append(" INTEGER NOT NULL DEFAULT 0,");
        // getUpgradeSql adds this same column with the same type and default, so both paths give
        // it the same definition.
        builder.append(Columns.BACKUP_COUNTER).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.TRANSPORT_TYPE).append(" TEXT,");
        builder.append(Columns.TRANSPORT_ICON).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.TRANSPORT_DISPLAY_NAME).append(" TEXT,");
        builder.append(Columns.TRANSPORT_DESCRIPTION).append(" TEXT,");
        builder.append(Columns.TRANSPORT_IS_REMOTE).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.TRANSPORT_CONFIG_INDEX).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.TRANSPORT_CONFIG).append(" BLOB,");
        builder.append(Columns.PROGRESS_STATUS).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.PROGRESS_STATUS_MESSAGE).append(" TEXT,");
        builder.append(Columns.PROGRESS_LENGTH).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.PROGRESS_DONE).append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append(Columns.PROGRESS_ENTITY).append(" TEXT,");
        builder.append(Columns.PROGRESS_PATH).append(" TEXT");
        builder.append(")");
        
        // The trigger SQL brings its own DROP TRIGGER and a "//" separator, so two more statements
        // follow the CREATE TABLE.
        builder.append("//");
        builder.append(getCreateTriggerSql());
        
        return builder.toString();
    }

    /**
     * The upgrade path keeps existing rows, unlike getCreateSql. It adds the counter column, which
     * existing rows fill with the default 0, and then drops and recreates the delete trigger.
     */
    private static String getUpgradeSql() {
        final StringBuilder builder = new StringBuilder();
        
        builder.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD ")
            .append(Columns.BACKUP_COUNTER).append(" INTEGER NOT NULL DEFAULT 0;");  
        
        builder.append("//");
        builder.append(getCreateTriggerSql());
        
        return builder.toString();    
    }
    
    /** Trigger removing entity types and application packages of a deleted task */
    private static String getCreateTriggerSql() {
        final StringBuilder builder = new StringBuilder();
        
        // Dropping the trigger by the same name first lets its creation be repeated; getCreateSql
        // and getUpgradeSql both include it.
        builder.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_delete;");
        
        builder.append("//");
        // The body's own semicolons belong to this single CREATE TRIGGER statement; only the "//"
        // separators divide the returned string.
        builder.append("CREATE TRIGGER ").append(TABLE_NAME).append("_delete AFTER DELETE ");
        builder.append(" ON ").append(TABLE_NAME);
        builder.append(" FOR EACH ROW BEGIN");
        
        // OLD._id is the id of the deleted task row. Example: deleting task 5 removes the entity
        // type and application package rows whose task_id is 5. The table and column names are
        // taken from those contracts, so renaming them there changes the trigger the next time it
        // is created.
        builder.append(" DELETE FROM ").append(EntityTypeContract.TABLE_NAME);
        builder.append(" WHERE ").append(EntityTypeContract.Columns.TASK_ID)
            .append(" = OLD.").append(Columns._ID).append(";");
        
        builder.append(" DELETE FROM ").append(AplicationPackageContract.TABLE_NAME);
        builder.append(" WHERE ").append(AplicationPackageContract.Columns.TASK_ID)
            .append(" = OLD.").append(Columns._ID).append(";");
        
        builder.append("END");
        return builder.toString();    
    }

    /**
     * Every task row is visited inside one transaction. A row whose transport config comes back
     * null, or throws while being read, gets a fresh config of the task's type: its directory is
     * taken from the transport description and its name from the transport display name. That
     * config is serialized into configData and the row is written back by _id. Rows whose config
     * reads without error are not updated.
     */
    static void clearDb(final SQLiteDatabase db) {
        Log.i(Constants.LOG_TAG, "Clear older format of BackupTask.TransportInfo from database");
        db.beginTransaction();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, PROJECTION, null, null, null, null, null);
            if (c != null) {
               while (c.moveToNext()) {
                   BackupTask backupTask = new BackupTask(c);
                   try {
                       AbstractConfig transportConfig = backupTask.transportInfo.getConfig();
                       // Throwing here sends a null config into the same catch block as a failed
                       // read.
                       if (transportConfig == null) {
                           throw new Exception();
                       }
                   } catch (Exception e) {
                       AbstractConfig transportConfig = backupTask.getType().createConfig();
                       transportConfig.setDirectory(backupTask.transportInfo.description);
                       transportConfig.setName(backupTask.transportInfo.displayName);
                       // If serialization throws IOException, configData keeps the value it
                       // already had, and the row is still updated below.
                       try {
                           backupTask.transportInfo.configData = transportConfig.toByteArray();
                       } catch (IOException exception) {}
                       String[] selectionArgs = new String[]{String.valueOf(backupTask.id)};
                       // The update matches _id to the task's id and goes through the same
                       // database and transaction the cursor reads from.
                       db.update(TABLE_NAME, backupTask.toContentValues(), Columns._ID+" = ?", selectionArgs);
                   } 
               }
            }
            // This line is reached only when no SQLException was thrown. Otherwise endTransaction
            // rolls back every update made so far. Other exception types propagate, after the
            // finally block has still ended the transaction and closed the cursor.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.w(Constants.LOG_TAG, "Problem while upgrading BackupTask.TransportInfo", e);
        } finally {
            // The transaction is ended before the cursor is closed, and both happen whether the
            // loop succeeded or failed.
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }
       
    public static Uri buildEntityTypeUri(long taskId) {
        return ContentUris.appendId(CONTENT_URI.buildUpon(), taskId).appendPath(ENTITY_TYPE_PATH).build();
    }
    
    /**
     * This adds one more segment: taskId 5 with entityKey k gives
     * .../backup_tasks/5/entity_type/k.
     */
    public static Uri buildEntityTypeUri(long taskId, String entityKey) {
        return buildEntityTypeUri(taskId).buildUpon().appendPath(entityKey).build();
    }
    
    /**
     * Example: taskId 5 gives .../backup_tasks/5/aplication_package.
     */
    public static Uri buildAplicationPackageUri(long taskId) {
        return ContentUris.appendId(CONTENT_URI.buildUpon(), taskId).appendPath(APP_PACKAGE_PATH).build();
    }

    /**
     * No task id is used here: the result is .../backup_tasks/transport_types/ followed by
     * transportType.type.
     */
    public static Uri buildTransportTypeUri(TransportType transportType) {
        return CONTENT_URI.buildUpon().appendPath(TRANSPORT_TYPES_PATH)
                .appendPath(transportType.type).build();
    }
    
    /** Clear {@link Columns#START_TIME} for all non repeated tasks */
    public static void updateStartTime(final ContentResolver resolver) {
        // Every task row gets an update, one resolver call per row to the task's own URI;
        // repeating tasks are written back with their start time unchanged. A null cursor means
        // nothing is done.
        Cursor c = resolver.query(CONTENT_URI, PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // One ContentValues object is reused for all rows, and clear() empties it before
                // each row's value is put.
                ContentValues values = new ContentValues();
                do {
                    BackupTask task = new BackupTask(c);
                    // A task with no repeat days gets 0, which the START_TIME <> 0 filter in
                    // getNextBackupTask then excludes.
                    if (!task.daysOfWeek.isRepeatSet()) {
                        task.startTime = 0;
                    }
                    values.clear();
                    values.put(Columns.START_TIME, task.startTime);
                    resolver.update(task.getContentUri(), values, null, null);    
                } while (c.moveToNext());
                
            }
            c.close();
        }
    }
    
    /**
     * The result is the task with the smallest nonzero START_TIME, or null when no row qualifies
     * or the cursor is null. Only the first row of the sorted cursor is read.
     */
    public static BackupTask getNextBackupTask(final ContentResolver resolver) {
        BackupTask result = null;
        Cursor c;
        
        // Example: for tasks with start times 0, 3000 and 1000, the row with 0 is filtered out,
        // ascending order puts 1000 first, and that task is returned.
        c = resolver.query(CONTENT_URI, PROJECTION, Columns.START_TIME+"<> 0", null, SORT_ORDER);
        if (c != null) {
            if (c.moveToFirst()) {
                result = new BackupTask(c);
            }
            c.close();
        }     
        
        return result;
    }

    /**
     * The COUNT(*) projection asks for the number of matching rows. The count is read from column
     * 0 of the first row, and the method returns true when it is above zero.
     */
    public static boolean hasRunningTasks(final ContentResolver resolver) {
        String [] projection = new String[] { "COUNT(*)" };
        StringBuilder selection = new StringBuilder();
        selection.append(Columns.PROGRESS_STATUS).append(" IN ");
        // The clause is built from the constant values, giving progress_status IN (200,201).
        selection.append("(").append(STATUS_RUNNING).append(",").append(STATUS_PROGRESS).append(")");
        Cursor cursor = resolver.query(CONTENT_URI, projection, selection.toString(), null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
