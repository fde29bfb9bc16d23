package com.belsanor.filemanager.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.actions.Action;
import com.belsanor.filemanager.actions.BuildActions;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.util.UiUtils;

/**
 * Main screen, the first child of every tab's group: the actions of BuildActions, in their order.
 */
public class FileManagerActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager_main_screen);
		setListAdapter(new ActionAdapter(this));
	}

	/**
	 * Public, as the group calls it when this screen is revealed again. A launch intent carrying a
	 * config (from the paste notification) opens that list; the extras are cleared first, so it
	 * opens once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent();
		intent.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
		intent.putExtra(Constants.TAB_HOST_NAME, getString(R.string.tab_name_main));
		intent.putExtra(Constants.TAB_HOST_IMAGE, -1);
		sendBroadcast(intent);

		if (getIntent().hasExtra(Constants.TAG_OPERATION)) {
			Intent i = new Intent(this, FileListActivity.class);
			i.putExtras(getIntent().getExtras());
			clearIntentExtras();
			UiUtils.setInGroupFileListActivity(this, i);
		}
	}

	public void clearIntentExtras() {
		getIntent().replaceExtras((Bundle) null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case 0:
			UiUtils.setInGroupFileListActivity(this, new SdcardConfig());
			break;
		case 1:
			UiUtils.setInGroupTypeEntityActivity(this);
			break;
		case 2:
			UiUtils.setInGroupApplicationListActivity(this);
			break;
		case 3:
			UiUtils.setInGroupAccountsListActivity(this);
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

	private static class ActionAdapter extends ArrayAdapter<Action> {

		private final LayoutInflater inflater;

		public ActionAdapter(Context context) {
			super(context, 0, BuildActions.buildActions(context));
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_list_item_action, null);
			}
			Action action = getItem(position);
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(action.getIconResId());
			((TextView) convertView.findViewById(R.id.title)).setText(action.getTitle());
			return convertView;
		}
	}
}
