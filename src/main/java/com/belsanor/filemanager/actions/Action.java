package com.belsanor.filemanager.actions;

/**
 * One row of the main screen: an icon and its label.
 */
public class Action {

	private final int iconResId;
	private final String title;

	public Action(int iconResId, String title) {
		this.iconResId = iconResId;
		this.title = title;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getTitle() {
		return title;
	}
}
