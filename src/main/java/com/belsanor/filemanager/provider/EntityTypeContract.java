/*
 * Defines the entity_type table: its columns, MIME types and content URI, the SQL that DbHelper
 * runs to create or migrate it, and a reader that turns rows into EntityType objects. Whether the
 * table is created or migrated is chosen by version. The task_id column ties each row to a backup
 * task, which lets DbProvider serve backup_tasks/<id>/entity_type.
 */
package com.belsanor.filemanager.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.filemanager.domain.EntityType;

import java.util.ArrayList;

public class EntityTypeContract {

    /* status code */
    public static final int STATUS_PENDING = 100;
    /**
     * Values for the status column, whose default in the table is 0.
     */
    public static final int STATUS_RUNNING = 200;
    public static final int STATUS_ERROR_UNKNOWN = 300;
    public static final int STATUS_FINISHED = 400;

    public static final String TABLE_NAME = "entity_type";
    private static final String MIME_TYPE = "vnd.com.belsanor.filemanager.entry." + TABLE_NAME;
    /**
     * Example: "vnd.android.cursor.item/vnd.com.belsanor.filemanager.entry.entity_type"; the list
     * form below uses vnd.android.cursor.dir instead.
     */
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + MIME_TYPE;
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + MIME_TYPE;

    public static final String[] PROJECTION = {
            Columns._ID,
            Columns.TASK_ID,
            Columns.TYPE,
            Columns.LENGTH,
            Columns.IS_ENABLED,
            Columns.STATUS,
            Columns.PROGRESS
    };
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.entry/" + TABLE_NAME);

    static String getSql(int oldVersion, int newVersion) {
        // Version 0 is passed only for a new database, so only then is the table dropped and
        // rebuilt; every other upgrade runs the rename, whatever the version numbers.
        return (oldVersion == 0) ? getCreateSql() : getUpgradeSql();
    }

    private static String getCreateSql() {
        final StringBuilder createSql = new StringBuilder();
        // The "//" separators are where DbHelper.execSQL splits the string back into separate
        // statements.
        createSql.append("DROP TABLE IF EXISTS " + TABLE_NAME);
        createSql.append("//");
        createSql.append("CREATE TABLE " + TABLE_NAME + " (");
        createSql.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createSql.append(Columns.TASK_ID).append(" INTEGER,");
        createSql.append(Columns.TYPE).append(" TEXT,");
        createSql.append(Columns.LENGTH).append(" INTEGER NOT NULL DEFAULT 0,");
        createSql.append(Columns.IS_ENABLED).append(" INTEGER NOT NULL DEFAULT 1,");
        createSql.append(Columns.STATUS).append(" INTEGER NOT NULL DEFAULT 0,");
        createSql.append(Columns.PROGRESS).append(" INTEGER NOT NULL DEFAULT 0");
        createSql.append(")");
        createSql.append("//");
        // Creates the index entity_type_task_id, which serves the per-task lookups on task_id.
        createSql.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.TASK_ID);
        createSql.append(" ON ").append(TABLE_NAME).append(" (").append(Columns.TASK_ID).append(")");
        return createSql.toString();
    }

    private static String getUpgradeSql() {
        final StringBuilder upgradeSql = new StringBuilder();
        // Renames the types AUDIO and PLAYLISTS to AUDIO_MUSIC; a repeated run finds no such rows
        // and changes nothing.
        upgradeSql.append("UPDATE ").append(TABLE_NAME);
        upgradeSql.append(" SET ").append(Columns.TYPE).append(" = ");
        upgradeSql.append('"').append("AUDIO_MUSIC").append('"');
        upgradeSql.append(" WHERE ");
        upgradeSql.append("(").append(Columns.TYPE).append(" = ").append('"').append("AUDIO").append('"').append(")");
        upgradeSql.append(" OR ");
        upgradeSql.append("(").append(Columns.TYPE).append(" = ").append('"').append("PLAYLISTS").append('"').append(")");

        return upgradeSql.toString();
    }

    public static EntityType[] getEntityTypes(Cursor cursor) {
        EntityType[] result;
        if (cursor != null) {
            try {
                ArrayList<EntityType> list = new ArrayList<EntityType>();
                // Rewinds before the first row so that every row is read, even if the cursor was
                // already moved.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    EntityType item = new EntityType(cursor);
                    list.add(item);
                }
                result = list.toArray(new EntityType[list.size()]);
            } finally {
                // Closed even if an EntityType constructor throws, so callers must not use the
                // cursor afterwards.
                cursor.close();
            }
        } else {
            // A null cursor yields an empty array, never null.
            result = new EntityType[0];
        }
        return result;
    }

    public interface Columns extends BaseColumns {
        String TASK_ID = "task_id";
        String TYPE = "type";
        String LENGTH = "length";
        String IS_ENABLED = "is_enabled";
        String STATUS = "status";
        String PROGRESS = "progress";
    }

}
