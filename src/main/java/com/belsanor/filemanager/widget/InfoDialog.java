/*
 * Shows read-only details of one TFile: its name, kind, parent path, last-modified time and, for
 * files, its size. The type given at construction, TYPE_FOLDER or TYPE_FILE, is fixed for the
 * dialog's life. initItems uses it to pick the title and to show or hide the kind and size rows,
 * then fills every row from the TFile. updateName reruns the same fill for another TFile, and both
 * the layout's OK button and onClick only dismiss.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.util.FileMimeTypeUtil;
import com.belsanor.filemanager.util.UiUtils;

import java.util.Date;

public class InfoDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_FILE = 2;
    
    private final TextView title,
	fName,
	fType,
	fTitleType,
	fPath,
	fLastModified,
	fLength,
	fTitleLength;
    private final FileMimeTypeUtil fileMimeType;
    private final int type;

    public InfoDialog(Context context, int type, TFile fileMeta) {
	super(context);
	this.type = type;
	LayoutInflater inflater = LayoutInflater.from(context);

	final View view = inflater.inflate(R.layout.dialog_file_info, null);
	setView(view);
	title = (TextView) view.findViewById(R.id.Title);
	
	fName = (TextView) view.findViewById(R.id.name);
	fType = (TextView) view.findViewById(R.id.type);
	fTitleType = (TextView) view.findViewById(R.id.title_type);
	fPath = (TextView) view.findViewById(R.id.path);
	fLastModified = (TextView) view.findViewById(R.id.last_modified);
	fLength = (TextView) view.findViewById(R.id.length);
	fTitleLength = (TextView) view.findViewById(R.id.title_length);
	
	fileMimeType = new FileMimeTypeUtil();
	initItems(fileMeta);

	// Lets the back key close the dialog as well as the OK button.
	setCancelable(true);
	
	Button btnOk = (Button) view.findViewById(R.id.buttonOK);
	btnOk.setText(R.string.btn_ok);
	btnOk.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		InfoDialog.this.dismiss();
	    }
	});
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	dialog.dismiss();
    }

    /**
     * Refills every row for a new TFile, while the title and the visible rows stay those of the
     * constructor's type.
     */
    public void updateName(TFile fileMeta) {
	 initItems(fileMeta);
    }

    private void initItems(TFile fileMeta) {
        // Any value other than TYPE_FOLDER or TYPE_FILE leaves the title and the row visibility as
        // the layout defines them.
        switch(type) {
            case TYPE_FOLDER:
                title.setText(R.string.dialog_dir_info);
                // Folders hide the size and kind rows; their text is still set below but is not
                // shown.
                fLength.setVisibility(View.GONE);
                fTitleLength.setVisibility(View.GONE);
                fType.setVisibility(View.GONE);
                fTitleType.setVisibility(View.GONE);
                break;
            case TYPE_FILE:
                title.setText(R.string.dialog_file_info);
                fLength.setVisibility(View.VISIBLE);
                fTitleLength.setVisibility(View.VISIBLE);
                fType.setVisibility(View.VISIBLE);
                fTitleType.setVisibility(View.VISIBLE);
                break;
        }
	fName.setText(fileMeta.getName());
	// file group codes as returned by FileMimeTypeUtil.getFileGroup
	switch (fileMimeType.getFileGroup(fileMeta.getPath())) {
	    case FileMimeTypeUtil.File.GroupId.AUDIO:
		fType.setText("audio");
		break;
	    case FileMimeTypeUtil.File.GroupId.DOCUMENT:
		fType.setText("document");
		break;
	    case FileMimeTypeUtil.File.GroupId.IMAGE:
		fType.setText("image");
		break;
	    case FileMimeTypeUtil.File.GroupId.VIDEO:
		fType.setText("video");
		break;
	    case FileMimeTypeUtil.File.GroupId.ANDROID:
		fType.setText("android");
		break;
	    case FileMimeTypeUtil.File.GroupId.ARCHIVE:
		fType.setText("archive");
		break;
	    // Unknown groups fall back to "document", the same label that DOCUMENT gets.
	    default:
		fType.setText("document");
		break;
	}
	
	// Keeps the directory part with its trailing slash. For example, "/sdcard/Music/a.mp3" gives
	// "/sdcard/Music/", and a path with no slash gives "". The trailing slash of an SMB folder,
	// "smb://host/share/docs/", is not counted, so it gives "smb://host/share/".
	fPath.setText(fileMeta.getPath().substring(0, fileMeta.getPath().lastIndexOf("/", fileMeta.getPath().length() - 2) + 1));
	
	// Date(long) reads getLastModified as milliseconds since the epoch, and UiUtils.dateFormat
	// prints it in the default locale.
	Date fDate = new Date(fileMeta.getLastModified());
	fLastModified.setText(UiUtils.dateFormat(fDate));
	// Uses decimal units, so 2500000 bytes gives exp 2 and "2.5 MB".
	fLength.setText(UiUtils.humanReadableByteCount(fileMeta.length(), true));
    }

    @Override
    public Bundle onSaveInstanceState() {
	return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }
}
