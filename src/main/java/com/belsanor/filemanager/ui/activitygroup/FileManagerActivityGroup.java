/*
 * Hosts a stack of child activities inside one window, each run by a LocalActivityManager and
 * shown as a page of a ViewAnimator. Every startActivity call on the group, including the first
 * FileManagerActivity launched from onCreate, pushes a generated id onto ids and adds that child's
 * decor view to the animator. This keeps the stack and the animator's children in the same order.
 * Back pops the top child and refreshes the one revealed beneath it. Menu callbacks and onResume
 * are forwarded to whichever child is on top, chosen by its class.
 */
package com.belsanor.filemanager.ui.activitygroup;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ViewAnimator;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.ui.AccountsListActivity;
import com.belsanor.filemanager.ui.ApplicationListActivity;
import com.belsanor.filemanager.ui.CloudsCreateActivity;
import com.belsanor.filemanager.ui.DocumentEntityActivity;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.FileManagerActivity;
import com.belsanor.filemanager.ui.TypeEntityActivity;

import java.util.Stack;

public class FileManagerActivityGroup extends ActivityGroup {

	private LocalActivityManager activityManager;
	private ViewAnimator animator;
	/**
	 * Counter for child ids that only grows, so ids stay unique after children are popped; e.g.
	 * "id0", "id1", then "id2" even after "id1" was removed.
	 */
	private int serial;
	/**
	 * Ids of the live children from bottom to top; the top entry is the page being displayed.
	 */
	private Stack<String> ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group);

		ids = new Stack<String>();

		animator = (ViewAnimator) findViewById(R.id.animator);
		activityManager = getLocalActivityManager();

		Intent i = new Intent(this, FileManagerActivity.class);

		// Extras of the intent that opened the group are copied to the first child, so it starts
		// with the same arguments.
		if (getIntent() != null && getIntent().getExtras() != null) {
			i.replaceExtras(getIntent());
		}
		startActivity(i);
	}

	/**
	 * Overriding startActivity makes every launch through the group a stacked page inside it,
	 * instead of a separate activity.
	 */
	@Override
	public void startActivity(Intent intent) {
		String id = "id" + serial++;
		ids.push(id);
		Window window = activityManager.startActivity(id, intent);
		View decorView = window.getDecorView();
		animator.addView(decorView);
		// A child's page index equals its position in ids, so with three ids the new child is
		// shown as animator page 2.
		animator.setDisplayedChild(ids.size() - 1);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {

			int size = ids.size();
			// Back destroys the top child and removes its view; when it was the only child (size
			// 1), nothing is revealed and the key falls through to the group's default handling.
			if (size > 0) {
				String id = ids.pop();
				View decorView = activityManager.destroyActivity(id, true)
						.getDecorView();
				animator.removeView(decorView);
				if (size > 1) {
					// After the pop the stack holds size - 1 ids, so index size - 2 is the new
					// top; e.g. size 3 pops "id2" and reveals the id at index 1.
					String revealedId = ids.get(size - 2);

					// The revealed child is refreshed directly, chosen by its class:
					// FileManagerActivity has its intent extras cleared before onResume, and
					// CloudsCreateActivity gets generateBackPressed instead of onResume.
					if (activityManager.getActivity(revealedId) instanceof AccountsListActivity) {
						((AccountsListActivity) activityManager
								.getActivity(revealedId)).onResume();
					} else if (activityManager.getActivity(revealedId) instanceof CloudsCreateActivity) {
						((CloudsCreateActivity) activityManager
								.getActivity(revealedId)).generateBackPressed();
					} else if (activityManager.getActivity(revealedId) instanceof TypeEntityActivity) {
						((TypeEntityActivity) activityManager.getActivity(revealedId))
								.onResume();
					} else if (activityManager.getActivity(revealedId) instanceof FileManagerActivity) {
						((FileManagerActivity) activityManager
								.getActivity(revealedId)).clearIntentExtras();
						((FileManagerActivity) activityManager
								.getActivity(revealedId)).onResume();
					}

					// Consuming the key keeps the group itself open while children remain.
					return true;
				}
			}
		}
		return super.onKeyDown(keycode, event);
	}

	/**
	 * Starts an activity under the given id and makes its decor view the group's whole content
	 * view, replacing the animator layout rather than adding a page; ids is not updated.
	 */
	public void replaceContentView(String id, Intent intent) {
		View view = getLocalActivityManager().startActivity(id, intent)
				.getDecorView();
		this.setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		int size = ids.size();
		boolean res = false;

		// The topmost child decides the menu; only the four listed classes contribute, and for any
		// other child res stays false, so no menu is shown.
		String id = ids.get(size - 1);

		if (activityManager.getActivity(id) instanceof FileListActivity) {
			res = ((FileListActivity) activityManager.getActivity(id))
					.onCreateOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof DocumentEntityActivity) {
			res = ((DocumentEntityActivity) activityManager.getActivity(id))
					.onCreateOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof ApplicationListActivity) {
			res = ((ApplicationListActivity) activityManager.getActivity(id))
					.onCreateOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof AccountsListActivity) {
			res = ((AccountsListActivity) activityManager.getActivity(id))
					.onCreateOptionsMenu(menu);
		}

		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int size = ids.size();
		boolean res = false;

		// Item selections go to the same topmost child; for other classes false is returned and
		// the item is left unhandled.
		String id = ids.get(size - 1);

		if (activityManager.getActivity(id) instanceof FileListActivity) {
			res = ((FileListActivity) activityManager.getActivity(id))
					.onOptionsItemSelected(item);
		} else if (activityManager.getActivity(id) instanceof DocumentEntityActivity) {
			res = ((DocumentEntityActivity) activityManager.getActivity(id))
					.onOptionsItemSelected(item);
		} else if (activityManager.getActivity(id) instanceof ApplicationListActivity) {
			res = ((ApplicationListActivity) activityManager.getActivity(id))
					.onOptionsItemSelected(item);
		} else if (activityManager.getActivity(id) instanceof AccountsListActivity) {
			res = ((AccountsListActivity) activityManager.getActivity(id))
					.onOptionsItemSelected(item);
		}

		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean res = false;
		int size = ids.size();
		String id = ids.get(size - 1);

		// Each time the menu is prepared, it is cleared and re-inflated from the resource matching
		// the top child's class, so it follows the current page. For example, a
		// DocumentEntityActivity on top gets menu_document, while ApplicationListActivity and
		// AccountsListActivity both get main_options.
		if (activityManager.getActivity(id) instanceof FileListActivity) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);

			res = ((FileListActivity) activityManager.getActivity(id))
					.onPrepareOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof DocumentEntityActivity) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_document, menu);

			res = ((DocumentEntityActivity) activityManager.getActivity(id))
					.onPrepareOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof ApplicationListActivity) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_options, menu);
			res = ((ApplicationListActivity) activityManager.getActivity(id))
					.onPrepareOptionsMenu(menu);
		} else if (activityManager.getActivity(id) instanceof AccountsListActivity) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_options, menu);
			res = ((AccountsListActivity) activityManager.getActivity(id))
					.onPrepareOptionsMenu(menu);
		}

		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the group comes back to the foreground, onResume is forwarded to the top child for
		// the four listed classes, so the visible page refreshes.
		int size = ids.size();
		String id = ids.get(size - 1);

		if (activityManager.getActivity(id) instanceof AccountsListActivity) {
			((AccountsListActivity) activityManager.getActivity(id)).onResume();
		} else if (activityManager.getActivity(id) instanceof CloudsCreateActivity) {
			((CloudsCreateActivity) activityManager.getActivity(id)).onResume();
		} else if (activityManager.getActivity(id) instanceof TypeEntityActivity) {
			((TypeEntityActivity) activityManager.getActivity(id)).onResume();
		} else if (activityManager.getActivity(id) instanceof FileManagerActivity) {
			((FileManagerActivity) activityManager.getActivity(id)).onResume();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		int size = ids.size();
		String id = ids.get(size - 1);

		super.onActivityResult(requestCode, resultCode, intent);
	}
}
