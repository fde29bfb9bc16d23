package com.belsanor.filemanager.meta;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.entity.Meta;

public class DocMeta extends Meta {

	public DocMeta(String kind) {
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_list_item_documents;
	}
}
