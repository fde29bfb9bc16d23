/*
 * Builds the item list for a media category (images, video or audio) by querying each of the
 * type's media store URIs and turning every row into the matching Meta subclass. The column order
 * of the type's projection decides which field each value fills. For VIDEO it also scans external
 * storage for .mp4 files that the media store did not list. Types without URIs leave the list
 * null.
 */
package com.belsanor.filemanager.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.belsanor.filemanager.meta.ImageMeta;
import com.belsanor.filemanager.meta.MusicMeta;
import com.belsanor.filemanager.meta.VideoMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContentEntity extends Entity{
	
	private String name = null;
	private ArrayList<Meta> files = null;
	private final String displayName;
	
	public ContentEntity(Context c, Type type) {
		super(type, c);
		name = type.getName(c);
		displayName = type.getDisplayName(c);
		// Non-media types return null here, which leaves files null, so getSubitems returns null
		// for them.
		Uri[] uris = type.getUri();
		if (uris != null) {
			ContentResolver contentResolver = c.getContentResolver();
			files = new ArrayList<Meta>();
			
			for (Uri uri : uris) {
				// No selection or sort order is passed, so every row of each URI is read.
				Cursor cursor = contentResolver.query(uri,
						type.getProjection(), null, null, null);
				if (cursor != null) {
					// The count check skips empty cursors; the do-while reads the row moveToFirst
					// selected before it advances.
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						do {
							Meta meta = null;
							if (type.name().equals(Type.IMAGES.name())) {
								meta = new ImageMeta("file");
							} else if (type.name().equals(Type.VIDEO.name())) {
								meta = new VideoMeta("file");
							} else if (type.name().equals(Type.AUDIO.name())) {
								meta = new MusicMeta("file");
							}

							// Columns are taken by position in the projection: 0 id, 1 name, 2
							// modification time, 3 MIME type, 4 size, 5 data path, so
							// getProjection must keep that order.
							meta.setId(cursor.getInt((cursor.getColumnIndexOrThrow(type
									.getProjection()[0]))));
							meta.setName(cursor.getString((cursor
									.getColumnIndexOrThrow(type.getProjection()[1]))));
							long mod = cursor.getLong(cursor
									.getColumnIndexOrThrow(type.getProjection()[2]));
							// The media store gives seconds; multiplying converts to milliseconds,
							// e.g. 1500 becomes 1,500,000.
							meta.setLastChange(1000 * mod);
							meta.setMime(cursor.getString((cursor
									.getColumnIndexOrThrow(type.getProjection()[3]))));
							meta.setSize(cursor.getLong((cursor
									.getColumnIndexOrThrow(type.getProjection()[4]))));
							meta.setData(cursor.getString((cursor
									.getColumnIndexOrThrow(type.getProjection()[5]))));
							
							files.add(meta);
						} while (cursor.moveToNext());
					}
					// Each cursor is closed once its rows are copied, before the next URI is
					// queried.
					cursor.close();
				}
			}
			
			if (type.name().equals(Type.VIDEO.name())) {
				String storage = Environment.getExternalStorageDirectory().getPath();
				List <File>videoFiles = DocumentEntity.FileSearcher.searchFullStorage(storage, ".mp4");		
				// mp4s the media store already listed are not added a second time
				HashSet<String> listed = new HashSet<String>();
				for (Meta meta : files) {
					// Rows are keyed by their data path, which is what the scanned files are
					// matched against.
					listed.add(meta.getData());
				}
				   for (File file : videoFiles) {
					   if (listed.contains(file.getAbsolutePath())) {
						   continue;
					   }
					   // Scanned files get no id and a null MIME type; File.lastModified is
					   // already in milliseconds, so no conversion is needed.
					   Meta meta = new VideoMeta("file");
					   meta.setName(file.getName());
					   meta.setLastChange(file.lastModified());
					   meta.setMime(null);
					   meta.setSize(file.length());
					   meta.setData(file.getAbsolutePath());
					   files.add(meta);
				   }
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ArrayList<Meta> getSubitems() {
		return files;
	}
}
