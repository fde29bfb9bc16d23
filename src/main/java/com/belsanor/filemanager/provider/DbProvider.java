/*
 * Exposes five SQLite tables through content URIs. Each call wraps its URI in SqlArguments, which
 * matches the URI once and then supplies the table name, the MIME type, the WHERE conditions taken
 * from ids or type segments in the path, and the change notifications to send. Query, insert,
 * update and delete all open the database through the DbHelper created in onCreate. applyBatch
 * runs a list of operations through these same methods inside one transaction.
 */
package com.belsanor.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.util.QuerySelectionBuilder;

import java.util.ArrayList;
import java.util.Map;

/**
 * Provider that stores backup task data.
 * <p/>
 * Specification reference:
 * <p/>
 * <p/>
 * <pre>
 *   URI                                              | METHOD | TABLE
 *   com.belsanor.filemanager.entry/backup_tasks            GET    backup_tasks
 *   com.belsanor.filemanager.entry/backup_tasks            INSERT backup_tasks                     
 *   com.belsanor.filemanager.entry/backup_tasks/id         GET    backup_tasks
 *   com.belsanor.filemanager.entry/backup_tasks/id         UPDATE backup_tasks
 *   com.belsanor.filemanager.entry/backup_tasks/id         DELETE backup_tasks
 *   com.belsanor.filemanager.entry/backup_tasks/id/entity_type           GET    entity_type
 *   com.belsanor.filemanager.entry/backup_tasks/id/entity_type/type      GET    entity_type
 *   com.belsanor.filemanager.entry/backup_tasks/id/aplication_package    GET    aplication_package
 *   com.belsanor.filemanager.entry/backup_tasks/transport_types/type GET backup_tasks
 * ---------------------------------------------------------------------------------------------
 *   com.belsanor.filemanager.entry/entity_type             GET    entity_type
 *   com.belsanor.filemanager.entry/entity_type             INSERT entity_type                     
 *   com.belsanor.filemanager.entry/entity_type/id          GET    entity_type
 *   com.belsanor.filemanager.entry/entity_type/id          UPDATE entity_type
 *   com.belsanor.filemanager.entry/entity_type/id          DELETE entity_type
 * ---------------------------------------------------------------------------------------------
 *   com.belsanor.filemanager.entry/aplication_package      GET    aplication_package
 *   com.belsanor.filemanager.entry/aplication_package      INSERT aplication_package                     
 *   com.belsanor.filemanager.entry/aplication_package/id   GET    aplication_package
 *   com.belsanor.filemanager.entry/aplication_package/id   UPDATE aplication_package
 *   com.belsanor.filemanager.entry/aplication_package/id   DELETE aplication_package
 * ---------------------------------------------------------------------------------------------
 *   com.belsanor.filemanager.entry/transport_config        GET    transport_config
 *   com.belsanor.filemanager.entry/transport_config        INSERT transport_config                     
 *   com.belsanor.filemanager.entry/transport_config/id     GET    transport_config
 *   com.belsanor.filemanager.entry/transport_config/id     UPDATE transport_config
 *   com.belsanor.filemanager.entry/transport_config/id     DELETE transport_config
 *   com.belsanor.filemanager.entry/transport_config/transport_types/type GET transport_config
 * ---------------------------------------------------------------------------------------------
 *   com.belsanor.filemanager.entry/copy_config             GET    copy_config
 *   com.belsanor.filemanager.entry/copy_config             INSERT copy_config                     
 *   com.belsanor.filemanager.entry/copy_config/id          GET    copy_config
 *   com.belsanor.filemanager.entry/copy_config/id          UPDATE copy_config
 *   com.belsanor.filemanager.entry/copy_config/id          DELETE copy_config
 * ---------------------------------------------------------------------------------------------
 * <p/>
 * <p/>
 * </pre>
 */
public class DbProvider extends ContentProvider {

    static final String PARAMETER_NOTIFY = "notify";

    /**
     * Created in onCreate and used by every call; getWritableDatabase returns the same open
     * database object each time, which lets batch operations join the transaction that applyBatch
     * begins.
     */
    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        dbHelper = new DbHelper(context);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI makes getType throw IllegalArgumentException rather than return null.
        final SqlArguments args = new SqlArguments(uri);
        return args.getType();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SqlArguments args = new SqlArguments(uri);

