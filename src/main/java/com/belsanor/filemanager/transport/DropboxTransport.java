/*
 * Runs the Transport operations against a Dropbox account through DropboxAPI, keeping a local File
 * as the current remote folder that relative names are resolved against. connect first tries the
 * saved token pair through authenticate and falls back to the user name and password through
 * login. Uploads take two steps: getOutputStream writes into a local cache file and queues it with
 * the current folder, and flush later sends each queued file and deletes the local copy. listFiles
 * refreshes the cached folder entry that getCurrentPath also reads.
 */
package com.belsanor.filemanager.transport;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.client.DropboxAPI;
import com.dropbox.client.DropboxException;
import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.DropboxConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;

/**
 * Transport interface for Dropbox.
 */
public class DropboxTransport extends Transport {

	/**
	 * Root name passed as the first argument of every DropboxAPI call in this class.
	 */
	private static final String ROOT = "dropbox";
	private static final String HOME = "/";

	private static final String  TAG = DropboxTransport.class.getSimpleName();

	private final DropboxAPI api = new DropboxAPI();
	public DropboxAPI.Config config;
	DropboxAPI.Account account;
	/**
	 * Folder entry last fetched by listFiles or getCurrentPath; getCurrentPath fetches it only
	 * while it is null.
	 */
	DropboxAPI.Entry currentEntry;

	/**
	 * Parallel upload queues filled by getOutputStream and drained by flush: index i of
	 * pathsToSubmit is the remote folder for cache file i of filesToSubmit.
	 */
	Vector<String> pathsToSubmit = new Vector<String>();
	Vector<File> filesToSubmit = new Vector<File>();
	/**
	 * Listeners from the latest getOutputStream call, used by flush for every queued upload.
	 */
	ProgressListener[] listener;
	private File cache;
	private String accessTokenKey;
	private String accessTokenSecret;

	private final File home;
	/**
	 * Current remote folder; starts at home and is moved by changeDir, upDir and resetDir.
	 */
	private File path;

	public DropboxTransport(DropboxConfig location) throws JSONException, UnsupportedEncodingException {
        super("", location.getUsername(), location.getPassword());

		// Load config from JSON string
		String toImportConfig = Constants.getDropboxConfig();
		// The config is read from the JSON string in Constants as UTF-8 bytes, and its saved token
		// pair is copied so authenticate can try it before any password login.
		InputStream stream = new ByteArrayInputStream(toImportConfig.getBytes("UTF-8"));
		config = api.getConfig(stream, true);

		// Get token and secret
		accessTokenKey = config.accessTokenKey;
		accessTokenSecret = config.accessTokenSecret;

        home = new File(HOME);
		path = new File(HOME);
	}

	@Override
	public void connect() throws IOException {
		// A working token pair skips login. A login result of 0 or 2 becomes an IOException, while
		// 1 and any other status return without error.
		if (!authenticate()) {
			int result = login();
			switch (result) {
				case 1: break;
				case 0:
				case 2:
					throw new IOException("Network error or authorization failure.");
				default: break;
			}
		}
	}

	@Override
	public boolean isConnected() throws IOException {
		// TODO: check to see if we're connected to Dropbox
		return true;
	}

	@Override
	public void disconnect() throws IOException {
		if (api != null) {
			// interrupt any blocking data transfer.
			api.stopPutFile(true);
		}
	}

	@Override
	public String lastCode() throws IOException {
		return null;
	}

	@Override
	public String getCurrentDir() throws IOException {
		return path.getPath();
	}

	@Override
	public TFile getCurrentPath() throws IOException {
		// The cached entry is reused until listFiles fetches a new one; a null answer gives null
		// and a non-200 code gives an IOException.
		if (currentEntry == null) {
			currentEntry = api.metadata(ROOT, path.getAbsolutePath(), 10000,
					"", true);
		}
		if (currentEntry == null) {
			return null;
		}
		if (currentEntry.httpCode != HttpURLConnection.HTTP_OK) {
			throw new IOException(
					FileManagerApplication
							.getStringFromId(R.string.dropboxtransport_wrong_path));
		}
		return new TransportFile(currentEntry);
	}

	@Override
	public boolean changeDir(TFile dir) throws IOException {
		// Moves to the given file's path but reports false, while the String overload reports
		// true.
		path = new File(dir.getPath());
		return false;
	}

	@Override
	public boolean changeDir(String path) throws IOException {
		// ".." climbs one level, and any other name is appended, so path /a with name b gives
		// /a/b.
		if (path.equals("..")) {
			this.path = this.path.getParentFile();
		} else {
			this.path = new File(this.path, path);
		}
		return true;
	}

