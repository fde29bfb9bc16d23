package com.belsanor.filemanager.meta;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.Meta;
import com.belsanor.filemanager.util.FileMimeTypeUtil;

public class ApkMeta extends Meta {

	public ApkMeta(String kind) {
	}

	/**
	 * Opens the package installer.
	 */
	@Override
	protected String getOpenType() {
		return FileMimeTypeUtil.File.Type.ANDROID_APPLICATION_APK;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_list_item_my_app;
	}
}
