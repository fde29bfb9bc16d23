package com.belsanor.filemanager.meta;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.Meta;

public class VideoMeta extends Meta {

	public VideoMeta(String kind) {
	}

	/**
	 * The list shows a thumbnail of the file.
	 */
	@Override
	public boolean isIconFromResource() {
		return false;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_list_item_video;
	}
}
