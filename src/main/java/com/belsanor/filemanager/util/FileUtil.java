/*
 * Path and file-name helpers. The external storage and system root directories are resolved once
 * and used as prefixes, turning absolute paths into a storage name plus a relative path and back
 * again. Other helpers build unique names, validate names and check free space.
 */
package com.belsanor.filemanager.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.UUID;

/**
 * Class for providing helper methods for working with files and directories.
 */
public class FileUtil {

	public static final String DIRECTORY_ALARMS = "Alarms";
	public static final String DIRECTORY_MUSIC = "Music";
	public static final String DIRECTORY_NOTIFICATIONS = "Notifications";
	public static final String DIRECTORY_PODCASTS = "Podcasts";
	public static final String DIRECTORY_RINGTONES = "Ringtones";


	/**
	 * Resolved once at class load, so a later change of the external storage location is not
	 * picked up.
	 */
	private static final String EXTERNAL_PATH =
					Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String ROOT_PATH =
					Environment.getRootDirectory().getAbsolutePath();
	private static final char[] ILLEGAL_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?',
					'*', '\\', '<', '>', '|', '\"', ':'};

	private FileUtil() {
	}

	/**
	 * Only builds the File object; the directory is not created or checked.
	 */
	public static File getExternalStoragePublicDirectory(String type) {
		return new File(Environment.getExternalStorageDirectory(), type);
	}

	/**
	 * A name without a dot gives a null extension, which StringBuilder appends as the text "null".
	 */
	public static String createUniqueFileName(String name) {
		String extension = getFileExtension(name);
		return buildUniqueFileName(extension);
	}

	public static String buildUniqueFileName(String extension) {
		return new StringBuilder(UUID.randomUUID().toString()).append('.')
						.append(extension).toString();
	}

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and "readme"
	 * gives null.
	 */
	public static String getFileExtension(String filename) {
		int dotPos = filename.lastIndexOf('.');
		return dotPos >= 0 ? filename.substring(dotPos + 1) : null;
	}

	/**
	 * Get user friendly storage name on File's absolut path
	 *
	 * @param absolutePath Absolut path to File
	 * @return Storage name: "external", "root" or empty string
	 */
	public static String getStorageName(String absolutePath) {
		// External storage is tested first, so a path under both prefixes is reported as
		// "external".
		return absolutePath.startsWith(EXTERNAL_PATH)
						? "external" :
						absolutePath.startsWith(ROOT_PATH)
										? "root" : "";

	}

	/**
	 * Get relative path of File stored on External Storage and Root directories
	 *
	 * @param absolutePath Absolut path to file
	 * @return relative path to File on External/Root directory ("" for the directory itself) or user defined path to File
	 */
	public static String getRelativePath(String absolutePath) {
		File file = new File(absolutePath);
		String path = file.getAbsolutePath();
		// The prefix test uses the normalised absolute path, but the substring is cut from the
		// caller's string. The +1 skips the separator, and Math.min makes the directory itself
		// give "" instead of throwing. Example: with external path /mnt/sdcard,
		// "/mnt/sdcard/Music/a.mp3" gives "Music/a.mp3".
		if (path.startsWith(EXTERNAL_PATH))
			path = absolutePath.substring(Math.min(EXTERNAL_PATH.length() + 1, absolutePath.length()));
		else if (path.startsWith(ROOT_PATH))
			path = absolutePath.substring(Math.min(ROOT_PATH.length() + 1, absolutePath.length()));
		return path;
	}

	/**
	 * Get full path in the storage
	 *
	 * @param storage Represents a type of a storage location: "root" or "external"
	 * @param path    relative path in the storage
	 * @return full path in the storage
	 */
	public static String getPathInStorage(String storage, String rootPath, String path) {
		// With rootPath "Music", both path "a.mp3" and path "Music/a.mp3" become
		// EXTERNAL_PATH/Music/a.mp3. Any storage other than "external" or "root" gives null.
		if ("external".equals(storage)) {
			if (rootPath != null) {

				if (!path.startsWith(rootPath))
					return new File(new File(EXTERNAL_PATH, rootPath), path).getAbsolutePath();
				else return new File(EXTERNAL_PATH, path).getAbsolutePath();

			} else return new File(EXTERNAL_PATH, path).getAbsolutePath();
		}

		if ("root".equals(storage))
			return new File(ROOT_PATH, path).getAbsolutePath();
		return null;
	}

	/**
	 * Check whether filename has unallowed characters
	 *
	 * @param newName name to check with unallowed characters
	 * @return true - if has not unallowed characters, false - otherwise
	 */
	public static boolean validFileDirName(String newName) {
		// An empty name contains none of these characters and is reported as valid.
		boolean valid = true;
		for (int i = 0; i < ILLEGAL_CHARACTERS.length; ++i) {
			if (newName.indexOf(ILLEGAL_CHARACTERS[i]) != -1) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	/**
	 * Check free space on the storage and compare with needed space
	 *
	 * @param path         to storage (external or root)
	 * @param requiredSize requared size to check
	 * @return true - free space enough, false - otherwise
	 */
	public static boolean checkFreeSpace(String path, long requiredSize) {
		StatFs stat = new StatFs(path);
		// Casting before multiplying keeps the product in long arithmetic, so large volumes do not
		// overflow int. The comparison is strict, so exactly enough space returns false.
		long availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		return availableBytes > requiredSize;
	}

}
