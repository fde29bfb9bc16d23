/*
 * Provides the same transport operations over SMB shares with the jcifs library. The constructor
 * only copies location and credential settings. connect must run first: it configures jcifs,
 * builds the first SmbFile, can move into the configured directory, and fixes home; every other
 * method dereferences path. When a username is set, navigation and delete targets are rebuilt from
 * their canonical URL with NTLM credentials. Most jcifs failures are turned into IOExceptions with
 * localized messages, while listFiles and checkFreeSpace log failures and fall back to partial or
 * default results.
 */
package com.belsanor.filemanager.transport;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.SmbConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbTransport extends Transport {
    private static final String TAG = SmbTransport.class.getSimpleName();

    /**
     * Current remote location; null until connect assigns it.
     */
    private SmbFile path;
    /**
     * Location reached at the end of connect, after the optional directory change; resetDir and
     * getRoot read it.
     */
    private SmbFile home;
    /**
     * Each of these is overwritten in the constructor with the config's values. Workgroup,
     * username and password feed every NtlmPasswordAuthentication built later.
     */
    private String workgroup = "";
    private String server = "";
    private String share = "";
    private String directory = "";
    private String username = "";
    private String password = "";

    /**
     * @param config представлена конфигурация SmbConnection
     */
    public SmbTransport(SmbConfig config) {
        // Username and password also go to the base constructor, besides being kept in the fields
        // below.
        super("", config.getUsername(), config.getPassword());

        workgroup = config.getWorkgroup();
        server = config.getHost();
        share = config.getShare();
        directory = config.getDirectory();
        username = config.getUsername();
        password = config.getPassword();
    }

    /**
     * Affects only credentials built after the call; SmbFile objects that already hold an
     * authentication, including an authenticated path, keep the old one.
     */
    public void setUsername(String userName) {
    	username = userName;
    }
    
    public void setPassword(String password) {
    	this.password = password;
    }
    
    @Override
    public void connect() throws IOException {
	    
    	// jcifs.Config properties apply to the whole process, so each connect sets them again for
    	// every SmbFile. The URL handler is registered before the first SmbFile is constructed.
    	jcifs.Config.setProperty("jcifs.encoding", "Cp1252");
        jcifs.Config.setProperty("jcifs.smb.lmCompatibility", "3");
        jcifs.Config.setProperty("jcifs.netbios.hostname", "AndroidPhone");
        jcifs.Config.registerSmbURLHandler();
        
		// Without a share, the location is the server, resolved against the workgroup URL when one
		// is set. With a share, the share string alone is used. These strings go to SmbFile
		// unchanged, so they must already be smb URLs.
		if(TextUtils.isEmpty(share)) {
			if(TextUtils.isEmpty(workgroup)) path = new SmbFile(server);
	        else path = new SmbFile(new SmbFile(workgroup), server);
		} else {
			path = new SmbFile(share);
		}

        // This read check uses an SmbFile built without explicit credentials.
        if(!path.canRead()) throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_path_not_allowed));

        // changeDir runs before home is assigned, so home ends at the configured directory. If
        // changeDir throws, path already holds the share while home stays unset.
        if(!TextUtils.isEmpty(directory)) this.changeDir(directory);
        home = path;
    }

    @Override
    public boolean isConnected() throws IOException {
        return true;
    }

    @Override
    public void disconnect() throws IOException {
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
        return new TransportFile(path);
    }

    /**
     * The entry's path must be a full smb URL. Only an authentication failure from canRead is
     * translated here; other SmbExceptions are IOExceptions and pass through unchanged.
     */
    @Override
    public boolean changeDir(TFile file) throws IOException {
        SmbFile dir = new SmbFile(file.getPath());
        if (!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
            dir = new SmbFile(dir.getCanonicalPath(), auth);
        }

        try {
            if (!dir.canRead()) throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_path_not_allowed));
        }catch (SmbAuthException e) {
            throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
		}

        path = dir;
        return true;
    }

    @Override
    public boolean changeDir(String name) throws IOException {
        String s = name;
        if (!name.endsWith("/")) {
            s = name + "/";
        }

        SmbFile dir = new SmbFile(path, s);
        if (!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
            dir = new SmbFile(dir.getCanonicalPath(), auth);
        }
        
        try {
        	if (!dir.canRead()) throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_path_not_allowed));
        } catch (SmbAuthException e) {
	        throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
		} catch (SmbException e) {
			throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
		} catch (Exception ex){
			throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
		}

        path = dir;
        return true;
    }

    /**
     * The existence check and the first mkdir run without credentials. Only an authentication
     * failure triggers the credentialed retry, and only when a username is set.
     */
    @Override
    public boolean makeDir(String name) throws IOException {
        if (!name.endsWith("/")) name = name + "/";

        SmbFile file = new SmbFile(path, name);

        try {
			if (file.exists()) {
				throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_directory_exists));
			}

			try {
			    file.mkdir();
			    return true;
			} catch (SmbAuthException e) {
				if (TextUtils.isEmpty(username)) {
					throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
				}

				//повтор с авторизацией
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
				SmbFile f = new SmbFile(new SmbFile(path.getCanonicalPath(), auth), name);

				try {
					f.mkdir();
					return true;
				} catch (SmbAuthException ex1) {
					throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
				}
			}
		} catch (IOException e) {
			// Every IOException raised above, SmbExceptions included, is sorted by its message:
			// the exists and access messages pass through, and anything else becomes the generic
			// cannot-create message.
			if(e.getMessage().contains(FileManagerApplication.getStringFromId(R.string.smbtransport_directory_exists))){
				throw new IOException(e.getMessage());
			} else if (e.getMessage().contains(FileManagerApplication.getStringFromId(R.string.smbtransport_access))) {
				throw new IOException(e.getMessage());
			} else {
				throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_unable_to_create_directory));
			}
        }
    }
    
	@Override
	public boolean dirIsExist(String name) throws IOException {
		SmbFile file = new SmbFile(path, name);
		return file.exists();
	}    

	/**
	 * Calls connect when path is still null, so resetDir also works as the first call.
	 */
	@Override
    public boolean resetDir() throws IOException {
    	if(path == null) this.connect();
    	path = home;
        return true;
    }
    
    @Override
    public String[] list() throws IOException {
        return null;
    }

    /**
     * A createNewFile failure is only logged and writing goes ahead; getOutputStream then opens
     * the file for writing, replacing any existing content.
     */
    @Override
    public OutputStream getOutputStream(String name, ProgressListener... progressListener) throws IOException {
        SmbFile file = new SmbFile(path, name);
        try {
            file.createNewFile();
        } catch (SmbException e) {
            Log.v(TAG, e.getMessage());
        }

        OutputStream os = file.getOutputStream();
        os = new CountingOutputStream(os, progressListener);

        return os;
    }

    /**
     * Unlike the local transport, the name always resolves under path, and the file opens without
     * credentials or an existence check.
     */
    @Override
    public InputStream getInputStream(String name, int bufsize) throws IOException {
        SmbFile file = new SmbFile(path, name);
        InputStream is = file.getInputStream();

        if (is != null && bufsize > 0) {
            is = new BufferedInputStream(is, bufsize);
        }
        if(is == null) {
            String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_empty_input_stream);
            throw new IOException(exceptionMessage);
        }

        return is;
    }

    @Override
    public boolean flush(boolean pending) throws IOException {
        return true;
    }

    /**
     * The first listing runs with whatever credentials path already holds.
     */
    @Override
    public ArrayList<TFile> listFiles() throws IOException {
        ArrayList<TFile> files = new ArrayList<TFile>();

        SmbFile[] contents;
        try {
            Log.v("com.example.backup", "listFiles: " + path.getPath());
            contents = path.listFiles();
        } catch(SmbAuthException e) {
            if (TextUtils.isEmpty(username)) {
                throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
            } else {
                // On an authentication failure with a username set, path itself is replaced by an
                // authenticated copy, so later calls reuse those credentials. If this retry fails,
                // the method returns null instead of a list.
                try {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
                    path = new SmbFile(path.getCanonicalPath(), auth);
                    contents = path.listFiles();
                } catch (MalformedURLException e1) {
                    Log.e("com.example.backup", e1.getMessage(), e1);
                    return null;
                } catch (SmbException e1) {
                    Log.e("com.example.backup", e1.getMessage(), e1);
                    return null;
                } 
            }
        } catch (SmbException e) {
            Log.e("com.example.backup", e.getMessage(), e);
            try {
                if(!path.getParent().endsWith("smb://")) {
                    SmbFile parent = new SmbFile(path.getParent());
                    if(parent != null) {
                        files.add(new TransportFile(parent, true));
                    }
                } else if(files.size() == 0) files = null;
            } catch (Exception ex) {
                Log.e("com.example.backup", e.getMessage(), e);
            }
            return files;
        }

        if (contents != null) {
            try {
                if(!path.getParent().endsWith("smb://")) {
                    SmbFile parent = new SmbFile(path.getParent());
                    if(parent != null) {
                        files.add(new TransportFile(parent.getName(), 0, parent.getPath(), true, true, 0));
                    }
                }
            } catch (Exception e) {
                Log.e("com.example.backup", e.getMessage(), e);
            }

            for (int i = 0; i < contents.length; i++) {
                try {
                    if (!contents[i].isHidden()) { //скрытые файлы не показываются
                        files.add(new TransportFile(contents[i]));
                    }
                } catch (SmbException e) {
                    // An entry whose hidden check fails is logged and skipped, so one bad entry
                    // does not stop the listing.
                    Log.v("com.example.backup", e.getMessage(), e);
                    continue;
                }
            }
        } else {
            // A null listing still gets the parent entry, so the result is never null on this
            // branch.
            try {
                if(!path.getParent().endsWith("smb://")) {
                    SmbFile parent = new SmbFile(path.getParent());
                    if(parent != null) {
                        files.add(new TransportFile(parent.getName(), 0, parent.getPath(), true, true, 0));
                    }
                }
            } catch (Exception e) {
                Log.e("com.example.backup", e.getMessage(), e);
            }
        }
        return files;
    }
    
    /**
     * Existence is checked on the authenticated file, and a missing file counts as deleted.
     * Success means a second exists call after delete returns false. Only authentication errors
     * are translated; other SmbExceptions propagate.
     */
    @Override
    public boolean deleteFile(String name) throws IOException {
        boolean result = false;

        SmbFile file = new SmbFile(path, name);                                     
        if (!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
            file = new SmbFile(file.getCanonicalPath(), auth);
        }

        if(file.exists()) {
            try {
				file.delete();
			} catch (SmbAuthException e) {
				throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
			}

            result = !file.exists();
        } else return true;

        return result;
    }

    /**
     * The trailing slash makes the target a directory URL, and jcifs deletes a directory's
     * contents recursively. There is no existence check first, and the result again comes from a
     * later exists call.
     */
    @Override
    public boolean deleteDir(String name) throws IOException {
        boolean result = false;

        String s = name;
        if (!name.endsWith("/")) {
            s = name + "/";
        }
        
        SmbFile file = new SmbFile(path, s);
        if (!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workgroup, username, password);
            file = new SmbFile(file.getCanonicalPath(), auth);
        }

        try {
			file.delete();
            result = !file.exists();			
		} catch (SmbAuthException e) {
			throw new IOException(FileManagerApplication.getStringFromId(R.string.smbtransport_access));
		}

        return result;
    }
    
    @Override
    public boolean upDir() throws IOException {
        path = new SmbFile(path, "../");
        return true;
    }

	@Override
	public int getIconId() throws IOException {
		return R.drawable.ic_list_item_windows_active;
	}

	@Override
	public TYPE getType() {
		return TYPE.SMB;
	}

    /**
     * Both names get a trailing slash so they resolve as directories under path. The result checks
     * that the old URL is gone; renameTo errors propagate.
     */
    @Override
    public boolean renameDir(String oldName, String newName) throws IOException {
        String oldDirName = oldName;
        String newDirName = newName;

        if (!oldName.endsWith("/")) {
            oldDirName = oldName + "/";
        }
        if (!newName.endsWith("/")) {
            newDirName = newName + "/";
        }

        SmbFile oldDir = new SmbFile(path, oldDirName);
        SmbFile newDir = new SmbFile(path, newDirName);

        oldDir.renameTo(newDir);
        return !oldDir.exists();
    }

	@Override
	public String getRoot() {
		return home.getPath();
	}

	/**
	 * Asks the server for the free space of the share holding name under path. Any of the caught
	 * errors leaves result at its default of true. The comparison is strict, as in the local
	 * transport.
	 */
	@Override
	public boolean checkFreeSpace(long needSpace, final String name) {
		boolean result = true;
		
		try {									
			SmbFile smbFile = new SmbFile(path, name);

			long freeSpace = smbFile.getDiskFreeSpace();
			
			result = (freeSpace > needSpace);
		} catch (SmbException e) {
			e.printStackTrace();
	    } catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		
	    return result;
	}
}
