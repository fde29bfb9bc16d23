/*
 * Lists the document entries of one type, named by the launching intent, for a parent activity
 * that receives its key events. A background FileSearcher fills files with Meta items sorted by
 * currentOrder, which is kept in saved state and in preferences. Selection flags live on those
 * Meta items. Before each operation the chosen entries become TFile objects in fileMeta, the
 * shared working list read by the copy, cut, delete, rename and info paths. Copy and cut only
 * record a paste job through the content resolver, while delete and rename act through a Transport
 * built from the SD card config and then patch the list.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.entity.Meta;
import com.belsanor.filemanager.meta.VideoMeta;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.service.PasteService;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.transport.TransportCreator;
import com.belsanor.filemanager.transport.TransportFile;
import com.belsanor.filemanager.util.ConnectivityUtil;
import com.belsanor.filemanager.util.FileMimeTypeUtil;
import com.belsanor.filemanager.util.FileUtil;
import com.belsanor.filemanager.util.PreferenceUtil;
import com.belsanor.filemanager.util.ProgressAsyncTask;
import com.belsanor.filemanager.util.StringUtils;
import com.belsanor.filemanager.util.ThumbnailLoader;
import com.belsanor.filemanager.util.UiUtils;
import com.belsanor.filemanager.widget.InfoDialog;
import com.belsanor.filemanager.widget.OrderDialog;
import com.belsanor.filemanager.widget.RenameDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionItem;

public class DocumentEntityActivity extends ListActivity implements ServiceConnection {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds a dialog from them, and
     * onDismissDialog tears down only the delete and rename ones, so only those four are rebuilt
     * on each show.
     */
    private static final int DIALOG_FILE_DELETE = 1;
    private static final int DIALOG_FILE_RENAME = 2;
    private static final int DIALOG_DIR_DELETE = 3;
    private static final int DIALOG_DIR_RENAME = 4;
    private static final int DIALOG_MAKE_DIR = 5;
    private static final int DIALOG_FILE_INFO = 8;
    static final int DIALOG_CONNECT_AUTH = 9;
    private static final int DIALOG_ORDER = 18;
    /**
     * One key used both for the saved-instance Bundle and for the stored preference, so the order
     * read back in onCreate comes from whichever of the two is available.
     */
    private static final String ORDER_TYPE = "order_type_d";

    /**
     * These numbers are what currentOrder holds and what gets persisted under ORDER_TYPE.
     * Renumbering them changes how an already stored preference is read back. FileSearcher maps
     * any value other than size or date to name order.
     */
    private static final int CONTEXT_MENU_ITEM_NAME = 100;

    private static final int CONTEXT_MENU_ITEM_TYPE = 200;

    private static final int CONTEXT_MENU_ITEM_SIZE = 300;

    private static final int CONTEXT_MENU_ITEM_DATE = 400;

    /**
     * Replaced when loading finishes and again after a single-item delete, so callers must read
     * the field at use time rather than keep a copy.
     */
    private EntityAdapter entityAdapter;

    /**
     * Null until FileSearcher.onPostExecute runs, which is why onOptionsItemSelected ignores menu
     * actions before loading ends. The list is sorted in place by the order dialog, and entries
     * are removed in place by the delete refreshes.
     */
    private List<Meta> files;

    /**
     * Working set for the next operation. buildTFile fills it with every selected entry, and the
     * quick action fills it with one entry. The task constructors keep a reference to this same
     * list object, and rename and info read only its first element.
     */
    private List<TFile> fileMeta;

    private RenameTask renameTask;

    private DeleteTask deleteTask;

    private AbstractConfig config;

    /**
     * Handed to the copy and rename tasks. When it is null, they stay at the transport's reset
     * directory or, for rename, move to the file's own directory.
     */
    private TFile currentPath;

    /**
     * Index into files of the row whose quick action was opened. refreshRenameList and
     * refreshDeleteList patch the entry at this index after their task succeeds.
     */
    private int position;

    private CutCopyFileTask cutFileTask;

    private CutCopyFileTask copyFileTask;
	
	/**
	 * Entity type string from the intent extras. It is passed to Entity.create and broadcast,
	 * together with typeImage, as the tab host's current location.
	 */
	private String type;
	
	private int typeImage;

    /**
     * True after select-all was last applied with true. Together with selectItem it gates the
     * copy, cut and delete menu items.
     */
    private boolean selected = false;

    /**
     * Per-item selection mode. While it is on, list clicks toggle an entry's flag instead of
     * opening the file.
     */
    private boolean selectItem = false;
    
    private int currentOrder = CONTEXT_MENU_ITEM_NAME;

    /**
     * Set in onServiceConnected and cleared on disconnect. While it is null, copy and cut skip the
     * running-paste check.
     */
    private PasteService pasteService;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity runs as a child, since getParent() is used below without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents_entity);
        // force mediascanner to rescan and notice new file
        getParent().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
        	// A saved Bundle wins over the stored preference, so a recreated activity keeps its
        	// in-session order. Otherwise the value written in onPause is used, with name order as
        	// the default.
        	if (savedInstanceState!=null)
        		currentOrder = savedInstanceState.getInt(ORDER_TYPE);
        	else
        		currentOrder = PreferenceUtil.getInt(this, ORDER_TYPE, CONTEXT_MENU_ITEM_NAME);
            
            // The single config that every transport and copy record in this activity is built
            // from.
            config = new SdcardConfig();
            fileMeta = new ArrayList<TFile>();
            type = intent.getExtras().getString(Constants.TAG_TYPE);
            typeImage = intent.getExtras().getInt(Constants.TAG_TYPE_IMAGE);
            // Loading is asynchronous, so files stays null and menu actions are ignored until
            // onPostExecute assigns it.
            new FileSearcher(this).execute(type);
			sendNewLocationMessageToTabHost(type, typeImage);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	// Saved here for recreation, and also written to preferences in onPause so that a fresh
    	// launch reuses the order.
    	outState.putInt(ORDER_TYPE, currentOrder);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	PreferenceUtil.putInt(this, ORDER_TYPE, currentOrder);
    }
    
	@Override
	public void onAttachedToWindow()
	{
	  super.onAttachedToWindow();
	  // Asks for a 32-bit RGBA surface for this window once it is attached.
	  this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sent on every resume so the tab host shows this type again after another tab was in
        // front.
        sendNewLocationMessageToTabHost(type, typeImage);
        // Bound through the application context with BIND_AUTO_CREATE. The matching unbind in
        // onDestroy runs only when a connection was delivered.
        getApplicationContext().bindService(new Intent(this, PasteService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pasteService != null) {
            getApplicationContext().unbindService(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }



    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // In selection mode, toggleListItem consumes the click. Otherwise the item opens, and any
        // selection is cleared so that later menu actions start empty.
        boolean toggled = toggleListItem(position);
        if (!toggled) {
            Meta file = entityAdapter.getItem(position);
            file.open(this);
            selectAll(false);
        }
    }

    private boolean toggleListItem(int position) {
        boolean isHandled = false;
        // Flips the entry's flag and redraws the list so that the checkmark in getView follows the
        // new state. It returns false when selection mode is off, letting the caller open the
        // item.
        if (selectItem) {
            Meta file = files.get(position);
            if (file.isSelected()) {
                file.setSelected(false);
            } else {
                file.setSelected(true);
            }
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_document, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Copy, cut and delete become visible only when at least one entry is flagged, checked on
        // each menu preparation through getCountSelected.
        if (entityAdapter != null && entityAdapter.getCountSelected() > 0) {
            menu.findItem(R.id.copy).setVisible(true);
            menu.findItem(R.id.cut).setVisible(true);
            menu.findItem(R.id.delete).setVisible(true);
        } else {
            menu.findItem(R.id.copy).setVisible(false);
            menu.findItem(R.id.cut).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = false;
        boolean actionOk = false;
        // Every item is reported as consumed once files is loaded, including ids with no case.
        // Before loading, nothing is consumed.
        if (files != null) {
            isConsume = true;
            switch (item.getItemId()) {

                case R.id.select_all:
                    selectAll(!selected);
                    break;

                case R.id.select_item:
                    selectItem = !selectItem;
                    break;

                case R.id.ordering:
                    showDialog(DIALOG_ORDER);
                    break;

                case R.id.copy:
                    // selectItem stays on when the task could not start, for example when a paste
                    // is running, so the user keeps the current selection and can retry.
                    if (selected || selectItem) {
                        buildTFile();
                        actionOk = copyFile();
                        selectItem = !actionOk;
                    }
                    break;

                case R.id.cut:
                    if (selected || selectItem) {
                        buildTFile();
                        actionOk = cutFile();
                        selectItem = !actionOk;
                    }
                    break;

                case R.id.delete:
                    // Unlike the quick action, the menu delete runs without the confirmation
                    // dialog and always leaves selection mode.
                    if (selected || selectItem) {
                        buildTFile();
                        deleteFile();
                        selectItem = false;
                    }
                    break;

                default:
                    break;
            }
        }
        return isConsume;
    }

    private void sendNewLocationMessageToTabHost(String dirname, int idResourceIcon) {
        // Broadcast to whichever receiver listens for TAB_HOST_LOCATION_CHANGE, carrying the type
        // name and icon resource for display.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
        broadcastIntent.putExtra(Constants.TAB_HOST_NAME, dirname);
        broadcastIntent.putExtra(Constants.TAB_HOST_IMAGE, idResourceIcon);
        sendBroadcast(broadcastIntent);
    }

    private void buildTFile() {
        // Rebuilds fileMeta from scratch with one TransportFile per flagged Meta. Each one is
        // marked selected so that DeleteTask later takes the multi-item refresh path.
        fileMeta.clear();
        for (Meta file : files) {
            if (file.isSelected()) {
                TFile temp = new TransportFile(file.getName(), file.getSize(), file.getData(), false,
                        true, file.getLastChange());
                temp.setSelected(file.isSelected());
                fileMeta.add(temp);
            }
        }
    }

    private void selectAll(boolean select) {
        // Sets the same flag on every entry and records it in selected, so a second select-all
        // press clears all flags.
        selected = select;
        for (Meta file : files) {
            file.setSelected(select);
        }
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    private void onCreateQuickAction(View view, final Meta meta, int selectPosition) {
        // Replaces the working set with just this entry. No setSelected call is made here, unlike
        // in buildTFile, and DeleteTask's choice of list refresh reads that flag.
        fileMeta.clear();
        fileMeta.add(new TransportFile(meta.getName(), meta.getSize(), meta.getData(), false,
                true, meta.getLastChange()));
        // Stored so the rename and delete refreshes know which row to patch once their task
        // finishes.
        position = selectPosition;
        final QuickAction quickAction = new QuickAction(view);
        quickAction.setAnimStyle(4);
        QuickActionItem copyItem = new QuickActionItem();
        copyItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_copy));
        copyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                copyFile();
            }
        });
        quickAction.addActionItem(copyItem);

        QuickActionItem cutItem = new QuickActionItem();
        cutItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_cut));
        cutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                cutFile();
            }
        });
        quickAction.addActionItem(cutItem);

        QuickActionItem renameItem = new QuickActionItem();
        renameItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_rename));
        renameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                onFileRenameClick();
            }
        });
        quickAction.addActionItem(renameItem);

        QuickActionItem deleteItem = new QuickActionItem();
        deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_delete));
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                // Quick-action delete goes through the confirmation dialog, whose OK button then
                // calls deleteFile on this one-entry fileMeta.
                onFileDeleteClick();
            }
        });
        quickAction.addActionItem(deleteItem);

        QuickActionItem infoItem = new QuickActionItem();
        infoItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_info));
        infoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                onFileInfoClick();
            }
        });
        quickAction.addActionItem(infoItem);

        QuickActionItem shareItem = new QuickActionItem();
        shareItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_shared));
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.dismiss();
                onShareClick(meta);
            }
        });
        quickAction.addActionItem(shareItem);

        quickAction.show();

    }

    private void onShareClick(Meta meta) {
        FileMimeTypeUtil fileMimeType = new FileMimeTypeUtil();
        // When the type lookup finds nothing, the wildcard type still lets the chooser offer every
        // share target.
        String mimeType = fileMimeType.getMimeType(meta.getData());
        if (mimeType == null)
            mimeType = "*/*";
        Intent startIntent = new Intent(Intent.ACTION_SEND);
        startIntent.setType(mimeType);
        File newFile = new File(meta.getData());
        startIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
        startActivity(Intent.createChooser(startIntent, "Select an action for sharing"));
    }

    private boolean copyFile() {
        boolean actionCorrect = false;

        if (fileMeta != null) {

            // Refuses to replace the pending copy record while a paste is in progress, and returns
            // false so the caller keeps selection mode.
            if (pasteService != null && pasteService.isPasteTaskRunning()) {
                Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
                return actionCorrect;
            }

            // An AsyncTask runs only once. A finished task is therefore replaced by a new one, a
            // pending one is executed as is, and a running one is left alone with a false result.
            // The final argument 0 marks copy, and cutFile passes 1 for cut.
            if (copyFileTask == null || copyFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (copyFileTask == null || copyFileTask.getStatus() == AsyncTask.Status.FINISHED) {
                    copyFileTask = new CutCopyFileTask(this, new ProgressAsyncTask.ProgressDialogInfo(null,
                            getString(R.string.account_connecting), true, true, false), config, fileMeta,
                            0);
                }
                copyFileTask.execute();
                actionCorrect = true;
            }
        }

        return actionCorrect;

    }

    private boolean cutFile() {
        boolean actionCorrect = false;

        if (fileMeta != null) {

            if (pasteService != null && pasteService.isPasteTaskRunning()) {
                Toast.makeText(this, R.string.copy_error_message_paste_running, Toast.LENGTH_LONG).show();
                return actionCorrect;
            }

            // The same reuse rules as copyFile apply. The 1 passed as the last argument is stored
            // as the cut/copy mode in the saved record.
            if (cutFileTask == null || cutFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (cutFileTask == null || cutFileTask.getStatus() == AsyncTask.Status.FINISHED) {
                    cutFileTask = new CutCopyFileTask(this, new ProgressAsyncTask.ProgressDialogInfo(null,
                            getString(R.string.account_connecting), true, true, false), config, fileMeta,
                            1);
                }
                cutFileTask.execute();
                actionCorrect = true;
            }
        }

        return actionCorrect;

    }

    private void deleteFile() {

        if (fileMeta != null) {

            // A delete already running blocks a new one. The task gets the fileMeta list itself,
            // so the entries it deletes are whatever the list holds when it executes.
            if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
                    deleteTask = new DeleteTask(this, new ProgressAsyncTask.ProgressDialogInfo(null,
                            getString(R.string.account_connecting), true, true, false), config, fileMeta);
                }
                deleteTask.execute();

            }
        }
    }

    private void renameFile(String newName) {

        if (fileMeta != null) {

            if (renameTask == null || renameTask.getStatus() != AsyncTask.Status.RUNNING) {
                // The new name is written onto the first working entry before execution.
                // RenameTask reads it there, and refreshRenameList reads it again after success.
                fileMeta.get(0).setNewName(newName);
                if (renameTask == null || renameTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // currentPath is captured when the task is built. A task that is only pending
                    // keeps its earlier path and config.
                    renameTask = new RenameTask(this, new ProgressAsyncTask.ProgressDialogInfo(null,
                            getString(R.string.account_connecting), true, true, false), config, currentPath);
                }
                renameTask.execute(fileMeta.get(0));
            }
        }
    }

    private void onFileRenameClick() {
        if (isConnected() && fileMeta != null) {
            // Both branches lead to the same rename dialog code, and the id only decides which
            // instance is cached. The connectivity check runs first, so nothing opens while
            // storage is unavailable.
            if (fileMeta.get(0).isDirectory()) {
                showDialog(DIALOG_DIR_RENAME);
            } else {
                showDialog(DIALOG_FILE_RENAME);
            }
        }
    }

    private void onFileDeleteClick() {
        if (isConnected() && fileMeta != null) {
            if (fileMeta.get(0).isDirectory()) {
                showDialog(DIALOG_DIR_DELETE);
            } else {
                showDialog(DIALOG_FILE_DELETE);
            }
        }
    }

    private void onFileInfoClick() {
        if (isConnected() && fileMeta != null) {
            showDialog(DIALOG_FILE_INFO);
        }
    }

    /**
     * Network state and storage state are handed to the config's type to decide. Storage counts as
     * available only when it is both mounted and writable.
     */
    private boolean isConnected() {
        boolean networkConnected = ConnectivityUtil.isConnected(this);
        boolean storageConnected = ConnectivityUtil.isStorageConnected();
        boolean storageWriteable = ConnectivityUtil.isStorageWriteable();
        return config.getType().isEnabled(networkConnected, storageConnected && storageWriteable);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Context mContext;
        Dialog dialog;
        // When hosted, dialogs are built on the parent activity's context so that they attach to
        // the hosting window instead of the child's.
        if(getParent()!=null)
        	mContext = getParent();
        else
        	mContext = DocumentEntityActivity.this;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (id) {

            case DIALOG_DIR_RENAME:
            case DIALOG_FILE_RENAME:

                dialog = new RenameDialog(mContext, new RenameDialog.OnRenameSetListener() {

                    @Override
                    public void onRenameSet(EditText editText, String text) {
                        // Empty input and names rejected by validFileDirName leave the dialog open
                        // with an error on the field. The check runs on the raw text, and only the
                        // name passed to renameFile is trimmed.
                        if (!TextUtils.isEmpty(text)) {
                            if (FileUtil.validFileDirName(text)) {
                                renameFile(text.trim());
                                // Dismissing and removing the dialog discards the cached instance,
                                // so the next rename builds a fresh one.
                                onDismissDialog(id);
                            } else{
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

            case DIALOG_DIR_DELETE:
            case DIALOG_FILE_DELETE:
                builder.setCancelable(true);
                // One layout serves both delete dialogs. Only the message text differs by id.
                View view = inflater.inflate(R.layout.dialog_delete_file_or_dir, null);
                ((TextView) view.findViewById(R.id.Title)).setText(getString(R.string.dialog_delete_confirmation));
                switch (id) {
                    case DIALOG_FILE_DELETE:
                        ((TextView) view.findViewById(R.id.Message)).setText(getString(R.string.file_delete_confirmation_message));
                        break;
                    case DIALOG_DIR_DELETE:
                        ((TextView) view.findViewById(R.id.Message)).setText(getString(R.string.directory_delete_confirmation_message));
                        break;
                }

                Button btnOk = (Button) view.findViewById(R.id.buttonOK);
                Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes whatever fileMeta holds at click time, which for the
                        // quick-action path is the single entry set up beforehand.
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

                builder.setView(view);
                dialog = builder.create();
                break;

            case DIALOG_FILE_INFO:
                // Built with the first working entry at creation time. Later shows are refreshed
                // by onPrepareDialog, because this dialog is not removed after use.
                dialog = new InfoDialog(mContext, InfoDialog.TYPE_FILE, fileMeta.get(0));
                break;

            case DIALOG_ORDER:
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,
                        android.R.layout.simple_list_item_1);
                arrayAdapter.add(getString(R.string.context_menu_item_name));
                arrayAdapter.add(getString(R.string.context_menu_item_size));
                arrayAdapter.add(getString(R.string.context_menu_item_date));
                final OrderDialog orderDialog = new OrderDialog(mContext, arrayAdapter);
                orderDialog.setOnClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Row positions 0, 1 and 2 match the order the labels were added above:
                        // name, size and date. The list is re-sorted in place, and the new order
                        // is remembered for onPause and onSaveInstanceState.
                        switch (position) {
                            case 0:
                            	currentOrder = CONTEXT_MENU_ITEM_NAME;
                                Collections.sort(files, new FileListComparatorName());
                                break;
                            case 1:
                            	currentOrder = CONTEXT_MENU_ITEM_SIZE;
                                Collections.sort(files, new FileListComparatorSize());
                                break;
                            case 2:
                            	currentOrder = CONTEXT_MENU_ITEM_DATE;
                                Collections.sort(files, new FileListComparatorDate());
                                break;
                        }
                        entityAdapter.notifyDataSetChanged();
                        orderDialog.dismiss();
                    }
                });
                dialog = orderDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // showDialog reuses a cached dialog, so this is where per-item content is refreshed. The
        // file rename dialog gets the current name, and the info dialog gets the current entry.
        switch (id) {
            case DIALOG_FILE_RENAME:
                if (fileMeta != null) {
                    ((RenameDialog) dialog).updateName(fileMeta.get(0).getName());
                }
                break;

            case DIALOG_FILE_INFO:
                if (fileMeta != null) {
                    ((InfoDialog) dialog).updateName(fileMeta.get(0));
                }
                break;

            default:
                break;
        }
    }

    public void refreshRenameList() {
        // Patches the row in place instead of reloading. For a directory "/sdcard/Docs" and new
        // name "b.txt", the data path becomes "/sdcard/Docs/b.txt". A media rescan of external
        // storage is then requested.
        files.get(position).setName(fileMeta.get(0).getNewName());
        files.get(position).setData(fileMeta.get(0).getDirFromPath() + "/" + fileMeta.get(0).getNewName());
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

    public void refreshDeleteSelectedList() {
        // Indices are gathered first, because removing during the for-each would break the
        // iteration.
        List<Integer> removePosition = new ArrayList<Integer>();
        for (Meta file : files) {
            if (file.isSelected()) {
                removePosition.add(files.indexOf(file));
            }
        }

        // Removal runs from the highest index down so that earlier removals do not shift later
        // ones. For flagged indices [1, 3], index 3 goes first and then index 1, while
        // front-to-back order would remove what was index 4.
        for (int i = removePosition.size() - 1; i >= 0; i--) {
            files.remove(removePosition.get(i).intValue());
        }
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

    public void refreshDeleteList() {
        // Single-item delete by the stored quick-action position. A new adapter is set instead of
        // notifying the old one, and it is built with this activity as its context.
        files.remove(position);
        entityAdapter = new EntityAdapter(this, files);
        getListView().setAdapter(entityAdapter);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }
    
    @Override
    public void onBackPressed(){
    	// Back is turned into a key-down event for the parent, which decides what back means in
    	// the hosting screen.
    	KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    	this.getParent().onKeyDown(KeyEvent.KEYCODE_BACK, key);	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Every key press is forwarded, and the parent's answer is returned as this activity's
    	// result.
    	return this.getParent().onKeyDown(keyCode, event);	
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        pasteService = ((PasteService.LocalBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        pasteService = null;
    }

    public void onDismissDialog(final int id) {
        // Posted to the UI thread so that callers on any thread can use it. dismissDialog throws
        // IllegalArgumentException for an id that was never shown, and that case is swallowed.
        // Order and info dialogs are not handled here and stay cached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (id) {
                        case DIALOG_FILE_DELETE:
                        case DIALOG_DIR_DELETE:
                        case DIALOG_DIR_RENAME:
                        case DIALOG_FILE_RENAME:
                            dismissDialog(id);
                            removeDialog(id);
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });
    }

    /**
     * Inner class, so it reads the activity's currentPath directly. It records the copy or cut job
     * for a later paste and does not transfer data itself.
     */
    class CutCopyFileTask extends
            ProgressAsyncTask<TFile, Void, CutCopyFileTask.ResultInfo, DocumentEntityActivity> {

        final AbstractConfig config;

        final int cutCopy;

        /**
         * Totals for the job, reset on each run. For three files of 100, 200 and 300 bytes they
         * end at 3 and 600.
         */
        int numberOfFiles;
        long numberOfFilesLength;

        /**
         * Ends holding the flag of the last entry processed.
         */
        boolean selected;

        List<TFile> copyFiles;

        public CutCopyFileTask(DocumentEntityActivity owner, ProgressDialogInfo dialogInfo, AbstractConfig config,
                List<TFile> copyFiles, int cutCopy) {
            super(owner, owner.getParent(), dialogInfo);
            this.config = config;
            this.cutCopy = cutCopy;
            this.copyFiles = copyFiles;
        }

        @Override
        protected ResultInfo doInBackground(DocumentEntityActivity documentEntityActivity, TFile... file) {
            ResultInfo resultInfo;
            try {
                Transport transport = TransportCreator.create(config);
                if (transport == null)
                    throw new IOException();
                // Connecting and moving to currentPath happen before the record is saved, so a
                // connection failure raises IOException and the job is not recorded.
                transport.connect();
                transport.resetDir();
                if (currentPath != null)
                    transport.changeDir(currentPath.getPath());

                // The config's copy-source list is reused when present and cleared first, so it
                // holds exactly this run's entries.
                if (config.getCopySrc() == null) {
                    config.setCopySrc(new ArrayList<TFile>());
                } else {
                    config.getCopySrc().clear();
                }
                numberOfFiles = 0;
                numberOfFilesLength = 0;
                for (TFile f : copyFiles) {
                    selected = f.isSelected();
                    // Each entry's directory is cleared before it is stored as a copy source.
                    f.setDir("");
                    numberOfFiles++;
                    numberOfFilesLength += f.length();
                    config.getCopySrc().add(f);
                }

                // A record that could not be saved is no copy: null shows the connection failure.
                resultInfo = saveCopyInfo(documentEntityActivity, 0) ? new ResultInfo(ResultInfo.STATUS_SUCCESS) : null;
            } catch (IOException e) {
                e.printStackTrace();
                resultInfo = new ResultInfo(ResultInfo.STATUS_FAILURE, e);
            }

            return resultInfo;
        }

        /**
         * Record id 0 is deleted and then inserted again, so at most one pending job exists under
         * that id, and each copy or cut replaces the previous one. An IOException while building
         * the values returns false.
         */
        private boolean saveCopyInfo(DocumentEntityActivity documentEntityActivity, long id) {
            boolean success = false;
            try {
                CopyConfig copyConfig = new CopyConfig(id);
                copyConfig.setConfig(config);
                copyConfig.displayName = "copy";
                copyConfig.setCutCopy(cutCopy);
                copyConfig.setNumberOfFiles(numberOfFiles);
                copyConfig.setNumberOfFilesLength(numberOfFilesLength);
                documentEntityActivity.getContentResolver().delete(CopyConfigContract.buildTransportUriWithId(id),
                        null, null);
                documentEntityActivity.getContentResolver().insert(CopyConfigContract.buildTransportUriWithId(id),
                        copyConfig.toContentValues());
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(DocumentEntityActivity documentEntityActivity,
                CutCopyFileTask.ResultInfo resultInfo) {
            super.onPostExecute(documentEntityActivity, resultInfo);
            // A null result comes from a failed save and is shown as a connection failure. The
            // auth and unknown-host branches depend on codes this task's background step does not
            // set.
            if (resultInfo == null) {
                Toast.makeText(documentEntityActivity, R.string.connect_failed, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code == CutCopyFileTask.ResultInfo.STATUS_UNKNOWN_HOST) {
                Toast.makeText(documentEntityActivity, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
                        .show();
            } else if (resultInfo.code == CutCopyFileTask.ResultInfo.STATUS_AUTH) {
                Toast.makeText(documentEntityActivity, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code != CutCopyFileTask.ResultInfo.STATUS_SUCCESS) {
                Toast.makeText(documentEntityActivity, resultInfo.message, Toast.LENGTH_LONG).show();
            } else {
                // Builds a quantity word for the count and fills the plural success message. A
                // count of zero switches to the folder message instead.
                String textNumberOfFilesString = StringUtils.getQuantity(documentEntityActivity, numberOfFiles,
                        R.array.plural_file);
                String textNumberOfFiles = documentEntityActivity.getResources().getQuantityString(
                        R.plurals.success_messages_copy_file, numberOfFiles, numberOfFiles, textNumberOfFilesString);

                if (numberOfFiles == 0)
                    textNumberOfFiles = documentEntityActivity.getString(R.string.success_messages_copy_folder);

                Toast.makeText(documentEntityActivity, textNumberOfFiles, Toast.LENGTH_LONG).show();
            }
        }

        private class ResultInfo {

            private static final int STATUS_SUCCESS = 1;

            private static final int STATUS_FAILURE = 2;

            public static final int STATUS_AUTH = 3;

            public static final int STATUS_UNKNOWN_HOST = 4;

            /**
             * Status constant for this result. The success constructor leaves message empty, and
             * the failure constructor copies the exception's message, which may be null.
             */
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
     * Static, so everything it needs arrives through the constructor and the owner passed to each
     * callback, not through fields of the activity.
     */
    static class DeleteTask extends ProgressAsyncTask<TFile, Void, DeleteTask.ResultInfo, DocumentEntityActivity> {

        static ProgressDialog progressDialog;

        final AbstractConfig config;

        /**
         * Flag of the last entry deleted. onPostExecute uses it to choose between the multi-item
         * refresh and the single-position refresh.
         */
        boolean selected;

        /**
         * The same list object as the activity's fileMeta.
         */
        List<TFile> deleteFiles;

        @Override
        protected void onPreExecute(DocumentEntityActivity documentEntityActivity) {
            super.onPreExecute(documentEntityActivity);
        }

        public DeleteTask(DocumentEntityActivity owner, ProgressDialogInfo dialogInfo, AbstractConfig config,
                List<TFile> deleteFiles) {
            super(owner, owner.getParent(), dialogInfo);
            this.config = config;
            this.deleteFiles = deleteFiles;
        }

        @Override
        protected ResultInfo doInBackground(DocumentEntityActivity documentEntityActivity, TFile... file) {

            Transport transport = null;
            try {
                transport = TransportCreator.create(config);
                if (transport == null)
                    throw new IOException();
                transport.connect();
                transport.resetDir();
                // Entries are deleted in list order. The first path the transport refuses raises
                // IOException and ends the loop, and entries deleted before it stay deleted.
                for (TFile f : deleteFiles) {
                    selected = f.isSelected();
                    if (!transport.deleteFile(f.getPath())) {
                        throw new IOException();
                    }
                }
            } catch (IOException e) {
                Log.e(Constants.LOG_TAG, e.getMessage(), e);
                if (transport != null) {
                    try {
                        transport.disconnect();
                    } catch (IOException e2) {
                    }
                }
                // A message equal to the smbtransport_access string, ignoring case, is reported as
                // an auth failure. Any other failure carries its message into the toast.
                return e.getMessage() != null
                        && e.getMessage().equalsIgnoreCase(
                                documentEntityActivity.getString(R.string.smbtransport_access))
                        ? new ResultInfo(ResultInfo.STATUS_AUTH) : new ResultInfo(ResultInfo.STATUS_FAILURE, e);
            }
            return new ResultInfo(ResultInfo.STATUS_SUCCESS);
        }

        @Override
        protected void onPostExecute(DocumentEntityActivity documentEntityActivity, ResultInfo resultInfo) {
            super.onPostExecute(documentEntityActivity, resultInfo);
            if (resultInfo == null) {
                Toast.makeText(documentEntityActivity, R.string.connect_failed, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code == ResultInfo.STATUS_UNKNOWN_HOST) {
                Toast.makeText(documentEntityActivity, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
                        .show();
            } else if (resultInfo.code == ResultInfo.STATUS_AUTH) {
                Toast.makeText(documentEntityActivity, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code != ResultInfo.STATUS_SUCCESS) {
                Toast.makeText(documentEntityActivity, resultInfo.message, Toast.LENGTH_LONG).show();
            } else {
                // Entries built by buildTFile are flagged, so the flagged rows are removed. A
                // single quick-action entry is removed by the stored position.
                if (selected) {
                    documentEntityActivity.refreshDeleteSelectedList();
                } else {
                    documentEntityActivity.refreshDeleteList();
                }
                Toast.makeText(documentEntityActivity,
                        documentEntityActivity.getString(R.string.success_messages_delete_item), Toast.LENGTH_LONG)
                        .show();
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
     * Row adapter over the shared files list. Rows are recycled through a ViewHolder, and
     * thumbnails come from the shared ThumbnailLoader.
     */
    private class EntityAdapter extends BaseAdapter {
        private final List<Meta> types;

        private final LayoutInflater inflater;

        private final Context context;

        private final ThumbnailLoader loader;

        public EntityAdapter(Context context, List<Meta> types) {
            super();
            this.types = types;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.loader = ThumbnailLoader.get(context);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Meta getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Do not use
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when nothing is recycled. Otherwise the views cached in
            // the tag are reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_list_item_document_entity, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(android.R.id.text1);
                holder.size = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rebound on every call, because a recycled row may now show a different position.
            // Both the row area and the more icon open the same quick action.
            final View.OnClickListener quickActionListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onCreateQuickAction(view, types.get(position), position);
                }
            };

            ((RelativeLayout) convertView.findViewById(R.id.quickaction_more))
                    .setOnClickListener(quickActionListener);
            ((ImageView) convertView.findViewById(R.id.meta_more)).setOnClickListener(quickActionListener);

            Meta meta = types.get(position);
            // Only entries without a resource icon ask the loader. A thumbnail still loading or
            // failed falls back to the entry's resource icon.
            if (!meta.isIconFromResource()) {
                ThumbnailLoader.BindResult result = loader.bind(this, meta.getData(), DocumentEntityActivity.this
                        .getApplicationContext(), meta instanceof VideoMeta);
                switch (result) {
                // while loading, show the default icon
                    case LOADING:
                        holder.icon.setImageDrawable(getResources().getDrawable(meta.getIconResourceId()));
                        break;
                    // thumbnail is already cached - show it
                    case READY:
                        holder.icon.setImageBitmap(loader.getBitmap(meta.getData()));
                        break;
                    // loading was failed show default resource
                    default:
                        holder.icon.setImageResource(meta.getIconResourceId());
                        break;
                }
            } else {
                holder.icon.setImageResource(meta.getIconResourceId());
            }

            holder.name.setText(meta.getName());
            holder.size.setText(UiUtils.humanReadableByteCount(meta.getSize(), true));

            // Set in both branches, because a recycled row may still show the checkmark of the
            // entry it held before.
            if (meta.isSelected()) {
                convertView.findViewById(R.id.meta_checked).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.meta_checked).setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Counts flagged entries with a linear scan over the adapter's items. onPrepareOptionsMenu
         * uses the count.
         */
        public int getCountSelected() {
            int c = 0;
            int length = getCount();
            for (int i = 0; i < length; i++) {
                Meta entity = getItem(i);
                if (entity.isSelected()) {
                    c++;
                }
            }
            return c;
        }

        private class ViewHolder {
            ImageView icon;

            TextView name;

            TextView size;
        }

    }

    private static class FileListComparatorDate implements Comparator<Meta> {
    	@Override
    	public int compare(Meta file1, Meta file2) {
    		// Arguments are swapped so that the newest entry sorts first. For lastChange 200 and
    		// 100, compare(older, newer) returns 1, placing the newer one ahead.
    		return Long.compare(file2.getLastChange(), file1.getLastChange());
    	}
    }
    
    private static class FileListComparatorName implements Comparator<Meta> {
    	@Override
    	public int compare(Meta file1, Meta file2) {
    		// Ascending by name without regard to case, so "apple" sorts before "Banana".
    		return file1.getName().compareToIgnoreCase(file2.getName());
    	}
    }
    
    private static class FileListComparatorSize implements Comparator<Meta> {
    	@Override
    	public int compare(Meta file1, Meta file2) {
    		// Arguments are swapped so that the largest entry sorts first.
    		return Long.compare(file2.getSize(), file1.getSize());
    	}
    }

    private class FileSearcher extends AsyncTask<String, Void, List<Meta>> {
        private final Context context;

        public FileSearcher(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            ((Activity) context).findViewById(R.id.progress).setVisibility(View.VISIBLE);
            ((Activity) context).findViewById(R.id.message_list).setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);
        }

        @Override
        protected List<Meta> doInBackground(String... types) {
            // Runs off the UI thread and builds the entity from the application context for the
            // type given to execute.
            Entity entity = Entity.create(getApplicationContext(), types[0], 1.0);
            return entity.getSubitems();
        }

        @Override
        protected void onPostExecute(List<Meta> meta) {
            files = meta;
            // The list opens in the order last chosen.
            switch (currentOrder) {
                case CONTEXT_MENU_ITEM_SIZE:
                    Collections.sort(files, new FileListComparatorSize());
                    break;
                case CONTEXT_MENU_ITEM_DATE:
                    Collections.sort(files, new FileListComparatorDate());
                    break;
                default:
                    Collections.sort(files, new FileListComparatorName());
                    break;
            }
            // The adapter wraps the same list object as files, so in-place sorts and removals show
            // after notifyDataSetChanged.
            entityAdapter = new EntityAdapter(getApplicationContext(), files);
            setListAdapter(entityAdapter);
            // The empty message appears only when the type has no entries. Otherwise it stays
            // hidden from onPreExecute.
            if (files.size() == 0)
                ((Activity) context).findViewById(R.id.message_list).setVisibility(View.VISIBLE);
            ((Activity) context).findViewById(R.id.progress).setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static task that renames the first TFile given to execute, using the new name that
     * renameFile stored on it.
     */
    static class RenameTask extends ProgressAsyncTask<TFile, Void, RenameTask.ResultInfo, DocumentEntityActivity> {
        final AbstractConfig config;
        final TFile currentPath;

        public RenameTask(DocumentEntityActivity owner, ProgressDialogInfo dialogInfo, AbstractConfig config,
                TFile currentPath) {
            super(owner, owner.getParent(), dialogInfo);
            this.config = config;
            this.currentPath = currentPath;
        }

        @Override
        protected ResultInfo doInBackground(DocumentEntityActivity documentEntityActivity, TFile... file) {

            TFile fileMeta = file[0];

            Transport transport = null;
            try {
                transport = TransportCreator.create(config);
                if (transport == null)
                    throw new IOException();
                transport.connect();
                transport.resetDir();
                // Without a current path, the task moves into the file's own directory so that
                // plain names can be used for the rename.
                if (currentPath != null) {
                    transport.changeDir(currentPath.getPath());
                } else {
                    transport.changeDir(fileMeta.getDirFromPath());
                }
                // The clash check is skipped only when the new name is the file's own name.
                if (transport.dirIsExist(fileMeta.getNewName()) && !fileMeta.getName().equals(fileMeta.getNewName())) {
                    // A name clash is raised as a plain Exception whose message is the localized
                    // file-exists text. The catch turns it into a failure result, so that text
                    // becomes the toast.
                    throw new Exception(documentEntityActivity.getString(R.string.message_file_exist));
                }
                // A false result from the transport is treated as an IOException and reported as a
                // generic failure.
                if (!transport.renameFile(fileMeta.getName(), fileMeta.getNewName())) {
                    throw new IOException();
                }
                transport.disconnect();
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, e.getMessage(), e);
                if (transport != null) {
                    try {
                        transport.disconnect();
                    } catch (IOException e2) {
                    }
                }
                return e.getMessage() != null
                        && e.getMessage().equalsIgnoreCase(
                                documentEntityActivity.getString(R.string.smbtransport_access))
                        ? new ResultInfo(ResultInfo.STATUS_AUTH) : new ResultInfo(ResultInfo.STATUS_FAILURE, e);
            }
            return new ResultInfo(ResultInfo.STATUS_SUCCESS);
        }

        @Override
        protected void onPostExecute(DocumentEntityActivity documentEntityActivity, ResultInfo resultInfo) {
            super.onPostExecute(documentEntityActivity, resultInfo);
            if (resultInfo == null) {
                Toast.makeText(documentEntityActivity, R.string.connect_failed, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code == ResultInfo.STATUS_UNKNOWN_HOST) {
                Toast.makeText(documentEntityActivity, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG)
                        .show();
            } else if (resultInfo.code == ResultInfo.STATUS_AUTH) {
                Toast.makeText(documentEntityActivity, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
            } else if (resultInfo.code != ResultInfo.STATUS_SUCCESS) {
                Toast.makeText(documentEntityActivity, resultInfo.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(documentEntityActivity,
                        documentEntityActivity.getString(R.string.success_messages_rename_file), Toast.LENGTH_LONG)
                        .show();
                // The list is patched only after success, so a failed rename leaves the row
                // showing the old name.
                documentEntityActivity.refreshRenameList();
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

}
