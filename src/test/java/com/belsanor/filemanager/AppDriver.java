package com.belsanor.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.service.PasteService;
import com.belsanor.filemanager.transport.SdcardTransport;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.ui.AccountsListActivity;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.FileManagerDynamicTabsActivity;
import com.belsanor.filemanager.ui.LaunchActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric: from the launcher through the EULA into the
 * first tab's group, then through its screens.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/**
	 * Mounts the SD card and returns its folder, emptied. SdcardTransport keeps the card's folder
	 * in a static from its first use in this JVM, so every test is given that same folder.
	 */
	public static File mountSdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(new SdcardTransport(new SdcardConfig()).getRoot());
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		empty(root);
		root.mkdirs();
		return root;
	}

	/** Deletes what the folder holds. */
	public static void empty(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				empty(child);
				child.delete();
			}
		}
	}

	/**
	 * Hands the real PasteService's binder to the app's binds of it, which the host does not make by
	 * itself, gives the mounted card a figure of free space, which the host tells only when given one,
	 * and clears the statics of FileListActivity and PasteService: each test is a new start of the
	 * app, whose statics outlive a test here.
	 */
	public static void bindPasteService() {
		Application app = RuntimeEnvironment.getApplication();
		PasteService service = Robolectric.buildService(PasteService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PasteService.class),
				service.onBind(null));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		for (Class<?> c : new Class<?>[] { FileListActivity.class, PasteService.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)
						&& (!f.getType().isPrimitive() || f.getType() == boolean.class)) {
					f.setAccessible(true);
					try {
						f.set(null, f.getType() == boolean.class ? false : null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	/** Writes a file of the length, in zeros, making its folders; returns it. */
	public static File write(File file, int length) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[length]);
		}
		return file;
	}

	/** Saves the remote account as its screen does; returns its id. */
	public static long saveAccount(AbstractConfig config) throws IOException {
		TransportConfig account = new TransportConfig();
		account.setConfig(config);
		account.displayName = config.getName();
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TransportConfigContract.CONTENT_URI, account.toContentValues()));
	}

	/** Starts the app from LaunchActivity, accepts the EULA, and returns the first tab's group. */
	public static FileManagerActivityGroup start() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		if (!launch.isFinishing()) {
			launch.onAcceptClick(null);
		}
		Intent next = shadowOf(launch).getNextStartedActivity();
		return startTabs(next);
	}

	/** Starts the tabs screen with the given intent, as the launcher or a notification does. */
	public static FileManagerActivityGroup startTabs(Intent intent) {
		FileManagerDynamicTabsActivity tabs = Robolectric.buildActivity(FileManagerDynamicTabsActivity.class, intent)
				.setup().get();
		idle();
		return (FileManagerActivityGroup) tabs.getLocalActivityManager().getActivity("tab1");
	}

	/** The child on top of the group's stack, the one on display. */
	@SuppressWarnings("unchecked")
	public static Activity top(FileManagerActivityGroup group) {
		try {
			Field f = FileManagerActivityGroup.class.getDeclaredField("ids");
			f.setAccessible(true);
			Stack<String> ids = (Stack<String>) f.get(group);
			return group.getLocalActivityManager().getActivity(ids.peek());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the row at the position of the list on top, and returns the screen on top after it. */
	public static Activity tapRow(FileManagerActivityGroup group, int position) {
		ListView list = list(top(group));
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
		return top(group);
	}

	/** Starts the app and opens "My files", the card's folder; returns the group once it is listed. */
	public static FileManagerActivityGroup openMyFiles() {
		FileManagerActivityGroup group = start();
		tapRow(group, 0);
		listed(top(group));
		return group;
	}

	/** Taps a row that lists a folder and waits for the listing. */
	public static void tapFolder(FileManagerActivityGroup group, int position) {
		tapRow(group, position);
		listed(top(group));
	}

	/** Waits until the listing of the file list has ended: the empty view tells "no files" again. */
	public static void listed(Activity screen) {
		final String done = screen.getString(R.string.file_list_empty);
		await(() -> done.equals(((TextView) list(screen).getEmptyView()).getText().toString()));
	}

	/** Taps "My cloud" on the main screen; returns the account list once its query is in. */
	public static AccountsListActivity openCloud(FileManagerActivityGroup group) {
		AccountsListActivity accounts = (AccountsListActivity) tapRow(group, 3);
		await(() -> ((CursorAdapter) accounts.getListView().getAdapter()).getCursor() != null);
		return accounts;
	}

	/** On the account list, taps "Create new account" and then the row of the type (0 SMB, 1 FTP, 2 Dropbox). */
	public static Activity newAccount(FileManagerActivityGroup group, int type) {
		((ViewGroup) list(top(group)).getParent()).getChildAt(0).performClick();
		idle();
		return tapRow(group, type);
	}

	public static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The row at the position of the screen's list, as its adapter makes it. */
	public static View row(Activity screen, int position) {
		ListView list = list(screen);
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of the view with the id, row by row. */
	public static List<String> texts(Activity screen, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
			texts.add(text(row(screen, i), id));
		}
		return texts;
	}

	/** The names the rows show. */
	public static List<String> names(Activity screen) {
		return texts(screen, android.R.id.text1);
	}

	/** Whether each row shows the check of a selected one. */
	public static List<Boolean> checked(Activity screen) {
		List<Boolean> checked = new ArrayList<Boolean>();
		for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
			checked.add(row(screen, i).findViewById(R.id.meta_checked).getVisibility() == View.VISIBLE);
		}
		return checked;
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The drawable resource the row's icon was made from. */
	public static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Taps the row's "more" button (bucket_meta_more in a file row, meta_more in the others), then
	 * the item of the quick action popup.
	 */
	public static void quickAction(Activity screen, int position, int item) {
		View row = row(screen, position);
		View more = row.findViewById(R.id.bucket_meta_more);
		(more != null ? more : row.findViewById(R.id.meta_more)).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("quick action shown", popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		assertFalse("quick action closed", popup.isShowing());
		idle();
	}

	/** Types the name into the name dialog and taps OK. */
	public static void enterName(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.new_name)).setText(name);
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
	}

	/** The options menu as the group builds it for the child on top. */
	private static RoboMenu optionsMenu(FileManagerActivityGroup group) {
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		group.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Opens the options menu with the menu key of the code's era, whose panel the group builds for
	 * the child on top, and picks the item. Fails when the item is not shown.
	 */
	public static boolean menu(FileManagerActivityGroup group, int itemId) {
		MenuItem item = optionsMenu(group).findItem(itemId);
		assertTrue("menu item shown", item != null && item.isVisible());
		boolean res = group.onOptionsItemSelected(item);
		idle();
		return res;
	}

	/** Whether the options menu shows the item. */
	public static boolean menuShows(FileManagerActivityGroup group, int itemId) {
		return optionsMenu(group).findItem(itemId).isVisible();
	}

	/** Picks the order at the position of the ordering dialog the menu opens. */
	public static void chooseOrder(FileManagerActivityGroup group, int position) {
		menu(group, R.id.ordering);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		idle();
	}

	/**
	 * Presses and releases Back on the screen on top, as the key reaches it: a screen that does
	 * not pass the key on to its group acts on the release (onBackPressed).
	 */
	public static void back(FileManagerActivityGroup group) {
		Activity top = top(group);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks work; 20 s at most. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the exists dialog of the screen, asking about the name once the paste stopped. */
	public static Dialog awaitExists(Activity screen, String name) {
		await(() -> {
			Dialog d = shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_DIR_EXISTS);
			Dialog progress = shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS);
			return d != null && d.isShowing() && name.equals(text(d, R.id.text)) && !progress.isShowing();
		});
		return shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_DIR_EXISTS);
	}

	public static void awaitToast(String message) {
		await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void awaitToast(int text) {
		awaitToast(RuntimeEnvironment.getApplication().getString(text));
	}

	/** Waits until the app starts an activity; returns its intent. */
	public static Intent awaitStartedIntent() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the app opens the file with a viewer for the type. */
	public static void assertViewed(File file, String type) {
		Intent view = awaitStartedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals(type, view.getType());
	}

	/** Waits for the copy record of a copy (0) or a cut (1); returns its files. */
	public static List<TFile> awaitCopied(int cutCopy) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		await(() -> {
			CopyConfig copy = CopyConfig.load(resolver, CopyConfigContract.CONTENT_URI);
			return copy != null && copy.getCutCopy() == cutCopy;
		});
		return CopyConfig.load(resolver, CopyConfigContract.CONTENT_URI).getConfig().getCopySrc();
	}
}
