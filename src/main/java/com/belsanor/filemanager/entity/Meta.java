package com.belsanor.filemanager.entity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.util.FileMimeTypeUtil;

import java.io.File;

/**
 * One file of an entity: its MediaStore or scan data, its selection in the list, its icon and how
 * it is opened. The subclasses in the meta package give the icon per kind of file; their
 * constructors take a kind, which callers always pass as "file" and which is not kept.
 */
public abstract class Meta {

	private int id;
	private String name;
	private long lastChange;
	private String mime;
	private long size;
	private String data;
	private boolean selected = false;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * In milliseconds.
	 */
	public long getLastChange() {
		return lastChange;
	}

	public void setLastChange(long lastChange) {
		this.lastChange = lastChange;
	}

	/**
	 * Null for files found by the storage scan.
	 */
	public void setMime(String mime) {
		this.mime = mime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * The path of the file.
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * False when the list shows a thumbnail loaded from getData() instead of the icon.
	 */
	public boolean isIconFromResource() {
		return true;
	}

	public abstract int getIconResourceId();

	/**
	 * Views the file in another application, the same way FileListActivity's ViewFileTask does. A
	 * toast tells when no application can open it.
	 */
	public void open(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(data)), getOpenType());
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.file_list_activity_no_application_to_open_file, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The MIME type the file is opened with: the stored one, else the one of its extension.
	 */
	protected String getOpenType() {
		return mime != null ? mime : new FileMimeTypeUtil().getMimeType(data);
	}
}
