package com.belsanor.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.service.PasteService;
import com.belsanor.filemanager.transport.SdcardTransport;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.FileManagerDynamicTabsActivity;
import com.belsanor.filemanager.ui.LaunchActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
	 * itself, and clears the statics of FileListActivity and PasteService: each test is a new start
	 * of the app, whose statics outlive a test here.
	 */
	public static void bindPasteService() {
		Application app = RuntimeEnvironment.getApplication();
		PasteService service = Robolectric.buildService(PasteService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PasteService.class),
				service.onBind(null));
		for (Class<?> c : new Class<?>[] { FileListActivity.class, PasteService.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				try {
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
						f.setAccessible(true);
						f.set(null, null);
					} else if (Modifier.isStatic(m) && f.getType() == boolean.class) {
						f.setAccessible(true);
						f.set(null, false);
					}
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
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
		ListView list = (ListView) top(group).findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
		return top(group);
	}

	/**
	 * Opens the options menu with the menu key of the code's era, whose panel the group builds for
	 * the child on top, and picks the item. Fails when the item is not shown.
	 */
	public static boolean menu(FileManagerActivityGroup group, int itemId) {
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		group.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue("menu item shown", item != null && item.isVisible());
		boolean res = group.onOptionsItemSelected(item);
		idle();
		return res;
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
}
