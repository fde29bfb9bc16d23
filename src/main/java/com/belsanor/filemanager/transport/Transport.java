/*
 * Defines the common base for file transports of the kinds listed in TYPE: subclasses supply
 * connection, navigation, listing, stream and free-space operations, and this class builds copy
 * routines on top of them. viewFile and getFile pull a remote file into a "_cache" file under
 * external storage. The two putFile methods push either a local file or another transport's file
 * through getOutputStream. The copy loops in viewFile and putFile(Transport, ...) check state
 * before each read, so setState from another thread can stop or cancel a transfer; they then
 * delete the partial output and reset state.
 */
package com.belsanor.filemanager.transport;

import android.os.Environment;
import android.util.Log;

import com.dropbox.client.DropboxException;
import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.service.PasteService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class Transport {
	/**
	 * Set only by the constructor and never changed in this class.
	 */
	protected String _server;
	protected String _user;
	protected String _pwd;

	public enum TYPE {
		FTP, SDCARD, INTERNAL, SMB, DROPBOX
	}

	private final static String TAG = Transport.class.getSimpleName();

	/**
	 * Kept by each transport, so setState stops only the copy loops running on this one; volatile,
	 * so a loop sees a value set from another thread.
	 */
	private volatile int state;

	public Transport(String host, String user, String pwd) {
		_server = host;
		_user = user;
		_pwd = pwd;
	}

	public abstract void connect() throws IOException;

	public abstract boolean isConnected() throws IOException;

	public abstract void disconnect() throws IOException;

	public abstract String[] list() throws IOException;

	public abstract boolean upDir() throws IOException;

	public abstract boolean changeDir(String dir) throws IOException;

	public abstract boolean changeDir(TFile dir) throws IOException;

	public abstract boolean resetDir() throws IOException;

	public abstract String getCurrentDir() throws IOException;

	public abstract TFile getCurrentPath() throws IOException;

	public abstract InputStream getInputStream(String file, int BlockSize) throws IOException;

	public abstract String lastCode() throws IOException;

	public abstract String getRoot();

	public abstract ArrayList<TFile> listFiles() throws IOException;

	public abstract TYPE getType();

	public abstract boolean deleteDir(String name) throws IOException;

	/**
	 * Defaults to deleteDir, so a subclass that removes files differently must override this;
	 * putFile(Transport, ...) relies on it to remove partial destinations.
	 */
	public boolean deleteFile(String file) throws IOException {
		return deleteDir(file);
	}

	public abstract boolean renameDir(String oldName, String newName) throws IOException;

	/**
	 * Defaults to renameDir, so files and directories share one rename path unless a subclass
	 * overrides this.
	 */
	public boolean renameFile(String oldName, String newName) throws IOException {
		return renameDir(oldName, newName);
	}

	public abstract boolean makeDir(String dirPath) throws IOException;

	public abstract boolean dirIsExist(String dir) throws IOException;

	/**
	 * After resetDir, a false result from makeDir throws an IOException with a localized message;
	 * on success it moves into the new directory, ignoring changeDir's boolean.
	 */
	public void createDirectory(String pathDir) throws IOException {
		Log.d(Constants.LOG_TAG, TAG + ".createDirectory(" + pathDir + ")");
		resetDir();
		if (!makeDir(pathDir)) {
			throw new IOException(FileManagerApplication.getStringFromId(R.string.error_directory_create_unable));
		}
		changeDir(pathDir);
	}

	public void toDirectory(String pathDir) throws IOException {
		Log.d(Constants.LOG_TAG, TAG + ".toDirectory(" + pathDir + ")");
		// Resets first so pathDir is resolved from the reset point, not the current directory; a
		// failed changeDir returns false silently instead of throwing.
		resetDir();
		changeDir(pathDir);
	}

	public abstract OutputStream getOutputStream(String file, ProgressListener... transferListeners) throws IOException;

	/** Copies the file into a local cache file; returns null if the transfer was aborted. */
	public File viewFile(String file, long length) throws IOException {

		// Checked before any stream opens, so a lack of room throws without creating a cache file.
		if (!checkFreeSpace(length, file)) {
			throw new IOException(FileManagerApplication.getStringFromId(R.string.error_no_space_left));
		}

		File cache = null;
		try {
			byte[] buffer = new byte[Constants.IO_BUF_SIZE];
			File path = Environment.getExternalStorageDirectory();
			// The cache name is the source name plus "_cache", e.g. "notes.txt" becomes
			// notes.txt_cache in the external storage root.
			File target = cacheFile(path, file);
			InputStream in = getInputStream(file, Constants.IO_BUF_SIZE);
			int count;

			cache = target;
			OutputStream out = new FileOutputStream(cache);
			// Ends at end of stream (count -1) or as soon as another thread sets state to stop or
			// cancel between reads.
			while (PasteService.PASTE_STATE_STOP != state && PasteService.PASTE_STATE_CANCEL != state) {
				count = in.read(buffer, 0, Constants.IO_BUF_SIZE);

				if (count != -1) {
					out.write(buffer, 0, count);
				}

				if (count == -1) {
					break;
				}
			}
			in.close();
			out.close();

			// An aborted copy deletes the cache, resets state so the next transfer on this
			// transport can run, and returns null, which callers must treat as aborted.
			if (PasteService.PASTE_STATE_STOP == state || PasteService.PASTE_STATE_CANCEL == state) {
				if (cache != null) {
					cache.delete();
				}
				state = PasteService.PASTE_STATE_NORMAL;
				cache = null;
			}

			return cache;
		} catch (IOException ex) {
			if (cache != null) {
				cache.delete();
			}
			throw ex;
		}
	}

	/**
	 * Unlike viewFile, there is no free-space check and no state polling, and the cache is named
	 * after dir rather than fileName, e.g. dir "a" gives "a_cache".
	 */
	public File getFile(String fileName, String dir) throws IOException {
		byte[] buffer = new byte[Constants.IO_BUF_SIZE];

		File path = Environment.getExternalStorageDirectory();
		File cache = cacheFile(path, dir);

		InputStream in = getInputStream(fileName, Constants.IO_BUF_SIZE);
		int count;

		OutputStream out = new FileOutputStream(cache);

		do {
			count = in.read(buffer, 0, Constants.IO_BUF_SIZE);

			if (count != -1) {
				out.write(buffer, 0, count);
			}

		} while (count != -1);

		in.close();
		out.close();

		return cache;
	}

	/**
	 * Rejects names whose canonical path leaves base, e.g. "../x" resolves outside it and throws;
	 * the trailing separator keeps a base of "/sdcard" from accepting "/sdcard2/x_cache".
	 */
	private static File cacheFile(File base, String name) throws IOException {
		File cache = new File(base, name + "_cache");
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!cache.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return cache;
	}

	/**
	 * Reports in.available() as the total size and copies with no state check. It then deletes the
	 * local source; a failed delete is only logged, and the method returns true whenever no
	 * exception escapes.
	 */
	public boolean putFile(File file, String pathFile, ProgressListener listener) throws IOException {
		byte[] buffer = new byte[Constants.IO_BUF_SIZE];

		FileInputStream in = new FileInputStream(file);
		int count;
		listener.onStartTransfer(in.available());
		OutputStream out = getOutputStream(pathFile, listener);
		do {
			count = in.read(buffer, 0, Constants.IO_BUF_SIZE);

			if (count != -1) {
				out.write(buffer, 0, count);
			}

		} while (count != -1);

		in.close();
		out.close();

		if (!file.delete()) {
			Log.e(getClass().toString(), " cache no free ");
		}

		return true;
	}

	public abstract boolean flush(boolean commit) throws IOException, DropboxException;

	/**
	 * Streams a file from another transport into pathFile on this one, after checking this
	 * transport has room for its length. Returns false after deleting the partial destination and
	 * putting state back to 300 if state reaches 400 or 500; otherwise returns flush(false).
	 */
	public boolean putFile(Transport fromTransport, TFile fileToTransfer, String pathFile, ProgressListener... listeners)
			throws IOException, DropboxException {

		// The check runs against this destination transport, using the source file's length.
		if (!checkFreeSpace(fileToTransfer.length(), pathFile)) {
			throw new IOException(FileManagerApplication.getStringFromId(R.string.error_no_space_left));
		}

		try {
			byte[] buffer = new byte[Constants.IO_BUF_SIZE];

			InputStream in = fromTransport.getInputStream(fileToTransfer.getPath(), Constants.IO_BUF_SIZE);
			int count;

			// Every listener gets the full length before the output opens, and the same listeners
			// go to getOutputStream.
			for (ProgressListener listener : listeners) {
				listener.onStartTransfer(fileToTransfer.length());
			}

			OutputStream out = getOutputStream(pathFile, listeners);

			while (PasteService.PASTE_STATE_STOP != state && PasteService.PASTE_STATE_CANCEL != state) {
				count = in.read(buffer, 0, Constants.IO_BUF_SIZE);

				if (count != -1) {
					out.write(buffer, 0, count);
				}

				if (count == -1) {
					break;
				}
			}

			in.close();
			// The source is flushed with commit true after its stream closes and before the
			// destination stream closes.
			fromTransport.flush(true);
			out.close();

			if (PasteService.PASTE_STATE_STOP == state || PasteService.PASTE_STATE_CANCEL == state) {
				deleteFile(pathFile);
				state = PasteService.PASTE_STATE_NORMAL;
				return false;
			} else {
				return flush(false);
			}
		} catch (IOException ex) {
			deleteFile(pathFile);
			throw ex;
		}
	}

	public abstract int getIconId() throws IOException;

	public abstract boolean checkFreeSpace(long bytes, String file) throws IOException;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
