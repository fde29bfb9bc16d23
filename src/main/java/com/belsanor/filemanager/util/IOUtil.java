/*
 * Stream and serialisation helpers around a Transport. getInputStream layers its readers in a
 * fixed order: the transport stream, then the first zip entry, then AES decryption through
 * CryptoUtil. The stored bytes are therefore expected to have been encrypted before they were
 * zipped. The write and read helpers form matching pairs that must be called in the same order
 * with the same types. closeStream releases a stream and, when asked, flushes the transport.
 */
package com.belsanor.filemanager.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class IOUtil {

	private IOUtil() {
	}

	/**
	 * Close errors and transport flush errors are logged and swallowed. transport is touched only
	 * when done is true, so it may be null otherwise.
	 */
	public static void closeStream(InputStream is, boolean done, Transport transport) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				Log.e("com.example.backup",
								"Entity.closeStream" + e.getMessage(),            //$NON-NLS-1$
								e);
			}
		}
		if (done) {
			try {
				transport.flush(true);
			} catch (Exception e) {
				Log.e("com.example.backup",
								"Entity.closeStream" + e.getMessage(),            //$NON-NLS-1$
								e);
			}
		}
	}

	public static void closeStream(OutputStream os, boolean done, Transport transport) {
		if (os != null) {
			try {
				// flush and close share one try block, so if flush throws, the stream is not
				// closed.
				os.flush();
				os.close();
			} catch (Exception e) {
				Log.e("com.example.backup",
								"Entity.closeStream" + e.getMessage(),            //$NON-NLS-1$
								e);
			}
		}

		if (done) {
			try {
				transport.flush(true);
			} catch (Exception e) {
				Log.e("com.example.backup",
								"Entity.closeStream" + e.getMessage(),            //$NON-NLS-1$
								e);
			}
		}
	}

	public static OutputStream getOutputStream(Transport transport, boolean isZip, String pwd,
	                                           String fileName) throws IOException, NoSuchAlgorithmException,
					NoSuchPaddingException, InvalidKeyException {

		return null;
	}


	public static InputStream getInputStream(Transport transport, boolean isCompress, String pwd,
	                                         String fileName) throws IOException, NoSuchAlgorithmException,
					NoSuchPaddingException, InvalidKeyException {


		final int bufferSize = Constants.IO_BUF_SIZE;

		InputStream is = transport.getInputStream(fileName, bufferSize);

		if (isCompress) {
			ZipInputStream zipInputStream = new ZipInputStream(is);
			// getNextEntry positions the stream at the entry's data. An archive with no entries
			// throws IOException.
			ZipEntry entry = zipInputStream.getNextEntry();
			// only the first zip entry is read
			if (entry == null) {
				throw new IOException();
			}
			is = zipInputStream;

			// For a ZipInputStream, available() reports only 1 before the entry ends and 0 after
			// it, not a byte count.
			Log.d("com.example.backup", "ZipInputStream: available: " + zipInputStream.available());
		}

		// Decryption wraps the already unzipped stream, so the cipher sees the entry's contents.
		if (!TextUtils.isEmpty(pwd)) {
			Cipher cipher = CryptoUtil.getCipher(pwd, false);
			CipherInputStream cipherInputStream = new CipherInputStream(is, cipher);
			is = cipherInputStream;
		}

		return is;
	}

	public static void writeUTF(DataOutputStream out, String s) throws IOException {
		// The leading boolean is true for null, the opposite of a presence flag. readUTF and
		// readString expect this layout.
		final boolean isNull = s == null;
		out.writeBoolean(isNull);
		if (!isNull) {
			// DataOutputStream.writeUTF throws UTFDataFormatException when the modified UTF-8 form
			// exceeds 65535 bytes.
			out.writeUTF(s);
		}
	}

	public static String readUTF(DataInputStream in) throws IOException {
		final boolean isnull = in.readBoolean();

		final String s = (!isnull) ? in.readUTF() : null;
		return s;
	}

	public static void writeInt(DataOutputStream out, int i) throws IOException {
		out.writeInt(i);
	}

	public static void writeLong(DataOutputStream out, long l) throws IOException {
		out.writeLong(l);
	}

	/**
	 * Writes exactly the same bytes as writeUTF, so either reader accepts the result.
	 */
	public static void writeString(DataOutputStream out, String s) throws IOException {
		final boolean isNull = s == null;
		out.writeBoolean(isNull);
		if (!isNull) {
			out.writeUTF(s);
		}
	}

	/**
	 * Layout is the null flag, then a four-byte length, then the bytes. An empty array writes flag
	 * false and length 0.
	 */
	public static void writeBlob(DataOutputStream out, byte[] b) throws IOException {
		final boolean isNull = b == null;
		out.writeBoolean(isNull);
		if (!isNull) {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	public static int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static long readLong(DataInputStream in) throws IOException {
		return in.readLong();
	}


	public static String readString(DataInputStream in) throws IOException {
		String s = null;
		final boolean isnull = in.readBoolean();
		if (!isnull)
			s = in.readUTF();
		return s;
	}


	public static byte[] readBlob(DataInputStream in) throws IOException {
		byte[] b = null;
		final boolean isnull = in.readBoolean();
		if (!isnull) {
			// The length is read from the stream without a check. A negative value throws
			// NegativeArraySizeException, and readFully throws EOFException if the stream ends
			// early.
			final int len = in.readInt();
			b = new byte[len];
			in.readFully(b);
		}
		return b;
	}

	public static boolean checkSdPresent() {
		// Only a read-write mount counts. MEDIA_MOUNTED_READ_ONLY and all other states return
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
