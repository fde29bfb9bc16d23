/*
 * Shows a cancelable list dialog titled with the ordering string, whose rows come from the adapter
 * passed to the constructor. The dialog itself reacts to no row tap, so a caller that needs one
 * must register an item-click listener after construction.
 */
package com.belsanor.filemanager.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.R;

public class OrderDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final ListView listView;

	public interface OnRenameSetListener {

		public void onFolderCreate(EditText view, String name);
	}

	public OrderDialog(Context context, ListAdapter listViewAdapter) {
		super(context);
		// A resource id of 0 leaves the dialog without an icon.
		setIcon(0);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_order, null);
		setView(view);
		final TextView title = (TextView) view.findViewById(R.id.Title);
		title.setText(R.string.ordering);
		// The layout must contain a ListView with the framework id android.R.id.list, or this
		// lookup yields no view and setAdapter fails.
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(listViewAdapter);
		setCancelable(true);
	}

	public void setOnClickListener(AdapterView.OnItemClickListener listener) {
		// A null listener is ignored, so a listener set earlier stays in place and is not cleared.
		if (listener != null)
			listView.setOnItemClickListener(listener);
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

}
