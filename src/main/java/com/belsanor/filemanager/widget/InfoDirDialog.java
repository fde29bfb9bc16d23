/*
 * Shows a directory's name, full path and last-modified time in an alert-style dialog with a
 * single OK button. The constructor configures the dialog twice. The later setTitle, setIcon and
 * setView calls replace the earlier ones, so the dialog shows the dialog_dir_info layout, the
 * dir-info title and the alert icon rather than the rename layout and its text field.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.transport.TFile;

import java.util.Date;

public class InfoDirDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final EditText inputView;

    public InfoDirDialog(Context context, final OnRenameSetListener callBack, TFile file) {
	super(context);

	setTitle(context.getText(R.string.create_directory_title));
	setIcon(0);
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.rename, null);

	setView(view);
	inputView = (EditText) view.findViewById(R.id.new_name);
	inputView.setText("New folder");

	setIcon(android.R.drawable.ic_dialog_alert);
	setTitle(R.string.dialog_dir_info);

	final View dV = LayoutInflater.from(context).inflate(R.layout.dialog_dir_info, null);
	setView(dV);
	final TextView dName = (TextView) dV.findViewById(R.id.name);
	dName.setText(file.getName());

	final TextView dPath = (TextView) dV.findViewById(R.id.path);
	dPath.setText(file.getPath());

	final TextView dLastModified = (TextView) dV.findViewById(R.id.last_modified);
	Date dDate = new Date(file.getLastModified());
	// Date.toString prints the fixed Java format in the device time zone, unlike the locale-based
	// UiUtils.dateFormat used by InfoDialog.
	dLastModified.setText(dDate.toString());

	dV.invalidate();

	Log.e(this.getClass().toString(), file.getName());

	setCancelable(true);
	// The cast selects the listener overload of setButton over the Message one. With a null
	// listener, the button only closes the dialog.
	setButton(context.getText(android.R.string.ok), (DialogInterface.OnClickListener) null);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public Bundle onSaveInstanceState() {
	return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public interface OnRenameSetListener {

	void onFolderCreate(EditText t, String initialValue);
    }
}
