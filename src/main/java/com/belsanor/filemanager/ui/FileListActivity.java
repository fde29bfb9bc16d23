/*
 * Shows one folder of a storage transport as a list and runs each file operation on it: browse,
 * delete, rename, make folder, copy or cut, view or share. Each operation is its own AsyncTask
 * that opens a fresh Transport, works relative to currentPath, and ends with a toast and usually a
 * refresh. Navigation keeps a stack of entered folders in parentPaths, and BrowseTask rebuilds the
 * adapter from each listing, putting a ".." row first inside a folder and ordering rows with
 * FileListComparator by currentOrder. Copy and cut only record the chosen items as a CopyConfig
 * row in a content provider; paste binds PasteService, which reports back through the
 * ProgressListener methods. Static fields hold the paste counters, dialogs and notifications, so a
 * screen rebuilt from a notification can pick up a paste that is still running. Two flags,
 * selected and selectItem, decide whether a row tap marks the row or opens it.
 */
package com.belsanor.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.service.PasteService;
import com.belsanor.filemanager.transport.ProgressListener;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;
import com.belsanor.filemanager.util.ConnectivityUtil;
import com.belsanor.filemanager.util.FileMimeTypeUtil;
import com.belsanor.filemanager.util.FileUtil;
import com.belsanor.filemanager.util.IOUtil;
import com.belsanor.filemanager.util.PreferenceUtil;
import com.belsanor.filemanager.util.ProgressAsyncTask;
import com.belsanor.filemanager.util.ProgressAsyncTask.ProgressDialogInfo;
import com.belsanor.filemanager.util.StringUtils;
import com.belsanor.filemanager.widget.ExistsDirDialog;
import com.belsanor.filemanager.widget.InfoDialog;
import com.belsanor.filemanager.widget.MakeDirDialog;
import com.belsanor.filemanager.widget.OrderDialog;
import com.belsanor.filemanager.widget.RenameDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionItem;

/**
 * Also serves as the click listener for AlertDialog buttons through onClick(DialogInterface, int),
 * and as the ProgressListener that PasteService is given in PasteServiceConnection and setupTask.
 */
public class FileListActivity extends ListActivity implements DialogInterface.OnClickListener, ProgressListener {

	/**
	 * Ids passed to showDialog; the Activity caches one dialog per id, so every value must be
	 * distinct. Those handled in onDismissDialog are dismissed and removed there.
	 */
	private static final int DIALOG_FILE_DELETE = 1, DIALOG_FILE_RENAME = 2, DIALOG_DIR_DELETE = 3, DIALOG_DIR_RENAME = 4,
			DIALOG_MAKE_DIR = 5, DIALOG_FILE_INFO = 8, DIALOG_DIR_INFO = 7, DIALOG_CONNECT_AUTH = 9, DIALOG_ORDER = 18,
			DIALOG_SELECTED_DELETE = 17;
	/**
	 * Handled by onShowDialog and onDismissDialog, which the paste progress path calls, and shown
	 * again by onResume after a warning notification is tapped.
	 */
	public static final int DIALOG_FILE_DIR_EXISTS = 6;

	public static final int DIALOG_FILE_PROGRESS = 16;

	/**
	 * The same key is used in the saved-instance Bundle and in PreferenceUtil, so the chosen order
	 * survives both rotation and a restart.
	 */
	private static final String ORDER_TYPE = "order_type_f";

	/**
	 * Stack of entered folders: TransportFolder.onClick pushes and dirUp pops. While inside a
	 * folder, its last entry is the folder being listed; an empty stack means the transport root.
	 */
	private final ArrayList<TFile> parentPaths = new ArrayList<TFile>();

	/**
	 * Null means the transport root. BrowseTask sets it from its background thread, and only after
	 * a listing succeeds.
	 */
	private TFile currentPath;

	private AbstractConfig config;
	private FileListActivity context;

	private FileAdapter fileAdapter;
	private BrowseTask browseTask;
	private DeleteTask deleteTask;
	private MakeDirTask makeDirTask;
	private RenameTask renameTask;
	private ViewFileTask viewFileTask;
	private CutCopyFileTask copyFileTask;
	private CutCopyFileTask cutFileTask;
	private PasteService pasteService;
	private PasteServiceConnection connection;

	private FileMimeTypeUtil fileMimeType;

	/**
	 * selected turns true after Select all marks every row; selectItem is true while single-row
	 * marking is on. When either is set, a tap in onListItemClick toggles a mark instead of
	 * opening the row.
	 */
	private boolean selected = false;
	private boolean selectItem = false;
	/**
	 * One of the four CONTEXT_MENU_ITEM_* codes, read by the compare methods of the row classes
	 * whenever FileListComparator sorts.
	 */
	private int currentOrder = CONTEXT_MENU_ITEM_NAME;

	/**
	 * Static so that the progress callbacks, the notification intents and a screen rebuilt from a
	 * notification all see the same paste state.
	 */
	private static NotificationManager notificationManager;
	private static Notification notificationPaste, notificationWarning;
	/**
	 * inBackground is true while the paste runs behind a notification instead of the dialog.
	 * showNewProgressDialog asks the next progress event to build the dialog again rather than
	 * reuse the cached one.
	 */
	private static boolean inBackground = false, showNewProgressDialog = false;
	private static int ID_NOTIFICATION_PASTE = 505, ID_NOTIFICATION_WARNING = 506;

	private static String fileName;

	private static AlertDialog progressDialog, fileExistsDialog;
	/**
	 * Paste totals in bytes: the size of all files and the bytes of files already finished. Totals
	 * start at 1 and counts at 0, which resetProgressDialog restores.
	 */
	private static long commonFilesLength = 1;
	private static long transferedFilesLength = 0;
	/**
	 * Percentage of the whole paste, kept between 0 and 100; it feeds both the dialog bar and the
	 * notification bar.
	 */
	private static int commonClipLevel = 0;
	/**
	 * progressBarState holds the bytes sent of the current file and progressBarMax that file's
	 * size.
	 */
	private static long progressBarState, progressBarMax = 1;
	private static int numberOfFiles = 1, fileNumber = 1;
	/**
	 * Number of onTransferred calls since the notification was last updated; used to throttle
	 * notify().
	 */
	private static int count;

	/**
	 * The row that the last quick action or file tap targeted. The single-item actions act on it;
	 * the "selected" variants set it to null, so their task reads the marked rows from the adapter
	 * instead.
	 */
	private TFile fileMeta;
	/**
	 * File name shown by the exists dialog; it comes from the notification extra in onCreate or
	 * from onShowDialog.
	 */
	private String fileMetaName;

	/**
	 * The config and target folder of the paste, put into the notification intents so a tap
	 * rebuilds this screen on the pasting folder.
	 */
	private static AbstractConfig pasteOperationConfig;
	private static TFile pasteOperationCurrentPath;

	/**
	 * Set from the launching intent, or to VIEWFILE by ViewFileTask; onResume acts on it once and
	 * then sets it back to NORMAL.
	 */
	private int currentState = CURRENT_STATE_NORMAL;
	/**
	 * Sort codes. The folder compare has no case for TYPE, so under a type sort folders compare as
	 * equal and keep their relative order.
	 */
	private static final int CONTEXT_MENU_ITEM_NAME = 100;
	private static final int CONTEXT_MENU_ITEM_TYPE = 200;
	private static final int CONTEXT_MENU_ITEM_SIZE = 300;
	private static final int CONTEXT_MENU_ITEM_DATE = 400;

	/**
	 * The config must implement Parcelable, because the cast throws ClassCastException otherwise.
	 * onCreate reads it back under the same key.
	 */
	public static Intent buildIntent(Context context, AbstractConfig config) {
		Intent intent = new Intent(context, FileListActivity.class);
		intent.putExtra(Constants.TAG_OPERATION, (Parcelable) config);

		return intent;
	}

	/**
	 * Extra keys written by the notification intents and read back in onCreate.
	 */
	private static final String CURRENT_PATH = "current_path";
	private static final String CURRENT_STATE = "current_state";
	private static final String CURRENT_FILE_NAME = "current_file_name";

