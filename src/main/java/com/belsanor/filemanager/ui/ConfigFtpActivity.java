/*
 * Form for creating or editing an FTP account with name, address, port, credentials, start
 * directory and passive mode. onCreate chooses edit mode when the intent brings both a config and
 * a nonzero id, and fills the fields from the config; otherwise the port field is prefilled with
 * 21. onOkClick validates through getConfig, stores a TransportConfig by insert or update
 * according to state, and leaves through a back press forwarded to the parent activity. The
 * connect task and progress dialog live in static fields. onSaveInstanceState dismisses the
 * dialog, and a recreated instance shows a new one while that task is still running.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.FtpConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.transport.ConnectTask;

import java.io.IOException;

public class ConfigFtpActivity extends Activity implements ConnectTask.OnConnectedListener {
	
	private static final int STATE_CREATE = 0x00;
	
	private static final int STATE_EDIT = 0x01;
	
	private TransportConfig accountMeta;
	
	private CheckBox passiveView;
	
	private TextView portView;
	
	private TextView passwordView;
	
	private TextView usernameView;
	
	private TextView addressView;
	
	private TextView nameViewText;
	
	private TextView nameView;
	
	private TextView pathView;
	
	/**
	 * STATE_CREATE or STATE_EDIT, saved across recreation under TAG_FTP_LOCATION_STATE.
	 */
	private int state;
	
	private FtpConfig config;
	
	private long id;
	
	/**
	 * Static, so a connect started by an earlier instance is still visible after the activity is
	 * recreated.
	 */
	private static ConnectTask connectTask;
	 
	private static ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ftp);
        
        Intent intent = getIntent();
		if (intent == null) {
			generateBackPressed();
		} else {
			nameViewText = (TextView) findViewById(R.id.txt_location_name_title);
			nameView = (TextView) findViewById(R.id.txt_name);
			nameView.setSelected(true);
			addressView = (TextView) findViewById(R.id.txt_ftp_address);
			portView = (TextView) findViewById(R.id.txt_ftp_port);
			usernameView = (TextView) findViewById(R.id.txt_ftp_user);
			passwordView = (TextView) findViewById(R.id.txt_ftp_pwd);
			pathView = (TextView) findViewById(R.id.txt_ftp_path);
			passiveView = (CheckBox) findViewById(R.id.txt_ftp_passivemode);
			
			config = intent.getParcelableExtra(Constants.PARAMETER_CLOUD_CONFIG);
			id = getIntent().getLongExtra(Constants.TAG_TASK_ID, 0L);
			// Edit mode needs both a config and an id; a config with id 0 opens a blank create
			// form.
			if (config != null && id != 0L) {
				state = STATE_EDIT;
				setConfig();
			} else {
				state = STATE_CREATE;
				// New entries start with port 21, the standard FTP control port.
				portView.setText("21");
			}
			
			if (savedInstanceState != null) {
				// The saved state replaces the computed one, or keeps it when the key is missing.
				state = savedInstanceState.getInt(Constants.TAG_FTP_LOCATION_STATE, state);
			}
			// Pressing back while in the username field clears its error mark; returning false
			// lets the key event go on to other handlers.
			usernameView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK ){
						if (v instanceof TextView) {
						((TextView) v).setError(null);
						}
					}
					return false;
				}
			});
			// The previous instance's dialog was dismissed in onSaveInstanceState, so a running
			// task gets a fresh dialog bound to this instance.
			if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
				dialog = ProgressDialog.show(this, null, getString(R.string.account_connecting), false);
			}
		}
        
    }
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	public void onHomeClick(View v) {
	}
	
	public void onOkClick(View v) {
		
		FtpConfig config = getConfig();
		
		if (config != null) {
			TransportConfig account = new TransportConfig();
			try {
				// If building the account throws IOException, nothing is written, but the screen
				// still closes below.
				account.setConfig(config);
				account.displayName = config.getName();
				if (state == STATE_CREATE) {
					// Insert uses the new account's own id in the URI; update uses the id taken
					// from the intent.
					getContentResolver().insert(TransportConfigContract.buildTransportUriWithId(account.id), account.toContentValues());
				} else if (state == STATE_EDIT) {
					getContentResolver().update(TransportConfigContract.buildTransportUriWithId(id), account.toContentValues(), null, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			generateBackPressed();
		}
	}

	public void onCancelClick(View v) {
		generateBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Constants.TAG_FTP_LOCATION_STATE, state);
		// The dialog belongs to the instance being torn down, so it is closed here; onCreate
		// restores it if the task is still running.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fields were filled from config once in onCreate; a resume leaves them as typed.
	}
	
	/**
	 * Validation stops at the first empty field in the order name, address, username. For example,
	 * with name and address both empty, only the name shows an error. Port, password and path are
	 * not checked, and the port is passed on as text.
	 */
	private FtpConfig getConfig() {
		FtpConfig config = null;
		
		String nameFtp = nameView.getText().toString();
		String address = addressView.getText().toString();
		String username = usernameView.getText().toString();
		
		if (TextUtils.isEmpty(nameFtp)) {
			nameView.setError(getString(R.string.error_location_name_connection_ftp_empty));
			nameView.requestFocus();
		} else if (TextUtils.isEmpty(address)) {
			addressView.setError(getString(R.string.error_location_address_empty));
			addressView.requestFocus();
		} else if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_location_username_ftp_empty));
			usernameView.requestFocus();
		} else {
			config = new FtpConfig();
			config.setName(nameFtp);
			config.setAddress(address);
			config.setPort(portView.getText().toString());
			config.setUsername(username);
			config.setPassword(passwordView.getText().toString());
			config.setDirectory(pathView.getText().toString());
			config.setPassive(passiveView.isChecked());
		}
		
		return config;
	}
	
	private void setConfig() {
		if (config != null) {
			nameView.setText(config.getName());
			addressView.setText(config.getAddress());
			// The port is read as a value and converted to text for the field.
			portView.setText(String.valueOf(config.getPort()));
			usernameView.setText(config.getUsername());
			passwordView.setText(config.getPassword());
			pathView.setText(config.getDirectory());
			passiveView.setChecked(config.isPassive());
		}
		
	}

	@Override
	public void onConnected(boolean success, AbstractConfig config) {
		// Closes the dialog regardless of success; the result is not used here.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onConnectStarted(ConnectTask connectTask) {
		// Kept statically so onCreate of a recreated instance can check whether this task is still
		// running.
		ConfigFtpActivity.connectTask = connectTask;
		dialog = ProgressDialog.show(this, null, getString(R.string.account_connecting), false);
	}
	/**
	 * Every key event is delegated to the hosting parent activity, which must exist.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

	/**
	 * Simulates a back key-down so that leaving this form goes through the parent's key handling.
	 */
	private void generateBackPressed() {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
	}
}
