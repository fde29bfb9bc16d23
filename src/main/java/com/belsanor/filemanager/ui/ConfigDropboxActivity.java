/*
 * Form for creating or editing a Dropbox account entry with a name, username and password.
 * onCreate fills the fields from a config passed in the intent when a nonzero id also comes with
 * it (edit); otherwise the form starts empty (create). onOkClick validates through getConfig,
 * wraps the result in a TransportConfig, and inserts or updates it through the content resolver
 * according to state. It then leaves through a synthetic back press forwarded to the parent
 * activity. onConnectStarted and onConnected show and dismiss a progress dialog kept in a static
 * field, which all instances share.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.DropboxConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.transport.ConnectTask;

import java.io.IOException;

public class ConfigDropboxActivity extends Activity implements ConnectTask.OnConnectedListener {
	
	private EditText nameView;

	private EditText passwordView;
	
	private EditText usernameView;
	
	private TextView nameViewText;
	
	/**
	 * Either STATE_CREATE or STATE_EDIT; onOkClick uses it to choose between insert and update.
	 */
	private int state;
	
	private static final int STATE_CREATE = 0x00;
	
	private static final int STATE_EDIT = 0x01;
	
	private AbstractConfig config;
	
	/**
	 * Row id of the entry being edited; 0 means no id was passed.
	 */
	private long id;
	
	/**
	 * Static, so the task and dialog references outlive a single activity instance.
	 */
	private static ConnectTask connectTask;
	
	private static ProgressDialog dialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_cloud);
		Intent intent = getIntent();
		if (intent == null) {
			generateBackPressed();
		} else {
			
			nameViewText = (TextView) findViewById(R.id.txt_location_name_title);
			nameView = (EditText) findViewById(R.id.txt_location_name);
			nameView.setSelected(true);
			usernameView = (EditText) findViewById(R.id.txt_location_username);
			passwordView = (EditText) findViewById(R.id.txt_location_password);
			
			config = intent.getParcelableExtra(Constants.PARAMETER_CLOUD_CONFIG);
			
			id = getIntent().getLongExtra(Constants.TAG_TASK_ID, 0L);
			// Both are needed for edit mode; a config arriving with id 0 is treated as a new
			// entry.
			if (config != null && id != 0L) {
				state = STATE_EDIT;
				setConfig();
			} else {
				state = STATE_CREATE;
			}
			
			if (savedInstanceState != null) {
				// A saved state value replaces the one just computed; if the key is absent, the
				// computed state stays.
				state = savedInstanceState.getInt(Constants.TAG_SMB_LOCATION_STATE, state);
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	public void onOkClick(View v) {
		
		// A null result means validation failed: nothing is stored and the screen stays open with
		// error marks.
		DropboxConfig config = getConfig();
		
		if (config != null) {
			TransportConfig account = new TransportConfig();
			try {
				account.setConfig(config);
				account.displayName = config.getName();
				// Insert builds its URI from the new account's own id, while update targets the id
				// received in the intent.
				if (state == STATE_CREATE) {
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

	private void setConfig() {
		if (config != null) {
			nameView.setText(config.getName());
			usernameView.setText(config.getUsername().toCharArray(), 0, config.getUsername().length());
			passwordView.setText(config.getPassword().toCharArray(), 0, config.getPassword().length());
		}
		
	}
	
	public void onCancelClick(View v) {
		generateBackPressed();
	}
	
	private DropboxConfig getConfig() {
		DropboxConfig config = null;
		
		String name = nameView.getText().toString();
		String password = passwordView.getText().toString();
		String username = usernameView.getText().toString();
		
		// Both empty checks run. When both fields are empty, username's requestFocus runs last, so
		// it ends up with focus.
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_location_password_empty));
			passwordView.requestFocus();
		}
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_location_username_empty));
			usernameView.requestFocus();
		}
		
		if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
		
			// The email check runs only once both fields are filled; a bare name without a domain
			// fails Patterns.EMAIL_ADDRESS.
			if (!checkEmail(username)) {
				usernameView.setError(getString(R.string.error_location_username_not_valid));
				usernameView.requestFocus();
			} else {
				config = new DropboxConfig();
				// The name is not validated and may be empty.
				config.setName(name);
				config.setUsername(username);
				config.setPassword(password);
			}
		}
		
		return config;
	}
	
	@Override
	public void onConnectStarted(ConnectTask connectTask) {
		ConfigDropboxActivity.connectTask = connectTask;
		// The fourth argument sets indeterminate to false.
		dialog = ProgressDialog.show(this, null, getString(R.string.account_connecting), false);
	}

	@Override
	public void onConnected(boolean success, AbstractConfig config) {
		// The dialog is dismissed whatever the outcome; success and the returned config are
		// ignored here.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * All key events go to the hosting parent activity, including the simulated back press.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

	private void generateBackPressed() {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
	}
	private boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();

	}
}
