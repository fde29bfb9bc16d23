/*
 * Maps a file path to a coarse media group (audio, document, image, video, Android package or
 * archive) by its extension. The text after the last dot goes to the platform MimeTypeMap. The
 * resulting MIME string is looked up in the static fileTypeMap of the nested File class to get a
 * TypeId, and File.getType folds that id into a GroupId. Any step that finds nothing ends in
 * GroupId.DOCUMENT. Inside this file the name File means the nested class, not java.io.File.
 */
package com.belsanor.filemanager.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This is utility for determine MIME type with file extension.
 */
public class FileMimeTypeUtil {

	/**
	 * mimeType and dot hold only the values from the most recent call. Every public method
	 * recomputes both before reading them, so nothing carries over between calls.
	 */
	private String mimeType;
	private final String extensionSeparator = ".";
	private int dot = 0;

	/**
	 * Needs no setup, so one instance can be reused for any number of paths.
	 */
	public FileMimeTypeUtil() {
	}

	/**
	 * This function get the expansion of the file and determine its type.
	 * @param absolutePath is a full path to the file.
	 * @return is the type (GroupID) of the file; files without a known MIME type get GroupId.DOCUMENT.
	 *
	 * @see com.belsanor.filemanager.util.FileMimeTypeUtil.File.GroupId
	 */
	public int getFileGroup(String absolutePath) {
		// lastIndexOf gives -1 when the path has no dot, and substring(0) then passes the whole
		// path to MimeTypeMap as if it were an extension.
		dot = absolutePath.lastIndexOf(extensionSeparator);
		// MimeTypeMap returns null for an extension it does not know, and that case is handled
		// just below.
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(absolutePath.substring(dot + 1));
		// Unknown extensions are grouped as documents, the same fallback getType uses for MIME
		// types missing from fileTypeMap.
		if (mimeType == null) {
			return File.GroupId.DOCUMENT;
		}
		// Example: "/sdcard/clip.mp4" gives the extension "mp4". If MimeTypeMap returns
		// "video/mp4", the map yields TypeId 404 and getType returns GroupId.VIDEO (4).
		File file = new File(mimeType);
		return  file.getType();

	}

	/**
	 * This function get the expansion of the file and determine its MIME type.
	 * @param absolutePath is a full path to the file.
	 * @return value is the string of MIME type, or null if File is not have MIME type.
	 */
	public String getMimeType(String absolutePath) {
		// Extracts the extension the same way as getFileGroup, so "archive.tar.gz" is looked up as
		// "gz" and a path without a dot is looked up whole.
		dot = absolutePath.lastIndexOf(extensionSeparator);
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(absolutePath.substring(dot + 1));
		return mimeType;
	}

	/**
	 * Class File is class with constants necessarily for GroupID and MIME type.
	 */
	public static class File {


		/**
		 * Keyed by the exact MIME strings of Type. HashMap lookup is case-sensitive, so a MIME
		 * type matches only when it is spelled exactly as its key, capitals included, as in
		 * audio/AMR.
		 */
		private static final Map<String, Integer> fileTypeMap;
		
		/**
		 * Holds the TypeId found for the MIME type, or TypeId.DEFAULT when fileTypeMap has no
		 * entry for it.
		 */
		private final int match;
		private final String mimeType;