        // The conditions implied by the URI (for example _id = 7 for entity_type/7) are held by
        // the builder, which is also given the caller's selection and arguments; what it returns
        // is what reaches SQLite.
        final QuerySelectionBuilder selectionBuilder = args.getWhereClause();
        selection = selectionBuilder.getSelection(selection);
        selectionArgs = selectionBuilder.getSelectionArgs(selectionArgs);

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // getTableName throws IllegalArgumentException for an unmatched URI, so unknown URIs fail
        // here, before any SQL runs.
        qb.setTables(args.getTableName());

        final Map<String, String> columnMap = args.getProjectionMap();
        // getProjectionMap returns null, so this branch is skipped and the requested columns go to
        // SQLite as given.
        if (columnMap != null && !columnMap.isEmpty()) {
            qb.setProjectionMap(columnMap);
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets observers of this cursor hear the notifyChange calls
        // sent by insert, update and delete.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SqlArguments args = new SqlArguments(uri);

        Uri result = null;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replaceOrThrow deletes any existing row that conflicts on a unique or primary key, such
        // as an _id already in use, before inserting. On other failures it throws SQLException
        // instead of returning -1.
        final long rowId = db.replaceOrThrow(args.getTableName(), null, values);
        // Only a positive row id produces an item URI and a notification; otherwise null is
        // returned. Example: an insert at .../entity_type that creates row 12 returns
        // .../entity_type/12.
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
            // The match still comes from the request URI, so for a list URI the switch in
            // notifyChange adds nothing and only the new item URI is notified.
            args.notifyChange(getContext(), result);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri);

        int count = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Empty values skip the database entirely, leaving count at 0 so that no notification is
        // sent.
        if (values.size() > 0) {
            final QuerySelectionBuilder selectionBuilder = args.getWhereClause();
            selection = selectionBuilder.getSelection(selection);
            selectionArgs = selectionBuilder.getSelectionArgs(selectionArgs);
            count = db.update(args.getTableName(), values, selection, selectionArgs);
        }
        // Notifies only when rows actually changed; an update that matches nothing stays silent,
        // and delete below follows the same rule.
        if (count > 0) {
            args.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri);

