/*
 * Gates entry to the file manager behind a license agreement. If acceptance is already recorded,
 * onCreate forwards straight to FileManagerDynamicTabsActivity; otherwise it shows the agreement
 * text and waits for the accept or decline handler.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.util.EulaHelper;

/**
 * Launch screen that shows a EULA if we haven't accepted it before.
 */
public class LaunchActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (EulaHelper.hasAcceptedEula(this)) {
			doAllow();
		} else {
			setContentView(R.layout.activity_launch_eula);
			((TextView) findViewById(R.id.eula_text))
					.setText(Html.fromHtml(EulaHelper.readEula(this)));
		}
	}

	public void onDeclineClick(View v) {
		finish();
	}

	public void onAcceptClick(View v) {
		// Recording acceptance before forwarding makes the next launch skip the agreement screen.
		EulaHelper.setAcceptedEula(getApplicationContext());
		doAllow();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	private void doAllow() {
		Intent i = new Intent(this, FileManagerDynamicTabsActivity.class);
		startActivity(i);
		// Finishing removes this screen from the back stack, so Back from the tabs does not return
		// here.
		finish();
	}
}
