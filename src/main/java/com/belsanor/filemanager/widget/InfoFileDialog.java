/*
 * Asks whether to skip, replace or cancel when a file with a given name already exists, with an
 * apply-to-all checkbox. Unlike ExistsDirDialog, it uses AlertDialog's own buttons, and all three
 * are registered with this dialog as their listener. Every choice therefore goes through onClick,
 * which passes the checkbox value held in checkValue to the OnExistsSetListener. The name and the
 * checkbox flag are saved and restored with the dialog's state.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belsanor.filemanager.R;

public class InfoFileDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String NAME_VALUE = "ExistsDirDialog.name_value";
    private static final String CHECK_VALUE = "ExistsDirDialog.check_value";

    private final OnExistsSetListener callback;
    private String nameValue;
    private boolean checkValue = false;

    public InfoFileDialog(Context context, final OnExistsSetListener callBack, String value) {
	super(context);

	callback = callBack;
	nameValue = value;

	setTitle(context.getText(R.string.exist_dialog_title));
	// setButton, setButton3 and setButton2 register the positive, neutral and negative buttons.
	// That is why onClick maps positive to skip, neutral to replace and negative to cancel.
	this.setButton(context.getText(R.string.exist_dialog_but_skip), this);
	this.setButton3(context.getText(R.string.exist_dialog_but_replace), this);
	this.setButton2(context.getText(R.string.exist_dialog_but_cancel), this);

	setIcon(0);
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.dialog_exist_file_or_dir, null);

	CheckBox applyToAll = ((CheckBox) view.findViewById(R.id.for_all));

	applyToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		checkValue = isChecked;
	    }
	});

	TextView name = ((TextView) view.findViewById(R.id.text));
	name.setText("File, with this name: " + value + ", already exists");
	setView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// With a null listener a click does nothing, and AlertDialog closes itself after any of these
	// button clicks either way.
	if (callback != null) {
	    switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
		    callback.onSkip(checkValue);
		    break;
		case DialogInterface.BUTTON_NEUTRAL:
		    callback.onReplace(checkValue);
		    break;
		case DialogInterface.BUTTON_NEGATIVE:
		    callback.onCancel(checkValue);
		    break;
	    }
	}
    }

    @Override
    public Bundle onSaveInstanceState() {
	Bundle state = super.onSaveInstanceState();
	state.putString(NAME_VALUE, nameValue);
	state.putBoolean(CHECK_VALUE, checkValue);
	return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	nameValue = savedInstanceState.getString(NAME_VALUE);
	checkValue = savedInstanceState.getBoolean(CHECK_VALUE);
    }

    public interface OnExistsSetListener {

	void onSkip(boolean forAll);

	void onReplace(boolean forAll);

	void onCancel(boolean forAll);
    }
}
