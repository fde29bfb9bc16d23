// Stand-in for the Dropbox client's DropboxAPI: the account's files live in a local folder, named
// by the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub). Sign-in is
// not checked against any service.
package com.dropbox.client;

import com.belsanor.filemanager.transport.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAPI {

	public static class Config {
		public String accessTokenKey;
		public String accessTokenSecret;
		/** 1 when signed in. */
		public int authStatus;
	}

	public static class Account {
		public int httpCode;
		public String httpReason;
		public long quotaQuota;
		public long quotaNormal;

		public boolean isError() {
			return httpCode != 200;
		}
	}

	public static class Entry {
		public int httpCode;
		/** Dropbox path, "/" being the account's root. */
		public String path;
		public long bytes;
		public boolean is_dir;
		/** Last modified time of the local file, in ms. */
		public long revision;
		/** The folder's entries; null for a file, or when not listed. */
		public List<Entry> contents;

		public String fileName() {
			return new File(path).getName();
		}
	}

	public static class FileDownload {
		public int httpCode;
		public String httpReason;
		public InputStream is;

		public boolean isError() {
			return httpCode != 200;
		}
	}

	private final File root = new File(System.getProperty("dropbox.stub.root",
			new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
	private boolean authenticated;
	private volatile boolean stopPut;

	public DropboxAPI() {
		root.mkdirs();
	}

	/** Reads the app's JSON config; the stand-in serves no other host, so it keeps none of its keys. */
	public Config getConfig(InputStream stream, boolean unused) throws JSONException {
		new JSONObject(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
		return new Config();
	}

	/** Signs in with a saved token pair; null when either part is empty. */
	public Config authenticateToken(String key, String secret, Config config) {
		if (key == null || key.length() == 0 || secret == null || secret.length() == 0) {
			return null;
		}
		config.accessTokenKey = key;
		config.accessTokenSecret = secret;
		config.authStatus = 1;
		authenticated = true;
		return config;
	}

	/** Signs in with e-mail and password: any non-empty pair is taken, and gets a new token pair. */
	public Config authenticate(Config config, String user, String password) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			config.authStatus = 0;
			return config;
		}
		config.accessTokenKey = user;
		config.accessTokenSecret = UUID.randomUUID().toString();
		config.authStatus = 1;
		authenticated = true;
		return config;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/** The quota is the size of the disk that holds the root folder; used is what that disk has in use. */
	public Account accountInfo() {
		Account account = new Account();
		account.httpCode = 200;
		account.quotaQuota = root.getTotalSpace();
		account.quotaNormal = root.getTotalSpace() - root.getUsableSpace();
		return account;
	}

	/** Entry of path with httpCode 404 when missing; a folder's entries (at most fileLimit, by name) when list is set. */
	public Entry metadata(String rootName, String path, int fileLimit, String hash, boolean list) {
		// rootName and hash are ignored in this stub, unlike the real Dropbox client, which passes
		// both to the Dropbox service with the request.
		File file = local(path);
		Entry entry = new Entry();
		entry.path = path;
		if (!file.exists()) {
			entry.httpCode = 404;
			return entry;
		}
		fill(entry, file);
		if (list && entry.is_dir) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			entry.contents = new ArrayList<Entry>();
			for (int i = 0; i < children.length && i < fileLimit; i++) {
				Entry child = new Entry();
				child.path = new File(path, children[i].getName()).getPath();
				fill(child, children[i]);
				entry.contents.add(child);
			}
		}
		return entry;
	}

	public void createFolder(String rootName, String path) throws IOException {
		if (!local(path).mkdirs()) {
			throw new IOException("Cannot create folder " + path);
		}
	}

	/** Opens the file at path; httpCode 404 when it is missing or a folder. */
	public FileDownload getFileStream(String rootName, String path, String etag) throws IOException {
		File file = local(path);
		FileDownload download = new FileDownload();
		if (!file.isFile()) {
			download.httpCode = 404;
			download.httpReason = "Not Found";
			return download;
		}
		download.httpCode = 200;
		download.is = new FileInputStream(file);
		return download;
	}

	/**
	 * Copies file into the folder dir under its own name (dir + "/" + file.getName()), making the
	 * folder if needed. Each listener gets the running byte count. A stopPutFile(true) during the
	 * copy deletes the partial file and throws DropboxException.
	 */
	public void putFile(String rootName, String dir, File file, ProgressListener[] listeners)
			throws IOException, DropboxException {
		stopPut = false;
		File target = new File(local(dir), file.getName());
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(file);
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[4096];
		long total = 0;
		int count;
		try {
			while ((count = in.read(buffer)) != -1 && !stopPut) {
				out.write(buffer, 0, count);
				total += count;
				if (listeners != null) {
					for (ProgressListener listener : listeners) {
						listener.onTransferred(total);
					}
				}
			}
		} finally {
			in.close();
			out.close();
		}
		// The copy ended before the end of the file: the put was stopped.
		if (count != -1) {
			target.delete();
			throw new DropboxException("Upload stopped: " + file.getName());
		}
	}

	/** Stops a running putFile when stop is set. */
	public void stopPutFile(boolean stop) {
		stopPut = stop;
	}

	/** Deletes a file, or a folder with all it holds; false when path is missing. */
	public boolean deleteFile(String rootName, String path) {
		return delete(local(path));
	}

	public boolean renameFile(String rootName, String from, String to) {
		return local(from).renameTo(local(to));
	}

	private File local(String path) {
		return new File(root, path);
	}

	private static void fill(Entry entry, File file) {
		entry.httpCode = 200;
		entry.is_dir = file.isDirectory();
		entry.bytes = entry.is_dir ? 0 : file.length();
		entry.revision = file.lastModified();
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
