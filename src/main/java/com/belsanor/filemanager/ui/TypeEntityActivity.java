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
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.util.UiUtils;

/**
 * "My documents": the types of Entity.Type, in enum order. A type opens its documents.
 */
public class TypeEntityActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_entity);
		setListAdapter(new TypeAdapter(this));
	}

	/**
	 * Public, as the group calls it when this screen is revealed again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent();
		intent.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
		intent.putExtra(Constants.TAB_HOST_NAME, getString(R.string.tab_name_documents));
		intent.putExtra(Constants.TAB_HOST_IMAGE, R.drawable.ic_list_item_documents_active);
		sendBroadcast(intent);
	}

	/**
	 * Passes getName, not the display name: DocumentEntityActivity hands it to Entity.create,
	 * which matches it against getName.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Entity.Type type = Entity.Type.values()[position];
		UiUtils.setInGroupDocumentEntityActivity(this, type.getName(this), type.getTabIcon());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

	private static class TypeAdapter extends ArrayAdapter<Entity.Type> {

		private final LayoutInflater inflater;

		public TypeAdapter(Context context) {
			super(context, 0, Entity.Type.values());
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_list_item_type_entity, null);
			}
			Entity.Type type = getItem(position);
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(type.getIcon());
			((TextView) convertView.findViewById(R.id.name)).setText(type.getDisplayName(getContext()));
			return convertView;
		}
	}
}