        final QuerySelectionBuilder selectionBuilder = args.getWhereClause();
        selection = selectionBuilder.getSelection(selection);
        selectionArgs = selectionBuilder.getSelectionArgs(selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int count = db.delete(args.getTableName(), selection, selectionArgs);

        if (count > 0) {
            args.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every operation's insert, update or delete call opens the same database object, so each
        // joins this transaction instead of committing on its own.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results lets an operation use back-references to the results of earlier
                // operations at lower indexes.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation returned without throwing; an exception skips this
            // line, so endTransaction in the finally block rolls back all the operations.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Parses a URI once into a match code and answers every per-URI question from that code; each
     * provider call builds a new instance.
     */
    private static class SqlArguments {

        final private Uri uri;
        /**
         * Holds UriMatcher.NO_MATCH (-1) for unregistered URIs, which sends each switch below to
         * its default branch.
         */
        final private int match;

        /**
         * Codes are grouped by hundreds per table: 1xx backup_tasks, 2xx entity_type, 3xx
         * aplication_package, 4xx transport_config, 5xx copy_config.
         */
        private static final int BACKUP_TASKS = 101;
        private static final int BACKUP_TASK_ID = 102;
        private static final int BACKUP_TASK_ID_ENTITIES = 103;
        private static final int BACKUP_TASK_ID_ENTITY_TYPES = 104;
        private static final int BACKUP_TASK_ID_PACKAGES = 105;
        private static final int BACKUP_TASKS_TRANSPORT_TYPE = 106;
        //---------------------------------------
        private static final int ENTITIES = 201;
        private static final int ENTITY_ID = 202;
        //---------------------------------------
        private static final int PACKAGES = 301;
        private static final int PACKAGE_ID = 302;
        //---------------------------------------
        private static final int TRANSPORT_CONFIGS = 401;
        private static final int TRANSPORT_CONFIGS_TRANSPORT_TYPE = 402;
        private static final int TRANSPORT_CONFIG_ID = 403;
        //---------------------------------------
        private static final int COPY_CONFIGS = 501;
        private static final int COPY_CONFIG_ID = 502;

        /**
         * The MatcherURI
         */
        private final static UriMatcher URI_MATCHER;

        static {
            // In these patterns "#" matches one numeric path segment and "*" matches any single
            // segment, so backup_tasks/transport_types/abc reaches BACKUP_TASKS_TRANSPORT_TYPE and
            // not BACKUP_TASK_ID.
            URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
            //backup_tasks
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME,     BACKUP_TASKS );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME + "/#",   BACKUP_TASK_ID );
            // Sub-URIs of one backup task address other tables. For example,
            // backup_tasks/5/entity_type reads entity_type rows, and getWhereClause filters them
            // by task id 5.
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME + "/#/"   + EntityTypeContract.TABLE_NAME,        BACKUP_TASK_ID_ENTITIES );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME + "/#/"   + EntityTypeContract.TABLE_NAME + "/*", BACKUP_TASK_ID_ENTITY_TYPES );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME + "/#/" +  AplicationPackageContract.TABLE_NAME,   BACKUP_TASK_ID_PACKAGES );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, BackupTaskContract.TABLE_NAME + "/" + TransportTypeContract.TABLE_NAME + "/*", BACKUP_TASKS_TRANSPORT_TYPE );
            //entity_type
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, EntityTypeContract.TABLE_NAME,     ENTITIES );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, EntityTypeContract.TABLE_NAME + "/#",   ENTITY_ID );
            //aplication_packages
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, AplicationPackageContract.TABLE_NAME,     PACKAGES );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, AplicationPackageContract.TABLE_NAME + "/#",   PACKAGE_ID );
            //transport_config
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, TransportConfigContract.TABLE_NAME,    TRANSPORT_CONFIGS );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, TransportConfigContract.TABLE_NAME + "/#",   TRANSPORT_CONFIG_ID );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, TransportConfigContract.TABLE_NAME + "/"  + TransportTypeContract.TABLE_NAME + "/*", TRANSPORT_CONFIGS_TRANSPORT_TYPE );
            //copy_config
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, CopyConfigContract.TABLE_NAME,    COPY_CONFIGS );
            URI_MATCHER.addURI(Constants.DB_AUTHORITY_ENTRY, CopyConfigContract.TABLE_NAME + "/#",   COPY_CONFIG_ID );
        }

        SqlArguments(Uri uri) {
            this.uri = uri;
            // The match is computed only here; the URI is kept for the id and segment lookups made
            // later.
            this.match = URI_MATCHER.match(uri);
        }

        String getType() {
            // A sub-URI reports the MIME type of the table it reads, so backup_tasks/5/entity_type
            // is an entity_type list.
            switch (match) {
                case BACKUP_TASKS:
                case BACKUP_TASKS_TRANSPORT_TYPE:
                    return BackupTaskContract.CONTENT_TYPE_LIST;
                case BACKUP_TASK_ID:
                    return BackupTaskContract.CONTENT_TYPE_ITEM;
                case BACKUP_TASK_ID_ENTITIES:
                case BACKUP_TASK_ID_ENTITY_TYPES:
                case ENTITIES:
                    return EntityTypeContract.CONTENT_TYPE_LIST;
                case ENTITY_ID:
                    return EntityTypeContract.CONTENT_TYPE_ITEM;
                case BACKUP_TASK_ID_PACKAGES:
                case PACKAGES:
                    return AplicationPackageContract.CONTENT_TYPE_LIST;
                case PACKAGE_ID:
                    return AplicationPackageContract.CONTENT_TYPE_ITEM;
                case TRANSPORT_CONFIGS:
                case TRANSPORT_CONFIGS_TRANSPORT_TYPE:
                    return TransportConfigContract.CONTENT_TYPE_LIST;
                case TRANSPORT_CONFIG_ID:
                    return TransportConfigContract.CONTENT_TYPE_ITEM;
                case COPY_CONFIGS:
                    return CopyConfigContract.CONTENT_TYPE_LIST;
                case COPY_CONFIG_ID:
                    return CopyConfigContract.CONTENT_TYPE_ITEM;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        String getTableName() {
            // Must cover the same codes as getType; a code left out here would make every
            // operation on its URI throw IllegalArgumentException.
            switch (match) {
                case BACKUP_TASKS:
                case BACKUP_TASK_ID:
                case BACKUP_TASKS_TRANSPORT_TYPE:
                    return BackupTaskContract.TABLE_NAME;
                case BACKUP_TASK_ID_ENTITIES:
                case BACKUP_TASK_ID_ENTITY_TYPES:
                case ENTITIES:
                case ENTITY_ID:
                    return EntityTypeContract.TABLE_NAME;
                case BACKUP_TASK_ID_PACKAGES:
                case PACKAGES:
                case PACKAGE_ID:
                    return AplicationPackageContract.TABLE_NAME;
                case TRANSPORT_CONFIGS:
                case TRANSPORT_CONFIGS_TRANSPORT_TYPE:
                case TRANSPORT_CONFIG_ID:
                    return TransportConfigContract.TABLE_NAME;
                case COPY_CONFIGS:
                case COPY_CONFIG_ID:
                    return CopyConfigContract.TABLE_NAME;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        Map<String, String> getProjectionMap() {
            // NOP
            return null;
        }

        /**
         * List URIs add no condition. Path segments exclude the authority, so in
         * backup_tasks/5/entity_type/abc segment 1 is "5" and segment 3 is "abc".
         */
        QuerySelectionBuilder getWhereClause() {
            final QuerySelectionBuilder sb = new QuerySelectionBuilder();
            switch (match) {
                case BACKUP_TASKS:
                    break;
                case BACKUP_TASK_ID:
                    // parseId reads the last path segment as a number, for example 7 from
                    // backup_tasks/7.
                    sb.appendWhere(BackupTaskContract.Columns._ID, "=", ContentUris.parseId(uri));
                    break;
                case BACKUP_TASKS_TRANSPORT_TYPE:
                    // In backup_tasks/transport_types/abc, segment 2 is the type "abc".
                    final String transportType = uri.getPathSegments().get(2);
                    sb.appendWhere(BackupTaskContract.Columns.TRANSPORT_TYPE, "=", transportType);
                    break;
                case BACKUP_TASK_ID_ENTITIES:
                case BACKUP_TASK_ID_PACKAGES:
                    final long taskId = Long.parseLong(uri.getPathSegments().get(1));
                    sb.appendWhere(EntityTypeContract.Columns.TASK_ID, "=", taskId);
                    break;
                case BACKUP_TASK_ID_ENTITY_TYPES:
                    final long entityTaskId = Long.parseLong(uri.getPathSegments().get(1));
                    final String entityType = uri.getPathSegments().get(3);
                    // Both conditions are added, so backup_tasks/5/entity_type/abc selects only
                    // task 5's entity_type rows whose type is "abc".
                    sb.appendWhere(EntityTypeContract.Columns.TASK_ID, "=", entityTaskId);
                    sb.appendWhere(EntityTypeContract.Columns.TYPE, "=", entityType);
                    break;
                case ENTITIES:
                    break;
                case ENTITY_ID:
                    sb.appendWhere(EntityTypeContract.Columns._ID, "=", ContentUris.parseId(uri));
                    break;
                case PACKAGES:
                    break;
                case PACKAGE_ID:
                    sb.appendWhere(AplicationPackageContract.Columns._ID, "=", ContentUris.parseId(uri));
                    break;
                case TRANSPORT_CONFIGS:
                    break;
                case TRANSPORT_CONFIGS_TRANSPORT_TYPE:
                    final String type = uri.getPathSegments().get(2);
                    sb.appendWhere(TransportConfigContract.Columns.TYPE, "=", type);
                    break;
                case TRANSPORT_CONFIG_ID:
                    sb.appendWhere(TransportConfigContract.Columns._ID, "=", ContentUris.parseId(uri));
                    break;
                case COPY_CONFIGS:
                    break;
                case COPY_CONFIG_ID:
                    sb.appendWhere(CopyConfigContract.Columns._ID, "=", ContentUris.parseId(uri));
                    break;
                // An unmatched URI gets an empty builder here; getTableName still throws before
                // any SQL runs.
                default:
                    break;
            }
            return sb;
        }

        /**
         * Item URIs also notify their table's list URI, so an update of entity_type/7 notifies
         * entity_type and then entity_type/7; any other URI notifies only itself.
         */
        void notifyChange(Context context, Uri uri) {
            final ContentResolver resolver = context.getContentResolver();
            switch (match) {
                case BACKUP_TASK_ID:
                    resolver.notifyChange(BackupTaskContract.CONTENT_URI, null);
                    break;
                case ENTITY_ID:
                    resolver.notifyChange(EntityTypeContract.CONTENT_URI, null);
                    break;
                case PACKAGE_ID:
                    resolver.notifyChange(AplicationPackageContract.CONTENT_URI, null);
                    break;
                case TRANSPORT_CONFIG_ID:
                    resolver.notifyChange(TransportConfigContract.CONTENT_URI, null);
                    break;
                case COPY_CONFIG_ID:
                    resolver.notifyChange(CopyConfigContract.CONTENT_URI, null);
                    break;
            }
            // Always sent last, whatever the match, including for the new item URI that insert
            // passes in.
            resolver.notifyChange(uri, null);
        }
    }
}
