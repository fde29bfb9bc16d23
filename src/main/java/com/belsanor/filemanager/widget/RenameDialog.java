/*
 * Shows an edit box prefilled with a name and passes its current text to a callback when the
 * layout's OK button is pressed, or calls onCancel when its Cancel button is pressed. Neither
 * button dismisses the dialog in this class. The typed text is saved and restored with the
 * instance state under one bundle key, and updateName lets the caller replace the text while the
 * dialog is shown.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsanor.filemanager.R;

public class RenameDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final EditText inputView;
	private final OnRenameSetListener callback;
	/**
	 * Bundle key under which the edit box text is saved and restored.
	 */
	private static final String VALUE = "RenameDialog.value";
	String initialValue;

	public interface OnRenameSetListener {

		public void onRenameSet(EditText view, String newName);

		public void onCancel();
	}

	public RenameDialog(Context context, final OnRenameSetListener callBack,
			String value) {
		super(context);
		this.callback = callBack;
		initialValue = value;

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_rename_file_or_dir,
				null);
		final TextView title = (TextView) view.findViewById(R.id.Title);
		title.setText(context.getText(R.string.rename_title));

		final Button ok = (Button) view.findViewById(R.id.buttonOK);
		final Button cancel = (Button) view.findViewById(R.id.buttonCancel);

		// inputView is assigned only further down, which works because this listener reads it on a
		// click, after the constructor has finished.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.clearFocus();
				callback.onRenameSet(inputView, inputView.getText().toString());
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the constructor parameter, which is the same object stored in callback.
				callBack.onCancel();
			}
		});

		setView(view);
		inputView = (EditText) view.findViewById(R.id.new_name);
		inputView.setText(initialValue);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Does the same clear-focus-then-report step as the OK button, but skips it when no
		// callback was given.
		if (callback != null) {
			inputView.clearFocus();
			callback.onRenameSet(inputView, inputView.getText().toString());
		}
	}

	public void updateName(String newValue) {
		inputView.setText(newValue);
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle savedInstanceState = super.onSaveInstanceState();
		// Saves the current text rather than initialValue, so edits survive recreation; typing
		// "b.txt" over "a.txt" saves "b.txt".
		savedInstanceState.putString(VALUE, inputView.getText().toString());
		return savedInstanceState;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		final String value = savedInstanceState.getString(VALUE);
		// Runs after the superclass restore and replaces the initialValue set in the constructor
		// with the saved text.
		inputView.setText(value);
	}
}
