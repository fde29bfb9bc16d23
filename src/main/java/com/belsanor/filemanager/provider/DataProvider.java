/*
 * Serves read-only cursors that are built in memory rather than read directly from a table. query
 * matches the URI through SqlArguments and builds a task-id selection from it. For an entities URI
 * it lists every Entity.Type and flags the ones stored for the task. For the transport types URI
 * it lists every AbstractConfig.Type, with availability taken from connectivity and storage state
 * and with counts of backup tasks and transport configs using that type. insert, update and delete
 * return without touching data, and getType returns null.
 */
package com.belsanor.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.EntityType;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.util.ConnectivityUtil;
import com.belsanor.filemanager.util.QuerySelectionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ContentProvider} that lists entity types and transport types.
 */
public class DataProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every query. Returning true from onCreate reports that the
     * provider loaded.
     */
    private DbHelper dbHelper;

    public boolean onCreate() {
        final Context context = getContext();
        dbHelper = new DbHelper(context);
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // The URI is matched once here. An unmatched URI gets NO_MATCH, which reaches neither case
        // of the switch, so query returns null.
        SqlArguments args = new SqlArguments(uri);

        // Build selection clause
        QuerySelectionBuilder selectionBuilder = args.getWhereClause();
        // The caller's selection and arguments pass through the builder that holds the task-id
        // condition derived from the URI.
        selection = selectionBuilder.getSelection(selection);
        selectionArgs = selectionBuilder.getSelectionArgs(selectionArgs);

        Cursor c = null;
        MatrixCursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Row ids in either cursor count from 0 in enum order; they are positions, not database
        // ids.
        int id = 0;

        switch (args.match) {
        case SqlArguments.ENTITIES:
            // Reads the stored entity types for the task. Example: entities/5/<type> reads the
            // rows whose task_id is 5.
            c = db.query(args.getTableName(), args.getProjection(), selection, selectionArgs, null, null, null);
            ArrayList<String> items = new ArrayList<String>();
            if (c != null) {
                try {
                    // Moving to before the first row lets the moveToNext loop start at row 0.
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        EntityType entityType = new EntityType(c);
                        items.add(entityType.type);
                    }
                } finally {
                    c.close();
                }
            }
            String type = args.getTransportType();
            // This line acts as a check: valueOf throws IllegalArgumentException when the third
            // path segment is not the name of an AbstractConfig.Type constant, so such a URI fails
            // before any row is built.
            AbstractConfig.Type.valueOf(type);
            cursor = new MatrixCursor(DataEntityContract.PROJECTION);
            // One row is built per Entity.Type in declaration order, including types the task
            // never stored; the entity instance supplies the display name.
            for (Entity.Type entityType : Entity.Type.values()) {
                Entity entity = entityType.createEntity(getContext(), 0.0);
                MatrixCursor.RowBuilder rb = cursor.newRow();
                // Looping over the same PROJECTION the cursor was created with keeps each value in
                // its column's position.
                for (String columnName : DataEntityContract.PROJECTION) {
                    if (DataEntityContract.Columns._ID.equals(columnName)) {
                        rb.add(id);
                    } else if (DataEntityContract.Columns.NAME.equals(columnName)) {
                        rb.add(entity.getDisplayName());
                    } else if (DataEntityContract.Columns.TYPE.equals(columnName)) {
                        rb.add(entityType.name());
                    } else if (DataEntityContract.Columns.ENABLED.equals(columnName)) {
                        // Every type is offered.
                        rb.add(1);
                    } else if (DataEntityContract.Columns.SELECTED.equals(columnName)) {
                        // Selected when the task has the type stored.
                        rb.add(items.contains(entityType.name()) ? 1 : 0);
                    }
                }
                id++;
            }
            break;
        case SqlArguments.TRANSPORT_TYPES:
                
        // The configs are loaded once, before the loop, so COUNT_CONFIGS can be counted per
        // transport in memory.
        ArrayList<TransportConfig> configs = getTransportConfigs(db);

        // Device state is read once and shared by all rows.
        boolean connected = ConnectivityUtil.isConnected(getContext());
        boolean sdMounted = ConnectivityUtil.isStorageConnected();
        boolean sdWriteable = ConnectivityUtil.isStorageWriteable();

        cursor = new MatrixCursor(TransportTypeContract.PROJECTION);

        for (AbstractConfig.Type transport : AbstractConfig.Type.values()) {
            MatrixCursor.RowBuilder rb = cursor.newRow();
            for (String columnName : TransportTypeContract.PROJECTION) {
                if (TransportTypeContract.Columns._ID.equals(columnName)) {
                    rb.add(id);
                } else if (TransportTypeContract.Columns.NAME.equals(columnName)) {
                    rb.add(transport.getDisplayName());
                } else if (TransportTypeContract.Columns.TYPE.equals(columnName)) {
                    rb.add(transport.name());
                } else if (TransportTypeContract.Columns.ICON.equals(columnName)) {
                    rb.add(transport.getIcon());
                } else if (TransportTypeContract.Columns.IS_ENABLED.equals(columnName)) {
                    // Storage counts as usable only when it is both mounted and writeable;
                    // example: a mounted but read-only card passes false. The disabled message
                    // below gets the two flags separately.
                    rb.add(transport.isEnabled(connected, sdMounted && sdWriteable) ? 1 : 0);
                } else if (TransportTypeContract.Columns.DISABLED_MESSAGE.equals(columnName)) {
                    rb.add(transport.getDisabledMessage(sdMounted, sdWriteable));
                } else if (TransportTypeContract.Columns.COUNT_BACKUP_TASKS.equals(columnName)) {
                    // A separate count query runs for each transport type, matching
                    // BackupTaskContract's transport_type column against the enum name.
                    rb.add(queryNumBackupTasks(db, transport.name()));
                } else if (TransportTypeContract.Columns.COUNT_CONFIGS.equals(columnName)) {
                    // Counts the loaded configs whose type string equals the enum name. Example:
                    // three configs, two of this type, give 2.
                    int count = 0;
                    for (TransportConfig config : configs) {
                        if (config.type.equals(transport.name())) {
                            count++;
                        }
                    }
                    rb.add(count);
                }
            }
            id++;
        }
            break;
        }

        return cursor;
    }
    
    /**
     * Turns a URI into a match code and derives the table, projection, selection, task id and
     * transport type from it. The URI shapes under Constants.DB_AUTHORITY_DATA are
     * entities/<number>/<segment>, aplication_package and transport_types.
     */
    private static class SqlArguments {
        private final static int ENTITIES = 101;
        private final static int PACKAGES = 102;
        private final static int TRANSPORT_TYPES = 103;

        private static final UriMatcher URI_MATCHER = new UriMatcher(
                UriMatcher.NO_MATCH);
        static {
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_DATA, DataEntityContract.TABLE_NAME + "/#/*", ENTITIES);
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_DATA, AplicationPackageContract.TABLE_NAME, PACKAGES);
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_DATA, TransportTypeContract.TABLE_NAME, TRANSPORT_TYPES);
        }

        final Uri uri;
        final int match;

        /** Create new SqlArguments for given {@link Uri}. */
        SqlArguments(Uri uri) {
            this.uri = uri;
            this.match = URI_MATCHER.match(uri);
        }

        /**
         * Returns null for an unmatched URI, whereas getTableName throws.
         */
        String[] getProjection() {
            String[] result;

            switch (match) {
            case ENTITIES:
                result = EntityTypeContract.PROJECTION;
                break;
            case PACKAGES:
                result = AplicationPackageContract.PROJECTION;
                break;
            case TRANSPORT_TYPES:
                result = AplicationPackageContract.PROJECTION;
                break;
            default:
                result = null;
                break;
            }

            return result;
        }

        /**
         * Throws IllegalArgumentException for an unmatched URI.
         */
        String getTableName() {
            String result;

            switch (match) {
            case ENTITIES:
                result = EntityTypeContract.TABLE_NAME;
                break;
            case PACKAGES:
                result = AplicationPackageContract.TABLE_NAME;
                break;
            case TRANSPORT_TYPES:
                result = AplicationPackageContract.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            return result;
        }

        /**
         * Only ENTITIES and PACKAGES get a task_id condition. TRANSPORT_TYPES and unmatched URIs
         * get an empty builder.
         */
        QuerySelectionBuilder getWhereClause() {
            QuerySelectionBuilder selectionBuilder = new QuerySelectionBuilder();

            switch (match) {
            case ENTITIES:
                selectionBuilder.appendWhere(EntityTypeContract.Columns.TASK_ID,
                        "=", getTaskId());
                break;
            case PACKAGES:
                selectionBuilder.appendWhere(
                        AplicationPackageContract.Columns.TASK_ID, "=",
                        getTaskId());
                break;
            default:
                break;
            }

            return selectionBuilder;
        }

        /**
         * Parses path segment 1. For entities/5/<type> the segments are entities, 5 and <type>, so
         * the result is 5; the # in the ENTITIES pattern only matches digits there.
         */
        public long getTaskId() {
            List<String> pathSegments = uri.getPathSegments();
            return Long.parseLong(pathSegments.get(1));
        }

        /**
         * Returns path segment 2, the <type> in entities/5/<type>.
         */
        public String getTransportType() {
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.get(2);
        }

    }
    
    /**
     * insert returns null without storing anything, and update and delete below report 0 rows.
     */
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    
    /**
     * Reads every transport config row into memory. The list is empty when the cursor is null or
     * has no rows.
     */
    private ArrayList<TransportConfig> getTransportConfigs(SQLiteDatabase db) {
        Cursor c = db.query(TransportConfigContract.TABLE_NAME, TransportConfigContract.PROJECTION,
                null, null, null, null, null);
        ArrayList<TransportConfig> configs = new ArrayList<TransportConfig>();
        if (c != null) {
            try {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    TransportConfig config = new TransportConfig(c);
                    configs.add(config);
                }
            } finally {
                c.close();
            }
        }

        return configs;    
    }

    /**
     * COUNT(*) yields one row, and its column 0 is the number of backup tasks with this transport
     * type; example: a type name used by two tasks gives 2.
     */
    private long queryNumBackupTasks(final SQLiteDatabase db, final String type) {
        final String[] selectionArgs = new String[] { type };
        String[] projection = new String[] { "count(*)" };
        String selection = BackupTaskContract.Columns.TRANSPORT_TYPE + " = ?";
        Cursor c = db.query(BackupTaskContract.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
