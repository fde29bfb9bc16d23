/*
 * Lists the three account types SMB, FTP and Dropbox, in that order, and on a tap hands the chosen
 * type to a UiUtils helper that opens the matching setup screen. onCreate builds the type list and
 * the inner EntityAdapter. The adapter's getView stores each row's type in a ViewHolder tag, and
 * onListItemClick reads that tag to pick the helper. Key presses, including the synthetic back
 * press sent when no intent is present, go to the parent activity, so this screen must run hosted
 * inside another activity.
 */
package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.AbstractConfig.Type;
import com.belsanor.filemanager.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudsCreateActivity extends ListActivity {

	/**
	 * Assigned only when an intent is present; onListItemClick reads from it.
	 */
	private EntityAdapter adapter;

	/**
	 * Holds this activity so the click handler can pass it to UiUtils as an Activity.
	 */
	Context context = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clouds_storage);
		context = this;
		Intent intent = getIntent();
		// With no intent a back press is simulated and no adapter is set, so the list stays empty.
		if (intent == null) {
			generateBackPressed();
		} else {
			// The order of additions fixes the row order: position 0 is SMB, 1 is FTP, 2 is
			// DROPBOX.
			List<Type> types = new ArrayList<AbstractConfig.Type>();
			types.add(Type.SMB);
			types.add(Type.FTP);
			types.add(Type.DROPBOX);

			adapter = new EntityAdapter(this, types);
			setListAdapter(adapter);
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface once the window exists.
		window.setFormat(PixelFormat.RGBA_8888);
	}

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The switch uses the type cached in the row's tag by getView, which equals
		// adapter.getItem(position) because getView stores types.get(position).
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		switch (viewHolder.type) {
		case FTP:
			Type typeFtp = adapter.getItem(position);
			UiUtils.setInGroupConfigFtpActivity((Activity) context,typeFtp);
			break;
		case DROPBOX:
			Type typeDropbox = adapter.getItem(position);
			UiUtils.setInGroupConfigDropboxActivity((Activity) context,typeDropbox);
			break;
		case SMB:
			Type typeSmb = adapter.getItem(position);
			UiUtils.setInGroupConfigSmbActivity((Activity) context,typeSmb);
			break;
		default:
			break;
		}
	}

	/**
	 * All key events are handed to the parent activity, so getParent() must return a host.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

	/**
	 * Builds a back key-down event and sends it through onKeyDown, so the parent handles it like a
	 * real back press.
	 */
	public void generateBackPressed() {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK);
		onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
	}

	/**
	 * Per-row cache of the child views, plus the type the row currently shows.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView name;
		public Type type;
	}

	private class EntityAdapter extends BaseAdapter {

		private final List<Type> types;
		
		private final LayoutInflater inflater;
		
		private final Context context;
		
		public EntityAdapter(Context context, List<Type> types) {
			this.types = types;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return types.size();
		}

		@Override
		public Type getItem(int position) {
			return types.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers identify rows by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// A new row is inflated and its views are looked up once; a recycled row reuses the
			// holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_list_item_type_account, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.icon.setBackgroundResource(types.get(position).getIcon());
			viewHolder.name.setText(types.get(position).getDisplayName());
			// Reset on every bind, so a recycled row reports its new type rather than the one it
			// showed before.
			viewHolder.type = types.get(position);
			return convertView;
		}

	}
}
