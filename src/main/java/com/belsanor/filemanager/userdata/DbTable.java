/*
 * Reads all rows of a content URI through a ContentQuery into DbRecord objects, using a
 * DbTypeResolver to type each column and to drop SKIP columns. Records are loaded only from
 * length(), so getDbRecords, sortById and asContentValues depend on length() having run first.
 * count() runs its own query and caches the row count; length and count both use -1 as not yet
 * computed. The records can be written back through bulkInsert, and buildFilename derives a file
 * name from the URI path.
 */
package com.belsanor.filemanager.userdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DbTable {
	private static final String TAG = DbTable.class.getSimpleName();

	private final ContentQuery query;
	private final ContentResolver contentResolver;
	private final DbTypeResolver typeResolver;

	private long length;
	private int count;

	/**
	 * Stays null until length() triggers query(); after a failed query it is an empty or partly
	 * filled list.
	 */
	ArrayList<DbRecord> dbRecordList = null;
	/**
	 * Built once from the first cursor's columns and then reused, column indexes included.
	 */
	ArrayList<DbFieldInfo> dbFieldInfoList = null;

	public DbTable(Uri uri, ContentResolver contentResolver, DbTypeResolver typeResolver) {
		this.length = -1;
		this.count = -1;

		query = new ContentQuery(uri);
		this.contentResolver = contentResolver;
		this.typeResolver = typeResolver;
	}

	public DbTable(ContentQuery query, ContentResolver contentResolver, DbTypeResolver typeResolver) {
		this.length = -1;
		this.count = -1;

		this.query = query;
		this.contentResolver = contentResolver;
		this.typeResolver = typeResolver;
	}

	public ArrayList<DbRecord> getDbRecords() {
		return dbRecordList;
	}

	public void sortById() {
		Collections.sort(dbRecordList, new Comparator<DbRecord>() {
			@Override
			public int compare(DbRecord object1, DbRecord object2) {
				// Orders records by ascending _id.
				return (int) (object1.getIdAsLong() - object2.getIdAsLong()) ;
			}
		});
	}

	public ContentValues [] asContentValues() {
		ContentValues [] values = new ContentValues[dbRecordList.size()];

		for (int i = 0; i < values.length; ++i) {
			DbRecord dbRecord = dbRecordList.get(i);
			// Each record is filtered by the resolver's projection columns.
			values[i] = dbRecord.asContentValues(typeResolver.getProjection());
		}

		return values;
	}

	public void bulkInsert(Uri uri, ContentValues[] values) {
		for (int i = 0; i < values.length; ++i) {
			// Each row with the same _id is deleted first, so the bulk insert that follows
			// replaces rows rather than adding next to them.
			Uri uriItem = ContentUris.withAppendedId(uri, values[i].getAsLong(BaseColumns._ID));
			
			contentResolver.delete(uriItem, null, null);
		}
		contentResolver.bulkInsert(uri, values);
	}

	public void bulkInsert(Uri uri) {
		ContentValues [] values = asContentValues();
		bulkInsert(uri, values);
	}

	public long length() {
		if (length == -1) {
			length = 0;

			if (dbRecordList == null) {
				// This is the only call that fills dbRecordList.
				query();
			}

			for (DbRecord dbRecord : dbRecordList) {
				length += dbRecord.length();
			}
		}

		return length;
	}

	public int count() {
		if (count == -1) {
			Cursor cursor = null;
			try {
				// A query separate from the record load; an exception or a null cursor leaves
				// count at 0, and the cursor is closed in every case.
				cursor = query.query(contentResolver);
				count = cursor != null ? cursor.getCount() : 0;
			} catch (Exception e) {
				count = 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return count;
	}

	private ArrayList<DbFieldInfo> getFieldsInfo(Cursor c) {
		if (dbFieldInfoList == null) {
			String[] columnNames = c.getColumnNames();

			dbFieldInfoList = new ArrayList<DbFieldInfo>(columnNames.length);

			for (String name : columnNames) {

				DbFieldType type = typeResolver.type(name);

				// SKIP columns get no DbFieldInfo, so they never become fields of any record.
				if (type != DbFieldType.SKIP) {
					DbFieldInfo dbFieldInfo = new DbFieldInfo(name,
							c.getColumnIndex(name), type);
					dbFieldInfoList.add(dbFieldInfo);
				}
			}
		}

		return dbFieldInfoList;

	}

	private void query() {
		dbRecordList = new ArrayList<DbRecord>();

		Cursor c = null;
		try {
			c = query.query(contentResolver);

			if (c == null) {
				// A null cursor becomes an exception so it takes the same logging path as other
				// failures, leaving dbRecordList empty.
				throw new Exception(
						FileManagerApplication
								.getStringFromId(R.string.dbtable_can_not_query_data));
			}

			ArrayList<DbFieldInfo> dbFieldInfoList = getFieldsInfo(c);

			Log.d(Constants.LOG_TAG, "query: " + query.uri);

			// Each cursor row becomes one DbRecord holding one field per kept column, in column
			// order.
			if (c.moveToFirst()) {
				do {
					DbRecord dbRecord = new DbRecord();

					for (DbFieldInfo dbFieldInfo : dbFieldInfoList) {
						dbRecord.addDbField(c, dbFieldInfo);
					}

					dbRecordList.add(dbRecord);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Uri getUri() {
		return query.uri;
	}

	public String buildFilename() {
		String filename;

		// Examples: path "/external/images/media/" loses one trailing and one leading slash and
		// becomes "external_images_media"; a path of "/" trims to empty and falls back to "data".
		if (query.uri == null) {
			filename = "data";
		}
		else {
			String path = query.uri.getEncodedPath();
			if (TextUtils.isEmpty(path)) {
				filename = "data";
			}
			else {
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				if (path.length() == 0) {
					filename = "data";
				}
				else {
					filename = path.replace('/', '_');
				}
			}
		}

		return filename;
	}
}
