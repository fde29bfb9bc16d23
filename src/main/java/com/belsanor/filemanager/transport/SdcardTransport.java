/*
 * Backs the app's transport operations with local external storage through java.io.File. A mutable
 * current directory, path, starts at the configured directory or at the external storage root, and
 * changeDir, upDir and resetDir move it. Most operations resolve bare names against path, while
 * the read, view and delete methods also accept full paths by checking a prefix. connect only
 * checks the storage mount state and keeps no handle, so isConnected and disconnect have nothing
 * to track. Streams are returned open and the caller must close them; write streams are wrapped to
 * report progress.
 */
package com.belsanor.filemanager.transport;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.SdcardConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SdcardTransport extends Transport {
    private static final String TAG = SdcardTransport.class.getSimpleName();
    /**
     * Read once when the class loads. listFiles compares path against it to decide whether to add
     * a parent entry, and the delete methods use its absolute path as the prefix that marks a name
     * as a full path.
     */
    private static final File ROOT = Environment.getExternalStorageDirectory();

    /**
     * Current directory that bare names resolve against; the navigation methods replace it with a
     * new File.
     */
    private File path;
    /**
     * Starting directory fixed at construction; resetDir returns to it and getRoot reports it.
     */
    private final File home;

    public SdcardTransport(SdcardConfig config) {
        // The base constructor gets three empty strings, and only the directory setting is read
        // from the config.
        super("", "", "");

        // TextUtils.isEmpty is true for both null and "", so either falls back to the storage
        // root; any other setting is used as given, without checking that it exists.
        if(TextUtils.isEmpty(config.getDirectory())) {
            path = ROOT;
        } else path = new File(config.getDirectory());

        // home shares the same File instance, but File is immutable, so later reassignments of
        // path leave home where it started.
        home = path;
    }

    @Override
    public void connect() throws IOException {
        // The read-only state is tested first because MEDIA_MOUNTED_READ_ONLY differs from
        // MEDIA_MOUNTED and would otherwise get the not-mounted message.
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            throw new IOException(FileManagerApplication.getStringFromId(R.string.sdcardtransport_sdcard_is_read_only));
        }

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException(FileManagerApplication.getStringFromId(R.string.sdcardtransport_sdcard_is_not_mounted));
        }
    }

    @Override
    public boolean isConnected() throws IOException {
        return true;
    }

    @Override
    public void disconnect() throws IOException {}

    /**
     * Measures the storage root, not the current directory, as block size times available blocks.
     * The cast to long comes before the multiply, so 4096-byte blocks times 1,000,000 blocks gives
     * 4,096,000,000 without int overflow.
     */
    public long getBytesAvailable() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize()
                * stat.getAvailableBlocks();
        return bytesAvailable;
    }

    @Override
    public String lastCode() throws IOException {
        return "<not implemented>";
    }

    @Override
    public String getCurrentDir() throws IOException {
        return path.getPath();
    }

    @Override
    public TFile getCurrentPath() throws IOException {
        return new TransportFile(path);
    }

    /**
     * Moves to the entry's path only when it exists and is a directory. Either failure throws an
     * IOException with no message and leaves path unchanged.
     */
    @Override
    public boolean changeDir(TFile file) throws IOException {
        File dir = new File(file.getPath());

        if (!dir.exists()) {
            throw new IOException();
        } else if (!dir.isDirectory()) {
            throw new IOException();
        }

        path = dir;
        return true;
    }

    /**
     * ".." moves to the parent without any check. A name starting with a slash is taken as a full
     * path, and anything else resolves under path. Unlike the TFile overload, this checks
     * existence but not isDirectory.
     */
    @Override
    public boolean changeDir(String name) throws IOException {
        if (name.equals("..")) {
            path = path.getParentFile();
        } else {
            File dir;
            if(name.startsWith("/")) {
                dir = new File(name);
            } else dir = new File(path, name);

            if (!dir.exists()) {
                throw new IOException();
            }
            path = dir;
        }

        return true;
    }

    /**
     * Creates a single level under path. An existing entry of any kind throws; otherwise the mkdir
     * result is returned, which is false when, for example, the parent directory is missing.
     */
    @Override
    public boolean makeDir(String name) throws IOException {
        File f = new File(path, name);

        if (f.exists()) {
        	throw new IOException(FileManagerApplication.getStringFromId(R.string.sdcardtransport_directory_exists));
        }

        return f.mkdir();
    }

	@Override
	public boolean dirIsExist(String name) throws IOException {
		File f = new File(path, name);
		return f.exists();
	}
    
    /**
     * Builds a new File from home's absolute path, so path becomes absolute even if the configured
     * directory was relative.
     */
    @Override
    public boolean resetDir() throws IOException {
    	path = new File(home.getAbsolutePath());
        return true;    	
    }
    
    /**
     * Returns names only, as File.list gives them, which is null when the directory cannot be
     * read.
     */
    @Override
    public String[] list() throws IOException {
        return path.list();
    }


    /**
     * FileOutputStream creates or truncates the file under path, and the wrapper reports written
     * bytes to the given listeners.
     */
    @Override
    public OutputStream getOutputStream(String name, ProgressListener... progressListener) throws IOException {
        File f = new File(path, name);
        OutputStream os = new FileOutputStream(f);
        os = new CountingOutputStream(os, progressListener);
        return os;
    }

    @Override
    public InputStream getInputStream(String name, int bufsize) throws IOException {
        File f;
        // A name that already starts with the current path is used as it is. With path
        // /sdcard/Music, both song.mp3 and /sdcard/Music/song.mp3 open the same file.
        if(name.startsWith(path.getPath())) {
            f = new File(name);
        } else f = new File(path, name);

        // A missing entry and a directory get the same not-found message, so only regular files
        // can be opened.
        if (!f.exists()) {
            String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_file_not_found);
            throw new IOException(exceptionMessage);
        }
        if (!f.isFile()) {
            String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_file_not_found);
            throw new IOException(exceptionMessage);
        }

        InputStream is = new FileInputStream(f);
        // A bufsize of zero or less leaves the stream unbuffered.
        if (is != null && bufsize > 0) {
            is = new BufferedInputStream(is, bufsize);
        }

        return is;
    }

    @Override
    public boolean flush(boolean pending) throws IOException {
        return true;
    }

    @Override
    public ArrayList<TFile> listFiles() throws IOException {
        // File.listFiles gives null when path is not a readable directory, and that case is
        // reported as access denied.
        File[] fs = path.listFiles();

        if (fs == null) {
            throw new IOException(FileManagerApplication.getStringFromId(R.string.browseactivity_error_access_denied));
        }

        ArrayList<TFile> files = new ArrayList<TFile>();

        //в корневой директории ссылка на родителя не добавляется
        if (ROOT.compareTo(path) != 0) {
            // Reached only when path differs from ROOT by File.compareTo, which compares pathname
            // strings, so a root spelled another way still gets a parent entry. That entry goes
            // before the children, which stay in File.listFiles order without sorting.
            File parent = path.getParentFile();
            if (parent != null) {
                files.add(new TransportFile(parent, true));
            }
        }

        for (File f : fs) {
            files.add(new TransportFile(f));
        }

        return files;
    }
    
    @Override
    public boolean deleteFile(String name) {
        File f;

        // Names starting with the storage root's absolute path are treated as full paths; others
        // resolve under path. A missing file counts as already deleted and returns true.
        if(name.startsWith(ROOT.getAbsolutePath())) f = new File(name);
        else f = new File(path, name);

        return !f.exists() ? true : f.delete();
    }
    
    @Override
    public boolean deleteDir(String name) throws IOException {
    	File f;

        if(name.startsWith(ROOT.getAbsolutePath())) f = new File(name);
        else f = new File(path, name);


        // A missing target counts as success, matching deleteFile.
        if (!f.exists()) return true;
        
		try {
			// The rethrow keeps only the message, which doDelete has already built from a
			// localized text plus the offending path.
			doDelete(f);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		return true;
	}
    
    /**
     * Works depth-first: children go before their directory, since File.delete refuses a non-empty
     * directory. An entry without write permission stops the whole walk with a read-only message
     * naming it, so entries already removed stay deleted and the rest remain.
     */
    private void doDelete(File path) throws IOException {
        if (!path.canWrite()) {
        	if(path.isDirectory()){
        		String exceptionMessage = FileManagerApplication.getStringFromId(R.string.browseactivity_error_folder_is_read_only);
                throw new IOException(exceptionMessage + " " + path);
        	}else {
        		String exceptionMessage = FileManagerApplication.getStringFromId(R.string.browseactivity_error_file_is_read_only);
                throw new IOException(exceptionMessage + " " + path);
			}
        }
        // A directory that cannot be listed is left to fail its own delete below.
        File[] children = path.listFiles();
        if (path.isDirectory() && children != null) {
            for (File child : children)
            	doDelete(child);
        }
        if (!path.delete()) {
            String exceptionMessage = FileManagerApplication.getStringFromId(R.string.sdcardtransport_could_not_delete);
            throw new IOException(exceptionMessage + " " + path);
        }
    }

    /**
     * Moves to the parent with no bound at ROOT or home, so repeated calls climb above the
     * starting directory.
     */
    @Override
    public boolean upDir() throws IOException {
        path = path.getParentFile();
        return true;
    }

    @Override
	public int getIconId() throws IOException {
		return R.drawable.ic_card_big;
	}

	@Override
	public TYPE getType() {
		return TYPE.SDCARD;
	}

    /**
     * Both names resolve under path. A missing source throws a message built from two localized
     * fragments around oldName. A SecurityException from renameTo ends as false, the same as any
     * other refused rename.
     */
    @Override
    public boolean renameDir(String oldName, String newName) throws IOException {
        File f = new File(path, oldName);
        if (!f.exists())
            throw new IOException(FileManagerApplication.getStringFromId(R.string.sdcardtransport_directory) + oldName + FileManagerApplication.getStringFromId(R.string.sdcardtransport_does_not_exist));
        boolean result = false;
        try {
            result = f.renameTo(new File(path, newName));
        } catch (SecurityException ignored) {
        }
        return result;
    }

	/**
	 * Reports the fixed starting directory, not the current one.
	 */
	@Override
	public String getRoot() {
		return home.getAbsolutePath();
	}

	/**
	 * Unlike getBytesAvailable, this measures the filesystem that holds the current directory, and
	 * name is unused. The comparison is strict, so needSpace equal to the free bytes returns
	 * false.
	 */
	@Override
	public boolean checkFreeSpace(long needSpace, final String name) {
		long freeSpace;
        // A null path skips the measurement and reports that there is enough space.
        if(path == null) return true;

        StatFs stat = new StatFs(path.getAbsolutePath());
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();

		freeSpace = bytesAvailable;

	    return (freeSpace > needSpace);
	}

    /**
     * Uses the same prefix rule as getInputStream but opens and checks nothing, returning the
     * local File directly.
     */
    @Override
    public File viewFile(String name, long size) throws IOException {
        if(name.startsWith(path.getPath())) {
            return new File(name);
        } else return new File(path, name);
    }
}
