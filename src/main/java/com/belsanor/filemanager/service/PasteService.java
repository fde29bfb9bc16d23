package com.belsanor.filemanager.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client.DropboxException;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.transport.ProgressListener;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.util.StringUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service controls all copy process and reports it to the progress listener
 */
public class PasteService extends Service {

	public static final int PASTE_STATE_REPLACE = 100;
	public static final int PASTE_STATE_SKIP = 200;
	public static final int PASTE_STATE_NORMAL = 300;
	public static final int PASTE_STATE_STOP = 400;
	public static final int PASTE_STATE_CANCEL = 500;

	private ContentResolver resolver;
	private final IBinder pasteBinder = new LocalBinder();
	// number of file pasted from list
	private int numberOfPasteFiles;
	/**
	 * The field is static, so every binder and service instance controls the same copy run.
	 */
	private static PasteTask task;
	/**
	 * Paths of the sources that the paste skipped, kept across its runs as the task is: a cut
	 * leaves them, and the folders that hold them, where they are.
	 */
	private static final Set<String> skippedPaths = new HashSet<String>();
	/**
	 * Paths of the files that the cut already removed, kept the same way: each is deleted once.
	 */
	private static final Set<String> deletedPaths = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		resolver = getContentResolver();
	}

	/**
	 * Return copy state: running or not
	 */
	public boolean isPasteTaskRunning() {
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
	}

	public class LocalBinder extends Binder {

		public PasteService getService() {
			return PasteService.this;
		}

		/**
		 * Start copy task
		 * 
		 * @param listener
		 * @param state
		 * @param conf
		 * @param isForAll
		 * @param destPath
		 */
		public void executePaste(ProgressListener listener, int state, AbstractConfig conf, boolean isForAll,
							     TFile destPath) {
			// Only one run at a time. A FINISHED AsyncTask cannot be executed again, so a new one
			// is built. A task that is still PENDING runs with its original arguments, and the
			// ones passed here are ignored.
			if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
				if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new PasteTask(listener, state, conf, isForAll, destPath);
				}
				task.execute();
			}
		}

		/**
		 * Change listener to get events from service
		 * 
		 * @param listener
		 */
		public void setProgressListener(ProgressListener listener) {
			if (task != null) {
				task.changeListener(listener);
			}
		}

		/**
		 * Change state when file exist: replace, skip, stop
		 * 
		 * @param state
		 * @param isForAll
		 *            if true - this state was chosen for all
		 */
		public void changePasteState(int state, boolean isForAll) {
			if (task != null) {
				task.changePasteState(state, isForAll);
			}
		}

		/**
		 * Change current paste path
		 * 
		 * @param destPath
		 */
		public void setCurrentPastePath(TFile destPath) {
			if (task != null) {
				task.changeCurrentPath(destPath);
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return pasteBinder;
	}

	/**
	 * Copy task (using AsyncTask)
	 * 
	 */
	class PasteTask extends AsyncTask<Void, Void, PasteTask.ResultInfo> {

		private ProgressListener listener;
		private int currentState = PASTE_STATE_NORMAL;
		private int previousState = PASTE_STATE_NORMAL;
		private final AbstractConfig config;
		private boolean isForAll;
		private CopyConfig copyConfig;
		private TFile currentPath;

		private Transport dst = null;
		private Transport src = null;

		// number of paste copied files
		private int pasteFiles;

		// number of paste copied folders
		private int pasteFolders;

		/**
		 * This stays true only if no file went through paste, replace or skip. In that case the
		 * folder success message is used.
		 */
		private boolean isFolder = true;

		public PasteTask(ProgressListener listener, int startState, AbstractConfig config, boolean isForAll,
						 TFile destPath) {
			this.listener = listener;
			this.currentState = startState;
			this.config = config;
			this.isForAll = isForAll;
			this.currentPath = destPath;
		}

		@Override
		protected ResultInfo doInBackground(Void... params) {
			return runPaste();
		}

		/**
		 * Change listener
		 */
		public void changeListener(ProgressListener listener) {
			this.listener = listener;
		}

		/**
		 * Change current paste path if destination path was changed
		 * 
		 * @param destPath
		 */
		public void changeCurrentPath(TFile destPath) {
			this.currentPath = destPath;
		}

		/**
		 * Run copy function
		 */
		public ResultInfo runPaste() {
			// The resolver is fetched again, since this runs on the task's worker thread.
			resolver = getContentResolver();
			dst = null;

			try {
				dst = TransportCreator.create(config);
				if (dst == null) {
					throw new IOException();
				}
				dst.setState(currentState);

				dst.connect();

				Cursor cursor = resolver.query(CopyConfigContract.CONTENT_URI, CopyConfigContract.PROJECTION, null,
						null, null);

				if (cursor != null) {
					// Free space is checked once for the summed length of all stored rows, before
					// any copying starts. The path is empty when no current path is set.
					boolean isSpace = dst.checkFreeSpace(getNumberOfPasteFilesLength(), (currentPath != null ? currentPath.getPath() : ""));
					if (!isSpace) {
						throw new IOException(FileManagerApplication.getStringFromId(R.string.error_no_space_left));
					}

					// start show dialog
					listener.onShowDialog(FileListActivity.DIALOG_FILE_PROGRESS, null);

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							//restoring unparse data
							copyConfig = new CopyConfig(cursor);

							//restore connection to source
							src = TransportCreator.create(copyConfig.getConfig());
							src.connect();

							// true if the copy was stopped or cancelled
							boolean isStopped = false;

							//copying list of files
							try {

								// numberOfPasteFiles counts files and folders together, so the
								// file count is derived. For example, 7 entries done with 2
								// folders gives pasteFiles 5.
								numberOfPasteFiles = copyConfig.getNumberOfCopyFiles();
								if (numberOfPasteFiles == 0) {
									skippedPaths.clear();
									deletedPaths.clear();
								}
								pasteFolders = copyConfig.getNumberOfCopyFolders();
								pasteFiles = numberOfPasteFiles - pasteFolders;

								// Each "done" figure is the total minus what remains from the
								// resume index. Both totals cover every stored row, while the
								// remaining counts cover only this row's list.
								listener.onStartCopy(getNumberOfPasteFiles(), getNumberOfPasteFiles()
										- getNumberOfRemainPasteFiles(copyConfig.getConfig().getCopySrc()),
										getNumberOfPasteFilesLength(), getNumberOfPasteFilesLength()
												- getNumberOfRemainPasteFilesLength(copyConfig.getConfig().getCopySrc()));

								final int sizeOfList = copyConfig.getConfig().getCopySrc().size();

								// The loop resumes at numberOfPasteFiles, the count restored from
								// the stored row, so entries before that index were handled in an
								// earlier run. It never starts a new item once the state is
								// CANCEL.
								for (int i = numberOfPasteFiles; i < sizeOfList
										&& currentState != PASTE_STATE_CANCEL; i++) {
									TFile pasteFile = copyConfig.getConfig().getCopySrc().get(i);
									if (!pasteFile.isDirectory()) {
										listener.onNextFile(pasteFile.getName());
									}

									// The destination is rebuilt for every item: root, then
									// currentPath, then the item's own dir. A directory entered
									// for an earlier item does not carry over.
									dst.resetDir();
									if (currentPath != null) {
										dst.changeDir(currentPath.getPath());
									}

									if (pasteFile.isDirectory() && !TextUtils.isEmpty(pasteFile.getDir())) {
										dst.changeDir(pasteFile.getDir());
									} else if (!pasteFile.isDirectory() && !TextUtils.isEmpty(pasteFile.getDir())) {
										dst.changeDir(pasteFile.getDir());
									}

									// Existence is checked only in NORMAL state, because in
									// REPLACE or SKIP state the user's choice already covers this
									// file. isExist matches by name only, while isExistAndEquals
									// also needs an equal path.
									if (currentState == PASTE_STATE_NORMAL && isExist(dst, pasteFile)) {
										if (!isExistAndEquals(dst, pasteFile)) {
											if (isForAll) {
												// With "for all" chosen, the state last used
												// (replace or skip) is reused without asking the
												// user again.
												changePasteState(previousState, isForAll);
											} else {
												// Progress is saved before the dialog, so the STOP
												// break below leaves the row positioned at this
												// file.
												changePasteState(PASTE_STATE_STOP, false);
												saveThreadInstanceState(copyConfig);
												listener.onShowDialog(FileListActivity.DIALOG_FILE_DIR_EXISTS, pasteFile.getName());
											}
										} else {
											// the same file is already there: stop copying this list
											break;
										}

									}

									// check thread state
									// is stop
									if (currentState == PASTE_STATE_STOP || currentState == PASTE_STATE_CANCEL) {
										break;
									}

									switch (currentState) {
									case PASTE_STATE_REPLACE:
										if (pasteFile.isDirectory()) {
											pasteFolder(src, dst, pasteFile);
										} else {
											replaceFile(src, dst, pasteFile);
										}

										// previousState records the choice used, and a plain paste
										// leaves it, so "for all" can repeat it on the next
										// conflict.
										previousState = currentState;
										// Each item ends by saving progress and falling back to
										// NORMAL, so a replace or skip chosen for one file applies
										// only to that file. Finishing the list sets CANCEL
										// directly, without disconnecting, which ends this loop
										// and the row loop too.
										checkCompleteCopyFiles(sizeOfList);
										break;
									case PASTE_STATE_SKIP:
										if (pasteFile.isDirectory()) {
											pasteFolder(src, dst, pasteFile);
										} else {
											skipFile(src, dst, pasteFile);
										}

										previousState = currentState;
										checkCompleteCopyFiles(sizeOfList);
										break;
									case PASTE_STATE_NORMAL:
										if (pasteFile.isDirectory()) {
											pasteFolder(src, dst, pasteFile);
										} else {
											pasteFile(src, dst, pasteFile);
										}
										checkCompleteCopyFiles(sizeOfList);
										break;
									case PASTE_STATE_STOP:
										// On STOP, the files a cut already moved are removed and
										// progress is stored so the run can resume later.
										deleteFiles(copyConfig, src);
										saveThreadInstanceState(copyConfig);
										break;
									default:
										break;
									}

									if (currentState == PASTE_STATE_STOP || currentState == PASTE_STATE_CANCEL) {
										break ;
									}
								}

								// Cancelled while running: the list starts anew, as changePasteState
								// does for a paste that no longer runs. A finished list is at 0 already.
								if (currentState == PASTE_STATE_CANCEL && numberOfPasteFiles != 0) {
									dst.disconnect();
									numberOfPasteFiles = 0;
									saveThreadInstanceState(copyConfig);
								}
								isStopped = currentState == PASTE_STATE_STOP || currentState == PASTE_STATE_CANCEL;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								// IOException is rethrown so the outer handler can map its message
								// to a result. The other exceptions only end this row's copy.
								throw e;
							} finally {
								try {
									// For a cut stopped before the end, the files moved and
									// not yet removed are removed here, even when an exception leaves the
									// loop; its folders stay until the whole list is done. A
									// finished cut was removed by checkCompleteCopyFiles, which
									// sets the count back to 0.
									deleteFiles(copyConfig, src);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}

							// stopped or cancelled: skip the remaining lists
							if (isStopped) {
								break;
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (DropboxException e) {
				return new ResultInfo(ResultInfo.STATUS_FAILURE, getString(R.string.error_connection_error));
			} catch (IOException e) {
				Log.e("com.example.backup", e.getMessage(), e);
				// Any IOException drops every pending row from the provider before the error is
				// reported.
				clearPasteItems();
				// Errors are recognised by comparing the message, case-insensitively, with string
				// resources.
				if (e.getMessage() != null && e.getMessage().equalsIgnoreCase(FileManagerApplication.getStringFromId(R.string.smbtransport_access))) {
					return new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					if (e.getMessage() != null && e.getMessage().equalsIgnoreCase(getString(R.string.error_file_not_found))) {
						return new ResultInfo(ResultInfo.STATUS_FAILURE, getString(R.string.error_file_not_found));
					} else if (e.getMessage() != null
							&& e.getMessage().equalsIgnoreCase(getString(R.string.error_no_space_left))) {
						return new ResultInfo(ResultInfo.STATUS_FAILURE, getString(R.string.error_no_space_left));
					} else if (e.getMessage() != null
							&& e.getMessage().equalsIgnoreCase(getString(R.string.ftp_error_access_denied))) {
						return new ResultInfo(ResultInfo.STATUS_FAILURE, e.getMessage());
					} else {
						// A cancel ends the transfer in progress and disconnects the destination,
						// either of which may throw. After a cancel, an unrecognised IOException
						// is reported as success.
						if (currentState != PASTE_STATE_CANCEL) {
							return new ResultInfo(ResultInfo.STATUS_FAILURE, getString(R.string.error_connection_error));
						} else {
							return new ResultInfo(ResultInfo.STATUS_SUCCESS);
						}
					}

				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// A ClassNotFoundException while reading a row also ends here as success.
			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}
		
		private boolean compareFiles(TFile src, TFile dst) {
			return src.getName().equals(dst.getName());
		}

		private boolean equalsFiles(TFile src, TFile dst) {
			return src.getName().equals(dst.getName()) && src.getPath().equals(dst.getPath());
		}

		/**
		 * Check whether the copy finished
		 * 
		 * @param sizeOfList
		 * @throws StreamCorruptedException
		 * @throws IllegalArgumentException
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void checkCompleteCopyFiles(int sizeOfList) throws StreamCorruptedException,
				IllegalArgumentException, IOException, ClassNotFoundException {
			if (numberOfPasteFiles < sizeOfList) {
				saveThreadInstanceState(copyConfig);
				if (currentState != PASTE_STATE_CANCEL) {
					changePasteState(PASTE_STATE_NORMAL, isForAll);
				}
			} else {
				//all copied
				// A cut removes its sources here, while the count still covers them all, but for
				// the skipped ones, and then its row, as there is nothing left to paste again. The
				// count then goes back to 0, so a copy's stored row starts a later paste anew.
				deleteFiles(copyConfig, src);
				numberOfPasteFiles = 0;
				if (copyConfig.isCut()) {
					resolver.delete(CopyConfigContract.buildTransportUriWithId(copyConfig.id), null, null);
				} else {
					saveThreadInstanceState(copyConfig);
				}
				currentState = PASTE_STATE_CANCEL;
			}
		}

		/**
		 * Deleting if transfer was finished with cut status
		 * 
		 * @param copyConfig
		 * @param src
		 * @throws StreamCorruptedException
		 * @throws IllegalArgumentException
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void deleteFiles(CopyConfig copyConfig, Transport src) throws StreamCorruptedException,
				IllegalArgumentException, IOException, ClassNotFoundException {

			// With zero processed entries nothing is deleted.
			if (copyConfig.isCut()) {
				final List<TFile> pasteList = copyConfig.getConfig().getCopySrc();
				// Only indices below numberOfPasteFiles are deleted, meaning the entries already
				// processed, but for the skipped files and those a stop already removed. A folder is
				// deleted whole, so only once the whole list is done and when nothing in it was skipped.
				// The list runs from its end, so the files listed after their folder go before it.
				for (int i = numberOfPasteFiles - 1; i >= 0; i--) {
					TFile pasteFile = pasteList.get(i);
					if (pasteFile.isDirectory()) {
						if (numberOfPasteFiles == pasteList.size() && !isSkippedIn(pasteFile)) {
							src.deleteDir(pasteFile.getPath());
						}
					} else if (!skippedPaths.contains(pasteFile.getPath())
							&& !deletedPaths.contains(pasteFile.getPath())) {
						src.deleteFile(pasteFile.getPath());
						deletedPaths.add(pasteFile.getPath());
					}
				}
			}
		}

		/**
		 * Whether a skipped source is in the folder or below it.
		 */
		private boolean isSkippedIn(TFile folder) {
			final String dir = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
			for (String path : skippedPaths) {
				if (path.startsWith(dir)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Clear paste items from database
		 */
		private void clearPasteItems() {
			CopyConfig copyConfig;
			Cursor cursor = resolver.query(CopyConfigContract.CONTENT_URI, CopyConfigContract.PROJECTION, null,
					null, null);

			if (cursor != null) {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						copyConfig = new CopyConfig(cursor);
						resolver.delete(CopyConfigContract.buildTransportUriWithId(copyConfig.id), null,
								null);

					} while (cursor.moveToNext());
				}
			}
		}

		/**
		 * Save copy instance state
		 * 
		 * @param copyConfig
		 * @throws StreamCorruptedException
		 * @throws IllegalArgumentException
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void saveThreadInstanceState(CopyConfig copyConfig) throws StreamCorruptedException,
				IllegalArgumentException, IOException, ClassNotFoundException {

			// The stored counts are the resume point for the next run of this row.
			copyConfig.setNumberOfCopyFiles(numberOfPasteFiles);
			copyConfig.setNumberOfCopyFolders(pasteFolders);
			copyConfig.setConfig(copyConfig.getConfig());

			resolver.update(CopyConfigContract.buildTransportUriWithId(copyConfig.id), copyConfig.toContentValues(), null, null);

		}

		/**
		 * Copy folder
		 * 
		 * @param src
		 * @param dst
		 * @param srcFile
		 * @throws IOException
		 */
		private boolean pasteFolder(Transport src, Transport dst, TFile srcFile) throws IOException {

			if (srcFile.isDirectory()) {
				String folderName = srcFile.getName();
				if (!dst.dirIsExist(folderName)) {
					// The folder is entered only when it is newly created. Either way it counts as
					// pasted, with nothing transferred.
					dst.makeDir(folderName);
					dst.changeDir(folderName);
				}
			}

			// increase index of pasted files
			numberOfPasteFiles++;

			pasteFolders++;

			return true;
		}

		private boolean isExist(Transport dst, TFile srcFile) throws IOException {
			if (!srcFile.isDirectory()) {
				final List<TFile> pFiles = dst.listFiles();
				if (pFiles != null) {
					for (TFile pFile : pFiles) {
						if (compareFiles(srcFile, pFile)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		private boolean isExistAndEquals(Transport dst, TFile srcFile) throws IOException {
			if (!srcFile.isDirectory()) {
				final List<TFile> pFiles = dst.listFiles();
				if (pFiles != null) {
					for (TFile pFile : pFiles) {
						if (equalsFiles(srcFile, pFile)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Copy simple file
		 * 
		 * @param src
		 * @param dst
		 * @param srcFile
		 * @throws IOException
		 * @throws DropboxException
		 */
		private boolean pasteFile(Transport src, Transport dst, TFile srcFile) throws IOException, DropboxException {
			isFolder = false;
			if (dst.putFile(src, srcFile, srcFile.getName(), listener)) {
				// increase index of pasted files
				numberOfPasteFiles++;

				pasteFiles++;
				return true;
			}

			// A transfer that ended early (its state set to stop or cancel) moves the index on as
			// the loop does, but not the pasted files; a cut leaves its source, as a skipped one.
			numberOfPasteFiles++;
			skippedPaths.add(srcFile.getPath());
			return false;
		}

		/**
		 * Replace file
		 * 
		 * @param src
		 * @param dst
		 * @param srcFile
		 * @throws IOException
		 * @throws DropboxException
		 */
		private boolean replaceFile(Transport src, Transport dst, TFile srcFile) throws IOException, DropboxException {

			isFolder = false;
			// The new copy is written under a temporary name, for example "tempFilea.txt" for
			// "a.txt". The existing file is deleted and replaced only after putFile succeeds.
			String tempFileName = "tempFile" + srcFile.getName();
			if (dst.putFile(src, srcFile, tempFileName, listener)) {
				dst.deleteFile(srcFile.getName());
				dst.renameFile(tempFileName, srcFile.getName());
				// increase index of pasted files
				numberOfPasteFiles++;
				pasteFiles++;
				return true;
			}

			// as in pasteFile, the file stays where it is
			numberOfPasteFiles++;
			skippedPaths.add(srcFile.getPath());
			return false;
		}

		/**
		 * Skip file
		 * 
		 * @param src
		 * @param dst
		 * @param srcFile
		 * @throws IOException
		 */
		private boolean skipFile(Transport src, Transport dst, TFile srcFile) throws IOException {

			isFolder = false;
			// the source stays where it is
			skippedPaths.add(srcFile.getPath());

			// increase index of pasted files
			numberOfPasteFiles++;

			pasteFiles++;
			return true;
		}

		/**
		 * Call this method from copy service when file exist and replace state
		 * have changed
		 * 
		 * @param state
		 */
		public void changePasteState(int state, boolean isForAll) {
			// This is called from the binder, also while doInBackground runs. A running paste sees
			// CANCEL at its next block or item, and its own thread resets it and delivers its
			// result. For a paste that no longer runs, CANCEL here disconnects, resets progress to
			// 0, delivers the result itself and clears the shared task, so later binder calls do
			// nothing. dst is null when the run could not make it.
			currentState = state;
			this.isForAll = isForAll;

			if (dst != null) {
				dst.setState(currentState);
			}
			if (currentState == PASTE_STATE_CANCEL && getStatus() != AsyncTask.Status.RUNNING) {
				// destination transport disconnect
				try {
					dst.disconnect();
					try {
						numberOfPasteFiles = 0;
						saveThreadInstanceState(copyConfig);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					task.onPostExecute(new ResultInfo(ResultInfo.STATUS_SUCCESS));
					task = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		private int getNumberOfPasteFiles() {
			int count = 0;
			CopyConfig copyConfig;
			Cursor cursor = resolver.query(CopyConfigContract.CONTENT_URI, CopyConfigContract.PROJECTION, null,
					null, null);

			if (cursor != null) {
				if (cursor.getCount() != 0) {

					cursor.moveToFirst();
					do {
						copyConfig = new CopyConfig(cursor);
						// This sums over every stored row, not just the one being copied.
						count += copyConfig.getNumberOfFiles();
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return count;
		}

		private long getNumberOfPasteFilesLength() {
			long length = 0;
			CopyConfig copyConfig;
			Cursor cursor = resolver.query(CopyConfigContract.CONTENT_URI, CopyConfigContract.PROJECTION, null,
					null, null);

			if (cursor != null) {
				if (cursor.getCount() != 0) {

					cursor.moveToFirst();
					do {
						copyConfig = new CopyConfig(cursor);
						length += copyConfig.getNumberOfFilesLength();
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return length;
		}

		private int getNumberOfRemainPasteFiles(List<TFile> files) {
			int counter = 0;
			final int total = files.size();
			// Only non-directory entries from the resume index onward are counted.
			for (int i = numberOfPasteFiles; i < total; i++) {
				if (!files.get(i).isDirectory()) {
					counter++;
				}
			}
			return counter;
		}

		private long getNumberOfRemainPasteFilesLength(List<TFile> files) {
			long counter = 0;
			final int total = files.size();
			for (int i = numberOfPasteFiles; i < total; i++) {
				if (!files.get(i).isDirectory()) {
					// Lengths are summed only for files. Directories add nothing.
					counter += files.get(i).length();
				}
			}
			return counter;
		}

		/**
		 * Info message and operation statuses
		 */
		private class ResultInfo {

			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;

			final String message;
			final int code;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}

			public ResultInfo(int code, String msg) {
				this.code = code;
				this.message = msg;
			}
		}

		@Override
		protected void onPostExecute(ResultInfo result) {
			super.onPostExecute(result);
			// stop show dialog
			listener.onDismissDialog(FileListActivity.DIALOG_FILE_PROGRESS);

			if (result == null) {
				// The listener is cast to Context, so it must be a Context such as an Activity.
				Toast.makeText((Context) listener, R.string.connect_failed, Toast.LENGTH_LONG).show();
				stopSelf();
			} else {
				if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
					Toast.makeText((Context) listener, R.string.browseactivity_error_unknown_host,
							Toast.LENGTH_LONG).show();

					stopSelf();
				} else if (result.code == ResultInfo.STATUS_AUTH) {
					Toast.makeText((Context) listener, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
					stopSelf();
				} else {
					if (result.code != ResultInfo.STATUS_SUCCESS) {
						Toast.makeText((Context) listener, result.message, Toast.LENGTH_LONG).show();
						stopSelf();
					} else {
						// copy operation compleet
						// if number of pasted files equals size of list of
						// items
						int sizeOfList = 0;
						try {
							sizeOfList = copyConfig.getConfig().getCopySrc().size();
						} catch (StreamCorruptedException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
						}
						// The success toast appears only when every entry was counted. For
						// example, 3 files and 2 folders in a 5-entry list.
						if (sizeOfList == pasteFiles + pasteFolders) {
							String message;
							final String plural = StringUtils.getQuantity((Context) listener, pasteFiles, R.array.plural_file);
							message = getResources().getQuantityString(R.plurals.success_messages_paste_file,
									pasteFiles, pasteFiles, plural);

							if (isFolder) {
								message = getString(R.string.success_messages_paste_folder);
							}
							Toast.makeText((Context) listener, message, Toast.LENGTH_LONG).show();
						}

					}
				}
			}
		}

	}
}
