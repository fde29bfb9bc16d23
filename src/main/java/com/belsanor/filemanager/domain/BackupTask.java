/*
 * Models a scheduled backup task and keeps its provider row in step with the in-memory fields
 * while a backup runs. A task is read with load or the Cursor constructor and written back whole
 * with toContentValues. The on... methods and prepare each change a few progress fields and update
 * only those columns on the task's own URI, setting progressStatus to pending, running, progress,
 * finished, error or canceled. The linked entity type rows and application package rows are
 * replaced by deleting first and then inserting under the task's id. TransportInfo carries the
 * transport columns and deserializes the config blob on first use.
 */
package com.belsanor.filemanager.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.provider.AplicationPackageContract;
import com.belsanor.filemanager.provider.BackupTaskContract;
import com.belsanor.filemanager.provider.DataEntityContract;
import com.belsanor.filemanager.provider.EntityTypeContract;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;
import com.belsanor.filemanager.util.PackageUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class BackupTask {
    public long id;

    public boolean enabled = true;
    /**
     * Stored as 1 or 0. isRunning treats a stopped task as not running even while its status says
     * running.
     */
    public boolean stopped = false;
    public String displayName;
    public String password;
    public boolean compressed = false;
    public int hour;
    public int minutes;
    /**
     * Weekday set held as one coded int, the same form written to the ALARM_DAYS_OF_WEEK column.
     */
    public DaysOfWeek daysOfWeek;
    public int backupsCounter;
    public long time;
    public long startTime;
    public final TransportInfo transportInfo;

    /**
     * The progress fields mirror the PROGRESS_* columns. progressLength and progressDone are
     * doubles in memory but are read back through getLong, so a stored fraction returns as a whole
     * number.
     */
    public int progressStatus = BackupTaskContract.STATUS_PENDING;
    public String progressStatusMessage;
    public double progressLength = 0;
    public double progressDone = 0;
    public String progressEntity;
    public String progressPath;
    
    /**
     * A new task starts enabled, with no weekdays set (coded 0), an empty TransportInfo and
     * backupsCounter 2. Its id stays 0 until it comes from a stored row.
     */
    public BackupTask() {
        this.daysOfWeek = new DaysOfWeek(0);
        this.transportInfo = new TransportInfo();
        this.backupsCounter = 2;
    }

    /**
     * Reads the task and its transport columns from the cursor's current row. The query projection
     * must include every column named here, or getColumnIndexOrThrow throws.
     */
    public BackupTask(Cursor c) {
        this.id = c.getLong(c.getColumnIndexOrThrow(BackupTaskContract.Columns._ID));
        this.enabled = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.IS_ENABLED)) == 1;
        this.stopped = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.IS_STOPPED)) == 1;
        this.displayName = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.DISPLAY_NAME));
        this.password = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PASSWORD));
        this.compressed = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.IS_COMPRESS)) == 1;
        this.hour = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.ALARM_HOUR));
        this.minutes = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.ALARM_MINUTES));
        this.backupsCounter = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.BACKUP_COUNTER));
        this.daysOfWeek = new DaysOfWeek( c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.ALARM_DAYS_OF_WEEK)) );
        this.startTime = c.getLong(c.getColumnIndexOrThrow(BackupTaskContract.Columns.START_TIME));
        this.transportInfo = new TransportInfo(c);
        this.progressStatus = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_STATUS));
        this.progressStatusMessage = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_STATUS_MESSAGE));
        this.progressLength = c.getLong(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_LENGTH));
        this.progressDone = c.getLong(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_DONE));
        this.progressEntity = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_ENTITY));
        this.progressPath = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.PROGRESS_PATH));
    }

    /**
     * Returns null for a non-positive id, a null cursor or no matching row. The cursor is closed
     * in finally even if the constructor throws.
     */
    public static BackupTask load(ContentResolver cr, long taskId) {
        BackupTask task = null;
        if (taskId > 0) {
            Uri uri = ContentUris.withAppendedId(BackupTaskContract.CONTENT_URI, taskId);
            Cursor c = cr.query(
                uri,
                BackupTaskContract.PROJECTION,
                null,
                null,
                null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        task = new BackupTask(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return task;
    }


    public void toggleStopped() {
        this.stopped = !this.stopped;
    }

    public void toggleCompressed() {
        this.compressed = !this.compressed;
    }

    public AbstractConfig.Type getType() {
        // Enum.valueOf throws IllegalArgumentException when the stored type string matches no
        // AbstractConfig.Type name. It throws NullPointerException when the type is null, as on a
        // fresh TransportInfo.
        return AbstractConfig.Type.valueOf(this.transportInfo.type);
    }
    
    public boolean isRemote() {
        return this.transportInfo.isRemote;
    }

    public boolean isEncrypted() {
        // A task counts as encrypted when its password is neither null nor empty.
        return !TextUtils.isEmpty(this.password);
    }

    public int getTransportIcon() {
        return this.transportInfo.icon;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public CharSequence getDescription() {
        return "";
    }

    /**
     * Two tasks count as near when their ids differ, their hours differ by at most one and
     * isSameDay accepts the other task's coded days. For hour 10, tasks at 9, 10 or 11 qualify;
     * minutes are not compared.
     */
    public boolean isNear(BackupTask task) {
        return task.id != this.id && (task.hour == this.hour || task.hour == this.hour - 1 || task.hour == this.hour + 1) && this.daysOfWeek.isSameDay(task.daysOfWeek.getCoded());
    }

    /**
     * Resets status to pending and both counters to zero and writes them to the task row. It then
     * does the same for each enabled entity type row, so a new run starts from zero on both
     * levels.
     */
    public void prepare(ContentResolver cr) {
        EntityType entity;

        this.progressStatus = BackupTaskContract.STATUS_PENDING;
        this.progressLength = 0;
        this.progressDone = 0;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);
        values.put(BackupTaskContract.Columns.PROGRESS_LENGTH, this.progressLength);
        values.put(BackupTaskContract.Columns.PROGRESS_DONE, this.progressDone);

        cr.update(this.getContentUri(), values, null, null);

        EntityType[] entities = this.getEnabledEntityTypes(cr);
        for (int i = 0, l = entities.length; i < l; i++) {
            entity = entities[i];
            entity.status = EntityTypeContract.STATUS_PENDING;
            entity.length = 0;
            entity.progress = 0;
            cr.update(
                entity.getContentUri(),
                entity.toContentValues(),
                null,
                null
            );
        }
    }

    /**
     * Clears the stopped flag, marks the task running with zero progress and records the
     * destination path, writing all five columns in one update.
     */
    public void onBegin(ContentResolver cr, String path) {
        this.stopped = false;
        this.progressStatus = BackupTaskContract.STATUS_RUNNING;
        this.progressLength = 0;
        this.progressDone = 0;
        this.progressPath = path;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.IS_STOPPED, this.stopped ? 1 : 0);
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);
        values.put(BackupTaskContract.Columns.PROGRESS_LENGTH, this.progressLength);
        values.put(BackupTaskContract.Columns.PROGRESS_DONE, this.progressDone);
        values.put(BackupTaskContract.Columns.PROGRESS_PATH, this.progressPath);

        cr.update(this.getContentUri(), values, null, null);
    }

    public void onStopped(ContentResolver cr) {
        // Only the status column is written; the progress counters keep their last values.
        this.progressStatus = BackupTaskContract.STATUS_CANCELED;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);

        cr.update(this.getContentUri(), values, null, null);
    }

    /**
     * Writes progressLength as it stands. The caller must set it to the run's total beforehand,
     * because this method does not change it.
     */
    public void onPrepareEntities(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_LENGTH, this.progressLength);

        cr.update(this.getContentUri(), values, null, null);
    }

    /**
     * Adds to the running total rather than replacing it: done 300 plus length 200 stores 500.
     */
    public void onProgress(ContentResolver cr, double length) {
        this.progressDone += length;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_DONE, this.progressDone);

        cr.update(this.getContentUri(), values, null, null);
    }

    public void onFailure(Context context, Exception e) {
        // The exception message is cut to its first 70 characters and always gets a trailing
        // "...", so a 100-character message keeps 70 characters plus three dots. The result is
        // then formatted into the error string resource.
        this.progressStatus = BackupTaskContract.STATUS_ERROR_UNKNOWN;
        String message = e.getMessage();
        if (message != null && message.length() > 70) {
            message = message.substring(0, 70);
        }
        message += "...";
        this.progressStatusMessage = context.getString(R.string.backup_notification_error_message, message);

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS_MESSAGE, this.progressStatusMessage);

        context.getContentResolver().update(this.getContentUri(), values, null, null);
    }

    public void onSuccess(ContentResolver cr) {
        this.progressStatus = BackupTaskContract.STATUS_FINISHED;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);

        cr.update(this.getContentUri(), values, null, null);
    }

    public void onEntity(ContentResolver cr, String entity) {
        // Marks the task as in progress on the named entity. Status and entity name are sent
        // together in one update.
        this.progressStatus = BackupTaskContract.STATUS_PROGRESS;
        this.progressEntity = entity;

        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);
        values.put(BackupTaskContract.Columns.PROGRESS_ENTITY, this.progressEntity);

        cr.update(this.getContentUri(), values, null, null);
    }

    public int getProgress() {
        // Returns a whole percentage of done over length, 0 when length is 0 and capped at 100.
        // For length 400 and done 100: 10000/400 = 25, times 100 is 2500, divided by 100 is 25.
        double progress = 0;
        if (this.progressLength != 0) {
            progress = (10000d / this.progressLength * this.progressDone / 100);
            if (progress > 100) {
                progress = 100;
            }
        }
        return (int)progress;
    }

    /**
     * Persists the current enabled flag only. The caller must change the field first, because this
     * method does not flip it.
     */
    public void onToggleEnabled(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(BackupTaskContract.Columns.IS_ENABLED, this.enabled ? 1 : 0);

        cr.update(this.getContentUri(), values, null, null);
    }

    public boolean isRunning() {
        // True only when the status is running or progress and the stop flag is clear.
        return (this.progressStatus == BackupTaskContract.STATUS_RUNNING || this.progressStatus == BackupTaskContract.STATUS_PROGRESS) && !this.stopped;
    }

    public Class<?> getConfigClass() {
    	return null;
    }
    
    /**
     * Deletes the task's row for this type first. Disabling therefore just removes it, and
     * enabling re-inserts a single row that sets only the task id and the type.
     */
    public void toggleEntityType(ContentResolver cr, Entity.Type type, boolean isEnabled) {
    	Uri uri = BackupTaskContract.buildEntityTypeUri(this.id, type.name());
    	cr.delete(uri, null, null);
    	if (isEnabled) {
    		ContentValues values = new ContentValues();
    		values.put(EntityTypeContract.Columns.TASK_ID, this.id);
    		values.put(EntityTypeContract.Columns.TYPE, type.name());
    		cr.insert(EntityTypeContract.CONTENT_URI, values);
    	}
    }

    /**
     * Enables every data entity the provider lists for this task id and transport type. It then
     * replaces the task's application packages with the installed packages from PackageUtil.
     */
    public void setEntityTypes(Context context) {
    	Uri uri = ContentUris.withAppendedId( DataEntityContract.CONTENT_URI, id ).buildUpon().appendPath( transportInfo.type ).build();
    	ContentResolver cr = context.getContentResolver();
    	Cursor c = cr.query(uri, null, null, null, null);
    	if (c != null) {
	    	try {
		        // moveToPosition(-1) puts the cursor before the first row, so the loop's
		        // moveToNext visits every row including the first.
		        c.moveToPosition(-1);
		        while (c.moveToNext()) {
		        	final DataEntity entity = new DataEntity(c);
		        	toggleEntityType(cr, entity.getType(), true);
		        }
	    	} finally {
	    		c.close();
	    	}
    	}

    	// Runs even when the query returned no cursor.
    	setAplicationPackages(context);
    }

    /**
     * Same steps as setEntityTypes(Context): query by task id and transport type, enable each
     * listed type, then replace the application packages.
     */
    public void setSdCardEntityTypes(Context context) {
    	Uri uri = ContentUris.withAppendedId( DataEntityContract.CONTENT_URI, id ).buildUpon().appendPath( transportInfo.type ).build();
    	ContentResolver cr = context.getContentResolver();
    	Cursor c = cr.query(uri, null, null, null, null);
    	if (c != null) {
	    	try {
		        c.moveToPosition(-1);
		        while (c.moveToNext()) {
		        	final DataEntity entity = new DataEntity(c);
		        	toggleEntityType(cr, entity.getType(), true);
		        }
	    	} finally {
	    		c.close();
	    	}
    	}

    	setAplicationPackages(context);
    }

    /**
     * Replaces the whole set: all of the task's entity type rows are deleted, then one row is
     * inserted per array element. An empty array leaves the task with none.
     */
    public void setEntityTypes(ContentResolver cr, Entity.Type[] entityTypes) {
    	cr.delete(BackupTaskContract.buildEntityTypeUri(this.id), null, null);
    	for (Entity.Type type: entityTypes) {
    		ContentValues values = new ContentValues();
    		values.put(EntityTypeContract.Columns.TASK_ID, this.id);
    		values.put(EntityTypeContract.Columns.TYPE, type.name());
    		cr.insert(EntityTypeContract.CONTENT_URI, values);
    	}
    }

    public EntityType[] getEntityTypes(ContentResolver cr) {
    	Uri uri = BackupTaskContract.buildEntityTypeUri(this.id);
    	Cursor c = cr.query(uri, EntityTypeContract.PROJECTION, null, null, null);
    	// Turning the cursor into an EntityType array is left to
    	// EntityTypeContract.getEntityTypes.
    	return EntityTypeContract.getEntityTypes(c);
    }

    public EntityType[] getEnabledEntityTypes(ContentResolver cr) {
    	Uri uri = BackupTaskContract.buildEntityTypeUri(this.id);
    	// The raw selection keeps only the task's entity type rows whose is_enabled column is 1.
    	String selection = "is_enabled=1";
    	Cursor c = cr.query(uri, EntityTypeContract.PROJECTION, selection, null, null);
    	return EntityTypeContract.getEntityTypes(c);
    }

    /**
     * Deletes all of this task's entity type rows; the task row itself is left as it is.
     */
    public void clearEntityTypes(Context context) {
    	ContentResolver cr = context.getContentResolver();
    	cr.delete(BackupTaskContract.buildEntityTypeUri(this.id), null, null);
    }

    /**
     * Reads all application package rows linked to this task. A null cursor yields an empty array
     * rather than null.
     */
    public AplicationPackage[] getAplicationPackages(Context context) {
        AplicationPackage[] packages;

    	ContentResolver cr = context.getContentResolver();
    	Cursor c = cr.query(
            BackupTaskContract.buildAplicationPackageUri(this.id),
            AplicationPackageContract.PROJECTION,
            null,
            null,
            null
        );
        if (c != null) {
            try {
                ArrayList<AplicationPackage> pp = new ArrayList<AplicationPackage>();
                for (c.moveToPosition(-1); c.moveToNext(); ) {
                    AplicationPackage ap = new AplicationPackage(c);
                    pp.add(ap);
                }

                packages = pp.toArray(new AplicationPackage[pp.size()]);
            } finally {
                c.close();
            }
        } else {
            packages = new AplicationPackage[0];
        }
    	
		return packages;
	}

	/**
	 * Snapshots the installed packages from PackageUtil and stores them as this task's package
	 * list.
	 */
	public void setAplicationPackages(Context context) {
    	final ArrayList<PackageInfo> pp = PackageUtil.getInstalledPackages(context);
    	setAplicationPackages( context, pp.toArray(new PackageInfo[pp.size()]) );
	}

	/**
	 * Deletes the task's existing package rows, then inserts one row per PackageInfo carrying this
	 * task's id and the package label. The id must be set before the call, because every inserted
	 * row takes it as its TASK_ID.
	 */
	public void setAplicationPackages(Context context, PackageInfo[] packages) {
    	final ContentResolver cr = context.getContentResolver();
    	final PackageManager pm = context.getPackageManager();
    	
    	cr.delete(BackupTaskContract.buildAplicationPackageUri(this.id), null, null);

    	for (PackageInfo pi: packages) {
    		AplicationPackage ap = new AplicationPackage(
                this.id,
                pi,
                pm
            );
    		cr.insert(AplicationPackageContract.CONTENT_URI, ap.toContentValues());
    	}
	}

	public void clearAplicationPackages(Context context) {
    	final ContentResolver cr = context.getContentResolver();
    	cr.delete(BackupTaskContract.buildAplicationPackageUri(this.id), null, null);
	}

	public String getTransportLabel(Context context) {
        // Joins the transport type name and the last stored destination path with ": ", so type X
        // and path /backup give "X: /backup".
        return this.transportInfo.type + ": " + this.progressPath;
	}

	public String getEntities(Context context) {
        // Joins the localized names of all the task's entity types, enabled or not, with a comma
        // and space, so two types give "A, B".
        StringBuilder sb = new StringBuilder();
        EntityType[] entities = this.getEntityTypes(context.getContentResolver());
        for (int i = 0, l = entities.length; i < l; i++) {
        	if (i > 0) {
        		sb.append(", ");
        	}
        	Entity.Type type = entities[i].getType();
        	sb.append(type.getName(context));
        }
        return sb.toString();
	}

	/**
	 * Builds the same comma-separated list of all entity type names as getEntities.
	 */
	public String getSdCardEntities(Context context) {
        StringBuilder sb = new StringBuilder();
        EntityType[] entities = this.getEntityTypes(context.getContentResolver());
        for (int i = 0, l = entities.length; i < l; i++) {
        	if (i > 0) {
        		sb.append(", ");
        	}
        	sb.append(entities[i].getType().getName(context));
        }
        return sb.toString();
	}

	public Uri getContentUri() {
        return ContentUris.withAppendedId(BackupTaskContract.CONTENT_URI, this.id);
	}

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // An id of 0 writes null for _ID, so an unsaved task carries no key. TransportInfo adds
        // its columns before the progress columns are put.
        values.put(BackupTaskContract.Columns._ID, this.id == 0 ? null : this.id);
        values.put(BackupTaskContract.Columns.IS_ENABLED, this.enabled ? 1 : 0);
        values.put(BackupTaskContract.Columns.IS_STOPPED, this.stopped ? 1 : 0);
        values.put(BackupTaskContract.Columns.DISPLAY_NAME, this.displayName);
        values.put(BackupTaskContract.Columns.PASSWORD, this.password);
        values.put(BackupTaskContract.Columns.IS_COMPRESS, this.compressed ? 1 : 0);
        values.put(BackupTaskContract.Columns.ALARM_HOUR, this.hour);
        values.put(BackupTaskContract.Columns.ALARM_MINUTES, this.minutes);
        values.put(BackupTaskContract.Columns.BACKUP_COUNTER, this.backupsCounter);
        values.put(BackupTaskContract.Columns.ALARM_DAYS_OF_WEEK, this.daysOfWeek.getCoded());
        values.put(BackupTaskContract.Columns.START_TIME, this.startTime);
        values = this.transportInfo.toContentValues(values);
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS, this.progressStatus);
        values.put(BackupTaskContract.Columns.PROGRESS_STATUS_MESSAGE, this.progressStatusMessage);
        values.put(BackupTaskContract.Columns.PROGRESS_LENGTH, this.progressLength);
        values.put(BackupTaskContract.Columns.PROGRESS_DONE, this.progressDone);
        values.put(BackupTaskContract.Columns.PROGRESS_ENTITY, this.progressEntity);
        values.put(BackupTaskContract.Columns.PROGRESS_PATH, this.progressPath);

        return values;
    }

    @Override
    public String toString() {
        return "BackupTask [id=" + id + ", enabled=" + enabled + ", stopped="
            + stopped + ", displayName=" + displayName + ", password="
            + password + ", compressed=" + compressed + ", hour=" + hour
            + ", minutes=" + minutes + ", daysOfWeek=" + daysOfWeek
            + ", backupCounter=" + backupsCounter 
            + ", time=" + time
            + ", startTime=" + startTime
            + ", transportInfo=" + transportInfo
            + ", progressStatus=" + progressStatus
            + ", progressStatusMessage=" + progressStatusMessage
            + ", progressLength=" + progressLength
            + ", progressDone=" + progressDone
            + ", progressEntity=" + progressEntity
            + ", progressPath=" + progressPath
            + "]";
    }


    /**
     * Transport part of a task. setConfig copies type, remote flag, icon, name and description out
     * of the config into plain fields, while configData holds the config's serialized form.
     */
    public static class TransportInfo {
        public String type;
        public boolean isRemote;
        public int icon;
        public String displayName;
        public String description;
        public int configIndex;
        public byte[] configData;

        /**
         * Cache of the deserialized config; null until getConfig or setConfig fills it.
         */
        private AbstractConfig config;

        public TransportInfo() {
        }

        /**
         * Reads the transport columns from the task's row. The config itself stays null and is
         * built from configData on the first getConfig call.
         */
        public TransportInfo(Cursor c) {
            this.type = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_TYPE));
            this.isRemote = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_IS_REMOTE)) == 1;
            this.icon = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_ICON));
            this.displayName = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_DISPLAY_NAME));
            this.description = c.getString(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_DESCRIPTION));
            this.configIndex = c.getInt(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_CONFIG_INDEX));
            this.configData = c.getBlob(c.getColumnIndexOrThrow(BackupTaskContract.Columns.TRANSPORT_CONFIG));
        }

        /**
         * The config is deserialized from configData on first call only and then cached. Later
         * calls return the same object until setConfig replaces it.
         */
        public AbstractConfig getConfig() throws StreamCorruptedException, IllegalArgumentException, IOException, ClassNotFoundException {
            if (this.config == null) {
                this.config = AbstractConfig.fromByteArray(this.configData);
            }
            return this.config;
        }

        /**
         * configIndex is set before serializing, so if toByteArray throws IOException, configIndex
         * has already changed but the other fields keep their old values. Otherwise the cache is
         * replaced and the descriptive fields are taken from the new config.
         */
        public void setConfig(int index, AbstractConfig config) throws IOException {
            this.configIndex = index;
            this.configData = config.toByteArray();
            this.config = config;

            this.type = config.getType().name();
            this.isRemote = config.getType().isRemote();
            this.icon = config.getType().getIcon();
            this.displayName = config.getName();
            this.description = config.getDescription();
        }

        public Transport getTransport() throws StreamCorruptedException, IllegalArgumentException, IOException, ClassNotFoundException {
            // Passes the config, deserialized on first use, to TransportCreator. Any exception
            // from deserialization propagates to the caller.
            return TransportCreator.create(this.getConfig());
        }

        /**
         * Adds the transport columns to the given ContentValues and returns that same object,
         * which lets toContentValues keep filling it.
         */
        public ContentValues toContentValues(ContentValues values) {
            values.put(BackupTaskContract.Columns.TRANSPORT_TYPE, this.type);
            values.put(BackupTaskContract.Columns.TRANSPORT_IS_REMOTE, this.isRemote ? 1 : 0);
            values.put(BackupTaskContract.Columns.TRANSPORT_ICON, this.icon);
            values.put(BackupTaskContract.Columns.TRANSPORT_DISPLAY_NAME, this.displayName);
            values.put(BackupTaskContract.Columns.TRANSPORT_DESCRIPTION, this.description);
            values.put(BackupTaskContract.Columns.TRANSPORT_CONFIG_INDEX, this.configIndex);
            values.put(BackupTaskContract.Columns.TRANSPORT_CONFIG, this.configData);
            return values;
        }

    }

}
