/*
 * Gives file access to the local filesystem through the same transport interface, with connect and
 * disconnect doing nothing. path is the current directory and home is where it starts. Most names
 * resolve relative to path, and getInputStream also accepts a full path. Listing and deletion go
 * through java.io.File, and a directory is deleted depth first.
 */
package com.belsanor.filemanager.transport;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.InternalConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class InternalTransport extends Transport {
	private static final String TAG = InternalTransport.class.getSimpleName();
	/**
	 * Android's system directory. It is the default start folder, and listFiles adds no parent
	 * entry when path is this folder.
	 */
	private static final File ROOT = Environment.getRootDirectory();

	private File path;	
	private final File home;
	
	public InternalTransport( InternalConfig cfg ) {
		super("", "", "" );
		
		if( TextUtils.isEmpty( cfg.getDirectory() ) )
			this.path = ROOT;
		else
			this.path = new File(cfg.getDirectory());
		// Kept so that resetDir and getRoot always refer to the starting folder.
		home = path;
	}
	
	@Override
	public void connect() throws IOException {
		
	}	
	
	@Override
	public boolean isConnected() throws IOException {
		return true;
	}	
	
    @Override
    public void disconnect() throws IOException {
        
    }	
	
    public long getBytesAvailable() {
    	// Measures external storage, whatever path points to.
    	final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	// Both factors are widened before multiplying so the product cannot overflow int. For
    	// example, 4096 bytes times 1,000,000 blocks is 4,096,000,000, more than int can hold.
    	final long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    	return bytesAvailable;
    }	
	
	@Override
	public String lastCode() throws IOException {
		// Здесь можно бросать исключение, но зачем :) ?
		// Плюс, существует множество причин неудачного завершения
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

	@Override
	public boolean changeDir(TFile f) throws IOException {
		
		File dir = new File(f.getPath());

		// Both checks throw an IOException with no message.
		if( !dir.exists() )  throw new IOException();
		if( !dir.isDirectory() ) throw new IOException();
		
		path = dir;
		return true;
	}

	@Override
	public boolean changeDir(String f) throws IOException {
		
		// ".." moves to the parent with no existence check. An absolute path replaces path, and a
		// relative one is resolved against it; path changes only once the new one exists.
		if( f.equals("..") ) {
			path = path.getParentFile();
		}
		else {
			File dir;
			// если f это абсолютный путь то это root папка
			if(f.startsWith("/"))
				dir = new File( f);
			else
				dir = new File( path, f);
			if( !dir.exists() ) 
				throw new IOException();
			path = dir;
		}
		
		return true;
	}

	@Override
	public boolean upDir() throws IOException {
		path = path.getParentFile();
		return true;
	}

	@Override
	public boolean makeDir(String f) throws IOException {
		
		File fl = new File(path, f);
		// Any existing entry with that name, file or folder, is rejected. mkdir makes no missing
		// parents, so "a/b" returns false when a is absent.
		if( fl.exists() ) {
			throw new IOException(
					FileManagerApplication.getStringFromId(
							R.string.sdcardtransport_directory_exists));	
		}
		return fl.mkdir();
	}

	@Override
	public boolean dirIsExist(String f) throws IOException {
		File fl = new File(path, f);
		return fl.exists();
	}

	@Override
	public boolean resetDir() throws IOException {
		path = new File(home.getAbsolutePath());
		return true;
	}

	@Override
	public String[] list() throws IOException {
		// File.list returns null when path cannot be read, and that null is passed on.
		return path.list();
	}

	@Override
	public OutputStream getOutputStream( String f, ProgressListener ... listener) throws IOException {

		File fl = new File(path, f);
		// Creates the file, or truncates an existing one.
		OutputStream st = new FileOutputStream(fl);
		
		return new CountingOutputStream(st,listener);
	}

	@Override
	public InputStream getInputStream( String f, int buffer_size ) throws IOException {

		File fl;
		// A name that begins with the current folder's path is used as it stands; anything else is
		// joined to path. With path /sdcard, both "/sdcard/a.txt" and "a.txt" open /sdcard/a.txt.
		if (f.startsWith(path.getPath())){
			fl = new File( f );
		}else{
			fl = new File(path, f);
		}
		if (!fl.exists()) {
			final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_file_not_found);
			throw new IOException(exceptionMessage);
		}
		if (!fl.isFile()) {
			final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_file_not_found);
			throw new IOException(exceptionMessage);			
		}
		
		InputStream in = new FileInputStream(fl);
        if (in != null && buffer_size > 0) {
            in = new BufferedInputStream(in, buffer_size);
        }
		
		return in;
	}	
	
	@Override
	public boolean flush(boolean wait) throws IOException {
		// Local writes leave nothing pending to complete, so a write is done.
		return true;
	}

	@Override
	public ArrayList<TFile> listFiles() throws IOException {
		
		File [] fls = path.listFiles();
		// A folder that cannot be read throws instead of returning an empty list.
		if (fls == null) throw new IOException();
		ArrayList<TFile> files = new ArrayList<TFile>();		
		if( ROOT.compareTo(path) != 0 ) {
			File fl = (path.getParentFile());
			if (fl != null)
				files.add( new TransportFile( fl, true ) );
		}
		
		for( File f : fls )
			files.add( new TransportFile( f ) );

		return files;
	}

	@Override
	public boolean deleteFile(String f) {
		File file = new File(path, f);
		// A missing file counts as already deleted.
		if (!file.exists()) return true;
		return file.delete();
	}
	
	@Override
	public boolean deleteDir(String f) {
		File file = new File(path, f);
		// A missing folder returns true, and the first failure inside returns false.
		if( file.exists() )
		 try{
			doDelete(file);
		}catch(IOException ex){
			return false;
		}
		return true;
	}

	/**
	 * Children are deleted before their directory, since File.delete removes only empty
	 * directories. The first failure stops the walk and names the path; a directory that cannot
	 * be listed is left to fail its own delete.
	 */
	private void doDelete( File fl ) throws IOException{
		if (fl.isDirectory()){
			File[] fls = fl.listFiles();
			if (fls != null){
				for (File file : fls){
					doDelete(file);
				}
			}
		}
		if (!fl.delete()){
			throw new IOException(
					FileManagerApplication.getStringFromId(
							R.string.sdcardtransport_could_not_delete) + fl);				
		}
	}


	@Override
	public int getIconId() throws IOException {
		return R.drawable.ic_card_big;
	}	
	
	@Override
	public TYPE getType() {
		return TYPE.SDCARD;
	}

	@Override
	public boolean renameDir(String oldName, String newName) throws IOException {
		File file = new File(path, oldName);
		if (!file.exists()) {
			final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.sdcardtransport_directory) + oldName + FileManagerApplication.getStringFromId(R.string.sdcardtransport_does_not_exist);
			throw new IOException(exceptionMessage);			
		}

		boolean res = false;
		try {
			// A SecurityException is treated as a failed rename and returns false.
			res = file.renameTo( new File(path, newName) );	
		}catch(SecurityException ex) {}
		
		return res;
	}

	@Override
	public boolean renameFile(String oldName, String newName) throws IOException {
		File file = new File(path, oldName);
		if (!file.exists()) {
			final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.sdcardtransport_directory) + oldName + FileManagerApplication.getStringFromId(R.string.sdcardtransport_does_not_exist);
			throw new IOException(exceptionMessage);			
		}

		boolean res = false;
		try {
			res = file.renameTo( new File(path, newName) );	
		}catch(SecurityException ex) {}
		
		return res;
	}

	@Override
	public String getRoot() {
		return home.getAbsolutePath();
	}

	@Override
	public boolean checkFreeSpace(long needFreeSpace, String dir_remote) {
		// No space check is made; every copy is allowed.
		return true;
	}	
}
