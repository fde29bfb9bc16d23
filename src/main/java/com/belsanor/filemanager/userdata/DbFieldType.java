/*
 * Each constant describes how one kind of database column value is handled across a backup and
 * restore. It reads the value from a Cursor into a DbFieldValue, writes it to the backup stream,
 * reads it back, and puts it into ContentValues for the insert. Some constants also do work after
 * the row is inserted. Every field is written one after another into a single DataOutputStream, so
 * each constant's restore must consume exactly the bytes its backup wrote, in the same order.
 * EXTDATA and EXTFILE also copy the file named by the column through the Transport, always
 * uncompressed, under a unique name. EXTDATA writes that file back after the row is inserted,
 * while EXTFILE writes it during restore. Both check restored paths with hasParentSegment.
 */
package com.belsanor.filemanager.userdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dropbox.client.DropboxException;
import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.BucketMeta;
import com.belsanor.filemanager.transport.FtpTransport;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.util.FileUtil;
import com.belsanor.filemanager.util.IOUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public enum DbFieldType {
	/**
	 * Writes and reads zero bytes, so the stream stays aligned. It yields null values and puts
	 * nothing into ContentValues.
	 */
	SKIP {
		@Override
		public DbFieldValue<?> read(Cursor c, int column) {
			return null;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
		}

		@Override
		public DbFieldValue<?> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			return null;
		}

		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) {
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	},
	
	/**
	 * Record layout is a boolean null flag followed, when not null, by a 4-byte int. For example,
	 * 7 becomes one 0 byte and then 00 00 00 07, five bytes in all.
	 */
	INT {
		@Override
		public DbFieldValue<Integer> read(Cursor c, int column) {
			// getInt returns a primitive that is boxed here, so a value built by read is never
			// null and its length is always 4.
			Integer ival = c.getInt(column);
			DbFieldValue<Integer> val = new DbFieldValue<Integer>(ival, length(ival));
			return val;
		}
		
		// Size estimate kept in the DbFieldValue: 0 for a null value restored from the stream,
		// otherwise the 4 bytes of an int.
		private long length(Integer data) {
			return data == null ? 0 : 4;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
			Integer ival = (Integer)value.value();
			// The flag goes first so restore can tell whether an int follows without reading past
			// the field.
			boolean isnull = ival == null;
			out.writeBoolean(isnull);
			if (!isnull) {
				out.writeInt(ival);
			}
		}

		@Override
		public DbFieldValue<Integer> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			boolean isnull = in.readBoolean();
			Integer ival = isnull ? null : in.readInt();
			DbFieldValue<Integer> val = new DbFieldValue<Integer>(ival, length(ival));
			return val;
		}

		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> val) {
			p.put(columnName, (Integer)val.value());
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	},
	
	/**
	 * Same layout as INT, but with an 8-byte long, so a non-null value takes nine bytes.
	 */
	LONG {
		@Override
		public DbFieldValue<Long> read(Cursor c, int column) {
			Long lval = c.getLong(column);
			DbFieldValue<Long> val = new DbFieldValue<Long>(lval, length(lval));
			return val;
		}
		
		public long length(Long data) {
			return data == null ? 0 : 8;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
			Long lval = (Long)value.value();
			boolean isnull = lval == null;
			out.writeBoolean(isnull);
			if (!isnull) {
				out.writeLong(lval);
			}
		}

		@Override
		public DbFieldValue<Long> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			boolean isnull = in.readBoolean();
			Long lval = isnull ? null : in.readLong();
			DbFieldValue<Long> val = new DbFieldValue<Long>(lval, length(lval));
			return val;
		}
		
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) {
			p.put(columnName, (Long)value.value());
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	},
	
	/**
	 * The stored length is the character count, not the encoded byte count. writeUTF uses modified
	 * UTF-8 with a 2-byte length prefix, so a string whose encoding exceeds 65535 bytes throws
	 * UTFDataFormatException.
	 */
	STRING {
		@Override
		public DbFieldValue<String> read(Cursor c, int column) {
			String sval = c.getString(column);
			DbFieldValue<String> val = new DbFieldValue<String>(sval, sval == null ? 0 : sval.length()); 
			return val;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
			String sval = (String)value.value();
			boolean isnull = sval == null;
			out.writeBoolean(isnull);
			if (!isnull) {
				out.writeUTF(sval);
			}
		}

		@Override
		public DbFieldValue<String> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			String sval = null;
			boolean isnull = in.readBoolean();
			if (!isnull) {
				sval = in.readUTF();
			}
			DbFieldValue<String> val = new DbFieldValue<String>(sval, sval == null ? 0 : sval.length()); 
			return val;
		}
		
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) {
			p.put(columnName, (String)value.value());
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	},
	
	/**
	 * Layout is the null flag, an int byte count, then the raw bytes. A 3-byte blob therefore
	 * takes 1 + 4 + 3 = 8 bytes.
	 */
	BLOB {
		@Override
		public DbFieldValue<byte[]> read(Cursor c, int column) {
			byte[] aval = c.getBlob(column);
			DbFieldValue<byte[]> val = new DbFieldValue<byte[]>(aval, aval == null ? 0 : aval.length); 
			return val;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
			byte[] aval = (byte[])value.value();
			boolean isnull = aval == null;
			out.writeBoolean(isnull);
			if (!isnull) {
				out.writeInt(aval.length);
				out.write(aval);
			}
		}

		@Override
		public DbFieldValue<byte[]> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			byte[] aval = null;
			boolean isnull = in.readBoolean();
			if (!isnull) {
				int len = in.readInt();
				// readFully throws EOFException if the stream ends before len bytes arrive.
				aval = new byte[len];
				in.readFully(aval);
			}
			DbFieldValue<byte[]> val = new DbFieldValue<byte[]>(aval, aval == null ? 0 : aval.length); 
			return val;
		}
		
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) {
			p.put(columnName, (byte[])value.value());
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	},
	
	/**
	 * The column holds a local file path. The record is a STRING record of that path, then the
	 * transport path of the copy ("" when there is none), then the file size as a long.
	 */
	EXTDATA {
		@Override
		public DbFieldValue<?> read(Cursor c, int column) {
			String sval = c.getString(column);
			File srcf = sval == null ? null : new File(sval);
			// The length is the path's characters plus the file size. File.length returns 0 for a
			// missing file.
			DbFieldValue<String> val = new DbFieldValue<String>(sval, sval == null ? 0 : sval.length() + srcf.length());
			return val;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException {
	
			String inFilename = (String)value.value();
			
			// unique name for the copy on the transport
			String outFilename = inFilename == null ? null : FileUtil.createUniqueFileName(inFilename);
			
			File inFile = inFilename == null ? null : new File(inFilename);
			
			// unset, missing or empty files are stored without a copy
			if(inFile == null || !inFile.exists()) {
				value.setLength(0);
				STRING.backup(transport, zip, key, out, value);
				out.writeUTF("");
				out.writeLong(0);
				return;
			}
			else if(inFile.length() <= 0) {
				value.setLength(0);
				STRING.backup(transport, zip, key, out, value);
				out.writeUTF("");
				out.writeLong(0);
				return;
			}
			
			value.setLength(new File(inFilename).length());
			STRING.backup(transport, zip, key, out, value);
			
			// Joins the transport's current directory and the copy name, adding "/" only when
			// neither side has one. For example, "/backup" and "a.jpg" give "/backup/a.jpg".
			String tdir = transport.getCurrentDir();
			if (!tdir.endsWith("/") && !outFilename.startsWith("/")) {
				tdir += "/";
			}
			String path = tdir + outFilename;
			out.writeUTF(path);
			
			// The size comes from the file just before copying, so it is in the record before any
			// bytes are transferred.
			out.writeLong(value.length());
			
			OutputStream outStream = null;
			FileInputStream inStream = null;
			Transport backupTransport = null;
			boolean useFtpTransport = false;
			try {
				// The copy is opened with false for compression whatever zip says. Restore also
				// reads it with false, and the two must match.
				outStream = IOUtil.getOutputStream(transport, false, key, outFilename);
				inStream = new FileInputStream(inFilename);
				
				byte [] buf = new byte [Constants.IO_BUF_SIZE];
				
				inStream.available();
				
				for (;;) {
					// read returns -1 at end of file, which ends the loop. Otherwise exactly count
					// bytes are forwarded.
					int count = inStream.read(buf);
					if (count == -1) break;
					try {
						outStream.write(buf, 0, count);
					}
					catch (IOException ioe) {
						Log.e(Constants.LOG_TAG, "DbFieldType: backup: IOException: " + ioe.getMessage(), ioe);
						throw new IOException(ioe.getMessage());
					}
					catch (IndexOutOfBoundsException ex) {
						Log.e(Constants.LOG_TAG, "DbFieldType: backup: IndexOutOfBoundsException: " + ex.getMessage(), ex);
						throw new IOException(ex.getMessage());
					}
				}
			}
			catch (Exception e) {						
				// Any failure, including one from opening either stream, is logged and rethrown as
				// an IOException that keeps only the message.
				Log.e(Constants.LOG_TAG, "DbFieldType: backup:" + e.getMessage(), e);
				
				throw new IOException(e.getMessage());
			}
			finally {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (useFtpTransport) {
					if (backupTransport instanceof FtpTransport) {
						try {
							FtpTransport tmpFtpTransport = (FtpTransport) backupTransport;
							tmpFtpTransport.flush(true);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
						((FtpTransport) backupTransport).disconnect();
					}
				}
			}
		}
		
		// Reads the three parts in backup order. The copy path is kept as the TAG_PATH extra, and
		// the stored file size replaces the string length set by STRING.restore.
		@Override
		public DbFieldValue<?> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot) throws IOException {
			DbFieldValue<?> val = STRING.restore(in, transport, zip, key, sdcardRoot);
			String srcfn = in.readUTF();
			val.putExtra(Constants.TAG_PATH, srcfn);
			long size = in.readLong();
			val.setLength(size);
			return val;
		}
		
		// The path column is not put into the row. The file itself is written by onInsertFinished
		// once the row exists.
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) { /* empty */ }
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> val,
				ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			
			// An empty copy path is what backup writes for missing or empty files.
			String srcfn = val.getExtra(Constants.TAG_PATH);
			// nothing was copied for this field
			if (srcfn.equals("")) {
				return true;
			}
			String dstfn = (String)val.value();
			// A stored path with any ".." segment is refused with an IOException before it is
			// mapped onto this device.
			if (hasParentSegment(dstfn)) {
				throw new IOException("Invalid path: " + dstfn);
			}
			// Paths under the bucket's external path are re-rooted under this device's external
			// storage, and all others under the root directory after the bucket's root path is
			// stripped. For example, "/mnt/sdcard" with "/mnt/sdcard/DCIM/a.jpg" becomes external
			// storage + "/DCIM/a.jpg".
			if (dstfn.startsWith(bucket.getExternalPath())) {
				dstfn = Environment.getExternalStorageDirectory() + dstfn.substring(bucket.getExternalPath().length());
			}
			else {
				dstfn = Environment.getRootDirectory() + dstfn.substring(bucket.getRootPath().length());
			}
			
			File dstf = new File(dstfn);
			
			// An existing destination is left untouched and counts as success.
			if (dstf.exists()) {
				return true;
			}
			
			File dstdir = dstf.getParentFile();
			
			// The result of mkdirs is not used; the next check on existence covers both a new and
			// an already present directory.
			dstdir.mkdirs();
			if (!dstdir.exists()) {
				// A bucket made on another device gives false rather than an exception when the
				// directory cannot be created.
				if(bucket.createdOnAnotherDevice()) {
					return false;
				}
				else {
					// unable to create directory
					throw new IOException(FileManagerApplication.getStringFromId(R.string.dbfieldtype_unable_to_create_destination_directory));
				}
			}
			
			OutputStream os = new FileOutputStream(dstf);
			
			InputStream is = null;
			try {
				// the copy was written uncompressed
				is = IOUtil.getInputStream(transport, false, key, srcfn);
			}
			catch (InvalidKeyException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				throw new IOException(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				throw new IOException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				throw new IOException(e.getMessage());
			}
			
			byte [] buf = new byte [Constants.IO_BUF_SIZE];
			// Copies until read returns -1. A read of 0 bytes keeps the loop going.
			for (int len = is.read(buf); len >= 0; len = is.read(buf)) {
				os.write(buf, 0, len);
			}
			
			os.close();
			is.close();
			
			return true;
		}
	},
	
	/**
	 * read records the "storage" and "path" extras only for a readable regular file, and backup
	 * copies the file only when those extras are present. restore rebuilds a local path from the
	 * storage name, the restore root and the relative path, copies the file there, and swaps that
	 * path into the value.
	 */
	EXTFILE {
		@Override
		public DbFieldValue<String> read(Cursor c, int column) {
			String inFilename = c.getString(column);
			DbFieldValue<String> dbFieldValue = new DbFieldValue<String>(inFilename, 0);
			
			if (inFilename != null) {
				// The length is the path's characters, plus the file size when the file is
				// readable.
				long length = inFilename.length();
				File inFile = new File(inFilename);
				if (inFile.isFile() && inFile.canRead()) {
					length += inFile.length();
					dbFieldValue.putExtra("storage", FileUtil.getStorageName(inFilename));
					dbFieldValue.putExtra("path", FileUtil.getRelativePath(inFilename));
				}
				dbFieldValue.setLength(length);
			}
			return dbFieldValue;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> dbFieldValue) throws IOException {
			String inFilename = (String)dbFieldValue.value();
			// a file read found readable is copied; any other is stored as null, which restore reads back
			if (dbFieldValue.getExtra("storage") != null) {
				
                String outFilename = FileUtil.createUniqueFileName(inFilename);
				// The file is copied before any of this field's record is written. A failed copy
				// therefore throws before the stream holds a partial record.
				writeData(inFilename, outFilename, transport, zip, key);
				IOUtil.writeUTF(out, outFilename);
				out.writeInt(outFilename.length());
				IOUtil.writeUTF(out, dbFieldValue.getExtra("storage"));
				IOUtil.writeUTF(out, dbFieldValue.getExtra("path"));
			}
			else {
				// This null marker is read back by IOUtil.readUTF in restore, where a null value
				// ends the record with no further fields.
				IOUtil.writeUTF(out, null);
			}
		}
		
		@Override
		public DbFieldValue<String> restore(DataInputStream in, Transport transport, boolean zip, String key,
				String rootPath) throws IOException {
			// Must read the same sequence backup wrote: name, int, storage and relative path.
			String value = IOUtil.readUTF(in);
			DbFieldValue<String> dbFieldValue = new DbFieldValue<String>(value, 0);
			if (value != null) {
				dbFieldValue.setLength(in.readInt());
				String storage = IOUtil.readUTF(in);
				dbFieldValue.putExtra("storage", storage);
				String relativePath = IOUtil.readUTF(in);
				dbFieldValue.putExtra("path", relativePath);
				
				String inFilename = dbFieldValue.value();
				String storageName = dbFieldValue.getExtra("storage");
				String path = dbFieldValue.getExtra("path");
				// A ".." segment in either the storage name or the relative path is refused before
				// the destination is built, although the message shows only the relative path.
				if (hasParentSegment(storageName) || hasParentSegment(path)) {
					throw new IOException("Invalid path: " + path);
				}
				// rootPath is the restore root passed in by the caller, the value the other
				// constants receive as sdcardRoot.
				String outFilename = FileUtil.getPathInStorage(storageName, rootPath, path);
				readData(inFilename, outFilename, transport, zip, key);
				// The value now holds the local destination, so toContentValues stores the new
				// location rather than the transport name.
				dbFieldValue.setValue(outFilename);
			}
			return dbFieldValue;
		}
		
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> dbFieldValue) {
			p.put(columnName, (String)dbFieldValue.value());
		}
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> val,
				ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
		
		// Streams the local file to the named transport entry, uncompressed. Any exception is
		// logged and rethrown as an IOException with the same message, and both streams are closed
		// in finally.
		private void writeData(String inFilename, String outFilename, Transport transport, boolean zip, String key)
		throws IOException {
			OutputStream outStream = null;
			FileInputStream inStream = null;
			try {
				outStream = IOUtil.getOutputStream(transport, false, key, outFilename);
				inStream = new FileInputStream(inFilename);
				byte[] buf = new byte[Constants.IO_BUF_SIZE];
                for (;;) {
					int count = inStream.read(buf);
					if (count == -1) break;
					outStream.write(buf, 0, count);
                }
			}
			catch (Exception e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				
				throw new IOException(e.getMessage());
			}
			finally {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			}
		}

		// Replaces any existing destination file, creates missing parent directories, then streams
		// the transport entry into the file. A directory that still does not exist gives an
		// IOException with no message.
		private void readData(String inFilename, String outFilename, Transport transport, boolean zip, String key)
		throws IOException {
			
			File outFile = new File(outFilename);
			if (outFile.exists()) {
				outFile.delete();
			}
			File outDirectory = outFile.getParentFile();
			if (!outDirectory.exists()) {
				outDirectory.mkdirs();
			}
			if (!outDirectory.exists()) {
				throw new IOException();
			}

			OutputStream os = null;
			InputStream is = null;
			
			try {
				// the copy was written uncompressed
				is = IOUtil.getInputStream(transport, false, key, inFilename);
				os = new FileOutputStream(outFilename);
				
				byte[] buf = new byte[Constants.IO_BUF_SIZE];
				for (int len = is.read(buf); len >= 0; len = is.read(buf)) {
					os.write(buf, 0, len);
				}
			}
			catch (Exception e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				
				throw new IOException(e.getMessage());
			}
			finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}
	},
	
	/**
	 * read tries the column as a string and falls back to a blob if getString throws. backup
	 * writes only the null flag, and restore reads that flag but always returns a null value.
	 */
	UNKNOWN {
		@Override
		public DbFieldValue<?> read(Cursor c, int column) {
			DbFieldValue<?> val;
			
			// SQL NULL is checked first, so such columns become a null byte[] value of length 0
			// without trying either getter.
			if (c.isNull(column)) {
				val = new DbFieldValue<byte[]>(null, 0);
			}
			else {
				try {
					String sval = c.getString(column);
					val = new DbFieldValue<String>(sval, sval == null ? 0 : sval.length());
				}
				catch (Exception e) {
					byte[] aval = c.getBlob(column);
					val = new DbFieldValue<byte[]>(aval, aval == null ? 0 :aval.length);
				}
			}
			
			return val;
		}
		
		@Override
		public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> val) throws IOException {
			Object oval = val.value();
			out.writeBoolean(oval == null);
		}

		@Override
		public DbFieldValue<?> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot)
		throws IOException {
			String sval = null;
			@SuppressWarnings("unused")
			boolean isnull = in.readBoolean();
			
			DbFieldValue<String> val = new DbFieldValue<String>(sval, sval == null ? 0 : sval.length());
			return val;
		}
		
		@Override
		public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value) { /* empty */ }
		
		@Override
		public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception {
			return true;
		}
	};
	
	/**
	 * Builds a DbFieldValue holding the column's value and a size estimate, which EXTDATA and
	 * EXTFILE also use to carry extras.
	 */
	abstract public DbFieldValue<?> read(Cursor c, int column);
	
	/**
	 * Appends this type's record to out and may copy a file through transport as part of it.
	 */
	abstract public void backup(Transport transport, boolean zip, String key, DataOutputStream out, DbFieldValue<?> value) throws IOException;
	
	/**
	 * Must consume exactly the bytes backup wrote for this type. Of all the constants, only
	 * EXTFILE uses the root path.
	 */
	abstract public DbFieldValue<?> restore(DataInputStream in, Transport transport, boolean zip, String key, String sdcardRoot) throws IOException;
	
	/**
	 * Puts the restored value under columnName. SKIP, EXTDATA and UNKNOWN put nothing.
	 */
	abstract public void toContentValues(ContentValues p, String columnName, DbFieldValue<?> value);
	
	/**
	 * Called with the inserted row's uri. Only EXTDATA does work here, and only EXTDATA can return
	 * false.
	 */
	abstract public boolean onInsertFinished(Transport transport, boolean zip, String key, Uri uri, DbFieldValue<?> value, ContentResolver contentResolver, BucketMeta bucket) throws Exception;
	
	/**
	 * Splits on "/" or "\" and reports true if any segment is exactly "..". So "a/../b" is true,
	 * while "a..b" and a null path are false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}
}