	/**
	 * States carried in by a notification intent (PASTING, WARNING) or set by ViewFileTask
	 * (VIEWFILE).
	 */
	private static final int CURRENT_STATE_PASTING = 101;
	private static final int CURRENT_STATE_WARNING = 201;
	private static final int CURRENT_STATE_NORMAL = 301;
	private static final int CURRENT_STATE_VIEWFILE = 401;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without an intent or a config there is nothing to list, so the screen leaves through
		// generateBackPressed before any view or task is set up.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			generateBackPressed();
		} else {
			config = intent.getParcelableExtra(Constants.TAG_OPERATION);
			if (config == null) {
				generateBackPressed();
			} else {
				// Extras from a notification intent; on a normal start these are null, the NORMAL
				// default and null, which lists the root.
				currentPath = (TFile) intent.getSerializableExtra(CURRENT_PATH);
				currentState = intent.getIntExtra(CURRENT_STATE, CURRENT_STATE_NORMAL);
				fileMetaName = intent.getStringExtra(CURRENT_FILE_NAME);
				parentPaths.clear();
				setContentView(R.layout.activity_files);
				context = this;
				// A saved instance wins over the stored preference, so the order from before a
				// rotation is kept.
				if (savedInstanceState != null) {
					currentOrder = savedInstanceState.getInt(ORDER_TYPE);
				} else {
					currentOrder = PreferenceUtil.getInt(this, ORDER_TYPE, CONTEXT_MENU_ITEM_NAME);
				}

				setContentView(R.layout.activity_files);
				// Must follow the reads of currentPath and currentState above, because setupTask
				// decides on them whether to rebind to a paste.
				setupTask();

				// The task is only created here. onResume runs it through refresh, and the adapter
				// must already exist then because onPreExecute clears it.
				browseTask = new BrowseTask(config);
				fileAdapter = new FileAdapter(this);
				getListView().setAdapter(fileAdapter);
			}
		}

	}

	@Override
	public void onResume() {
		// Each resume lists currentPath again and announces the location to the tab host, then
		// handles the state restored from a notification once.
		super.onResume();
		fileMimeType = new FileMimeTypeUtil();
		refresh(currentPath);
		sendNewLocationMessageToTabHost();
		Log.e(getClass().toString(), "" + currentState);
		switch (currentState) {
			// Back from the paste notification: the paste leaves background mode, its notification
			// is removed and the progress dialog is shown, for onTransferred to fill in.
			case CURRENT_STATE_PASTING:
				inBackground = false;
				hideNotificationPaste();
				showDialog(DIALOG_FILE_PROGRESS);
				break;

			// The exists dialog is shown again only if the static warning notification is still
			// set; otherwise the choice was already made.
			case CURRENT_STATE_WARNING:
				inBackground = false;
				if (notificationWarning != null) {
					hideNotificationWarning();
					showDialog(DIALOG_FILE_DIR_EXISTS);
				}
				break;
			// Back from a viewer started by ViewFileTask, which set this state: deletes the file
			// named after fileMeta plus "_cache" at the external storage root.
			case CURRENT_STATE_VIEWFILE:
				File cacheFile = new File(Environment.getExternalStorageDirectory(), fileMeta.getName() + "_cache");
				cacheFile.delete();
				break;
		}
		// Reset here so that a later resume does not repeat the paste, warning or cache step.
		currentState = CURRENT_STATE_NORMAL;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Asks for a 32-bit RGBA window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(ORDER_TYPE, currentOrder);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A listing still running is cancelled with its thread interrupted. The service is unbound
		// only when a connection has delivered it, which is when pasteService is set.
		if (browseTask.getStatus() == AsyncTask.Status.RUNNING) {
			browseTask.cancel(true);
		}
		if (pasteService != null && connection != null) {
			getApplicationContext().unbindService(connection);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The order is stored on every pause, so it persists even if onSaveInstanceState is never
		// called.
		PreferenceUtil.putInt(this, ORDER_TYPE, currentOrder);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In selection mode toggleListItem consumes the tap. Otherwise the row opens: a folder is
		// entered, a file is viewed, and ".." goes up. Tapping ".." in selection mode clears every
		// mark and also goes up, because toggleListItem returns false for it.
		if (!toggleListItem(position)) {
			TransportNode node = fileAdapter.getItem(position);

			if (node != null) {
				node.onClick();
			}
			selected = false;
		}
	}

	public void setFileMeta(TFile file) {
		fileMeta = file;
	}

	/**
	 * Returns true only when a row's mark was flipped. The mark lives on the TFile, so
	 * notifyDataSetChanged redraws the check icons from it.
	 */
	private boolean toggleListItem(int position) {
		boolean toggled = false;
		if (selectItem || selected) {
			if (((FileAdapter) getListView().getAdapter()).getItem(position) instanceof TransportParent) {
				toggled = false;
				setAllListItemsSelected(false);
				selectItem = false;
				selected = false;
			} else {
				TFile file = ((FileAdapter) getListView().getAdapter()).getItem(position).getNode();
				if (file.isSelected()) {
					file.setSelected(false);
				} else {
					file.setSelected(true);
				}
				((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				toggled = true;
			}
		}
		return toggled;
	}

	/**
	 * Marks every row except ".."; the local count hides the static field of the same name.
	 */
	private void setAllListItemsSelected(boolean isSelected) {
		int count = getListView().getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			if (!(((FileAdapter) getListView().getAdapter()).getItem(i) instanceof TransportParent)) {
				((FileAdapter) getListView().getAdapter()).getItem(i).getNode().setSelected(isSelected);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Copy, cut and delete show only while at least one row is marked; paste shows while the
		// provider holds any copy record. A null cursor or a missing menu item throws
		// NullPointerException, which ends the update and leaves the remaining items unchanged.
		try {
			if (fileAdapter != null && fileAdapter.getCountSelected() > 0) {
				menu.findItem(R.id.copy).setVisible(true);
				menu.findItem(R.id.cut).setVisible(true);
				menu.findItem(R.id.delete).setVisible(true);
			} else {
				menu.findItem(R.id.copy).setVisible(false);
				menu.findItem(R.id.cut).setVisible(false);
				menu.findItem(R.id.delete).setVisible(false);
			}
			Cursor itemPaste = getContentResolver().query(CopyConfigContract.CONTENT_URI,
					CopyConfigContract.PROJECTION, null, null, null);
			menu.findItem(R.id.paste).setVisible(itemPaste.getCount() != 0);
			itemPaste.close();
		} catch (NullPointerException e) {

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.folder:
				showDialog(DIALOG_MAKE_DIR);
				break;

			case R.id.paste:
				pasteFileIntoCurrentFolder(PasteService.PASTE_STATE_NORMAL, false);
				break;

			case R.id.select_all:
				// Select all in item mode marks everything and leaves item mode. Otherwise it
				// toggles: from selected=false all rows are marked and selected becomes true, and
				// a second press unmarks all and sets it back to false.
				if (selectItem) {
					setAllListItemsSelected(true);
					selectItem = false;
				} else {
					setAllListItemsSelected(!selected);
				}

				selected = !selected;
				((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				break;
			case R.id.select_item:
				// Only switches the mode; marks set earlier stay until changed.
				selectItem = !selectItem;
				break;

			case R.id.ordering:
				showDialog(DIALOG_ORDER);
				break;
			case R.id.copy:
				// Acts only in a selection mode. If the task started, both flags clear; if it was
				// refused (a paste running or the task busy), the mode stays so the marks can be
				// used again.
				if (selected || selectItem) {
					boolean started = copySelectedFile();

					selected = !started;
					selectItem = !started;
				}
				break;

			case R.id.cut:
				if (selected || selectItem) {
					boolean started = cutSelectedFile();

					selected = !started;
					selectItem = !started;
				}
				break;
			case R.id.delete:
				// Both flags clear before confirmation, but the marks stay on the TFiles, so
				// DeleteTask still finds them through getSelectedItems.
				if (selected || selectItem) {
					showDialog(DIALOG_SELECTED_DELETE);
					selected = false;
					selectItem = false;
				}
				break;

		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Context context;
		Dialog dialog;
		if (getParent() != null) {
			context = getParent();
		} else {
			context = this;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		switch (id) {
			case DIALOG_FILE_DELETE:
			case DIALOG_DIR_DELETE:
				builder.setCancelable(true);

				final View deleteView = inflater.inflate(R.layout.dialog_delete_file_or_dir, null);
				((TextView) deleteView.findViewById(R.id.Title)).setText(getString(R.string.dialog_delete_confirmation));
				switch (id) {
					case DIALOG_FILE_DELETE:
						((TextView) deleteView.findViewById(R.id.Message))
								.setText(getString(R.string.file_delete_confirmation_message));
						break;
					case DIALOG_DIR_DELETE:
						((TextView) deleteView.findViewById(R.id.Message))
								.setText(getString(R.string.directory_delete_confirmation_message));
						break;
				}
				Button btnOk = (Button) deleteView.findViewById(R.id.buttonOK);
				Button btnCancel = (Button) deleteView.findViewById(R.id.buttonCancel);
				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Deletes fileMeta, the row chosen from the quick action that opened this
						// dialog.
						deleteFile();
						onDismissDialog(id);
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDismissDialog(id);
					}
				});
				builder.setView(deleteView);
				dialog = builder.create();
				break;

			case DIALOG_MAKE_DIR:
				dialog = new MakeDirDialog(context, new MakeDirDialog.OnRenameSetListener() {
					@Override
					public void onFolderCreate(EditText editText, String name) {
						// The raw text is checked for emptiness and valid characters, but the
						// trimmed name is the one created. The dialog stays open with an error on
						// the field until a valid name is given.
						if (!TextUtils.isEmpty(name)) {
							if (FileUtil.validFileDirName(name)) {
								createDir(name.trim());
								onDismissDialog(id);
							} else {
								editText.setError(Html.fromHtml(getString(R.string.error_illegal_simbols)));
							}
						} else {
							editText.setError(getText(R.string.error_empty_field));
						}

					}

					@Override
					public void onCancel() {
						onDismissDialog(id);
					}
				}, null);

				break;
			case DIALOG_FILE_RENAME:
			case DIALOG_DIR_RENAME:
				dialog = new RenameDialog(context, new RenameDialog.OnRenameSetListener() {
					@Override
					public void onRenameSet(EditText editText, String name) {
						// Same checks as the folder dialog; renameFile stores the trimmed name on
						// fileMeta before its task runs.
						if (!TextUtils.isEmpty(name)) {
							if (FileUtil.validFileDirName(name)) {
								renameFile(name.trim());
								onDismissDialog(id);
							} else {
								editText.setError(Html.fromHtml(getString(R.string.error_illegal_simbols)));
							}
						} else {
							editText.setError(getText(R.string.error_empty_field));
						}
					}

					@Override
					public void onCancel() {
						onDismissDialog(id);
					}
				}, null);

				break;
			case DIALOG_ORDER:

				final ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1);

				final OrderDialog orderDialog;

				selectAdapter.add(getString(R.string.context_menu_item_name));
				selectAdapter.add(getString(R.string.context_menu_item_type));
				selectAdapter.add(getString(R.string.context_menu_item_size));
				selectAdapter.add(getString(R.string.context_menu_item_date));

				orderDialog = new OrderDialog(context, selectAdapter);

				orderDialog.setOnClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions follow the order in which the four labels were added above, so
						// a new label must be added in the same place in both lists. The list is
						// sorted again right away.
						switch (position) {
							case 0:
								currentOrder = CONTEXT_MENU_ITEM_NAME;
								break;
							case 1:
								currentOrder = CONTEXT_MENU_ITEM_TYPE;
								break;
							case 2:
								currentOrder = CONTEXT_MENU_ITEM_SIZE;
								break;
							case 3:
								currentOrder = CONTEXT_MENU_ITEM_DATE;
								break;

						}
						fileAdapter.sort(new FileListComparator());
						orderDialog.dismiss();
					}
				});
				dialog = orderDialog;
				break;
			case DIALOG_FILE_INFO:
				dialog = new InfoDialog(context, InfoDialog.TYPE_FILE, fileMeta);
				break;
			case DIALOG_DIR_INFO:
				dialog = new InfoDialog(context, InfoDialog.TYPE_FOLDER, fileMeta);
				break;
			case DIALOG_FILE_DIR_EXISTS:

				// fileMetaName is the name of the item that already exists; onPrepareDialog sets
				// it again before each later show.
				ExistsDirDialog existsDialog = new ExistsDirDialog(context, new ExistsDirDialog.OnExistsSetListener() {
					@Override
					public void onSkip(boolean forAll) {
						// Each choice in the exists dialog asks for a fresh progress dialog at the
						// next progress event, and goes on into the folder of the paste.
						showNewProgressDialog = true;
						pasteFileIntoFolder(pasteOperationCurrentPath, PasteService.PASTE_STATE_SKIP, forAll);
						dismissDialog(id);
					}

					@Override
					public void onReplace(boolean forAll) {
						showNewProgressDialog = true;
						pasteFileIntoFolder(pasteOperationCurrentPath, PasteService.PASTE_STATE_REPLACE, forAll);
						dismissDialog(id);
					}

					@Override
					public void onCancel(boolean forAll) {
						showNewProgressDialog = true;
						pasteFileIntoFolder(pasteOperationCurrentPath, PasteService.PASTE_STATE_CANCEL, forAll);
						dismissDialog(id);
					}
				}, fileMetaName);
				// Kept in a static so that onShowDialog and onDismissDialog can check whether this
				// dialog is showing.
				fileExistsDialog = existsDialog;
				dialog = existsDialog;
				break;
			case DIALOG_FILE_PROGRESS:

				AlertDialog.Builder builderProgress = new AlertDialog.Builder(context);
				// It cannot be cancelled with back; only its two buttons end it.
				builderProgress.setCancelable(false);

				LayoutInflater inflaterProgress = LayoutInflater.from(context);
				final View dialogProgress = inflaterProgress.inflate(R.layout.dialog_file_progress, null);

				TextView commonProgress = ((TextView) dialogProgress.findViewById(R.id.commmon_progress_line));
				commonProgress.setText(R.string.txt_prepare);
				TextView progressNumber = ((TextView) dialogProgress.findViewById(R.id.progress_line));
				progressNumber.setText(R.string.txt_prepare);
				((TextView) dialogProgress.findViewById(R.id.Title)).setText("Progress");
				((TextView) dialogProgress.findViewById(R.id.FileName)).setText("");
				builderProgress.setView(dialogProgress);

				Button btnOkPaste = (Button) dialogProgress.findViewById(R.id.buttonOK);
				Button btnCancelPaste = (Button) dialogProgress.findViewById(R.id.buttonCancel);

				btnOkPaste.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// inBackground must be set first, because showNotificationPaste posts only
						// in background mode.
						inBackground = true;
						showNotificationPaste(fileName);
						progressDialog.dismiss();
						refresh(currentPath);
					}
				});
				btnCancelPaste.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Binds the service with the cancel state and forAll set;
						// PasteServiceConnection does not start a new paste for that state.
						pasteFileIntoCurrentFolderCancel(PasteService.PASTE_STATE_CANCEL, true);
						refresh(currentPath);
					}
				});

				// Stored statically so onShowDialog can reuse it and onTransferred can update its
				// views from the callbacks.
				progressDialog = builderProgress.create();
				dialog = progressDialog;
				break;
			case DIALOG_SELECTED_DELETE:
				builder.setCancelable(true);

				// Same layout as the single delete; the OK button runs deleteSelectedFile, which
				// takes the marked rows.
				final View selectedDeleteView = inflater.inflate(R.layout.dialog_delete_file_or_dir, null);
				((TextView) selectedDeleteView.findViewById(R.id.Title))
						.setText(getString(R.string.dialog_delete_confirmation));
				((TextView) selectedDeleteView.findViewById(R.id.Message))
						.setText(getString(R.string.selected_items_delete_confirmation_message));
				Button btnOkSelected = (Button) selectedDeleteView.findViewById(R.id.buttonOK);
				Button btnCancelSelected = (Button) selectedDeleteView.findViewById(R.id.buttonCancel);
				btnOkSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteSelectedFile();
						onDismissDialog(id);
					}
				});
				btnCancelSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDismissDialog(id);
					}
				});
				builder.setView(selectedDeleteView);
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_DIR_RENAME:
			case DIALOG_FILE_RENAME:
				if (fileMeta != null) {
					((RenameDialog) dialog).updateName(fileMeta.getName());
				}
				break;

			case DIALOG_DIR_INFO:
				if (fileMeta != null) {
					((InfoDialog) dialog).updateName(fileMeta);
				}
				break;
			case DIALOG_FILE_INFO:
				if (fileMeta != null) {
					((InfoDialog) dialog).updateName(fileMeta);
				}
				break;
			case DIALOG_FILE_DIR_EXISTS:
				((ExistsDirDialog) dialog).updateName(fileMetaName);
				break;
		}
	}

	public void onHomeClick(View v) {
	}

	/**
	 * Lists again only when the transport type reports itself enabled under the current
	 * connectivity.
	 */
	public void onRefreshClick(View v) {
		if (isConnected()) {
			refresh(currentPath);
		}
	}

	/**
	 * Views rather than shares; the same ViewFileTask handles both.
	 */
	private void onFileClick() {
		if (isConnected() && fileMeta != null) {
			viewFile(false);
		}
	}

	/**
	 * Folders and files use separate dialog ids, so each keeps its own cached dialog.
	 */
	private void onFileRenameClick() {
		if (isConnected() && fileMeta != null) {
			if (fileMeta.isDirectory()) {
				showDialog(DIALOG_DIR_RENAME);
			} else {
				showDialog(DIALOG_FILE_RENAME);
			}

		}
	}

	private void onFileDeleteClick() {
		if (isConnected() && fileMeta != null) {
			if (fileMeta.isDirectory()) {
				showDialog(DIALOG_DIR_DELETE);
			} else {
				showDialog(DIALOG_FILE_DELETE);
			}
		}
	}

	private void onFileInfoClick() {
		if (isConnected() && fileMeta != null) {
			Log.e(getClass().toString(), "onFileRenameClick  " + fileMeta.isDirectory());
			if (fileMeta.isDirectory()) {
				showDialog(DIALOG_DIR_INFO);
			} else {
				showDialog(DIALOG_FILE_INFO);
			}

		}
	}

	private void onShareClick(final TFile fileMeta) {
		// A remote path is no file here: the view task shares the local copy it makes instead.
		if (config.getType().isRemote()) {
			viewFile(true);
			return;
		}
		String type = fileMimeType.getMimeType(fileMeta.getPath());
		type = (type == null) ? "*/*" : type;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(type);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileMeta.getPath())));
		startActivity(Intent.createChooser(i, "Select an action for sharing"));
	}

	/**
	 * Passes the network state and whether storage is both present and writable; the config type
	 * decides which of these it needs.
	 */
	private boolean isConnected() {
		boolean isConnected = ConnectivityUtil.isConnected(this);
		boolean isStorageConnected = ConnectivityUtil.isStorageConnected();
		boolean isStorageWritable = ConnectivityUtil.isStorageWriteable();
		return config.getType().isEnabled(isConnected, isStorageConnected && isStorageWritable);
	}

	/**
	 * A screen made again from the paste notification binds PasteService and becomes the
	 * listener of the paste still running, without starting another one.
	 */
	private void setupTask() {
		// Setting pasteService here also lets the running checks in the paste, copy and cut
		// methods see the paste that is still running.
		if (currentState == CURRENT_STATE_PASTING) {
			connection = new PasteServiceConnection(currentPath, PasteService.PASTE_STATE_NORMAL, false) {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					pasteService = ((PasteService.LocalBinder) service).getService();
					((PasteService.LocalBinder) service).setProgressListener(context);
				}
			};
			getApplicationContext().bindService(new Intent(this, PasteService.class), connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Tells the tab host which storage this screen shows. The default case sends -1 as the image
	 * id, leaving no icon given.
	 */
	private void sendNewLocationMessageToTabHost() {
		String tabLabel = "";
		int tabImageId = -1;

		switch (config.getType()) {
			case SDCARD:
				tabLabel = getString(R.string.tab_name_sdcard);
				tabImageId = R.drawable.ic_list_item_files_active;
				break;
			case FTP:
				tabLabel = getString(R.string.tab_name_ftp);
				tabImageId = R.drawable.ic_list_item_ftp_server_active;
				break;
			case DROPBOX:
				tabLabel = getString(R.string.tab_name_dropbox);
				tabImageId = R.drawable.ic_list_item_dropbox_active;
				break;
			case SMB:
				tabLabel = getString(R.string.tab_name_smb);
				tabImageId = R.drawable.ic_list_item_windows_active;
				break;
			default:
				tabLabel = getString(R.string.tab_name_main);
				break;
		}

		Intent i = new Intent();
		i.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
		i.putExtra(Constants.TAB_HOST_NAME, tabLabel);
		i.putExtra(Constants.TAB_HOST_IMAGE, tabImageId);
		sendBroadcast(i);
	}

	/**
	 * A request made while a listing runs is dropped, not queued. An AsyncTask runs only once, so
	 * a finished task is replaced, while the pending one created in onCreate is run directly. A
	 * null parent lists the root.
	 */
	void refresh(final TFile parent) {
		if (browseTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (browseTask.getStatus() == AsyncTask.Status.FINISHED) {
				browseTask = new BrowseTask(config);
			}
			browseTask.execute(parent);
		}
	}

	/**
	 * The same reuse rule as refresh; share is set on each run, so one task object serves both
	 * view and share.
	 */
	private void viewFile(boolean share) {
		if (fileMeta != null && (viewFileTask == null || viewFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
			if (viewFileTask == null || viewFileTask.getStatus() == AsyncTask.Status.FINISHED) {
				viewFileTask = new ViewFileTask(this, new ProgressDialogInfo(null,
						getString(R.string.account_connecting), true, true, false), config, currentPath);
			}
			viewFileTask.share = share;
			viewFileTask.execute(fileMeta);
		}
	}

	public ViewFileTask getViewFileTask() {
		return viewFileTask;
	}

	/**
	 * Pastes into the row picked by a quick action, and only when that row is a folder; for a file
	 * nothing happens. It is refused while the service reports a running paste or one runs in the
	 * background.
	 */
	private void pasteFile(int state, boolean forAll) {
		if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
			Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
		} else {
			if (fileMeta.isDirectory()) {

				connection = new PasteServiceConnection(fileMeta, state, forAll);

				getApplicationContext().bindService(new Intent(this, PasteService.class), connection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void pasteFileIntoCurrentFolder(int state, boolean forAll) {
		pasteFileIntoFolder(currentPath, state, forAll);
	}

	/**
	 * Each call makes a new connection; the paste itself starts in onServiceConnected once the
	 * bind completes.
	 */
	private void pasteFileIntoFolder(TFile path, int state, boolean forAll) {
		if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
			Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
		} else {

			connection = new PasteServiceConnection(path, state, forAll);

			getApplicationContext().bindService(new Intent(this, PasteService.class), connection,
					Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * Skips the running checks on purpose, since its job is to reach the paste that is running and
	 * cancel it.
	 */
	private void pasteFileIntoCurrentFolderCancel(int state, boolean forAll) {
		connection = new PasteServiceConnection(currentPath, state, forAll);

		getApplicationContext().bindService(new Intent(this, PasteService.class), connection,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * fileMeta is set to null so that CutCopyFileTask takes the marked rows from the adapter.
	 * Returns true only when the task was started, which onOptionsItemSelected uses to leave
	 * selection mode.
	 */
	private boolean copySelectedFile() {
		boolean flag = false;
		fileMeta = null;
		if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
			Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
		} else {
			if (copyFileTask == null || copyFileTask.getStatus() != AsyncTask.Status.RUNNING) {
				if (copyFileTask == null || copyFileTask.getStatus() == AsyncTask.Status.FINISHED) {
					copyFileTask = new CutCopyFileTask(this,
							new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false, false),
							config, currentPath, 0);
				}
				copyFileTask.execute(fileMeta);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * The quick-action copy of the single row in fileMeta; it reuses the same task field, so a
	 * copy of marks and a copy of one row cannot run at once.
	 */
	private void copyFile() {
		if (fileMeta != null) {
			if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
				Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
			} else {
				if (copyFileTask == null || copyFileTask.getStatus() != AsyncTask.Status.RUNNING) {
					if (copyFileTask == null || copyFileTask.getStatus() == AsyncTask.Status.FINISHED) {
						copyFileTask = new CutCopyFileTask(this,
								new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false,
										false), config, currentPath, 0);
					}
					copyFileTask.execute(fileMeta);
				}
			}
		}
	}

	/**
	 * The final argument 1 marks the record as a cut, while the copy calls pass 0; it is stored
	 * through setCutCopy.
	 */
	private boolean cutSelectedFile() {
		boolean flag = false;
		fileMeta = null;
		if (cutFileTask == null || cutFileTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
				Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
			} else {
				if (cutFileTask == null || cutFileTask.getStatus() == AsyncTask.Status.FINISHED) {
					cutFileTask = new CutCopyFileTask(this,
							new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false, false),
							config, currentPath, 1);
				}
				cutFileTask.execute(fileMeta);
				flag = true;
			}

		}
		return flag;
	}

	private void cutFile() {
		if (fileMeta != null) {
			if (pasteService != null && pasteService.isPasteTaskRunning() || inBackground) {
				Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
			} else {
				if (cutFileTask == null || cutFileTask.getStatus() != AsyncTask.Status.RUNNING) {
					if (cutFileTask == null || cutFileTask.getStatus() == AsyncTask.Status.FINISHED) {
						cutFileTask = new CutCopyFileTask(this,
								new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false,
										false), config, currentPath, 1);
					}
					cutFileTask.execute(fileMeta);
				}
			}

		}
	}

	/**
	 * A null fileMeta makes DeleteTask delete every marked row.
	 */
	private void deleteSelectedFile() {
		fileMeta = null;
		if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
				deleteTask = new DeleteTask(this,
						new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false, false),
						config, currentPath);
			}
			deleteTask.execute(fileMeta);
		}
	}

	private void deleteFile() {
		if (fileMeta != null && (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING)) {
			if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
				deleteTask = new DeleteTask(
						this,
						new ProgressDialogInfo(null, getString(R.string.account_connecting), true, false, false),
						config, currentPath);
			}
			deleteTask.execute(fileMeta);
		}
	}

	/**
	 * The new name is stored on the TFile itself, and RenameTask reads it with getNewName.
	 */
	private void renameFile(String newName) {
		if (fileMeta != null && (renameTask == null || renameTask.getStatus() != AsyncTask.Status.RUNNING)) {
			fileMeta.setNewName(newName);
			if (renameTask == null || renameTask.getStatus() == AsyncTask.Status.FINISHED) {
				renameTask = new RenameTask(this,
						new ProgressDialogInfo(null, getString(R.string.account_connecting), true, true, false),
						config, currentPath);
			}
			renameTask.execute(fileMeta);
		}
	}

	/**
	 * This TransportFile is built only to carry the folder name to MakeDirTask, which reads
	 * getName.
	 */
	private void createDir(String dirName) {
		if (makeDirTask == null || makeDirTask.getStatus() != AsyncTask.Status.RUNNING) {
			com.belsanor.filemanager.transport.TransportFile transportFile = new com.belsanor.filemanager.transport.TransportFile(
					dirName, 0, null, true, false, 0);
			transportFile.setNewName(dirName);
			if (makeDirTask == null || makeDirTask.getStatus() == AsyncTask.Status.FINISHED) {
				makeDirTask = new MakeDirTask(this,
						new ProgressDialogInfo(null, getString(R.string.account_connecting), true, true, false),
						config, currentPath);
			}
			makeDirTask.execute(transportFile);
		}
	}

	void updateRefreshStatus(boolean refreshing) {

	}

	/**
	 * fileMeta is set first, so each of the seven actions (copy, cut, paste, rename, delete, info,
	 * share) works on this row.
	 */
	private void onCreateQuickAction(View v, final TFile fileMeta) {
		this.fileMeta = fileMeta;
		final QuickAction mQuickAction = new QuickAction(v);
		mQuickAction.setAnimStyle(4);
		QuickActionItem nextItem;
		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_copy));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				copyFile();
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_cut));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				cutFile();
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_paste));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				pasteFile(PasteService.PASTE_STATE_NORMAL, false);
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_rename));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				onFileRenameClick();
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_delete));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				onFileDeleteClick();
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_info));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				onFileInfoClick();
			}
		});
		mQuickAction.addActionItem(nextItem);

		nextItem = new QuickActionItem();
		nextItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_shared));
		nextItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				onShareClick(fileMeta);
			}
		});
		mQuickAction.addActionItem(nextItem);

		mQuickAction.show();
	}

	/**
	 * Pops the current folder and lists the new top, or the root once the stack is empty. For
	 * example, [A, B] lists A and [A] lists the root, both returning false; an empty stack lists
	 * the root and returns true, which onBackPressed uses to pass back on.
	 */
	private boolean dirUp() {
		TFile dir = null;
		boolean goParent = false;
		if (parentPaths.size() > 0) {
			parentPaths.remove(parentPaths.size() - 1);
			if (parentPaths.size() > 0) {
				dir = parentPaths.get(parentPaths.size() - 1);
			}
		} else {
			goParent = true;
		}
		selectItem = false;
		selected = false;
		refresh(dir);
		return goParent;
	}

	/**
	 * Scales by powers of 1000 or 1024. With si, 1500 gives exp 1, so "k" and 1500/1000 print as
	 * "1.5 kB"; in binary, 1536 gives "1.5 KiB". Values under one unit print as whole bytes, such
	 * as "999 B". String.format uses the default locale, so the decimal mark can be a comma.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		String format = "%.1f %sB";
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(format, bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * The same two actions as the progress dialog's buttons: negative passes the cancel state
	 * through pasteFileIntoCurrentFolder, and positive moves the paste to a notification.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_NEGATIVE:
				pasteFileIntoCurrentFolder(PasteService.PASTE_STATE_CANCEL, true);
				refresh(currentPath);
				break;
			case AlertDialog.BUTTON_POSITIVE:
				inBackground = true;
				showNotificationPaste(fileName);
				progressDialog.dismiss();
				refresh(currentPath);
				break;
		}
	}

	private void showNotificationPaste(String text) {
		// Only one of the two notifications is shown at a time, so the warning is removed first.
		hideNotificationWarning();
		if (inBackground) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The intent carries the paste's config, its folder and the PASTING state; tapping it
			// rebuilds the screen, which rebinds in setupTask and shows the dialog in onResume.
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with these.
			Intent notificationIntent = new Intent(getParent(), FileManagerDynamicTabsActivity.class);
			notificationIntent.putExtra(Constants.TAG_OPERATION, (Parcelable) pasteOperationConfig);
			notificationIntent.putExtra(CURRENT_PATH, (Serializable) pasteOperationCurrentPath);
			notificationIntent.putExtra(CURRENT_STATE, CURRENT_STATE_PASTING);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent intentPending = PendingIntent.getActivity(getParent(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationPaste = new Notification(R.drawable.ic_launcher, "Pasting...", System.currentTimeMillis());
			// A tap removes the notification, since the rebuilt screen takes over with the dialog.
			notificationPaste.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationPaste.contentView = new RemoteViews(getApplicationContext().getPackageName(),
					R.layout.layout_notification);
			notificationPaste.contentIntent = intentPending;

			notificationPaste.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_paste);
			notificationPaste.contentView.setTextViewText(R.id.status_text, text);

			// The bar has a maximum of 100 and shows commonClipLevel directly as a percentage.
			notificationPaste.contentView.setProgressBar(R.id.status_progress, 100,
					commonClipLevel, false);

			notificationManager.notify(ID_NOTIFICATION_PASTE, notificationPaste);

		}
	}

	/**
	 * Clearing the static tells onShowDialog that no paste notification is showing.
	 */
	private void hideNotificationPaste() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(ID_NOTIFICATION_PASTE);
			notificationPaste = null;
		}
	}

	/**
	 * Removes the paste notification, then posts one that cannot be swiped away and carries the
	 * existing file's name. Tapping it reopens the screen in the WARNING state, so the choice is
	 * made in the exists dialog.
	 */
	private void showNotificationWarning(String text) {
		hideNotificationPaste();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, FileManagerDynamicTabsActivity.class);
		notificationIntent.putExtra(Constants.TAG_OPERATION, (Parcelable) pasteOperationConfig);
		notificationIntent.putExtra(CURRENT_PATH, (Serializable) pasteOperationCurrentPath);
		notificationIntent.putExtra(CURRENT_STATE, CURRENT_STATE_WARNING);
		notificationIntent.putExtra(CURRENT_FILE_NAME, text);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intentPending = PendingIntent.getActivity(getParent(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationWarning = new Notification(R.drawable.ic_launcher, "Warning...", System.currentTimeMillis());

		notificationWarning.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationWarning.contentIntent = intentPending;
		notificationWarning.setLatestEventInfo(getApplicationContext(), "This file is exists!", text, intentPending);
		notificationManager.notify(ID_NOTIFICATION_WARNING, notificationWarning);
	}

	private void hideNotificationWarning() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(ID_NOTIFICATION_WARNING);
			notificationWarning = null;
		}
	}

	/**
	 * Called from the paste's thread, so every view change is posted to the UI thread, while the
	 * counters are written here directly.
	 */
	public void onTransferred(long transferred) {
		progressBarState = transferred;

		count++;

		// The whole-paste percent divides by one hundredth of the total. For example, a total of
		// 10,000 gives a divisor of 100, and 2,500 finished plus 500 of the current file gives 30.
		// Under 100 bytes in total, the level stays at its last value.
		if (commonFilesLength >= 100) {
			commonClipLevel = (int) ((transferedFilesLength + progressBarState) / (commonFilesLength / 100));
		}
		if (commonClipLevel > 100) {
			commonClipLevel = 100;
		}

		// context is this activity, set in onCreate.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int newClipLevel = 0;

				if (!inBackground && progressDialog != null) {

					TextView textFileName = (TextView) progressDialog.findViewById(R.id.FileName);

					textFileName.setText(fileName);
					TextView commonProgressNumber = (TextView) progressDialog.getWindow().findViewById(
							R.id.commmon_progress_line);
					// Layer 1 of the bar's LayerDrawable is the ClipDrawable that fills, so the
					// layout must keep the layers in that order.
					ClipDrawable commonBarValue = (ClipDrawable) ((LayerDrawable) commonProgressNumber.getBackground())
							.getDrawable(1);
					commonProgressNumber.setText(commonClipLevel + " % ");
					// A ClipDrawable level runs from 0 to 10000, so a percentage is multiplied by
					// 100.
					commonBarValue.setLevel(commonClipLevel * 100);

					TextView progressNumber = (TextView) progressDialog.getWindow().findViewById(R.id.progress_line);
					ClipDrawable barValue = (ClipDrawable) ((LayerDrawable) progressNumber.getBackground())
							.getDrawable(1);

					// The same formula for the current file: a size of 2,000 gives a divisor of
					// 20, so 500 bytes sent shows 25 %.
					if (progressBarMax >= 100) {
						newClipLevel = (int) ((progressBarState) / (progressBarMax / 100));
					}
					if (newClipLevel > 100) {
						newClipLevel = 100;
					}
					progressNumber.setText(newClipLevel + " % ");
					barValue.setLevel(newClipLevel * 100);

					TextView progressFile = (TextView) progressDialog.getWindow().findViewById(R.id.progress_file);
					progressFile.setText(fileNumber + "/" + numberOfFiles + " files ");

					TextView progressByte = (TextView) progressDialog.getWindow().findViewById(R.id.progress_number);

					progressByte.setText(humanReadableByteCount(progressBarState, true) + "/"
							+ humanReadableByteCount(progressBarMax, true));
				}
			}
		});

		// Throttles notify(): with a total of 7,000,000 bytes the interval is 100, so the
		// notification changes on every 101st call. Under 70,000 bytes the interval is 0, so every
		// call updates it.
		long interval = commonFilesLength / 70000;
		if (count > interval) {
			count = 0;
			if (notificationPaste != null && inBackground) {
				notificationPaste.contentView.setTextViewText(R.id.status_text, fileName);
				notificationPaste.contentView.setProgressBar(R.id.status_progress, 100,
						commonClipLevel, false);
				notificationManager.notify(ID_NOTIFICATION_PASTE, notificationPaste);
			}
		}

	}

	/**
	 * Size of the file about to be sent; it is the 100 % mark of the per-file bar.
	 */
	public void onStartTransfer(long max) {
		progressBarMax = max;

	}

	@Override
	public void onStartCopy(int numberOfFiles, int fileNumber, long commonFilesLength, long transferedFilesLength) {
		FileListActivity.numberOfFiles = numberOfFiles;
		FileListActivity.fileNumber = fileNumber;
		FileListActivity.commonFilesLength = commonFilesLength;
		FileListActivity.transferedFilesLength = transferedFilesLength;
		// No byte of a file is done yet. A paste that ended in the background keeps its last
		// file's count, which onNextFile would add to this total.
		progressBarState = 0;
	}

	/**
	 * Folds the finished file's bytes into the running total before the next file starts. For
	 * example, a first file that ended at 4,000 bytes leaves transferedFilesLength at 4,000 and
	 * progressBarState at 0.
	 */
	public void onNextFile(String fileName) {
		FileListActivity.fileName = fileName;
		fileNumber++;
		transferedFilesLength = transferedFilesLength + progressBarState;
		progressBarState = 0;
	}

	/**
	 * Can be called from the paste's thread; the dialog work is posted to the UI thread, and
	 * fileMetaName is set there so onPrepareDialog shows the right name.
	 */
	public void onShowDialog(final int id, final String name) {
		// The config and folder of the paste are kept in statics for the notification intents,
		// which may be built after this screen has moved to another folder. The folder is the
		// one the paste was started into, kept when it starts.
		pasteOperationConfig = config;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fileMetaName = name;
				switch (id) {
					case DIALOG_FILE_PROGRESS:
						// First progress event of a paste in the foreground: no dialog exists yet,
						// so one is built.
						if (!inBackground && progressDialog == null) {
							hideNotificationPaste();
							showDialog(id);
						} else if (!inBackground && !progressDialog.isShowing()) {
							// The cached dialog is shown again when no notification exists and no
							// fresh dialog was asked for. If show throws, showDialog is tried
							// instead.
							if (notificationPaste == null && !showNewProgressDialog) {
								try{
								progressDialog.show();
								}
								catch (Exception e) {
									e.printStackTrace();
									showDialog(id);
								}
							} else {
								// After an exists-dialog choice, or while a paste notification
								// exists, the flag is cleared, the notification is removed and the
								// dialog is shown through showDialog.
								showNewProgressDialog = false;
								hideNotificationPaste();
								showDialog(id);
							}
						}
						break;
					case DIALOG_FILE_DIR_EXISTS:
						// In the background a conflict posts the warning notification once; in the
						// foreground the exists dialog is shown unless it is already showing.
						if (inBackground && notificationWarning == null) {
							showNotificationWarning(fileMetaName);
						} else if (!inBackground && fileExistsDialog == null) {
							hideNotificationWarning();
							showDialog(id);
						} else if (!inBackground && !fileExistsDialog.isShowing()) {
							hideNotificationWarning();
							showDialog(id);
						}
						break;
				}

			}
		});
	}

	/**
	 * Plain dialogs are dismissed and then removed, so the next show builds them again. The paste
	 * dialogs in background mode only drop their notification and leave background mode.
	 */
	public void onDismissDialog(final int id) {
		runOnUiThread(new Runnable() {

			public void run() {
				try{
				switch (id) {
					case DIALOG_CONNECT_AUTH:
					case DIALOG_DIR_DELETE:
					case DIALOG_DIR_RENAME:
					case DIALOG_FILE_DELETE:
					case DIALOG_FILE_RENAME:
					case DIALOG_MAKE_DIR:
					case DIALOG_ORDER:
					case DIALOG_SELECTED_DELETE:
						dismissDialog(id);
						removeDialog(id);
						break;

					case DIALOG_FILE_DIR_EXISTS:
						if (inBackground) {
							hideNotificationWarning();
							inBackground = false;
						} else if (!inBackground && fileExistsDialog != null) {
							// dismissDialog throws IllegalArgumentException for an id never shown
							// through showDialog; the catch below then refreshes and resets the
							// counters instead.
							dismissDialog(id);
						}
						break;
					case DIALOG_FILE_PROGRESS:
						if (inBackground) {
							hideNotificationPaste();
							inBackground = false;
						} else if (!inBackground && progressDialog != null) {
							// Dismissed directly, because it may have been shown with show()
							// rather than through showDialog.
							progressDialog.dismiss();
							refresh(currentPath);
							resetProgressDialog();
						}
						break;

				}
				} catch(IllegalArgumentException e){
					refresh(currentPath);
					resetProgressDialog();
				}
			}
		});
	}



	/**
	 * Restores the start values, then onTransferred(0) pushes them into the dismissed dialog's
	 * views, so its next show starts from 0 %. With the total back at 1, the whole-paste level is
	 * not computed and stays 0.
	 */
	private void resetProgressDialog() {
		commonFilesLength = 1;
		transferedFilesLength = 0;
		progressBarMax = 1;
		progressBarState = 0;
		numberOfFiles = 1;
		fileNumber = 1;
		commonClipLevel = 0;
		fileName =null;
		onTransferred(0);
	}

	@Override
	public void onBackPressed() {
		// dirUp returns true only at the root, where the back key is handed to the hosting parent
		// activity.
		if (dirUp()) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			getParent().onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	}

	/**
	 * Without a config the screen closes itself through the normal back-key path. Inside a folder,
	 * back is posted, so that the BrowseTask calling this from its onPostExecute has ended and the
	 * listing of the folder above is not dropped; at the root the screen leaves at once.
	 */
	private void generateBackPressed() {
		if (parentPaths.isEmpty()) {
			onBackPressed();
		} else {
			// The Handler is created on the UI thread, so the post runs there after the current
			// callback returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Holds one TransportNode per row; each node binds itself into a reused row view.
	 */
	private static class FileAdapter extends ArrayAdapter<TransportNode> {

		/**
		 * Resource ID for the layout of a single browse item.
		 */
		private int resourceId = 0;

		/**
		 * Typical inflater associated with this context.
		 */
		private final LayoutInflater inflater;

		FileAdapter(Context context, int res) {
			super(context, res);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resourceId = res;
		}

		FileAdapter(Context context) {
			this(context, R.layout.list_item_file);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			BucketHandler bucketHandler;
			// A row is inflated once and its child views are looked up once into a BucketHandler
			// kept as the tag; recycled rows reuse it.
			if (convertView == null) {
				view = inflater.inflate(resourceId, null);
				view.setTag(new BucketHandler(view));
			} else {
				view = convertView;
			}
			bucketHandler = (BucketHandler) view.getTag();
			getItem(position).bind(bucketHandler);
			// The check icon follows the TFile's own mark, so redrawing after setSelected is
			// enough to show a change.
			if (getItem(position).isSelected()) {
				view.findViewById(R.id.meta_checked).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.meta_checked).setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Bind view handles for views that are re-used.
		 */
		private static class BucketHandler {
			final ImageView iconView;
			final TextView titleView;
			final TextView descriptionView;
			final View moreView;
			final ImageView quickactionView;
			final ImageView separatorView;

			private BucketHandler(View view) {
				this.iconView = (ImageView) view.findViewById(R.id.icon);
				this.titleView = (TextView) view.findViewById(android.R.id.text1);
				this.descriptionView = (TextView) view.findViewById(android.R.id.text2);
				this.moreView = view.findViewById(R.id.quickaction_more);
				this.quickactionView = (ImageView) view.findViewById(R.id.bucket_meta_more);
				this.separatorView = (ImageView) view.findViewById(R.id.expand_separator);
			}
		}

		/**
		 * Returned in adapter order, which is the order in which DeleteTask and CutCopyFileTask
		 * process the items.
		 */
		public List<TransportNode> getSelectedItems() {
			List<TransportNode> selectedItems = new ArrayList<TransportNode>();
			int count = getCount();
			for (int i = 0; i < count; i++) {
				if (getItem(i).isSelected()) {
					selectedItems.add(getItem(i));
				}
			}

			return selectedItems;
		}

		public int getCountSelected() {
			int countSelected = 0;
			int count = getCount();
			for (int i = 0; i < count; i++) {
				if (getItem(i).isSelected()) {
					countSelected++;
				}
			}

			return countSelected;
		}

		public void sort(final Comparator<? super TransportNode> comparator) {
			super.sort(comparator);
		}
	}

	/**
	 * Contract for a row: draw itself, react to a tap, compare with a row of the same kind, report
	 * its mark, and expose its TFile.
	 */
	private interface TransportNode {
		public void bind(FileAdapter.BucketHandler bucketHandler);

		public void onClick();

		public int compare(TransportNode node);

		public boolean isSelected();

		public TFile getNode();
	}

	private class TransportFolder implements TransportNode {

		private final TFile file;

		TransportFolder(TFile file) {
			this.file = file;
		}

		@Override
		public void bind(final FileAdapter.BucketHandler bucketHandler) {
			bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_files);
			if (file != null) {
				bucketHandler.titleView.setText(file.getName());
			}
			bucketHandler.descriptionView.setVisibility(View.GONE);
			bucketHandler.separatorView.setVisibility(View.VISIBLE);
			bucketHandler.quickactionView.setVisibility(View.VISIBLE);
			View.OnClickListener listenerQuickAction = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCreateQuickAction(bucketHandler.quickactionView, file);
				}
			};
			bucketHandler.moreView.setOnClickListener(listenerQuickAction);
			bucketHandler.quickactionView.setOnClickListener(listenerQuickAction);
		}

		@Override
		public void onClick() {
			// Pushed before listing, because BrowseTask reads the top of the stack to build the
			// ".." row.
			parentPaths.add(file);
			refresh(file);
		}

		@Override
		public int compare(TransportNode node) {
			if (node instanceof TransportFolder) {
				TFile fileItem = ((TransportFolder) node).getNode();
				switch (currentOrder) {
					case CONTEXT_MENU_ITEM_NAME:
						return file.getName().compareToIgnoreCase(fileItem.getName());
					case CONTEXT_MENU_ITEM_SIZE:
						return Long.compare(fileItem.length(), file.length());
					case CONTEXT_MENU_ITEM_DATE:
						return Long.compare(fileItem.getLastModified(), file.getLastModified());
					default:
						return 0;
				}
			}
			return 0;
		}

		@Override
		public boolean isSelected() {
			// Guarded because the ".." row can wrap a null TFile at the first level.
			return (file == null) ? false : file.isSelected();
		}

		@Override
		public TFile getNode() {
			return file;
		}
	}

	/**
	 * The ".." row: it wraps the last entry of parentPaths at listing time, shows ".." and hides
	 * the quick-action icon.
	 */
	private class TransportParent extends TransportFolder {

		TransportParent(TFile file) {
			super(file);
		}

		@Override
		public void bind(final FileAdapter.BucketHandler bucketHandler) {
			super.bind(bucketHandler);
			bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_action_dir_up);
			bucketHandler.titleView.setText("..");
			bucketHandler.separatorView.setVisibility(View.GONE);
			bucketHandler.quickactionView.setVisibility(View.GONE);
			bucketHandler.quickactionView.setOnClickListener(null);
		}

		@Override
		public void onClick() {
			// Going up uses the same stack pop as the back key.
			dirUp();
		}
	}

	private class TransportFile implements TransportNode {

		private final TFile file;

		TransportFile(TFile file) {
			this.file = file;
		}

		@Override
		public void bind(final FileAdapter.BucketHandler bucketHandler) {
			// The icon follows the MIME group of the path; unknown groups get the document icon.
			switch (fileMimeType.getFileGroup(file.getPath())) {
				case FileMimeTypeUtil.File.GroupId.AUDIO:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_audio);
					break;
				case FileMimeTypeUtil.File.GroupId.DOCUMENT:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_documents);
					break;
				case FileMimeTypeUtil.File.GroupId.IMAGE:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_images);
					break;
				case FileMimeTypeUtil.File.GroupId.VIDEO:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_video);
					break;
				case FileMimeTypeUtil.File.GroupId.ANDROID:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_android);
					break;
				case FileMimeTypeUtil.File.GroupId.ARCHIVE:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_archeve);
					break;
				default:
					bucketHandler.iconView.setImageResource(R.drawable.ic_list_item_documents);
					break;

			}
			if (file != null) {
				bucketHandler.titleView.setText(file.getName());
			}
			bucketHandler.descriptionView.setVisibility(View.VISIBLE);
			// Files show their size in SI units, such as "1.5 kB".
			bucketHandler.descriptionView.setText(humanReadableByteCount(file.length(), true));
			bucketHandler.separatorView.setVisibility(View.VISIBLE);
			bucketHandler.quickactionView.setVisibility(View.VISIBLE);

			View.OnClickListener listenerQuickAction = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCreateQuickAction(bucketHandler.quickactionView, file);
				}
			};
			bucketHandler.moreView.setOnClickListener(listenerQuickAction);
			bucketHandler.quickactionView.setOnClickListener(listenerQuickAction);
		}

		@Override
		public void onClick() {
			// fileMeta is set first, because onFileClick and viewFile act on it.
			fileMeta = file;
			onFileClick();
		}

		@Override
		public int compare(TransportNode node) {
			if (node instanceof TransportFile) {
				TFile fileItem = ((TransportFile) node).getNode();
				switch (currentOrder) {
					case CONTEXT_MENU_ITEM_NAME:
						return file.getName().compareToIgnoreCase(fileItem.getName());
					case CONTEXT_MENU_ITEM_TYPE:
						String[] nameTypeFile = file.getName().split("\\.", -1);
						String[] nameTypeFileItem = fileItem.getName().split("\\.", -1);
						return nameTypeFile[nameTypeFile.length - 1]
								.compareToIgnoreCase(nameTypeFileItem[nameTypeFileItem.length - 1]);
					case CONTEXT_MENU_ITEM_SIZE:
						return Long.compare(fileItem.length(), file.length());
					case CONTEXT_MENU_ITEM_DATE:
						return Long.compare(fileItem.getLastModified(), file.getLastModified());
					default:
						return 0;
				}
			}
			return 0;
		}

		@Override
		public boolean isSelected() {
			return file.isSelected();
		}

		@Override
		public TFile getNode() {
			return file;
		}
	}

	/**
	 * Lists a folder on a worker thread, then rebuilds the adapter on the UI thread. A new
	 * instance is needed for every run.
	 */
	private class BrowseTask extends AsyncTask<TFile, TransportNode, BrowseTask.ResultInfo> {
		/**
		 * Snapshot of the rows shown before the listing, put back when the new folder cannot be
		 * read.
		 */
		private final ArrayList<TransportNode> previousFiles;

		private final AbstractConfig config;

		public BrowseTask(AbstractConfig config) {
			this.config = config;
			this.previousFiles = new ArrayList<TransportNode>();
		}

		/**
		 * Success carries the rows; every other status carries no list.
		 */
		class ResultInfo {
			public static final int STATUS_SUCCESS = 0;
			public static final int STATUS_FAILURE = 512;
			public static final int STATUS_UNKNOWN_HOST = 513;
			public static final int STATUS_AUTH = 514;
			public static final int STATUS_ACCESS_DENIED = 515;

			final int status;
			final ArrayList<TransportNode> files;

			public ResultInfo(ArrayList<TransportNode> files) {
				this.status = STATUS_SUCCESS;
				this.files = files;
			}

			public ResultInfo(int status) {
				this.status = status;
				this.files = null;
			}
		}

		@Override
		protected ResultInfo doInBackground(TFile... params) {
			// Each listing opens its own transport, resets to the root and changes into parent, so
			// no directory state carries over between runs.
			TFile parent = params[0];
			Transport transport = null;
			ArrayList<TFile> list;
			try {
				transport = TransportCreator.create(config);
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();
				transport.resetDir();
				if (parent != null) {
					transport.changeDir(parent);
				}
				if (parent != null) {
					Log.e("targetPath", parent.getPath());
				}
				Log.d(Constants.LOG_TAG, "currentPath: " + currentPath);
				list = transport.listFiles();
				if (list == null) {
					throw new IOException();
				}
				// Changed only on success, so a failed listing leaves the previous folder as the
				// current one.
				currentPath = parent;

			} catch (IOException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				// Errors are told apart by comparing the exception message with localized strings;
				// a message equal to the access text becomes STATUS_AUTH.
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(
								getString(R.string.browseactivity_error_access_denied))) {
					result = new ResultInfo(ResultInfo.STATUS_ACCESS_DENIED);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE);
				}
				return result;
			}

			ArrayList<TransportNode> transportNodes = new ArrayList<TransportNode>();
			// The ".." row exists only inside a folder, never at the root.
			if (parent != null) {

				TFile parentFileMeta = (parentPaths.isEmpty()) ? null : parentPaths.get(parentPaths
						.size() - 1);
				transportNodes.add(new TransportParent(parentFileMeta));
			}

			// For every entry except the parent marker, the transport changes back into parent,
			// and for a directory into that directory. Any failure there ends the whole listing
			// with AUTH or FAILURE, even for a single folder that cannot be entered.
			for (TFile file : list) {
				if (!file.isParent()) {
					try {
						transport.resetDir();
						if (parent != null) {
							transport.changeDir(parent);
						}
						if (file.isDirectory()) {
							transport.changeDir(file.getName());
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, e.getMessage(), e);
						try {
							transport.disconnect();
						} catch (IOException e1) {
						}
						ResultInfo result = null;
						if (e.getMessage() != null
								&& e.getMessage().equalsIgnoreCase(
										getString(R.string.smbtransport_access))) {
							result = new ResultInfo(ResultInfo.STATUS_AUTH);
						} else {
							result = new ResultInfo(ResultInfo.STATUS_FAILURE);
						}
						return result;
					}
					if (file.isDirectory()) {
						transportNodes.add(new TransportFolder(file));
					} else {
						transportNodes.add(new TransportFile(file));
					}
				}
			}
			// The listing is done, so its connection is closed as on an error.
			try {
				transport.disconnect();
			} catch (IOException e) {
			}

			return new ResultInfo(transportNodes);
		}

		@Override
		protected void onPreExecute() {
			updateRefreshStatus(true);
			((TextView) getListView().getEmptyView()).setText(R.string.txt_wait);
			savePreviousState();
			fileAdapter.clear();
		}

		private void savePreviousState() {
			previousFiles.clear();
			int count = fileAdapter.getCount();
			for (int i = 0; i < count; i++) {
				previousFiles.add(fileAdapter.getItem(i));
			}
		}

		@Override
		protected void onCancelled() {
			updateRefreshStatus(false);
			savePreviousState();
			fileAdapter.clear();
		}

		@Override
		protected void onPostExecute(ResultInfo result) {

			((TextView) getListView().getEmptyView()).setText(R.string.file_list_empty);

			updateRefreshStatus(false);

			if (result == null) {
				Toast.makeText(getApplicationContext(), R.string.connect_failed, Toast.LENGTH_LONG)
						.show();
				generateBackPressed();
			} else if (result.status == ResultInfo.STATUS_AUTH) {
				Toast.makeText(getApplicationContext(), R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else {
				if (result.status != ResultInfo.STATUS_SUCCESS) {
					// The message defaults to a connection failure, or to the storage-missing text
					// when no SD card is present; the cases below can replace it.
					int errWarning = R.string.connect_failed;
					if (!IOUtil.checkSdPresent()) {
						errWarning = R.string.connect_sd_failed;
					}

					switch (result.status) {
						case ResultInfo.STATUS_UNKNOWN_HOST:
							errWarning = R.string.browseactivity_error_unknown_host;
							Toast.makeText(getApplicationContext(), errWarning, Toast.LENGTH_LONG)
									.show();
							generateBackPressed();
							return;
						case ResultInfo.STATUS_ACCESS_DENIED:
							errWarning = R.string.browseactivity_error_access_denied;
							// Drops the folder that TransportFolder.onClick pushed, so the stack
							// again matches the rows shown; currentPath was not changed, since it
							// is set only on success.
							if (parentPaths.size() > 0) {
								parentPaths.remove(parentPaths.size() - 1);
							}
							result = new ResultInfo(previousFiles);
							Toast.makeText(getApplicationContext(), errWarning, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(getApplicationContext(), errWarning, Toast.LENGTH_LONG)
									.show();
							generateBackPressed();
							return;
					}
				}
				if (result.files != null) {
					for (TransportNode file : result.files) {
						fileAdapter.add(file);
					}
					// Sorts once after all rows are added, using the order chosen in currentOrder.
					fileAdapter.sort(new FileListComparator());
					return;
				}
			}
		}

	}

	/**
	 * Static, so it holds no hidden activity reference; ProgressAsyncTask hands the activity in as
	 * target, and the dialog uses the parent's context.
	 */
	static class DeleteTask extends
			ProgressAsyncTask<TFile, Void, DeleteTask.ResultInfo, FileListActivity> {
		final AbstractConfig config;
		final TFile currentPath;

		static ProgressDialog progressDialog;

		@Override
		protected void onPreExecute(FileListActivity target) {

			super.onPreExecute(target);
		}

		public DeleteTask(FileListActivity target, ProgressDialogInfo dialogInfo, AbstractConfig config,
				TFile currentPath) {
			super(target, target.getParent(), dialogInfo);
			this.config = config;
			this.currentPath = currentPath;
		}

		@Override
		protected ResultInfo doInBackground(FileListActivity target, TFile... params) {
			// A null file means delete every marked row of the adapter.
			TFile file = params[0];

			Transport transport = null;
			try {
				transport = TransportCreator.create(config);
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();

				if (file == null) {
					FileAdapter fileAdapter = (FileAdapter) target.getListView().getAdapter();
					List<TransportNode> items = fileAdapter.getSelectedItems();
					// Each item is deleted by name inside currentPath after a fresh reset. The
					// first failure throws and stops the loop, and items deleted before it stay
					// deleted.
					for (TransportNode transportNode : items) {
						file = transportNode.getNode();

						transport.resetDir();
						if (currentPath != null) {
							transport.changeDir(currentPath.getPath());
						}
						if (file.isDirectory()) {
							if (!transport.deleteDir(file.getName())) {
								throw new IOException();
							}
						} else {
							if (!transport.deleteFile(file.getName())) {
								throw new IOException();
							}
						}
					}
				} else {
					transport.resetDir();
					if (currentPath != null) {
						transport.changeDir(currentPath.getPath());
					}
					if (file.isDirectory()) {
						if (!transport.deleteDir(file.getName())) {
							throw new IOException();
						}
					} else {
						String name = file.getName();
						if (!transport.deleteFile(name)) {
							throw new IOException();
						}
					}
				}
				transport.disconnect();
			} catch (IOException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(target.getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
				}
				return result;
			}

			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}

		@Override
		protected void onPostExecute(FileListActivity target, ResultInfo result) {
			super.onPostExecute(target, result);

			if (result == null) {
				Toast.makeText(target, R.string.connect_failed, Toast.LENGTH_LONG).show();
			} else if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
				Toast.makeText(target, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
						.show();
			} else if (result.code == ResultInfo.STATUS_AUTH) {
				Toast.makeText(target, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else if (result.code != ResultInfo.STATUS_SUCCESS) {
				Toast.makeText(target, result.message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(target, target.getString(R.string.success_messages_delete_item),
						Toast.LENGTH_LONG).show();
			}
			target.refresh(currentPath);

		}

		/**
		 * The exception constructor takes the exception's message, which can be null; the
		 * code-only constructor uses an empty message.
		 */
		private static class ResultInfo {
			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;

			final int code;
			final String message;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}
		}
	}

	/**
	 * Walks the chosen items, records every file and folder into config.getCopySrc with a path
	 * relative to the current folder, and counts files and bytes. It then replaces the provider's
	 * copy records with one CopyConfig for paste to read.
	 */
	static class CutCopyFileTask extends
			ProgressAsyncTask<TFile, Void, CutCopyFileTask.ResultInfo, FileListActivity> {
		final AbstractConfig config;
		final TFile currentPath;
		final int cutCopy;
		int numberOfFiles;
		int numberOfFolders;
		long numberOfFilesLength;

		public CutCopyFileTask(FileListActivity target, ProgressDialogInfo dialogInfo, AbstractConfig config,
				TFile currentPath, int cutCopy) {
			super(target, target.getParent(), dialogInfo);
			this.config = config;
			this.currentPath = currentPath;
			this.cutCopy = cutCopy;
		}

		@Override
		protected ResultInfo doInBackground(FileListActivity target, TFile... params) {
			TFile file = params[0];

			Transport transport = null;
			try {
				transport = TransportCreator.create(config);

				// The source list is created on first use and emptied on every later run, so it
				// holds only this run's items.
				if (config.getCopySrc() == null) {
					config.setCopySrc(new ArrayList<>());
				} else {
					config.getCopySrc().clear();
				}
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();
				// Old copy records are deleted before the new one is written, so if the insert
				// fails no copy record is left.
				clearCutCopyItems(target);
				numberOfFiles = 0;
				numberOfFilesLength = 0;
				if (file == null) {
					FileAdapter fileAdapter = (FileAdapter) target.getListView().getAdapter();
					List<TransportNode> items = fileAdapter.getSelectedItems();
					for (TransportNode transportNode : items) {
						file = transportNode.getNode();
						transport.resetDir();
						if (currentPath != null) {
							transport.changeDir(currentPath.getPath());
						}
						// The item's own mark is passed down, so every recorded descendant carries
						// the same mark.
						copy(target, transport, file, file.isSelected());
					}
					// file is still null when no row was marked; then no record is written.
					if (file != null) {
						saveCopyInfo(target, 0);
					}
				} else {
					transport.resetDir();
					if (currentPath != null) {
						transport.changeDir(currentPath.getPath());
					}
					copy(target, transport, file, file.isSelected());
					saveCopyInfo(target, 0);

				}
				transport.disconnect();
			} catch (IOException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(target.getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
				}
				return result;
			}

			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}

		/**
		 * Records a folder and then walks its children depth first, or records a single file. Only
		 * files count: a folder "docs" holding a.txt (100) and b.txt (200) adds docs, a.txt and
		 * b.txt to the sources, with numberOfFiles 2 and numberOfFilesLength 300.
		 */
		private boolean copy(FileListActivity target, Transport transport, TFile source, boolean isSelected)
				throws IOException {
			// With no current folder the transport's root is the base that all relative paths are
			// cut from.
			String basePath = (currentPath == null) ? transport.getRoot() : currentPath.getPath();

			if (source.isDirectory()) {
				// The folder is recorded relative to basePath before the transport changes into
				// the directory.
				source.setDir(buildDir(transport.getCurrentDir(), basePath));
				transport.resetDir();
				transport.changeDir(source);
				source.setSelected(isSelected);
				config.getCopySrc().add(source);

				List<TFile> item = transport.listFiles();
				if (item == null) {
					// A folder whose listing is null is kept without children.
					return true;
				}
				int size = item.size();
				// index 0 is skipped
				for (int i = 1; i < size; i++) {
					if (item.get(i).isDirectory()) {
						if (item.get(i).getName().length() > 0) {
							// Children with an empty name are not walked.
							copy(target, transport, item.get(i), isSelected);
						}
					} else {
						item.get(i).setSelected(isSelected);
						item.get(i).setDir(buildDir(transport.getCurrentDir(), basePath));
						config.getCopySrc().add(item.get(i));
						numberOfFiles++;
						numberOfFilesLength += item.get(i).length();
					}
				}
			} else {
				source.setSelected(isSelected);
				source.setDir(buildDir(transport.getCurrentDir(), basePath));
				this.config.getCopySrc().add(source);
				numberOfFiles++;
				numberOfFilesLength += source.length();
			}
			// Steps back up, so the caller's loop goes on in the folder that holds this one.
			transport.changeDir("..");

			return true;
		}

		/**
		 * Cuts the base prefix and one leading slash: "/sd/music/rock" with base "/sd" gives
		 * "music/rock", and a path equal to the base gives "". first must start with second and be
		 * at least as long, or substring throws.
		 */
		private String buildDir(String first, String second) {
			String relativeDir = first.substring(second.length());
			if (relativeDir.startsWith("/")) {
				relativeDir = relativeDir.substring(1);
				return relativeDir;
			}
			return relativeDir;
		}

		/**
		 * Writes one record with id 0 that holds the config and its sources, cut or copy, and the
		 * counts; an IOException from toContentValues is printed and returns false.
		 */
		private boolean saveCopyInfo(FileListActivity target, long id) {
			boolean flag = false;
			try {
				CopyConfig copyConfig = new CopyConfig(id);
				copyConfig.setConfig(config);
				copyConfig.displayName = "copy";
				copyConfig.setCutCopy(cutCopy);
				copyConfig.setNumberOfFiles(numberOfFiles);
				copyConfig.setNumberOfFilesLength(numberOfFilesLength);

				target.getContentResolver().insert(CopyConfigContract.buildTransportUriWithId(id),
						copyConfig.toContentValues());
				flag = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return flag;
		}

		/**
		 * Deletes every stored copy record one id at a time; with a null or empty cursor nothing
		 * happens.
		 */
		private void clearCutCopyItems(FileListActivity target) {
			Cursor cursor = target.managedQuery(CopyConfigContract.CONTENT_URI, CopyConfigContract.PROJECTION, null,
					null, null);
			if (cursor == null || cursor.getCount() == 0)
				return;

			cursor.moveToFirst();
			do {
				final CopyConfig config = new CopyConfig(cursor);
				target.getContentResolver().delete(CopyConfigContract.buildTransportUriWithId(config.id), null,
						null);
			} while (cursor.moveToNext());

		}

		@Override
		protected void onPostExecute(FileListActivity target, ResultInfo result) {
			super.onPostExecute(target, result);

			if (result == null) {
				Toast.makeText(target, R.string.connect_failed, Toast.LENGTH_LONG).show();
			} else if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
				Toast.makeText(target, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
						.show();
			} else if (result.code == ResultInfo.STATUS_AUTH) {
				Toast.makeText(target, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else if (result.code != ResultInfo.STATUS_SUCCESS) {
				Toast.makeText(target, result.message, Toast.LENGTH_LONG).show();
			} else {
				String plural = StringUtils.getQuantity(target, numberOfFiles, R.array.plural_file);
				String message = target.getResources().getQuantityString(R.plurals.success_messages_copy_file,
						numberOfFiles, numberOfFiles, plural);
				if (numberOfFiles == 0) {
					message = target.getString(R.string.success_messages_copy_folder);
				}
				Toast.makeText(target, message, Toast.LENGTH_LONG).show();
			}

		}

		private static class ResultInfo {
			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;
			final int code;
			final String message;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}
		}
	}

	/**
	 * Renames fileMeta inside currentPath to the name stored on it by renameFile.
	 */
	static class RenameTask extends ProgressAsyncTask<TFile, Void, RenameTask.ResultInfo, FileListActivity> {
		final AbstractConfig config;
		final TFile currentPath;
		boolean isDirectory = false;

		public RenameTask(FileListActivity target, ProgressDialogInfo dialogInfo, AbstractConfig config,
				TFile currentPath) {
			super(target, target.getParent(), dialogInfo);
			this.config = config;
			this.currentPath = currentPath;
		}

		@Override
		protected ResultInfo doInBackground(FileListActivity target, TFile... params) {
			TFile file = params[0];
			Transport transport = null;
			try {
				transport = TransportCreator.create(config);
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();
				transport.resetDir();
				if (currentPath != null) {
					transport.changeDir(currentPath.getPath());
				}

				// isDirectory is kept for onPostExecute, which picks the folder or file success
				// text from it.
				if (file.isDirectory()) {
					isDirectory = true;
					// A new name that already exists is refused unless it is the item's own name.
					// Files are checked with dirIsExist as well.
					if (transport.dirIsExist(file.getNewName())
							&& !file.getName().equals(file.getNewName())) {
						// A plain Exception is caught below like an IOException, so its localized
						// text becomes the failure toast.
						throw new Exception(target.getString(R.string.message_dir_exist));
					}
					if (!transport.renameDir(file.getName(), file.getNewName())) {
						throw new IOException();
					}
				} else {
					if (transport.dirIsExist(file.getNewName())
							&& !file.getName().equals(file.getNewName())) {
						throw new Exception(target.getString(R.string.message_file_exist));
					}
					if (!transport.renameFile(file.getName(), file.getNewName())) {
						throw new IOException();
					}
				}
				transport.disconnect();
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(target.getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
				}
				return result;
			}

			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}

		@Override
		protected void onPostExecute(FileListActivity target, RenameTask.ResultInfo result) {
			super.onPostExecute(target, result);

			if (result == null) {
				Toast.makeText(target, R.string.connect_failed, Toast.LENGTH_LONG).show();
			} else if (result.code == RenameTask.ResultInfo.STATUS_UNKNOWN_HOST) {
				Toast.makeText(target, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
						.show();
			} else if (result.code == RenameTask.ResultInfo.STATUS_AUTH) {
				Toast.makeText(target, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else if (result.code != RenameTask.ResultInfo.STATUS_SUCCESS) {
				Toast.makeText(target, result.message, Toast.LENGTH_LONG).show();
			} else {
				if (isDirectory) {
					Toast.makeText(target, target.getString(R.string.success_messages_rename_directory),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(target, target.getString(R.string.success_messages_rename_file),
							Toast.LENGTH_LONG).show();
				}
				// The list is refreshed only after a successful rename; failures only show a
				// toast.
				target.refresh(currentPath);
			}

		}

		private static class ResultInfo {
			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;
			final int code;
			final String message;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}
		}
	}

	/**
	 * Creates a folder named after the TFile's name inside currentPath, refusing a name that
	 * already exists.
	 */
	static class MakeDirTask extends
			ProgressAsyncTask<TFile, Void, MakeDirTask.ResultInfo, FileListActivity> {
		final AbstractConfig config;
		final TFile currentPath;

		public MakeDirTask(FileListActivity target, ProgressDialogInfo dialogInfo, AbstractConfig config,
				TFile currentPath) {
			super(target, target.getParent(), dialogInfo);
			this.config = config;
			this.currentPath = currentPath;
		}

		@Override
		protected MakeDirTask.ResultInfo doInBackground(FileListActivity target, TFile... params) {
			TFile file = params[0];
			Transport transport = null;
			try {
				transport = TransportCreator.create(config);
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();
				transport.resetDir();
				if (currentPath != null) {
					transport.changeDir(currentPath.getPath());
				}
				if (transport.dirIsExist(file.getName())) {
					// Both refusals throw a plain Exception whose text becomes the failure toast.
					throw new Exception(target.getString(R.string.message_dir_exist));
				} else {
					if (!transport.makeDir(file.getName())) {
						String name = target.getString(R.string.internal_storage_unable_to_create_directory);
						throw new Exception(name);
					}
				}
				transport.disconnect();
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(target.getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
				}
				return result;
			}

			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}

		@Override
		protected void onPostExecute(FileListActivity target, MakeDirTask.ResultInfo result) {
			super.onPostExecute(target, result);

			if (result == null) {
				Toast.makeText(target, R.string.connect_failed, Toast.LENGTH_LONG).show();
			} else if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
				Toast.makeText(target, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
						.show();
			} else if (result.code == ResultInfo.STATUS_AUTH) {
				Toast.makeText(target, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else if (result.code != ResultInfo.STATUS_SUCCESS) {
				Toast.makeText(target, result.message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(target, target.getString(R.string.success_messages_create_directory),
						Toast.LENGTH_LONG).show();
				target.refresh(currentPath);
			}

		}

		private static class ResultInfo {
			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;
			final int code;
			final String message;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}
		}
	}

	/**
	 * Not static, because it uses the activity's fileMimeType, currentState and application
	 * context directly.
	 */
	public class ViewFileTask extends ProgressAsyncTask<TFile, Void, ViewFileTask.ResultInfo, FileListActivity> {

		/**
		 * A field, so onStateCancel can reach the transport from another thread while a download
		 * runs.
		 */
		Transport transport = null;
		final AbstractConfig config;
		final TFile currentPath;
		/** Set for a share: the copy is sent instead of opened. */
		boolean share;

		public ViewFileTask(FileListActivity target, ProgressDialogInfo dialogInfo, AbstractConfig config,
				TFile currentPath) {
			super(target, target.getParent(), dialogInfo);
			this.config = config;
			this.currentPath = currentPath;
		}

		/**
		 * Tells the transport to stop through the cancel state; before the transport exists it
		 * does nothing.
		 */
		public void onStateCancel() {
			if (transport != null) {
				transport.setState(PasteService.PASTE_STATE_CANCEL);
			}
		}

		@Override
		protected ResultInfo doInBackground(final FileListActivity target, TFile... params) {
			TFile file = params[0];

			try {
				transport = TransportCreator.create(config);
				if (transport == null) {
					throw new IOException();
				}
				transport.connect();
				transport.resetDir();
				if (currentPath != null) {
					transport.changeDir(currentPath.getPath());
				}
				String type = fileMimeType.getMimeType(file.getPath());
				try {
					File cacheFile = transport.viewFile(file.getName(), file.length());

					// Marks the screen so that the next onResume deletes the cache copy.
					currentState = CURRENT_STATE_VIEWFILE;
					if (cacheFile != null && share) {
						Intent send = new Intent(Intent.ACTION_SEND);
						send.setType((type == null) ? "*/*" : type);
						send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cacheFile));
						// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK,
						// because it is not an activity.
						getApplicationContext().startActivity(Intent.createChooser(send, "Select an action for sharing")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else if (cacheFile != null) {

						switch (fileMimeType.getFileGroup(file.getPath())) {
							case FileMimeTypeUtil.File.GroupId.ARCHIVE:
								Intent archiveIntent = new Intent();
								archiveIntent.setAction(Intent.ACTION_VIEW);
								archiveIntent.setDataAndType(Uri.fromFile(cacheFile), "application/*");
								archiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getApplicationContext().startActivity(archiveIntent);
								break;
							default:
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(cacheFile), type);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getApplicationContext().startActivity(intent);
								break;
						}
					}
				} catch (Exception e) {
					// Any failure while opening, including no activity to handle the intent, shows
					// the no-application toast; the task still disconnects and returns success.
					e.printStackTrace();
					target.runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(target, R.string.file_list_activity_no_application_to_open_file,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				transport.disconnect();
			} catch (IOException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);

				if (transport != null) {
					try {
						transport.disconnect();
					} catch (IOException e1) {
					}
				}
				ResultInfo result = null;
				if (e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase(target.getString(R.string.smbtransport_access))) {
					result = new ResultInfo(ResultInfo.STATUS_AUTH);
				} else {
					result = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
				}
				return result;
			}

			return new ResultInfo(ResultInfo.STATUS_SUCCESS);
		}

		@Override
		protected void onPostExecute(FileListActivity target, ResultInfo result) {
			super.onPostExecute(target, result);

			if (result == null) {
				Toast.makeText(target, R.string.connect_failed, Toast.LENGTH_LONG).show();
			} else if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
				Toast.makeText(target, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
						.show();
			} else if (result.code == ResultInfo.STATUS_AUTH) {
				Toast.makeText(target, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
			} else if (result.code != ResultInfo.STATUS_SUCCESS) {
				Toast.makeText(target, result.message, Toast.LENGTH_LONG).show();
			}

		}

		private class ResultInfo {
			private static final int STATUS_SUCCESS = 1;
			private static final int STATUS_FAILURE = 2;
			public static final int STATUS_AUTH = 3;
			public static final int STATUS_UNKNOWN_HOST = 4;
			final int code;
			final String message;

			public ResultInfo(int code, Exception e) {
				this.code = code;
				this.message = e.getMessage();
			}

			public ResultInfo(int code) {
				this.code = code;
				this.message = "";
			}
		}
	}

	/**
	 * Puts ".." first and folders before files, then lets rows of the same kind compare themselves
	 * by currentOrder. TransportParent is tested first, because it is also a TransportFolder.
	 */
	private static class FileListComparator implements Comparator<TransportNode> {

		@Override
		public int compare(TransportNode s1, TransportNode s2) {
			if (s1 instanceof TransportParent) {
				return -1;
			} else if (s2 instanceof TransportParent) {
				return 1;
			} else if (s1 instanceof TransportFolder && s2 instanceof TransportFile) {
				return -1;
			} else if (s1 instanceof TransportFile && s2 instanceof TransportFolder) {
				return 1;
			} else {
				return s1.compare(s2);
			}
		}
	}

	/**
	 * Each connection carries the target folder, the paste state and forAll, and hands them to the
	 * service once bound.
	 */
	private class PasteServiceConnection implements ServiceConnection {
		int pasteState = PasteService.PASTE_STATE_NORMAL;
		boolean forAll = false;
		TFile path;

		public PasteServiceConnection(TFile path, int pasteState, boolean forAll) {
			this.pasteState = pasteState;
			this.forAll = forAll;
			this.path = path;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The listener, state and path are set on the binder before any paste starts, so the
			// first callbacks reach this screen.
			pasteService = ((PasteService.LocalBinder) service).getService();
			((PasteService.LocalBinder) service).setProgressListener(context);
			((PasteService.LocalBinder) service).changePasteState(pasteState, forAll);
			((PasteService.LocalBinder) service).setCurrentPastePath(path);
			// 500 only cancels the running paste
			if (pasteState != PasteService.PASTE_STATE_CANCEL) {
				// executePaste receives this screen's config together with path.
				pasteOperationCurrentPath = path;
				((PasteService.LocalBinder) service).executePaste(context, pasteState, config, forAll, path);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pasteService = null;
		}
	}
}