	/**
	 * Keeps a name with exactly one slash as it is, and otherwise returns the text after the last
	 * slash: "/a/b" has two slashes and gives "b", "/x" stays "/x", and "abc" gives "abc" because
	 * the backward scan never meets a slash.
	 */
	public String getValidName(String dirName) {
		int count = 0;
		for (int i = 0; i < dirName.length(); i++) {
			if (dirName.charAt(i) == '/') {
				count++;
			}
		}
		if (count != 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = dirName.length() - 1; i >= 0; i--) {
				if (dirName.charAt(i) != '/') {
					sb.append(dirName.charAt(i));
				} else {
					break;
				}
			}
			dirName = sb.reverse().toString();
		}
		return dirName;
	}

	@Override
	public boolean makeDir(String path) throws IOException {
		// The name resolves against the current folder, so makeDir("x") in /a creates /a/x; true
		// is returned without reading createFolder's result.
		File newDir = new File(this.path, path);
		api.createFolder(ROOT, newDir.getAbsolutePath());
		return true;
	}

	@Override
	public boolean dirIsExist(String name) throws IOException {
		// The service answers 404 for a name that is not in the current folder.
		DropboxAPI.Entry entry = api.metadata(ROOT, new File(this.path, name).getAbsolutePath(), 1, "", false);
		return (entry != null) && (entry.httpCode == HttpURLConnection.HTTP_OK);
	}

	@Override
	public boolean resetDir() throws IOException {
		this.path = new File(home.getAbsolutePath());
		return true;

	}

	@Override
	public String[] list() throws IOException {
		return null;
	}

	@Override
	public OutputStream getOutputStream(String path, ProgressListener... listener) throws IOException {
		// Nothing is sent here. Bytes go to a local cache file named by path under the FileManager
		// folder of external storage, and the current folder and cache file are queued for flush.
		// The stream gets no listeners, so progress is reported only during the upload in flush.
		this.listener = listener;

		// Create cache file
		String cachePath = Environment.getExternalStorageDirectory()+
				"/FileManager/";
		File cacheFile = new File(cachePath);
		if(!cacheFile.exists()){
			cacheFile.mkdir();
		}
		cache = new File(cachePath, path);
		Log.v(Constants.LOG_TAG, TAG + "cache: "+cache.getAbsolutePath());

		pathsToSubmit.add(this.path.getAbsolutePath());
		filesToSubmit.add(cache);

		try {
			FileOutputStream fos = new FileOutputStream(cache);
			return new CountingOutputStream(fos,
					(ProgressListener[]) null);
		} catch (IOException e) {
			throw new IOException(
					FileManagerApplication
							.getStringFromId(R.string.dropboxtransport_failed_to_create));
		}
	}

	@Override
	public InputStream getInputStream(String path, int buffSize)
            throws IOException {
		File file;
		// A path that already starts with the current folder is taken whole; otherwise it is
		// resolved against it, so "f.txt" in /a reads /a/f.txt.
		if (path.startsWith(this.path.getPath())) {
			file = new File(path);
		} else {
			file = new File(this.path, path);
		}
		DropboxAPI.FileDownload handle = api.getFileStream(ROOT, file.getAbsolutePath(), null);
		if (handle == null) {
			String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_download_file);
			throw new IOException(exceptionMessage);
		} else if (!handle.isError()) {
			InputStream in = handle.is;
			// A positive buffSize wraps the download in a buffer of that size, while zero or less
			// returns the raw stream.
			if ((in != null) && (buffSize > 0)) {
				in = new BufferedInputStream(in, buffSize);
			}
			if (in == null) {
				throw new IOException(
						FileManagerApplication
								.getStringFromId(R.string.error_empty_input_stream));
			}
			return in;
		} else {
			throw new IOException(handle.httpReason);
		}
	}

	@Override
	public boolean flush(boolean commit) throws IOException, DropboxException {
		// Locks the cache-file queue while draining it. Both queues lose their head together, so
		// each folder stays paired with its file.
		synchronized (filesToSubmit) {
			while (filesToSubmit.size() > 0) {
				File currFile = filesToSubmit.remove(0);
				String currPath = pathsToSubmit.remove(0);
				Log.d(Constants.LOG_TAG, TAG + ".flush: " + currFile + " "
						+ currFile.length() + " to " + currPath);
				// Uploads into the folder that was current when the file was queued, reporting to
				// the listeners saved by getOutputStream, then removes the local copy.
				api.putFile(ROOT, currPath, currFile, this.listener);
				if (!currFile.delete()) {
					Log.e(Constants.LOG_TAG, "Unable delete: " + currFile);
				}
				String cachePath = Environment.getExternalStorageDirectory()+
						"/FileManager/";
				// Also tries to delete the FileManager folder, which File.delete does only once
				// the folder is empty.
				if (!new File(cachePath).delete()) {
					Log.e(Constants.LOG_TAG, "Unable delete: " + currPath);
				}
			}
		}
		return true;
	}

	@Override
	public ArrayList<TFile> listFiles() {
        ArrayList<TFile> files = null;
        // Refreshes currentEntry on every call. The result is null when there is no entry or the
        // entry has no contents; outside HOME, an item for the parent folder comes first, so
        // listing /a/b begins with /a.
        currentEntry = api.metadata(ROOT, path.getAbsolutePath(), 10000, "", true);

		if ((currentEntry != null) && (currentEntry.contents != null)){
			files = new ArrayList<TFile>();
			if (!HOME.equals(currentEntry.path)) {
				File file = new File(currentEntry.path).getParentFile();
				if (file != null) {
					files.add(new TransportFile(file.getName(), 0, file.getPath(), true, true, Long.MAX_VALUE));
				}
			}
			for(DropboxAPI.Entry entry : currentEntry.contents){
				files.add(new TransportFile(entry));
			}
        }
		return files;
	}

	@Override
    public boolean deleteFile(String path) {
		// Files and folders are both removed through the same deleteFile call, each resolved
		// against the current folder.
		File f = new File(this.path, path);
		return api.deleteFile(ROOT, f.getAbsolutePath());
	}

	@Override
	public boolean deleteDir(String path) {
		File f = new File(this.path, path);
		Log.v(Constants.LOG_TAG, TAG+".deleteDir("+f+")");
		return api.deleteFile(ROOT, f.getAbsolutePath());
	}

	protected boolean authenticate() {
		boolean result = false;
		if (config != null) {
			// Both token parts must be non-empty. A null result keeps config, so a following
			// login() can sign in with the password.
			if (! TextUtils.isEmpty(accessTokenKey)
					&& ! TextUtils.isEmpty(accessTokenSecret)) {
				// Reuse old token is enough info to create a config.
                DropboxAPI.Config tokenConfig = api.authenticateToken(accessTokenKey, accessTokenSecret, config);
				if (tokenConfig != null) {
					config = tokenConfig;
					result = true;
				} else {
					// cannot use the saved key, clear them.
					accessTokenKey = null;
					accessTokenSecret = null;
				}
			}
		}
		return result;
	}

	protected int login() {
		// Starts at 2, so a null config or an exception returns 2. An auth status other than 1 is
		// returned as it is, and an account error gives 0.
		int result = 2;
		if (config != null) {
			try {
				// Password sign-in runs only when the API is not yet authenticated; reading the
				// account info then confirms the session.
				if (!api.isAuthenticated()) {
                    config = api.authenticate(config, _user, _pwd);
                    if (config.authStatus != 1) {
                        return config.authStatus;
                    }
				}
                account = api.accountInfo();
                if (!account.isError()) {
                    result = 1;
				} else {
					Log.e(Constants.LOG_TAG, TAG + " Account error: "
							+ account.httpCode + " " + account.httpReason);
					result = 0;
				}
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, TAG
						+ " Error in logging in.", e);
			}
		}
		return result;
	}

	@Override
	public boolean upDir() throws IOException {
		// Moves to the parent of the current folder, for example from /a/b to /a.
		path = path.getParentFile();
		return true;
	}

	public DropboxAPI.Account getAccount() {
		return account;
	}

	@Override
	public int getIconId() throws IOException {
		return R.drawable.ic_list_item_dropbox;
	}

	@Override
	public TYPE getType() {
		return Transport.TYPE.DROPBOX;
	}

	@Override
	public boolean renameDir(String oldName, String newName) throws IOException {
		Log.v(Constants.LOG_TAG, TAG+".renameDir("+path+")");
		Log.v(Constants.LOG_TAG, TAG+".renameDir("+oldName+")");
		// Both names resolve against the current folder before renameFile is called.
		File fromFile = new File(this.path, oldName);
		File toFile = new File(this.path, newName);
		Log.v(Constants.LOG_TAG, TAG+".deleteDir("+fromFile+")");
		return api.renameFile(ROOT, fromFile.getAbsolutePath(), toFile.getAbsolutePath());
	}

	@Override
	public String getRoot() {
		return home.getAbsolutePath();
	}

	@Override
	public boolean checkFreeSpace(long size, String newPath) {
		if(api != null){
			DropboxAPI.Account acc = api.accountInfo();
			if((acc.quotaQuota - acc.quotaNormal) <= size){
				return false;
			}
		}
		return true;
	}
}