		// stored MIME Type in fileTypeMap
		static {
			// Filled once when the class loads. Adding a format needs four matching edits: a Type
			// string, a distinct TypeId, a put here and a case in getType. A put without a case
			// still ends in GroupId.DOCUMENT.
			fileTypeMap = new HashMap<String, Integer>();
			/** Audio format **/
			fileTypeMap.put(Type.AUDIO_AUDIO_MPEG, TypeId.AUDIO_AUDIO_MPEG);        // *.mpeg3, *.mpeg, *.mp3
			fileTypeMap.put(Type.AUDIO_AUDIO_X_OGG, TypeId.AUDIO_AUDIO_X_OGG);      // *.ogg
			fileTypeMap.put(Type.AUDIO_AUDIO_MP3, TypeId.AUDIO_AUDIO_MP3);          // *.mp3
			fileTypeMap.put(Type.AUDIO_AUDIO_WAV, TypeId.AUDIO_AUDIO_WAV);          // *.wav
			fileTypeMap.put(Type.AUDIO_AUDIO_MID, TypeId.AUDIO_AUDIO_MID);          // *.mid
			fileTypeMap.put(Type.AUDIO_AUDIO_MIDI, TypeId.AUDIO_AUDIO_MIDI);        // *.midi
			fileTypeMap.put(Type.AUDIO_AUDIO_AMR, TypeId.AUDIO_AUDIO_AMR);          // *.amr
			/** Document format **/
			fileTypeMap.put(Type.DOCUMENT_APPLICATION_MSWORD, TypeId.DOCUMENT_APPLICATION_MSWORD);              // *.doc
			fileTypeMap.put(Type.DOCUMENT_APPLICATION_PDF, TypeId.DOCUMENT_APPLICATION_PDF);                    // *.pdf
			fileTypeMap.put(Type.DOCUMENT_APPLICATION_RTF, TypeId.DOCUMENT_APPLICATION_RTF);                    // *.rtf
			fileTypeMap.put(Type.DOCUMENT_APPLICATION_VND_OPEN, TypeId.DOCUMENT_APPLICATION_VND_OPEN);          // *.docx
			fileTypeMap.put(Type.DOCUMENT_APPLICATION_VND_MS, TypeId.DOCUMENT_APPLICATION_VND_MS);              // *.xlsx / *.ppsx
			fileTypeMap.put(Type.DOCUMENT_TEXT_PLAIN, TypeId.DOCUMENT_TEXT_PLAIN);                              // *.txt
			// Both application/rtf and text/rtf are registered, so an .rtf file reaches DOCUMENT
			// whichever of the two strings MimeTypeMap returns.
			fileTypeMap.put(Type.DOCUMENT_TEXT_RTF, TypeId.DOCUMENT_TEXT_RTF);                                  // *.rtf
			/** Image format **/
			fileTypeMap.put(Type.IMAGES_IMAGE_BMP, TypeId.IMAGES_IMAGE_BMP);        // *.bmp
			fileTypeMap.put(Type.IMAGES_IMAGE_GIF, TypeId.IMAGES_IMAGE_GIF);        // *.gif
			fileTypeMap.put(Type.IMAGES_IMAGE_JPEG, TypeId.IMAGES_IMAGE_JPEG);      // *.jpeg, *.jpg, *.jpe, *.jif, *.jfif and *.jfi
			fileTypeMap.put(Type.IMAGES_IMAGE_PNG, TypeId.IMAGES_IMAGE_PNG);        // *.png
			/** Video format **/
			fileTypeMap.put(Type.VIDEO_VIDEO_QUICKTIME, TypeId.VIDEO_VIDEO_QUICKTIME);          // *.mov
			fileTypeMap.put(Type.VIDEO_VIDEO_MPEG, TypeId.VIDEO_VIDEO_MPEG);                    // *.mpg, *.mpeg, *.mpe, *.m2v
			fileTypeMap.put(Type.VIDEO_VIDEO_3GPP, TypeId.VIDEO_VIDEO_3GPP);                    // *.3gp
			fileTypeMap.put(Type.VIDEO_VIDEO_MP4, TypeId.VIDEO_VIDEO_MP4);                      // *.mpg4, *.mp4, *.m4v
			/** Android application format **/
			fileTypeMap.put(Type.ANDROID_APPLICATION_APK, TypeId.ANDROID_APPLICATION_APK);      // *.apk
			/** Archive format **/
			fileTypeMap.put(Type.ARCHIVE_APPLICATION_ZIP, TypeId.ARCHIVE_APPLICATION_ZIP);      // *.zip
			fileTypeMap.put(Type.ARCHIVE_APPLICATION_RAR, TypeId.ARCHIVE_APPLICATION_RAR);      // *.rar
			fileTypeMap.put(Type.ARCHIVE_APPLICATION_JAVA, TypeId.ARCHIVE_APPLICATION_JAVA);    // *.jar
			// application/rar and application/x-rar-compressed likewise both lead to ARCHIVE.
			fileTypeMap.put(Type.ARCHIVE_APPLICATION_X_RAR, TypeId.ARCHIVE_APPLICATION_X_RAR);  // *.rar
			fileTypeMap.put(Type.ARCHIVE_APPLICATION_GZIP, TypeId.ARCHIVE_APPLICATION_GZIP);    // *.gz
		}


		/**
		 * Constructor which check mimeType for find it in fileTypeMap.
		 * If not find, then it's default value is 1.
		 * @param mimeType which will compare with existing in fileTypedMap
		 */
		File(String mimeType) {
			this.mimeType = mimeType;
			// The null test matters, because unboxing the Integer from a missing key into the int
			// field would throw NullPointerException.
			if (fileTypeMap.get(mimeType) != null)
				match = fileTypeMap.get(mimeType);
			else match = TypeId.DEFAULT;
		}

