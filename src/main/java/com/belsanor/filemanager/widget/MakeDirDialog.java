/*
 * Asks for a new folder name and hands it to an OnRenameSetListener. The text field starts as "New
 * folder", and the value passed in is kept only in initialValue. The layout's OK button and
 * onClick both clear the field's focus, then pass the field and its current text to
 * onFolderCreate. The layout's Cancel button calls onCancel. The typed text is saved and restored
 * under VALUE.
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

public class MakeDirDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String VALUE = "CreateFolderDialog.value";
    String initialValue;
    private final EditText inputView;
    private final OnRenameSetListener callback;

    public MakeDirDialog(Context context, final OnRenameSetListener callBack, String value) {
	super(context);

	callback = callBack;

	initialValue = value;

	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.dialog_rename_file_or_dir, null);

	((TextView) view.findViewById(R.id.Title)).setText(context.getText(R.string.create_directory_title));
	final Button btnOk = (Button) view.findViewById(R.id.buttonOK);
	final Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
	btnOk.setText(context.getText(R.string.create_directory_action));
	btnOk.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// inputView is assigned later in the constructor, but these handlers read it only when
		// clicked, after construction has finished.
		inputView.clearFocus();
		// The text is passed untrimmed and may be empty. The dialog stays open, so the listener
		// decides whether to close it.
		callback.onFolderCreate(inputView, inputView.getText().toString());
	    }
	});

	btnCancel.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCancel();
	    }
	});

	this.setView(view);

	inputView = (EditText) view.findViewById(R.id.new_name);
	inputView.setText("New folder");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	if (callback != null) {
	    inputView.clearFocus();
	    callback.onFolderCreate(inputView, inputView.getText().toString());
	}
    }

    public void updateName(String value) {
	inputView.setText(value);
    }

    @Override
    public Bundle onSaveInstanceState() {
	Bundle state = super.onSaveInstanceState();
	// Saves the field's current text, not initialValue, so a name typed before recreation comes
	// back.
	state.putString(VALUE, inputView.getText().toString());
	return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	String value = savedInstanceState.getString(VALUE);
	inputView.setText(value);
    }

    public interface OnRenameSetListener {

	void onCancel();

	void onFolderCreate(EditText view, String name);
    }
}
