/*
 * Reads and writes files on an FTP server through the Apache Commons Net FTPClient. The stream
 * methods, changeDir and makeDir each start a fresh session by calling disconnect and then
 * connect. connect retries with growing timeouts and restores the folder held in path. path caches
 * the server's working directory; changeDir and upDir update it from the server's PWD reply, and
 * listFiles and getCurrentPath build entry paths from it. After a stream transfer, flush(true)
 * must run completePendingCommand, which Commons Net needs before the session can take its next
 * command.
 */
package com.belsanor.filemanager.transport;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.FtpConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpTransport extends Transport {
	
	private static final String TAG = FtpTransport.class.getSimpleName();
	private static final String HOME = "/";
	/**
	 * Data timeout in milliseconds, set once a login succeeds.
	 */
	private static final int TIMEOUT = 3000;

	private final FTPClient ftp;
	private int port;
	private boolean passive;
	/**
	 * Set from the login reply; disconnect logs out only when it is true.
	 */
	private boolean _logged;
	/**
	 * This class's own flag, separate from the socket state that ftp.isConnected reports. connect
	 * sets it once ftp.connect succeeds, and only a disconnect that closes the socket clears it.
	 */
	private boolean isConnected;
	
	/**
	 * Starts as the configured directory. connect changes into it on every new session, so a
	 * reconnect lands in the same folder.
	 */
	private String path;
	private final FtpConfig config;
	
	public FtpTransport( FtpConfig config ) {
		super( config.getAddress(), config.getUsername(), config.getPassword() );
		
		ftp = new FTPClient();
		
		port = FTP.DEFAULT_PORT;
		passive = false;
		_logged = false;
		isConnected = false;
		port = config.getPort();
		
		passive = config.isPassive();
		path = config.getDirectory();
		this.config = config;
	}
	
	@Override
	public OutputStream getOutputStream(String nm, ProgressListener ... listener) throws IOException {
        disconnect();
		connect();
		// Replace the timeouts connect set, giving the transfer ten seconds.
		ftp.setDataTimeout(10000);
		ftp.setDefaultTimeout(10000);
		
		OutputStream st = ftp.storeFileStream(nm);
		
		int replyCode = ftp.getReplyCode();
		// Replies 1xx, 2xx and 3xx are accepted, such as 150 when the data connection opens. Any
		// other reply, such as 550, throws with the server's reply text.
		if(!FTPReply.isPositiveCompletion(replyCode) && 
				!FTPReply.isPositiveIntermediate(replyCode) && 
				!FTPReply.isPositivePreliminary(replyCode))
			throw new IOException(lastCode());

		// The caller closes this stream and then calls flush(true) to read the transfer's final
		// reply.
		return new CountingOutputStream(st,listener);
	}
	
	@Override
	public InputStream getInputStream(String nm, int buffer_size) throws IOException {
        disconnect();
		connect();
		ftp.setDataTimeout(10000);
		ftp.setDefaultTimeout(10000);
		InputStream st = ftp.retrieveFileStream(nm);
		// Wrapping happens only for a positive size; zero or a negative size returns the raw data
		// stream.
		if (st != null && buffer_size > 0) {
		    st = new BufferedInputStream(st, buffer_size);
		}
		// A null from retrieveFileStream means the transfer did not start, so it becomes an
		// IOException.
		if (st == null) {
			final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.error_empty_input_stream);
			throw new IOException(exceptionMessage);
		}
		return st;
	}

	@Override
	public boolean checkFreeSpace(long needFreeSpace, String dir_remote) throws IOException
	{
		if (ftp != null) {
			// ALLO reserves the space on the server. Only a storage refusal (452, 552) tells there
			// is no room: a server that needs no reservation answers 202, or 502 when it has no ALLO.
			 int nAllobytes = (int)needFreeSpace;
			 // Uses the current session without reconnecting first.
			 int reply = ftp.allo(nAllobytes);
			 return reply != FTPReply.INSUFFICIENT_STORAGE && reply != FTPReply.STORAGE_ALLOCATION_EXCEEDED;
		}
		
		return true;
	}     

	/**
	 * Shared by both the connection and login retries in connect. It grows on every attempt and is
	 * reset to 1 after a successful login or when connect gives up, so a later connect retries.
	 */
	int retryLoginCount = 1;
	
	@Override
	public void connect() throws IOException {
	
		// When the flag is already set, the socket step is skipped and only the login result is
		// checked.
		if (!isConnected) {
			try {
				retryLoginCount++;
			    // The shared counter sets both timeouts. On the first call it goes from 1 to 2,
			    // giving a 2000 ms default and a 4000 ms connect timeout; at 6 they are 6000 and
			    // 12000 ms.
			    ftp.setDefaultTimeout(retryLoginCount * 1000);
			    ftp.setConnectTimeout(retryLoginCount * 1000 * 2);
				ftp.connect(_server, port);											
				ftp.setKeepAlive(true);            
			    isConnected = true;
			    // isConnected is set before login, so a login that throws still leaves a socket
			    // for disconnect to close.
			    _logged = ftp.login(_user, _pwd);
			} catch (IOException e) {
				// Starting from 1, attempts run at counts 2 to 6 and the failure at count 6
				// throws. That gives five connection attempts, each preceded by a sleep in
				// disconnect.
				if (retryLoginCount > 5) {
					retryLoginCount = 1;
				    final String exceptionMessage = FileManagerApplication.getStringFromId(R.string.ftp_timed_out);
					throw new IOException(exceptionMessage);
				} else {
					disconnect();
					connect();
					return;
				}
			} catch (StackOverflowError e) {
				if (retryLoginCount > 5) {
					retryLoginCount = 1;
					final String errorMessage = FileManagerApplication.getStringFromId(R.string.error_stackoverflow);
					throw new StackOverflowError(errorMessage);
				} else {
					disconnect();
					connect();
					return;
				}
			}
		}		
		if(!_logged) {
			retryLoginCount++;
			// With the connection working, counts go 2, 3 (login refused), 4, 5, 6, 7, and 7
			// throws. That allows three login attempts; earlier connection failures in the same
			// run leave fewer.
			if (retryLoginCount > 6) {
				retryLoginCount = 1;
				throw new IOException(FileManagerApplication.getStringFromId(R.string.ftptransport_username_or_password_wrong));
			} else {
				disconnect();
				connect();
			}
			// The recursive call has already configured the session, so nothing below runs twice.
			return;
		}
		
		retryLoginCount =1;
		ftp.setDataTimeout(TIMEOUT);
		// Binary type keeps file bytes from being translated as text.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// Commons Net puts each new connection back into active mode, so passive mode is set again
		// on every connect.
		if(passive)
			ftp.enterLocalPassiveMode();
		if(!TextUtils.isEmpty( path )) {
			ftp.changeWorkingDirectory(path);	
			ftp.printWorkingDirectory(); 
		}

	}
	/**
	 * Seconds to sleep before each disconnect. It is reset to 1 only after a close actually runs,
	 * so repeated calls with no live session wait 1, 2, 3 seconds and so on.
	 */
	int retryDisconnectCount = 1;
	@Override
	public void disconnect() throws IOException {
		try {
			// An interrupt ends the sleep early and is ignored.
			Thread.sleep(retryDisconnectCount * 1000);
		} catch (InterruptedException e) {
		}
		retryDisconnectCount++;
		try {		    
			if (isConnected && ftp.isConnected()) {
				if(_logged){
					try {
						// Logout errors are ignored so that the socket still gets closed.
						ftp.logout();
					} catch (Exception e) {}
				}
				ftp.disconnect();
				isConnected = false;
				retryDisconnectCount = 1;
			}		
		} catch (Exception e) {
			// A failing close is retried recursively with longer sleeps. Once the count reaches
			// 10, the error is rethrown.
			if (retryDisconnectCount >= 10) {
				throw new IOException(e.getMessage());
			}
			disconnect();
		}
	}
	
	@Override
	public boolean changeDir(TFile fl) throws IOException {
		return changeDir( fl.getPath() );
	}

	@Override
	public boolean changeDir(String nm) throws IOException {
        disconnect();
		connect();		
		// The reconnect first restores the old path. The result of the change is not checked: if
		// the server refuses it, path takes whatever PWD reports and the method still returns
		// true.
		ftp.changeWorkingDirectory(nm);	
		path = ftp.printWorkingDirectory();
		return true;
	}

	@Override
	public boolean upDir() throws IOException {
		// Unlike changeDir, this works on the current session without reconnecting.
		boolean res = ftp.changeToParentDirectory();
		path = ftp.printWorkingDirectory();
		return res;
	}

	@Override
	public boolean makeDir(String nm) throws IOException {
        disconnect();
		connect();			
		return ftp.makeDirectory(nm);
	}

	@Override
	public boolean dirIsExist(String nm) throws IOException {
		boolean found = false;
		// Files are checked as well: every entry of the current folder is compared.
		FTPFile [] files = ftp.listFiles();
		for( int i = 0; i < files.length; ++i ) {
			if( files[i].getName().equals(nm) ) {
				found = true;
				break;
			}
		}		
		return found;
	}

	@Override
	public boolean resetDir() throws IOException {	
		
		// changeDir reconnects, so this also starts a fresh session.
		changeDir( config.getDirectory() );
		return true;
	}

	@Override
	public String[] list() throws IOException {
		return ftp.listNames();
	}

	@Override
	public ArrayList<TFile> listFiles() throws IOException {
		FTPFile [] files = null;
		try{
			files = ftp.listFiles();
		}finally{
			if (files == null){
				throw new IOException(
						FileManagerApplication.getStringFromId(
								R.string.browseactivity_error_access_denied));
			}
		}

		ArrayList<TFile> res = new ArrayList<TFile>();
		final String currentDirectory = getCurrentDir();
		// there's no need in /.. link in the root directory
		
		if (!"/".equals(currentDirectory)) {
			final File currentFile = new File(currentDirectory);
			final File parentFile = currentFile.getParentFile();
			if (parentFile != null) {
				final TFile parentDirFile =
					new TransportFile(parentFile.getName(), 0L, parentFile.getPath(), true, true, Long.MAX_VALUE);
				res.add(parentDirFile);
			}
		}
		for( FTPFile file : files ) {
			TFile sfile = 
				new TransportFile(file, new File(currentDirectory, file.getName()).getPath());
			res.add( sfile );
		}
		return res;
	}

	@Override
	public boolean isConnected() throws IOException {
		// Reports the socket state, not the isConnected flag.
		return ftp.isConnected();
	}

	@Override
	public String lastCode() throws IOException {	
		return ftp.getReplyString();
	}

	@Override
	public String getCurrentDir() throws IOException {
		return path;
	}
	

	@Override
	public TFile getCurrentPath() throws IOException {
		final String currentDirectory = getCurrentDir();
		final File currentFile = new File(currentDirectory);
		return new TransportFile(currentFile.getName(), 0L, currentFile.getPath(), true, true, Long.MAX_VALUE);
	}

	@Override
	public synchronized boolean flush(boolean wait) throws IOException {
		// Waiting reads the final reply of a stream transfer; flush(false) skips that and reports
		// success.
		return wait? ftp.completePendingCommand() : true;
	}

	@Override
	public boolean deleteFile(String nm) throws IOException {
		boolean res = false;
		try{
			// A refusal becomes an access-denied IOException; the catch passes it on unchanged.
			res = ftp.deleteFile(nm);
			if (!res){
				throw new IOException(
						FileManagerApplication.getStringFromId(
								R.string.ftp_error_access_denied));
			}
		}catch(IOException exx){
			throw exx;
		}
		return true;
	}

	@Override
	public boolean deleteDir(String nm) throws IOException {
		// Looks up nm's name in its parent folder, the current one for a bare name, and deletes it
		// recursively. Returns true when no entry matches. StackOverflowError from doDelete is not caught here.
		Log.v(Constants.LOG_TAG, TAG+".deleteDir("+nm+")");
		// Depth starts at 0 for each top-level delete.
		recursionCount = 0;
		try{
			final File dir = new File(nm);
			if (dir.getParent() != null) {
				// This moves the server session into the parent folder, but path is not updated.
				ftp.changeWorkingDirectory(dir.getParent());
			}
			FTPFile [] files = ftp.listFiles();
			for (FTPFile f : files) {
				if (f.getName().equals(dir.getName())){
					if (!doDelete(f)){
						throw new IOException(
								FileManagerApplication.getStringFromId(
										R.string.ftp_error_access_denied));						
					}else
						return true;
				}
			}
		}catch(IOException exx){
			// Every IOException, including the access-denied one thrown just above, is logged and
			// replaced with the access-denied message.
			Log.e(Constants.LOG_TAG, exx.getMessage(), exx);
			throw new IOException(
					FileManagerApplication.getStringFromId(
							R.string.ftp_error_access_denied));
		}
		return true;
	}

	@Override
	public int getIconId() throws IOException {
		return R.drawable.ic_list_item_ftp_server;
	}

	@Override
	public TYPE getType() {
		return TYPE.FTP;
	}

	// depth of the entry doDelete visits; past the limit a StackOverflowError is thrown
	private int recursionCount;
	
	/**
	 * Depth first: it enters the directory, deletes the children, goes back to the parent, then
	 * removes the emptied directory; a directory the server refuses to enter returns false.
	 * recursionCount is the depth of the entry visited, so only a tree more than 100 levels deep
	 * fails, however many entries it holds.
	 */
	private boolean doDelete( FTPFile f ) throws IOException,StackOverflowError{
		if (recursionCount >= 100){
			throw new StackOverflowError();
		}
		
		if( f.isDirectory() ) {
			if (!ftp.changeWorkingDirectory(f.getName()))
				return false;

			// Hidden listing is turned on so that dotfiles are deleted too. The . and .. entries
			// are skipped because such a listing may include them.
			ftp.setListHiddenFiles(true);
			for (FTPFile lf : ftp.listFiles()) {
				if ( !lf.getName().equals(".") && !lf.getName().equals("..") ){
					recursionCount++;
					doDelete(lf);
					recursionCount--;
				}
			}
			ftp.setListHiddenFiles(false);
			// Going back to the parent first lets removeDirectory name the folder relative to
			// where it sits.
			ftp.changeToParentDirectory();
			if (!ftp.removeDirectory(f.getName()))
				return false;
		}else{
			if (!ftp.deleteFile(f.getName())) 
				return false;
		}
		return true;		
	}

	@Override
	public boolean renameDir(String oldName, String newName) throws IOException {
		boolean res = false;
		try{
			// A refused rename is logged and thrown as an access-denied IOException, so this
			// returns true only on success.
			res = ftp.rename( oldName, newName );
			if (!res){
				throw new IOException(
						FileManagerApplication.getStringFromId(
								R.string.ftp_error_access_denied));
			}
		}catch(IOException exx){
			Log.e(Constants.LOG_TAG, exx.getMessage(), exx);
			throw exx;
		}
		return res;
	}

@Override
public void finalize() throws Throwable {
	super.finalize();
}

	@Override
	public String getRoot() {
		// The server root is always reported as /.
		return HOME;
	}
}
