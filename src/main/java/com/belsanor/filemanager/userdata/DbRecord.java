/*
 * Represents one row as an ordered list of DbField objects, built from a cursor column by column
 * or read back from a data stream. The same list feeds every output: the serialized form,
 * ContentValues with or without _id, and insert or delete provider operations. The record length
 * is the sum of field lengths, computed lazily and cached, with -1 meaning not yet computed.
 */
package com.belsanor.filemanager.userdata;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.filemanager.entity.BucketMeta;
import com.belsanor.filemanager.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DbRecord {

	/**
	 * Order is the order fields were added or restored, which is also the order backup writes
	 * them.
	 */
	private final ArrayList<DbField> dbFieldList;
	private long length;

	public DbRecord() {
		length = -1;

		dbFieldList = new ArrayList<DbField>();

	}

	/**
	 * Returns the internal list itself, so changes made through it alter this record.
	 */
	public ArrayList<DbField> getDbFields() {
		return dbFieldList;
	}

	public long length() {
		// The first call sums field lengths, e.g. fields of 10 and 25 give 35; later calls return
		// that cached figure until clean() restores -1.
		if (length == -1) {
			length = 0;

			for (DbField dbField : dbFieldList) {
				length += dbField.length();
			}
		}

		return length;
	}

	public void addDbField(Cursor c, DbFieldInfo fieldInfo) {

		DbField field = new DbField(fieldInfo, c);
		dbFieldList.add(field);
	}

	public void clean() {
		dbFieldList.clear();
		length = -1;
	}

	public void backup(Transport transport, boolean zip, String password,
			DataOutputStream dos) throws IOException {
		final int size = dbFieldList.size();
		// The count goes first so restore can read it and loop exactly that many times.
		dos.writeInt(size);

		for (DbField dbField : dbFieldList) {
			dbField.backup(transport, zip, password, dos);
		}
	}

	public void restore(DataInputStream dis, Transport transport,
			boolean unzip, String password, String rootPath) throws IOException {
		// Clearing first makes restore replace, not append to, any fields already held.
		clean();

		final int count = dis.readInt();

		for (int k = 0; k < count; ++k) {
			DbField dbField = new DbField();
			dbField.restore(dis, transport, unzip, password, rootPath);
			dbFieldList.add(dbField);
		}
	}

	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();

		for (DbField dbField : dbFieldList) {
			// Leaves out the _id field, compared case-insensitively, so these values carry no row
			// id.
			if (!dbField.getFieldInfo().name().equalsIgnoreCase(BaseColumns._ID)) {
				dbField.toContentValues(values);
			}
		}

		return values;
	}

	public ContentValues asContentValues(String[] columns) {
		ContentValues values = new ContentValues();

		for (DbField dbField : dbFieldList) {
			String fieldName = dbField.getFieldInfo().name();
			boolean putField = false;

			// Keeps only fields whose names appear in columns, ignoring case; e.g. columns {"_ID",
			// "title"} keeps fields "_id" and "TITLE", so here the id is kept, unlike the
			// no-argument form.
			for (String string : columns) {
				if (string.equalsIgnoreCase(fieldName)) {
					putField = true;
					break;
				}
			}

			if (putField) {
				dbField.toContentValues(values);
			}
		}

		return values;
	}

	public ContentProviderOperation.Builder getInsertBuilder(Uri uri, String[] columns) {
		ContentValues values = asContentValues(columns);
		return ContentProviderOperation.newInsert(uri).withValues(values);
	}

	public ContentProviderOperation asInsertOperation(Uri uri, String[] columns) {
		return getInsertBuilder(uri, columns).build();
	}

	public ContentProviderOperation asDeleteOperation(Uri uri) {
		// Targets the single row by appending this record's _id to the table URI.
		uri = ContentUris.withAppendedId(uri, getIdAsLong());
		return ContentProviderOperation.newDelete(uri).build();
	}

	public ContentValues asContentValuesWithID() {
		ContentValues values = new ContentValues();

		for (DbField dbField : dbFieldList) {
			dbField.toContentValues(values);
		}

		return values;
	}

	public DbFieldValue<?> getFieldValue(String name) {
		DbFieldValue<?> fieldValue = null;

		for (DbField dbField : dbFieldList) {
			// The first field whose name matches, ignoring case, wins; null when none matches.
			if (dbField.getFieldInfo().name().equalsIgnoreCase(name)) {
				fieldValue = dbField.getFieldValue();
				break;
			}
		}

		return fieldValue;
	}

	public int getId() {
		DbFieldValue<?> fieldValue = getFieldValue(BaseColumns._ID);
		// Returns -1 when the record has no _id field.
		return fieldValue == null ? -1 : ((Integer) fieldValue.value()).intValue();
	}

	public long getIdAsLong() {
		DbFieldValue<?> fieldValue = getFieldValue(BaseColumns._ID);
		return fieldValue == null ? -1 : ((Long) fieldValue.value()).longValue();
	}

	public boolean onInsertFinished(Transport transport, boolean zip,
			String password, Uri uri, ContentResolver contentResolver, BucketMeta metaBucket) throws Exception {
		boolean ret = true;

		for (DbField dbField : dbFieldList) {
			if (!dbField.getFieldInfo().name().equalsIgnoreCase(BaseColumns._ID)) {
				boolean fieldResult = dbField.onInsertFinished(transport,
						zip, password, uri, contentResolver, metaBucket);
				// Every non-id field is still processed after one fails; the result is false if
				// any field reported false, while an exception ends the loop and propagates.
				if (ret && !fieldResult) {
					ret = false;
				}
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "DbRecord [dbFieldList=" + dbFieldList + ", length=" + length
				+ "]";
	}

}
