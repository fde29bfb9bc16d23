/*
 * Reads every column of the cursor's current row as a string into a ContentValues keyed by column
 * name.
 */
package com.belsanor.filemanager.util;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Provides utility (helper) methods for Cursor.
 */
public class CursorUtil {

	private CursorUtil() {
	}

	public static void dump(Cursor cursor) {
		ContentValues values = new ContentValues();
		String[] columnNames = cursor.getColumnNames();
		for (String name : columnNames) {
			// The cursor must already be positioned on a row.
			values.put(name, cursor.getString(cursor.getColumnIndexOrThrow(name)));
		}

	}

}
