/*
 * Maps the content URIs of the image and video media tables to a table of column name to
 * DbFieldType, so code reading a cursor can learn how to treat each column. The URI-keyed tables
 * live in one static map that the first construction fills, and each instance then picks the table
 * for its own URI. Lookups fall back to DbFieldType.UNKNOWN for any column or URI that is not
 * mapped. The delete and insert flags are plain settable state that this class never reads itself,
 * and getProjection returns null.
 */
package com.belsanor.filemanager.userdata;

import android.net.Uri;
import android.provider.MediaStore;

import com.belsanor.filemanager.entity.Entity;

import java.util.HashMap;

public class DbFieldTypeResolver implements DbTypeResolver {

	/**
	 * Column table for this instance's URI; null when the URI matched no entry, in which case
	 * type() reports UNKNOWN for every column.
	 */
	private HashMap<String, DbFieldType> _types = null;
	private boolean deleteAllwed;
	private boolean insertAllwed;
	private boolean insertIdAllwed;

	/**
	 * Shared by all instances and keyed by Uri.toString(); every URI of one media kind points to
	 * the same inner map object.
	 */
	private static HashMap<String, HashMap<String, DbFieldType>> _tables_types = null;

	public DbFieldTypeResolver(Uri uri) {
		init();
		// The lookup needs the exact string form of the URI, so a URI with an extra path segment,
		// such as an appended row id, finds no table.
		_types = _tables_types.get(uriToString(uri));
	}

	public String[] getProjection() {
		return null;
	}

	public DbFieldType type(String columnName) {
		DbFieldType type = DbFieldType.UNKNOWN;

		// The match on the column name is case-sensitive: a cursor column reported as "_ID" would
		// not match the key "_id" and yields UNKNOWN.
		if (_types != null && _types.containsKey(columnName)) {
			type = _types.get(columnName);
		}

		return type;
	}

	public void setDeleteAllwed(boolean allwed) {
		deleteAllwed = allwed;
	}

	public void setInsertAllwed(boolean allwed) {
		insertAllwed = allwed;
	}

	public void setInsertIdAllwed(boolean allwed) {
		insertIdAllwed = allwed;
	}

	public boolean isDeleteAllwed() {
		return deleteAllwed;
	}

	public boolean isInsertAllwed() {
		return insertAllwed;
	}

	public boolean isInsertIdAllwed() {
		return insertIdAllwed;
	}

	private static void init() {
		// Filled only on the first constructor call; later instances reuse the same maps.
		if (_tables_types == null) {
			_tables_types = new HashMap<String, HashMap<String, DbFieldType>>();
			initImages();
			initVideo();
		}
	}

	private static void initImages() {
		HashMap<String, DbFieldType> _types = new HashMap<String, DbFieldType>();

		_types.put(MediaStore.Images.Media._ID, DbFieldType.INT);
		_types.put(MediaStore.Images.Media.DATA, DbFieldType.EXTDATA);

		_types.put(MediaStore.Images.Media.DISPLAY_NAME, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.SIZE, DbFieldType.LONG);
		_types.put(MediaStore.Images.Media.MIME_TYPE, DbFieldType.STRING);

		_types.put(MediaStore.Images.Media.TITLE, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.DATE_ADDED, DbFieldType.LONG);
		_types.put(MediaStore.Images.Media.DATE_MODIFIED, DbFieldType.LONG);

		_types.put(MediaStore.Images.Media.DESCRIPTION, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.PICASA_ID, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.IS_PRIVATE, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.LATITUDE, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.LONGITUDE, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.DATE_TAKEN, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.ORIENTATION, DbFieldType.STRING);

		_types.put(MediaStore.Images.Media.MINI_THUMB_MAGIC, DbFieldType.STRING);
		_types.put(MediaStore.Images.Media.BUCKET_ID, DbFieldType.STRING);
		_types
				.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						DbFieldType.STRING);

		// extra
		_types.put("favorite", DbFieldType.STRING);
		// Like "favorite" above, this is a literal name with no MediaStore constant, so it matches
		// only a cursor column with exactly this spelling.
		_types.put("lock_screen", DbFieldType.STRING);

		// Registers the same map object under each URI that Entity.Type.IMAGES reports, so all
		// image URIs share one column table.
		for (Uri uri : Entity.Type.IMAGES.getUri()) {
			_tables_types.put(uri.toString(), _types);
		}
	}

	private static void initVideo() {
		HashMap<String, DbFieldType> _types = new HashMap<String, DbFieldType>();

		_types.put(MediaStore.Video.Media._ID, DbFieldType.INT);
		_types.put(MediaStore.Video.Media.DATA, DbFieldType.EXTDATA);

		_types.put(MediaStore.Video.Media.DISPLAY_NAME, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.SIZE, DbFieldType.LONG);
		_types.put(MediaStore.Video.Media.MIME_TYPE, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.DATE_ADDED, DbFieldType.LONG);
		_types.put(MediaStore.Video.Media.DATE_MODIFIED, DbFieldType.LONG);

		_types.put(MediaStore.Video.Media.TITLE, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.DURATION, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.ARTIST, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.ALBUM, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.RESOLUTION, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.DESCRIPTION, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.IS_PRIVATE, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.TAGS, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.CATEGORY, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.LANGUAGE, DbFieldType.STRING);

		// A literal column name; it, and "favorite" below, match only when the cursor uses exactly
		// that spelling.
		_types.put("mini_thumb_data", DbFieldType.STRING);

		_types.put(MediaStore.Video.Media.LATITUDE, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.LONGITUDE, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.DATE_TAKEN, DbFieldType.STRING);

		_types.put(MediaStore.Video.Media.MINI_THUMB_MAGIC, DbFieldType.STRING);

		_types.put("favorite", DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.BUCKET_ID, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, DbFieldType.STRING);
		_types.put(MediaStore.Video.Media.BOOKMARK, DbFieldType.STRING);

		// As with images, every video URI maps to this single table instance.
		for (Uri uri : Entity.Type.VIDEO.getUri()) {
			_tables_types.put(uri.toString(), _types);
		}
	}

	/**
	 * Produces the key form used both when filling _tables_types and when reading it in the
	 * constructor, so both sides stay in step.
	 */
	private static String uriToString(Uri uri) {
		return uri.toString();
	}
}
