package com.belsanor.filemanager.meta;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.Meta;

public class MusicMeta extends Meta {

	public MusicMeta(String kind) {
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_list_item_audio;
	}
}
