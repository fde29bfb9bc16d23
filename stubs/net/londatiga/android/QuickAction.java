// Stand-in for the QuickAction popup library's QuickAction: a PopupWindow below the anchor view with
// one icon per item in a row, built in code.
package net.londatiga.android;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction {

	private final View anchor;
	private final LinearLayout track;
	private final PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		track = new LinearLayout(anchor.getContext());
		track.setOrientation(LinearLayout.HORIZONTAL);
		window = new PopupWindow(track, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		window.setOutsideTouchable(true);
	}

	/** No animation resources come with this stand-in: a style of 0 turns animation off, any other uses the dialog one. */
	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
	}

	public void addActionItem(QuickActionItem item) {
		ImageView view = new ImageView(anchor.getContext());
		view.setImageDrawable(item.icon);
		view.setOnClickListener(item.listener);
		track.addView(view);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