		/**
		 * This function determine type of the mimeType.
		 * @return is the type (GroupID) of the mimeType.
		 *
		 * This function call in getFileGroup function.
		 * @see com.belsanor.filemanager.util.FileMimeTypeUtil
		 */
		int getType() {
			// Each id is listed explicitly under its group. A TypeId must appear in one of these
			// case lists to reach any group other than the default.
			switch (match) {
				case TypeId.AUDIO_AUDIO_MPEG:
				case TypeId.AUDIO_AUDIO_X_OGG:
				case TypeId.AUDIO_AUDIO_MP3:
				case TypeId.AUDIO_AUDIO_WAV:
				case TypeId.AUDIO_AUDIO_MID:
				case TypeId.AUDIO_AUDIO_MIDI:
				case TypeId.AUDIO_AUDIO_AMR:
					return GroupId.AUDIO;
				case TypeId.DOCUMENT_APPLICATION_MSWORD:
				case TypeId.DOCUMENT_APPLICATION_PDF:
				case TypeId.DOCUMENT_APPLICATION_RTF:
				case TypeId.DOCUMENT_TEXT_PLAIN:
				case TypeId.DOCUMENT_TEXT_RTF:
				case TypeId.DOCUMENT_APPLICATION_VND_OPEN:
				case TypeId.DOCUMENT_APPLICATION_VND_MS:
					return GroupId.DOCUMENT;
				case TypeId.IMAGES_IMAGE_BMP:
				case TypeId.IMAGES_IMAGE_GIF:
				case TypeId.IMAGES_IMAGE_JPEG:
				case TypeId.IMAGES_IMAGE_PNG:
					return GroupId.IMAGE;
				case TypeId.VIDEO_VIDEO_MPEG:
				case TypeId.VIDEO_VIDEO_3GPP:
				case TypeId.VIDEO_VIDEO_MP4:
				case TypeId.VIDEO_VIDEO_QUICKTIME:
					return GroupId.VIDEO;
				case TypeId.ANDROID_APPLICATION_APK:
					return GroupId.ANDROID;
				case TypeId.ARCHIVE_APPLICATION_ZIP:
				case TypeId.ARCHIVE_APPLICATION_RAR:
				case TypeId.ARCHIVE_APPLICATION_JAVA:
				case TypeId.ARCHIVE_APPLICATION_X_RAR:
				case TypeId.ARCHIVE_APPLICATION_GZIP:
					return GroupId.ARCHIVE;
				// TypeId.DEFAULT (1) and any id not listed above land here, so the result is
				// always one of the six GroupId values.
				default:
					return GroupId.DOCUMENT;
			}
		}

		/**
		 * MIME strings used as the keys of fileTypeMap. Interface fields are implicitly public,
		 * static and final.
		 */
		public interface Type {
			/** Audio type for audio format **/
			public static final String AUDIO_AUDIO_MPEG = "audio/mpeg";       // *.mpeg3, *.mpeg, *.mp3
			public static final String AUDIO_AUDIO_X_OGG = "audio/x-ogg";     // *.ogg
			public static final String AUDIO_AUDIO_MP3 = "audio/mp3";         // *.mp3
			public static final String AUDIO_AUDIO_WAV = "audio/wav";         // *.wav
			public static final String AUDIO_AUDIO_MID = "audio/mid";         // *.mid
			public static final String AUDIO_AUDIO_MIDI = "audio/midi";       // *.midi
			public static final String AUDIO_AUDIO_AMR = "audio/AMR";         // *.amr

			/** Document type for document format **/
			public static final String DOCUMENT_APPLICATION_MSWORD = "application/msword";       // *.doc
			public static final String DOCUMENT_APPLICATION_PDF = "application/pdf";             // *.pdf
			public static final String DOCUMENT_APPLICATION_RTF = "application/rtf";             // *.rtf
			/**
			 * The .docx type is matched as this full string, not by prefix.
			 */
			public static final String DOCUMENT_APPLICATION_VND_OPEN = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";     // *.docx
			public static final String DOCUMENT_APPLICATION_VND_MS = "application/vnd.ms-office";       // *.xlsx / *.ppsx
			public static final String DOCUMENT_TEXT_PLAIN = "text/plain";                              // *.txt
			public static final String DOCUMENT_TEXT_RTF = "text/rtf";                                  // *.rtf
			/** Image type for image format **/
			public static final String IMAGES_IMAGE_BMP = "image/bmp";        // *.bmp
			public static final String IMAGES_IMAGE_GIF = "image/gif";        // *.gif
			public static final String IMAGES_IMAGE_JPEG = "image/jpeg";      // *.jpeg, *.jpg, *.jpe, *.jif, *.jfif and *.jfi
			public static final String IMAGES_IMAGE_PNG = "image/png";        // *.png
			/** Video type for video format **/
			public static final String VIDEO_VIDEO_QUICKTIME = "video/quicktime";                           // *.mov
			public static final String VIDEO_VIDEO_MPEG = "video/mpeg";                                     // *.mpg, *.mpeg, *.mpe, *.m2v
			public static final String VIDEO_VIDEO_3GPP = "video/3gpp";                                     // *.3gp
			public static final String VIDEO_VIDEO_MP4 = "video/mp4";                                       // *.mpg4, *.mp4, *.m4v
			/** Type for android application format **/
			public static final String ANDROID_APPLICATION_APK = "application/vnd.android.package-archive"; // *.apk
			/** Archive type for archive format **/
			public static final String ARCHIVE_APPLICATION_ZIP = "application/zip";              // *.zip
			public static final String ARCHIVE_APPLICATION_RAR = "application/rar";              // *.rar
			public static final String ARCHIVE_APPLICATION_JAVA = "application/java-archive";    // *.jar
			public static final String ARCHIVE_APPLICATION_X_RAR = "application/x-rar-compressed";  // *.rar
			public static final String ARCHIVE_APPLICATION_GZIP = "application/gzip";              // *.gz


		}

