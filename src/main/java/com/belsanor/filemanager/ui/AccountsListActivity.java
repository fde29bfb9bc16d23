/*
 * Shows the stored transport accounts as a list inside a parent tab activity and lets the user
 * open, edit or delete each one. onCreate binds an empty cursor adapter and starts an asynchronous
 * query through NotifyingQueryHandler. onQueryComplete swaps the returned cursor into the adapter
 * and dismisses the shared progress dialog. A row tap opens the file list for that account's
 * config. The row's quick action stores the chosen account in accountMeta, which the edit branch
 * and the delete confirmation read later; a confirmed delete runs a DeleteTask against the content
 * resolver. Back and other key events are handed to the parent activity, and each resume
 * broadcasts which tab is showing.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.util.NotifyingQueryHandler;
import com.belsanor.filemanager.util.ProgressAsyncTask;
import com.belsanor.filemanager.util.UiUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;

import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionItem;

/**
 * ListActivity that list available {@link TransportConfigContract} accounts.
 */
public class AccountsListActivity extends ListActivity implements
      NotifyingQueryHandler.NotifyingQueryListener {

  /**
   * Issues the account queries; because this activity is the listener, every result comes back
   * through onQueryComplete.
   */
  private NotifyingQueryHandler handler;

  /**
   * Adapter to bind {@link TransportConfig} values into {@link ListView} items.
   */
  private class EntityDataAdapter extends CursorAdapter {

    /**
     * Starts without a cursor, so the list stays empty until onQueryComplete calls changeCursor.
     */
    public EntityDataAdapter(final Context context) {
      super(context, null);
    }

    @Override
    public TransportConfig getItem(final int position) {
      // super.getItem hands back the shared cursor positioned at this row, or null when no cursor
      // is bound, so a new TransportConfig is built from that row on each call.
      final Cursor cursor = (Cursor) super.getItem(position);
      return (cursor != null) ? new TransportConfig(cursor) : null;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      return getLayoutInflater().inflate(R.layout.layout_list_item_account,
            parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
      // Built from the row at bind time and captured by the listener below, so the quick action
      // acts on the values this row had when it was bound.
      final TransportConfig accountMeta = new TransportConfig(cursor);

      final TextView nameView = (TextView) view.findViewById(R.id.name);
      nameView.setText(accountMeta.getDisplayName());

      final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
      iconView.setImageResource(accountMeta.getType().getIcon());

      // One listener is set on both the row's more area and its icon, so a tap on either opens the
      // same menu.
      View.OnClickListener quickActionListener = new View.OnClickListener() {
        public void onClick(View v) {
        onCreateQuickAction(v, accountMeta);
      }
      };
      ((RelativeLayout) view.findViewById(R.id.quickaction_more)).setOnClickListener(quickActionListener);
      ((ImageView) view.findViewById(R.id.meta_more)).setOnClickListener(quickActionListener);
    }
  }

  private EntityDataAdapter adapter;

  /**
   * Static, so the dialog is shared by all instances; it is shown in onCreate and dismissed in
   * onQueryComplete.
   */
  private static ProgressDialog dialog;

  private Context context;


  /**
   * Id passed to showDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_ACCOUNT_DELETE = 1;

  /**
   * Last account whose quick action was opened; the edit and delete paths read it, and it stays
   * set after they finish.
   */
  private TransportConfig accountMeta;


  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_accounts_storage);

    final Intent intent = getIntent();
    // Without a launching intent the screen closes before any adapter or query is set up.
    if (intent == null) {
      finish();
      return;
    }

    adapter = new EntityDataAdapter(this);
    setListAdapter(adapter);
    context = this;
    handler = new NotifyingQueryHandler(getContentResolver(), this);

    // The rows arrive later in onQueryComplete, not as a return value here.
    handler.startQuery(TransportConfigContract.CONTENT_URI,
          TransportConfigContract.PROJECTION, null);
    // The dialog is shown over the parent activity and stays up until the first query result
    // dismisses it.
    dialog = ProgressDialog.show(getParent(), null, getString(R.string.account_connecting), false);
  }

  /**
   * Runs for the first query and for each query started from onActivityResult; a null cursor keeps
   * the current list but still dismisses the dialog.
   */
  public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
    if (cursor != null) {
      // changeCursor closes the previously bound cursor, so the activity stops managing it first
      // and never requeries it closed. startManagingCursor ties the new one to this activity's
      // lifecycle.
      stopManagingCursor(adapter.getCursor());
      startManagingCursor(cursor);
      adapter.changeCursor(cursor);
    }
    if (dialog != null) {
      if (dialog.isShowing()) {
          dialog.dismiss();
      }
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Asks for a 32-bit RGBA window format once the window exists.
    getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sent on every resume so the tab host can update its title and icon for this tab.
    sendNewLocationMessageToTabHost();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }


  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Any exception from reading the stored config is printed and the tap then does nothing
    // further.
    final TransportConfig config = adapter.getItem(position);
    try {
      UiUtils.setInGroupFileListActivity(this, config.getConfig());
    } catch (StreamCorruptedException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Only a RESULT_OK result triggers a fresh query, so the list picks up changes made by the
    // screen that returned.
    if (resultCode == RESULT_OK) {
      handler.startQuery(TransportConfigContract.CONTENT_URI,
            TransportConfigContract.PROJECTION, null);
    }
  }


  /**
   * Tells the tab host, by broadcast, the name and icon of the accounts tab.
   */
  private void sendNewLocationMessageToTabHost() {
    Intent intent = new Intent();
    intent.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
    intent.putExtra(Constants.TAB_HOST_NAME, getString(R.string.tab_name_accounts));
    intent.putExtra(Constants.TAB_HOST_IMAGE, R.drawable.ic_list_item_cloud_active);
    sendBroadcast(intent);
  }

  /**
   * Takes a View so it can serve as a click handler; it opens the account creation screen inside
   * the group.
   */
  public void onNewAccount(View v) {
      UiUtils.setInGroupCloudsCreateActivity(this);
  }

  private void onCreateQuickAction(View v, final TransportConfig account){
          // Stored before the menu appears because the rename and delete callbacks read the field,
          // not the parameter.
          accountMeta = account;

          final QuickAction quickAction;

          quickAction = new QuickAction(v);

          quickAction.setAnimStyle(4);

          // add
          QuickActionItem itemRename = new QuickActionItem();
          itemRename.setIcon(getResources().getDrawable(R.drawable.ic_menu_rename));
          itemRename.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  // The popup is dismissed before the action runs.
                  quickAction.dismiss();
                  onAccountEditClick();
              }
          });
          quickAction.addActionItem(itemRename);

          QuickActionItem itemDelete = new QuickActionItem();
          itemDelete.setIcon(getResources().getDrawable(R.drawable.ic_menu_delete));
          itemDelete.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  quickAction.dismiss();
                  onAccountDeleteClick();
              }
          });
          quickAction.addActionItem(itemDelete);

          // show on screen
          quickAction.show();
  }

  private void onAccountDeleteClick() {
    if (accountMeta != null) {
      // showDialog builds the dialog once through onCreateDialog and reuses it; the OK callback
      // reads accountMeta when clicked, so it deletes whichever account is current at that moment.
      showDialog(DIALOG_ACCOUNT_DELETE);
    }
  }

  private void onAccountEditClick() {
    if (accountMeta != null) {
      try {
        // Each of FTP, DROPBOX and SMB opens its own config screen with the row id and config; any
        // other type does nothing.
        switch (accountMeta.getType()) {
          case FTP:
            UiUtils.setInGroupConfigFtpActivity(this, accountMeta.id, accountMeta.getConfig());
            break;
          case DROPBOX:
            UiUtils.setInGroupConfigDropboxActivity(this, accountMeta.id, accountMeta.getConfig());
            break;
          case SMB:
            UiUtils.setInGroupConfigSmbActivity(this, accountMeta.id, accountMeta.getConfig());
            break;
        }
      } catch (StreamCorruptedException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Context context;
    // The dialog uses the parent activity's context when there is one, otherwise this activity.
    if (getParent() != null){
       context = getParent();
    } else {
      context = this;
    }
    Dialog dialog;

    switch (id) {
      case DIALOG_ACCOUNT_DELETE:
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_delete_confirmation);
        builder.setMessage(R.string.account_delete_confirmation_message);
        builder.setCancelable(true);
        builder.setNegativeButton(getText(android.R.string.cancel), null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void 	onClick(DialogInterface dialog, int which) {
            deleteAccount();
          }
        });
        dialog = builder.create();
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  private DeleteTask deleteTask;

  /**
   * Deletes the account
   */
  private void deleteAccount() {
    if (accountMeta != null) {
      // A running task drops the request. A finished task or no task gets a new DeleteTask,
      // because an AsyncTask can execute only once; a pending task is reused as is.
      if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
        if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
          deleteTask = new DeleteTask(this, getParent(), new ProgressAsyncTask.ProgressDialogInfo(null, getString(R.string.account_connecting), true, true, false));
        }
        // The account is handed over as a parameter, so the background work uses the value current
        // at this call.
        deleteTask.execute(accountMeta);
      }
    }
  }

  /**
   * To avoid backed in tabHost activity
   */
  @Override
  public void onBackPressed() {
    // Back is sent to the parent as a key-down, so the parent decides what it does and this
    // activity does not finish itself.
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    getParent().onKeyDown(KeyEvent.KEYCODE_BACK, event);
  }

    /**
     * To transmit keyboard event to base activity
     * @see Activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is forwarded, and the parent's answer is returned as this activity's own.
        return getParent().onKeyDown(keyCode, event);
    }

  /**
   * Parametrized ASyncTask class that deletes an account in the background.
   */
  private static class DeleteTask
          extends ProgressAsyncTask<TransportConfig, Void, DeleteTask.ResultInfo, AccountsListActivity> {

    /**
     * Result info
     */
    private static class ResultInfo
    {
      /**
       * doInBackground produces only STATUS_SUCCESS or STATUS_FAILURE; onPostExecute also checks
       * STATUS_AUTH and STATUS_UNKNOWN_HOST.
       */
      private static final int STATUS_SUCCESS         = 1;
      private static final int STATUS_FAILURE         = 2;
      public static final  int STATUS_AUTH            = 3;
      public static final  int STATUS_UNKNOWN_HOST    = 4;

      final int      code;
      final String   message;

      public ResultInfo (int code, Exception e)
      {
        this.code = code;
        // Keeps the exception's message, which onPostExecute shows for a failure.
        this.message   = e.getMessage();
      }

      /**
       * Success constructor
       *
       * @param code
       */
      public ResultInfo(int code)
      {
        this.code = code;
        // Success carries an empty message because nothing is shown for it.
        this.message = "";
      }
    }

    static ProgressDialog progressDialog;

    @Override
    protected void onPreExecute(AccountsListActivity accountsListActivity) {
      super.onPreExecute(accountsListActivity);
    }

    public DeleteTask(AccountsListActivity accountsListActivity, Activity activity, ProgressAsyncTask.ProgressDialogInfo progressDialogInfo) {
      super(accountsListActivity, activity, progressDialogInfo);
    }

    /**
     * Background delete operation.
     *
     * @param accountsListActivity {@link AccountsListActivity} that provides the UI.
     * @param params Parameters to the operation.
     * @return Success result, or failure result with the exception
     */
    @Override
    protected ResultInfo doInBackground(AccountsListActivity accountsListActivity, TransportConfig... params) {
        // Only the first parameter is used.
        TransportConfig accountMeta = params[0];
        try {
            // Deletes the row at the account's content URI; any exception becomes a failure result
            // carrying its message.
            accountsListActivity.getContentResolver().delete(accountMeta.getContentUri(), null, null);
        } catch (Exception ex) {
          return new ResultInfo(ResultInfo.STATUS_FAILURE, ex);
        }
        return new ResultInfo(ResultInfo.STATUS_SUCCESS);
    }

    /**
     * Notifies with the result of the delete operation. This code is run on the UI
     * thread.
     *
     * @param accountsListActivity {@link AccountsListActivity} that provides the UI.
     * @param result Result of the delete operation.
     */
    @Override
    protected void onPostExecute(AccountsListActivity accountsListActivity, final ResultInfo result)
    {
        super.onPostExecute(accountsListActivity, result);

        // Success shows no toast; null, the two named codes and any other failure each show their
        // own message.
        if(result == null) {
            Toast.makeText(accountsListActivity, R.string.connect_failed, Toast.LENGTH_LONG).show();
        }
        else if (result.code == ResultInfo.STATUS_UNKNOWN_HOST) {
            Toast.makeText(accountsListActivity, R.string.browseactivity_error_unknown_host, Toast.LENGTH_LONG).show();
        }
        else if (result.code == ResultInfo.STATUS_AUTH) {
            Toast.makeText(accountsListActivity, R.string.smb_error_auth, Toast.LENGTH_LONG).show();
        }
        else if (result.code != ResultInfo.STATUS_SUCCESS) {
            Toast.makeText(accountsListActivity, result.message, Toast.LENGTH_LONG).show();
        }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_options, menu);
      return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Unknown item ids return false so other handlers may take them.
      boolean bRetValue = true;

      // Handle item selection
      switch (item.getItemId()) {
          case R.id.menu_about:
              Intent intent = new Intent(this /* Context */, AboutActivity.class);
              startActivity(intent);
              break;
          case R.id.menu_exit:
              // A child's finish goes up to the tabs screen, so this closes the app.
              finish();
              break;
          default:
              bRetValue = false;
              break;
      }
      return bRetValue;
  }
}
