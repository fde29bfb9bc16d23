/*
 * Names the columns and the content URI for transport types; DbProvider also uses TABLE_NAME as
 * the path segment that filters backup tasks and transport configs by type.
 */
package com.belsanor.filemanager.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class TransportTypeContract {

    public static final String TABLE_NAME = "transport_types";

    /**
     * The order here fixes the column indexes of a cursor queried with this projection.
     */
    public static final String[] PROJECTION = {Columns._ID, Columns.TYPE, Columns.NAME, Columns.ICON, Columns.IS_ENABLED, Columns.DISABLED_MESSAGE, Columns.COUNT_BACKUP_TASKS, Columns.COUNT_CONFIGS};
    /**
     * The authority differs from com.belsanor.filemanager.entry, so DbProvider's matcher never
     * matches this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.filemanager.data/" + TABLE_NAME);

    public interface Columns extends BaseColumns {
        String TYPE = "type";
        String NAME = "name";
        String ICON = "icon";
        String IS_ENABLED = "is_enabled";
        String DISABLED_MESSAGE = "disabled_message";
        String COUNT_BACKUP_TASKS = "count_backup_tasks";
        String COUNT_CONFIGS = "count_configs";
    }

}