		/**
		 * Ids are grouped by hundreds, so the hundreds digit equals the GroupId; for example, 303
		 * is an image and 3 is IMAGE. getType does not compute this and relies on its case lists
		 * instead.
		 */
		public interface TypeId {
			/**
			 * DEFAULT is 1, below every real id, and has no case in getType, so it maps to the
			 * fallback group.
			 */
			public static final int DEFAULT = 1;
			/**
			 * Values must stay distinct compile-time constants, because they serve as case labels
			 * in getType, where a duplicate would not compile.
			 */
			public static final int AUDIO_AUDIO_MPEG = 101; // *.mpeg3, *.mpeg, *.mp3
			public static final int AUDIO_AUDIO_X_OGG = 102; // *.ogg
			public static final int AUDIO_AUDIO_MP3 = 103; // *.mp3
			public static final int AUDIO_AUDIO_WAV = 104; // *.wav
			public static final int AUDIO_AUDIO_MID = 105; // *.mid
			public static final int AUDIO_AUDIO_MIDI = 106; // *.midi
			public static final int AUDIO_AUDIO_AMR = 107; // *.amr

			public static final int DOCUMENT_APPLICATION_MSWORD = 201;          // *.doc
			public static final int DOCUMENT_APPLICATION_PDF = 202;             // *.pdf
			public static final int DOCUMENT_APPLICATION_RTF = 203;             // *.rtf
			public static final int DOCUMENT_APPLICATION_VND_OPEN = 204;        // *.docx
			public static final int DOCUMENT_APPLICATION_VND_MS = 205;          // *.xlsx / *.ppsx
			public static final int DOCUMENT_TEXT_PLAIN = 207;                  // *.txt
			public static final int DOCUMENT_TEXT_RTF = 208;                    // *.rtf

			public static final int IMAGES_IMAGE_BMP = 301;               // *.bmp
			public static final int IMAGES_IMAGE_GIF = 302;               // *.gif
			public static final int IMAGES_IMAGE_JPEG = 303;              // *.jpeg, *.jpg, *.jpe, *.jif, *.jfif and *.jfi
			public static final int IMAGES_IMAGE_PNG = 304;               // *.png

			public static final int VIDEO_VIDEO_QUICKTIME = 401;  // *.mov
			public static final int VIDEO_VIDEO_MPEG = 402;       // *.mpg, *.mpeg, *.mpe, *.m2v
			public static final int VIDEO_VIDEO_3GPP = 403;       // *.3gp
			public static final int VIDEO_VIDEO_MP4 = 404;        // *.mpg4, *.mp4, *.m4v

			public static final int ANDROID_APPLICATION_APK = 501; // *.apk

			public static final int ARCHIVE_APPLICATION_ZIP = 601;   // *.zip
			public static final int ARCHIVE_APPLICATION_RAR = 602;   // *.rar
			public static final int ARCHIVE_APPLICATION_JAVA = 603;  // *.jar
			public static final int ARCHIVE_APPLICATION_X_RAR = 604; // *.rar
			public static final int ARCHIVE_APPLICATION_GZIP = 605;  // *.gz


		}

		/**
		 * Result values of getFileGroup and getType. They are numbered separately from TypeId, so
		 * AUDIO shares the value 1 with TypeId.DEFAULT without meaning the same thing.
		 */
		public interface GroupId {

			public static final int AUDIO = 1;
			public static final int DOCUMENT = 2;
			public static final int IMAGE = 3;
			public static final int VIDEO = 4;
			public static final int ANDROID = 5;
			public static final int ARCHIVE = 6;

		}

		/**
		 * Lower-case string labels for the same six groups as GroupId, in the same order.
		 */
		public interface Group {

			public static final String AUDIO = "audio";
			public static final String DOCUMENT = "document";
			public static final String IMAGE = "image";
			public static final String VIDEO = "video";
			public static final String ANDROID = "android";
			public static final String ARCHIVE = "archive";

		}
	}

}
