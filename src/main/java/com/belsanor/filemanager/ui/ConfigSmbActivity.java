/*
 * Lets the user enter or edit an SMB location and saves it as a transport config row through the
 * content resolver. onCreate picks create or edit mode from the intent's config and id, fills the
 * fields in edit mode, and wires the scan button. The scan dialog lists hosts found by a
 * background network scan, whose messages reach a Handler that fills the list adapter. The Ok
 * button builds an SmbConfig from the fields via getConfig, inserts or updates the row depending
 * on the mode, then sends a back key to the parent activity. The connect task and its progress
 * dialog are held in static fields, so a recreated instance can show the dialog again while the
 * task runs.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.SmbConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.networkscan.NetworkScanRequest;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.transport.ConnectTask;
import com.belsanor.filemanager.util.NetworkHelper;

import java.io.IOException;
import java.util.Comparator;

/**
 * This class is used to define activity for creating/editing samba configuration
 */
@Deprecated
public class ConfigSmbActivity extends Activity implements
        ConnectTask.OnConnectedListener {

    /**
     * This flag is set, when another location is added
     */
    private static final int STATE_CREATE = 0;

    /**
     * This flag is set, when samba location is edited
     */
    private static final int STATE_EDIT = 1;

    /**
     * This flag indicates the state of this activity
     */
    private int state;

    /**
     * Main layout widgets
     */
    private EditText nameView;
    private EditText workgroupView;
    private EditText hostView;
    private TextView pathView;
    /**
     * Scan dialog that is currently open, or null; it is set to null whenever it is dismissed, so
     * onSaveInstanceState can tell whether a scan is open.
     */
    AlertDialog networkScanDialog = null;

    /**
     * Scanner singleton from the last scan run; cancel, host selection and state saving each call
     * killAll on it when it is non-null.
     */
    protected NetworkScanRequest scanner = null;

    private EditText usernameView;
    private EditText passwordView;

    /**
     * AsyncTask object
     */
    private static ConnectTask connectTask;
    /**
     * Static so it outlives a recreated activity; onConnected and onSaveInstanceState dismiss it
     * only when it is present and still showing.
     */
    private static ProgressDialog dialog;

    /**
     * Current config
     */
    private SmbConfig config;

    /**
     * Current id of config
     */
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_smb);

        // Without an intent there is nothing to create or edit, so the activity backs out through
        // the parent before any widget is looked up.
        Intent intent = this.getIntent();
        if (intent == null) {
            generateBackPressed();
            return;
        }

        // Get the widgets reference
        nameView = (EditText) findViewById(R.id.txt_location_name);
        workgroupView = (EditText) findViewById(R.id.txt_location_workgroup);
        hostView = (EditText) findViewById(R.id.txt_location_host);
        pathView = (TextView) findViewById(R.id.txt_location_path);
        usernameView = (EditText) findViewById(R.id.txt_location_username);
        passwordView = (EditText) findViewById(R.id.txt_location_password);

        nameView.setSelected(true);

        // Handling properties of current config
        config = intent
                .getParcelableExtra(Constants.PARAMETER_CLOUD_CONFIG);

        id = getIntent().getLongExtra(
                Constants.TAG_TASK_ID, 0);
        // Edit mode needs both a passed config and a non-zero id; the id defaults to 0 when the
        // extra is missing, so a config without an id is treated as a new location.
        if (config != null && id != 0) {
            state = STATE_EDIT;
            setConfig();
        } else {
            state = STATE_CREATE;
        }

        // Restore the previous state
        if (savedInstanceState != null) {
            // A mode saved before recreation overrides the one derived from the intent; the
            // intent-derived mode is the fallback when the key is absent.
            state = savedInstanceState.getInt(Constants.TAG_SMB_LOCATION_STATE, state);
        }

        // Set progress dialog
        if (connectTask != null
                && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
            // connectTask is static, so a task started by an earlier instance that is still
            // running gets its progress dialog shown again on this instance.
            dialog = ProgressDialog.show(ConfigSmbActivity.this, null,
                    getString(R.string.account_connecting), false);
        }

        //Button for scanning network
        final View btnScanNetwork = findViewById(R.id.btn_scanNetwork);
        btnScanNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectHostDialog();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    private void showSelectHostDialog() {
        // The builder uses the parent activity as its context, so this activity is expected to run
        // embedded inside a parent.
        final AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
        String name = getString(R.string.title_choose_host);
        alert.setTitle(name);

        // A fresh, empty adapter is made for each dialog; hosts are added to it only by
        // HostsFindHandler.
        final HostsItemsAdapter adapter = new HostsItemsAdapter(this);

        networkScanDialog = alert.create();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View hostListView = inflater.inflate(
                R.layout.hosts_loader, null);

        // Host list
        final ListView listHosts = (ListView) hostListView
                .findViewById(R.id.lvHosts);
        listHosts.setAdapter(adapter);

        //Progress bar
        final ProgressBar pb = (ProgressBar) hostListView
                .findViewById(R.id.progress_host_loading);
        Drawable backgroundRectangle = getResources().
                getDrawable(R.drawable.progress_bar_bacground);

        Drawable  rectangle = getResources().
                getDrawable(R.drawable.progress_bar_progress);

        // The progress layer is wrapped in a ClipDrawable clipped horizontally from the left, so
        // the bar reveals it in proportion to its level.
        ClipDrawable mClipDrawable = new ClipDrawable(rectangle,
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable layerlist=new LayerDrawable(new Drawable[]{
                backgroundRectangle,mClipDrawable});
        //add it to the progressbar
        layerlist.setId(0,android.R.id.background);
        // ProgressBar finds its layers by these ids: the background layer is drawn whole, and the
        // progress layer is the one it clips.
        layerlist.setId(1,android.R.id.progress);

        pb.setProgressDrawable(layerlist);

        networkScanDialog.setView(hostListView);
        // Cancelling stops the scan threads and clears the field, so a later onSaveInstanceState
        // sees no open dialog.
        networkScanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                if (scanner != null) {
                    scanner.killAll();
                }
                networkScanDialog.dismiss();
                networkScanDialog = null;
            }
        });

        listHosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Adapter items are the host strings that the scan messages carry in obj.
                String host = (String) parent.getItemAtPosition(position);
                hostView.setText(host);
                workgroupView.setText("");
                pathView.setText("");
                if (scanner != null) {
                    scanner.killAll();
                }
                networkScanDialog.dismiss();
                networkScanDialog = null;
            }
        });

        // The dialog is shown before the scan starts, so the handler updates a list and bar that
        // are already visible.
        networkScanDialog.show();
        run(adapter,pb);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating the layout below replaces every widget, so the current texts are read first
        // and written into the new views. The scan button's listener is lost with the old view and
        // is attached again at the end.
        String name = nameView.getText().toString();
        String workgroup = workgroupView.getText().toString();
        String host = hostView.getText().toString();
        String path = pathView.getText().toString();
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        setContentView(R.layout.activity_settings_smb);
        nameView = (EditText) findViewById(R.id.txt_location_name);
        nameView.setText(name);

        workgroupView =(EditText) findViewById(R.id.txt_location_workgroup);
        workgroupView.setText(workgroup);

        hostView = (EditText) findViewById(R.id.txt_location_host);
        hostView.setText(host);

        pathView = (TextView) findViewById(R.id.txt_location_path);
        pathView.setText(path);

        usernameView = (EditText) findViewById(R.id.txt_location_username);
        usernameView.setText(username);

        passwordView = (EditText) findViewById(R.id.txt_location_password);
        passwordView.setText(password);

        //Button for scanning network
        final View btnScanNetwork = findViewById(R.id.btn_scanNetwork);
        btnScanNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectHostDialog();
            }
        });
    }


    protected void run(final HostsItemsAdapter adapter, ProgressBar progressBar) {
        //Scan network
        scanner = NetworkScanRequest.getInstance();
        //Set first hosts scan
        String myIP = NetworkHelper.getLocalIPv4Address();
        if (myIP == null) {
            myIP = "0.0.0.0";
        }
        String[] ipParts = myIP.split("\\.");
        int start1 = Integer.parseInt(ipParts[0]);
        int start2 = Integer.parseInt(ipParts[1]);
        int start3 = Integer.parseInt(ipParts[2]);
        int start4 = 0;
        scanner.setHostParts(start1, start2, start3, start4);
        scanner.setEndingHostPart4(255);

        String portListStr = "137, 138, 139, 445";

        // Splitting on runs of non-digits turns "137, 138, 139, 445" into four tokens, so portList
        // becomes {137, 138, 139, 445}.
        String[] ports = portListStr.split("\\D+");
        int[] portList = new int[ports.length];
        for (int i = 0; i < ports.length; i++)
            portList[i] = Integer.parseInt(ports[i].trim());
        scanner.setPortList(portList);

        // HostsFindHandler implicitly uses the no-argument Handler constructor, so it is bound to
        // the looper of the thread calling run, here the UI thread. Messages posted by the scan
        // thread are therefore handled where widgets may be touched.
        scanner.setHandler(new HostsFindHandler(adapter, progressBar));

        // A scan still running from an earlier call is stopped first, and a thread is started only
        // when the scanner reports that it is not running.
        if (scanner.isRunning()) {
            scanner.killAll();
        }
        if (!scanner.isRunning()) {
            Thread thread = new Thread(scanner);
            thread.start();
        }

        // Restart the scan
        scanner = NetworkScanRequest.getInstance();
        scanner.setHandler(new HostsFindHandler(adapter, progressBar));
        scanner.killAll();
        if (!scanner.isRunning()) {
            Thread thread = new Thread(scanner);
            thread.start();
        }
    }

    /**
     * Plain string list adapter drawn with the platform one-line item layout; it holds the host
     * names that were found.
     */
    private class HostsItemsAdapter extends ArrayAdapter<String> {

        public HostsItemsAdapter(final Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }
    }

    /**
     * Turns scan-thread messages into UI updates: what 1 ends the scan, 5 carries a found host in
     * obj, and 2 advances the bar by one step. Any other code is ignored.
     */
    private class HostsFindHandler extends Handler {

        private final HostsItemsAdapter adapter;
        private final ProgressBar progressBar;

        public HostsFindHandler(final HostsItemsAdapter adapterToFill, final ProgressBar progress) {
            this.adapter = adapterToFill;
            this.progressBar = progress;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Every case runs under the progress bar's monitor, so these updates are serialised
            // with any other code that locks the same bar.
            synchronized (progressBar) {
                switch (msg.what) {
                    // Scan finished
                    case 1:
                        // When the scan ends, the bar is filled to its maximum and hidden, then
                        // the list is sorted.
                        progressBar.setProgress(progressBar.getMax());
                        progressBar.setVisibility(View.GONE);

                        adapter.sort(new Comparator<String>() {

                            @Override
                            public int compare(String lhs, String rhs) {

                                int lhsLen = lhs.length(), rhsLen = rhs.length();
                                if (lhsLen == rhsLen)
                                    return lhs.compareTo(rhs);
                                else
                                    return lhsLen - rhsLen;
                            }
                        });
                        break;
                    // Host found
                    case 5:
                        String host = (String) msg.obj;
                        boolean add = true;
                        // A linear search for an equal string, so a host reported more than once
                        // appears in the list only once.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i).equals(host)) {
                                add = false;
                                break;
                            }
                        }

                        if (add) {
                            adapter.add(host);
                        }
                        break;
                    // Progress step
                    case 2:
                        // Advances the bar by one per message, however many hosts were found.
                        progressBar.setProgress(progressBar.getProgress() + 1);
                        break;
                }
            }
        }
    }
    /**
     * Callback method, which will be called from main menu "Home" button
     * handler
     *
     * @param v the current view
     */
    public void onHomeClick(View v) {
    }

    /**
     * Callback method, which will be called from "Ok" button handler
     *
     * @param v the current view
     */
    public void onOkClick(View v) {
        // A null config means validation failed; the errors are already shown on the fields and
        // the activity stays open.
        SmbConfig currentConfig = getConfig();
        if (currentConfig != null) {
            // The SmbConfig is stored inside a TransportConfig whose display name is the location
            // name; setConfig may throw IOException.
            TransportConfig account = new TransportConfig();
            try {
                account.setConfig(currentConfig);
                account.displayName = currentConfig.getName();

                switch (state) {
                    case STATE_CREATE:
                        // Create mode inserts with a URI built from the new account's own id,
                        // while edit mode updates the row addressed by the id passed in the
                        // intent.
                        getContentResolver()
                                .insert(TransportConfigContract
                                        .buildTransportUriWithId(account.id),
                                        account.toContentValues());
                        break;

                    case STATE_EDIT:
                        getContentResolver()
                                .update(TransportConfigContract
                                        .buildTransportUriWithId(id),
                                        account.toContentValues(), null, null);
                        break;
                }
            } catch (IOException e) {
                // On an IOException the resolver write is skipped and the trace is printed, but
                // the activity still backs out below.
                e.printStackTrace();
            }
            generateBackPressed();
        }
    }

    /**
     * Callback method, which will be called from "Cancel" button handler
     *
     * @param v the current view
     */
    public void onCancelClick(View v) {
        // Backs out through the parent without saving anything.
        generateBackPressed();
    }

    /**
     * Locate the user's current configuration
     *
     * @return SmbConfig, or null if no host is entered.
     */
    private SmbConfig getConfig() {
        SmbConfig smbConfig = null;

        // Read the entered values.
        String workgroup = workgroupView.getText().toString();
        String host = hostView.getText().toString();
        String path = pathView.getText().toString();

        // Check for a valid host.
        if (TextUtils.isEmpty(host)) {
            hostView.setError(getString(R.string.error_location_host_empty));
            hostView.requestFocus();
        } else {
            hostView.setError(null);
        }

        // Check for a valid workgroup.
        if (TextUtils.isEmpty(host) && TextUtils.isEmpty(workgroup)) {
            workgroupView.setError(getString(R.string.error_location_workgroup_empty));
            workgroupView.requestFocus();
        } else {
            workgroupView.setError(null);
        }

        if (!TextUtils.isEmpty(host)) {
            if (TextUtils.isEmpty(workgroup)) {
                if (!host.startsWith("smb://")) {
                    host = "smb://" + host;
                }
            } else {
                if (!workgroup.startsWith("smb://")) {
                    workgroup = "smb://" + workgroup;
                }
            }

            if (!TextUtils.isEmpty(workgroup) && workgroup.startsWith("smb://")
                    && !TextUtils.isEmpty(host) && host.startsWith("smb://")) {
                host = host.substring(6);
            }

            // An empty path stands for the share root "/".
            if (TextUtils.isEmpty(path)) {
                path = "/";
            }

            smbConfig = new SmbConfig();

            String name = nameView.getText().toString();
            if (TextUtils.isEmpty(name)) {
                // Locations left unnamed get the default SMB location label.
                name = getString(R.string.location_smb);
            }

            smbConfig.setName(name);

            // Username and password are taken exactly as typed, empty strings included.
            smbConfig.setUsername(usernameView.getText().toString());
            smbConfig.setPassword(passwordView.getText().toString());
            smbConfig.setWorkgroup(workgroup);
            smbConfig.setHost(host);
            smbConfig.setDirectory(path);
        }

        return smbConfig;
    }

    /**
     * Populate the location fields from the current config
     */
    private void setConfig() {
        if (config != null) {
            nameView.setText(config.getName());
            workgroupView.setText(config.getWorkgroup());
            hostView.setText(config.getHost());
            pathView.setText(config.getDirectory());
            usernameView.setText(config.getUsername());
            passwordView.setText(config.getPassword());
        }
    }

    @Override
    public void onConnected(boolean result, AbstractConfig config) {
        // The static dialog is dismissed only if it exists and is showing; the activity then
        // finishes whatever the result.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode and a flag for whether the scan dialog was open are saved; both dialogs
        // are then dismissed and the scan is stopped.
        outState.putInt(Constants.TAG_SMB_LOCATION_STATE, state);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (networkScanDialog != null && networkScanDialog.isShowing()) {
            outState.putBoolean(Constants.TAG_SMB_SHOW_SCAN_HOSTS_DIALOG, true);
        } else {
            outState.putBoolean(Constants.TAG_SMB_SHOW_SCAN_HOSTS_DIALOG, false);
        }
        //Store - hide network map dialog
        if (networkScanDialog != null && networkScanDialog.isShowing()) {
            if (scanner != null) {
                scanner.killAll();
            }
            networkScanDialog.dismiss();
            networkScanDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In edit mode the fields were filled from the passed config once in onCreate; a resume
        // leaves them as typed.
    }

    @Override
    public void onConnectStarted(ConnectTask task) {
        // Stored statically so that a new instance created while connecting finds the running task
        // in onCreate.
        ConfigSmbActivity.connectTask = task;
        dialog = ProgressDialog.show(ConfigSmbActivity.this, null,
                getString(R.string.account_connecting), false);
    }

    /**
     * Forward key events to the parent activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Every key, back included, is handed to the parent activity, and its result is returned
        // as this activity's own.
        return getParent().onKeyDown(keyCode, event);
    }

    /**
     * Generate the hardware back button pressed event.
     */
    private void generateBackPressed() {
        // Only a key-down event is built and passed to onKeyDown, so back navigation is whatever
        // the parent does for KEYCODE_BACK.
        KeyEvent kv = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        onKeyDown(KeyEvent.KEYCODE_BACK, kv);
    }
}
