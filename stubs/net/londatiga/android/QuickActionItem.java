// Stand-in for the QuickAction popup library's QuickActionItem: an icon and what a click on it does.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class QuickActionItem {

	Drawable icon;
	View.OnClickListener listener;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
