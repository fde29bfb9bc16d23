/*
 * Asks what to do when a file with a given name already exists, offering skip, replace or cancel
 * together with an apply-to-all checkbox. The constructor inflates a custom layout with its own
 * three buttons, which report the choice and the checkbox value straight to the
 * OnExistsSetListener. The checkbox state lives in checkValue, which every report reads.
 * onSaveInstanceState and onRestoreInstanceState carry checkValue and the name across recreation.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belsanor.filemanager.R;

public class ExistsDirDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String NAME_VALUE = "ExistsDirDialog.name_value";
    private static final String CHECK_VALUE = "ExistsDirDialog.check_value";

    private final OnExistsSetListener callback;
    private String nameValue;
    private boolean checkValue = false;

    private final TextView name;

    public ExistsDirDialog(Context context, final OnExistsSetListener callBack, String value) {
	super(context);
	// Must run before any content is set, because Android rejects window feature requests once the
	// content exists.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	callback = callBack;
	nameValue = value;

	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.dialog_exist_file_or_dir, null);

	((TextView) view.findViewById(R.id.Title)).setText(context.getText(R.string.exist_dialog_title));
	CheckBox applyToAll = ((CheckBox) view.findViewById(R.id.for_all));
	applyToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every button reads this field at click time, so each report carries the box's state at
		// that moment.
		checkValue = isChecked;
	    }
	});

	Button btnSkip = (Button) view.findViewById(R.id.buttonScip);
	Button btnReplace = (Button) view.findViewById(R.id.buttonReplace);
	Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);

	btnSkip.setText(context.getText(R.string.exist_dialog_but_skip));
	btnSkip.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// None of the three layout button handlers dismiss the dialog, so it stays open unless the
		// listener closes it.
		callback.onSkip(checkValue);
	    }
	});

	btnReplace.setText(context.getText(R.string.exist_dialog_but_replace));
	btnReplace.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onReplace(checkValue);
	    }
	});

	btnCancel.setText(context.getText(R.string.exist_dialog_but_cancel));
	btnCancel.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCancel(checkValue);
	    }
	});

	name = ((TextView) view.findViewById(R.id.text));
	name.setText("File, with this name: " + value + ", already exists");
	setView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Replaces the whole message with the value as given, without the "already exists" sentence
     * the constructor builds, and leaves nameValue unchanged.
     */
    public void updateName(String value) {
	name.setText(value);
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
