/*
 * Builds the item list for the document, APK and archive categories by recursively scanning
 * external storage for files whose names end with the category's suffixes. Each match becomes a
 * DocMeta, ApkMeta or ArchiveMeta holding the name, modification time, size and absolute path. The
 * nested FileSearcher does the depth-first walk and is also used by ContentEntity for its .mp4
 * scan.
 */
package com.belsanor.filemanager.entity;

import android.content.Context;
import android.os.Environment;

import com.belsanor.filemanager.meta.ApkMeta;
import com.belsanor.filemanager.meta.ArchiveMeta;
import com.belsanor.filemanager.meta.DocMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentEntity extends Entity{
		
	/**
	 * Internal codes that select which Meta subclass each found file becomes.
	 */
	private static final int DOC_TYPE_TXT = 1;
	private static final int DOC_TYPE_APK = 2;
	private static final int DOC_TYPE_ARCH = 3;
		
	private String name = null;
	private ArrayList<Meta> files = null;
	private final String displayName;
	
	public DocumentEntity(Context c, Type type) {
		super(type, c);
		name = type.getName(c);
		displayName = type.getDisplayName(c);
		
		// Starts as an empty list, so a type matching none of the branches yields no items rather
		// than null.
		files = new ArrayList<Meta>();
		List <File>docsFiles = new ArrayList<File>();
		Meta meta = null;
		int currentType = 0;
		String storage = Environment.getExternalStorageDirectory().getPath();
				
		if (type.name().equalsIgnoreCase(Type.DOCUMENTS.name())) {
		    docsFiles = FileSearcher.searchFullStorage(storage, ".doc", ".txt", ".pdf");
			currentType =  DOC_TYPE_TXT;
		}
		else if (type.name().equalsIgnoreCase(Type.APK.name())) {
		    docsFiles = FileSearcher.searchFullStorage(storage, ".apk");
			currentType =  DOC_TYPE_APK;
		}
		else if (type.name().equalsIgnoreCase(Type.ARCHIVE.name())) {
		    docsFiles = FileSearcher.searchFullStorage(storage, ".rar", ".zip");
			currentType =  DOC_TYPE_ARCH;
		}
	   // Every matched file gets a new Meta of the category's class, with a null MIME type and its
	   // absolute path as data.
	   for (File file : docsFiles) {
		   switch (currentType) {
			case DOC_TYPE_TXT:
				meta = new DocMeta("file");
				break;
			case DOC_TYPE_APK:
				meta = new ApkMeta("file");
				break;
			case DOC_TYPE_ARCH:
				meta = new ArchiveMeta("file");
				break;
			default:
				break;
			}
		   meta.setName(file.getName());
		   meta.setLastChange(file.lastModified());
		   meta.setMime(null);
		   meta.setSize(file.length());
		   meta.setData(file.getAbsolutePath());
		   files.add(meta);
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

	/**
	 * Depth-first search for files by name suffix under a starting directory.
	 */
	public static class FileSearcher {

		public static List<File> searchFullStorage(String storage, String ...match) {
			List<File>  matches = new ArrayList<File>();
	        File f = new File(storage);
			findMatch(matches, f, match);
			return matches;
	    }
		/**
		 * Same search as searchFullStorage, but starting from a File the caller already holds.
		 */
		public static List<File> searchFromDirectory(File sourceLocation, String ...match) {
			List<File>  matches = new ArrayList<File>();
			findMatch(matches, sourceLocation, match);
			return matches;
		}
		private static void findMatch(List<File> matches, File curDir, String ...match) {
			// listFiles returns null for an unreadable directory or a plain file, and such entries
			// are skipped.
			File[] children = curDir.listFiles();
			if (children != null) {
				for(File child:children) {
					if(child.isDirectory()) {
						findMatch(matches, child, match);
					}
					else {
						// The suffix test ignores case on both sides, and a file is added once for
						// each suffix it matches, so overlapping suffixes would list it twice.
						for (String m : match)
							if(child.getName().toLowerCase().endsWith(m.toLowerCase()))
								matches.add(child);
					}
				}
			}
		}
	}
}
