package com.belsanor.filemanager.meta;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.Meta;

public class ApkMeta extends Meta {

	public ApkMeta(String kind) {
	}

	/**
	 * Opens the package installer.
	 */
	@Override
	protected String getOpenType() {
		return "application/vnd.android.package-archive";
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_list_item_my_app;
	}
}
