package com.belsanor.filemanager.service;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.startTabs;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Copy, cut and paste in "My files" from the app's start, through PasteService bound for real.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteTest {

	/** Quick action items in the order the row's popup shows them. */
	private static final int COPY = 0, CUT = 1, PASTE = 2;

	private final Application app = RuntimeEnvironment.getApplication();
	private Semaphore go = new Semaphore(0);
	private File sd;
	private FileManagerActivityGroup group;

	@Before
	public void setUp() throws IllegalAccessException {
		sd = mountSdcard();
		ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
		// The host binds no service by itself: the real PasteService's binder is handed to it.
		PasteService service = Robolectric.buildService(PasteService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PasteService.class),
				service.onBind(null));
		// Each test is a new start of the app, whose statics outlive a test here.
		for (Class<?> c : asList(FileListActivity.class, PasteService.class)) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)
						&& (!f.getType().isPrimitive() || f.getType() == boolean.class)) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? false : null);
				}
			}
		}
	}

	@After
	public void letGo() {
		go.release();
	}

	@Test
	public void copiesTheSelectedFilesAndPastesThemWithTheProgressDialog() throws IOException {
		copyTwoFilesAndEnterDest();
		Dialog progress = pasteAndHoldAfterTheFirstFile();
		assertEquals("a.txt", text(progress, R.id.FileName));
		assertEquals("1/2 files ", text(progress, R.id.progress_file));
		assertEquals("3.0 kB/3.0 kB", text(progress, R.id.progress_number));
		assertEquals("75 % ", text(progress, R.id.commmon_progress_line));
		go.release();
		awaitToast("2 files pasted");
		assertFalse(progress.isShowing());
		await(() -> names().equals(asList("..", "a.txt", "b.txt")));
		assertEquals(1000, new File(sd, "dest/b.txt").length());
		assertTrue(new File(sd, "a.txt").exists() && new File(sd, "b.txt").exists());
	}

	@Test
	public void cutsAFolderAndPastesItIntoAFolderFromItsRow() throws IOException {
		new File(sd, "dest").mkdir();
		new File(sd, "music").mkdir();
		write("music/song.mp3", 500);
		openMyFiles();
		quickAction(1, CUT);
		awaitToast("1 file copied");

		quickAction(0, PASTE);
		awaitToast("1 file pasted");
		await(() -> names().equals(asList("dest")));
		assertEquals(500, new File(sd, "dest/music/song.mp3").length());
		assertFalse(new File(sd, "music").exists());
	}

	/**
	 * Pasted from the row of "dest" while the list shows the card's root: each choice goes on
	 * into "dest", and "for all" holds past a file that needed no choice.
	 */
	@Test
	public void theExistsDialogCancelsReplacesAndSkipsForAllIntoTheFolderOfThePaste() throws IOException {
		new File(sd, "dest").mkdir();
		for (String name : asList("a", "b", "c", "d", "e")) {
			write(name + ".txt", 2);
		}
		for (String name : asList("a", "c", "e")) {
			write("dest/" + name + ".txt", 9);
		}
		openMyFiles();
		menu(group, R.id.select_item);
		for (int i = 1; i <= 5; i++) {
			tapRow(group, i);
		}
		menu(group, R.id.copy);
		awaitToast("5 files copied");

		quickAction(0, PASTE);
		awaitExists(top(group), "a.txt").findViewById(R.id.buttonCancel).performClick();
		idle();
		assertFalse(new File(sd, "dest/b.txt").exists());

		quickAction(0, PASTE);
		awaitExists(top(group), "a.txt").findViewById(R.id.buttonReplace).performClick();
		Dialog exists = awaitExists(top(group), "c.txt");
		exists.findViewById(R.id.for_all).performClick();
		exists.findViewById(R.id.buttonScip).performClick();
		awaitToast("5 files pasted");
		List<Long> lengths = new ArrayList<Long>();
		for (String name : asList("a", "b", "c", "d", "e")) {
			lengths.add(new File(sd, "dest/" + name + ".txt").length());
		}
		assertEquals(asList(2L, 2L, 9L, 2L, 9L), lengths);
		assertEquals(asList("dest", "a.txt", "b.txt", "c.txt", "d.txt", "e.txt"), names());
	}

	/**
	 * In the background the paste notifies its progress; its notification opens the list again,
	 * whose screen hears the rest of the paste: here a name that exists.
	 */
	@Test
	public void aPasteInTheBackgroundComesBackThroughItsNotification() throws IOException {
		new File(sd, "dest").mkdir();
		write("dest/b.txt", 9);
		copyTwoFilesAndEnterDest();
		pasteAndHoldAfterTheFirstFile().findViewById(R.id.buttonOK).performClick();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		View status = notification.contentView.apply(app, null);
		assertEquals("a.txt", text(status, R.id.status_text));
		assertEquals(75, ((ProgressBar) status.findViewById(R.id.status_progress)).getProgress());

		group = startTabs(shadowOf(notification.contentIntent).getSavedIntent());
		Activity reopened = top(group);
		assertTrue(reopened instanceof FileListActivity);
		assertTrue(shadowOf(reopened).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS).isShowing());
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		go.release();
		awaitExists(reopened, "b.txt").findViewById(R.id.buttonReplace).performClick();
		awaitToast("2 files pasted");
		await(() -> names().equals(asList("..", "a.txt", "b.txt")));
		assertEquals(1000, new File(sd, "dest/b.txt").length());
	}

	/** Refused while a paste goes on in the background; one that ended there leaves no count to the next. */
	@Test
	public void aSecondPasteWhileOneRunsIsRefused() throws IOException {
		copyTwoFilesAndEnterDest();
		new File(sd, "other").mkdir();
		pasteAndHoldAfterTheFirstFile().findViewById(R.id.buttonOK).performClick();

		menu(group, R.id.paste);
		assertEquals(app.getString(R.string.copy_error_message_paste_running), ShadowToast.getTextOfLatestToast());
		go.release();
		awaitToast("2 files pasted");
		assertEquals(1000, new File(sd, "dest/b.txt").length());

		tap(0);
		tap(1);
		Dialog progress = pasteAndHoldAfterTheFirstFile();
		assertEquals("75 % ", text(progress, R.id.commmon_progress_line));
		go.release();
		await(() -> !progress.isShowing());
		assertEquals(1000, new File(sd, "other/b.txt").length());
	}

	/**
	 * Chooses Paste in the menu and holds the paste's worker where it stores its progress after
	 * the first file, as a slow transfer would, until go is released. Returns the progress dialog.
	 */
	private Dialog pasteAndHoldAfterTheFirstFile() {
		final Semaphore held = new Semaphore(0), release = go = new Semaphore(0);
		app.getContentResolver().registerContentObserver(CopyConfigContract.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						if (Looper.myLooper() != Looper.getMainLooper() && held.availablePermits() == 0) {
							held.release();
							release.acquireUninterruptibly();
						}
					}
				});
		menu(group, R.id.paste);
		await(() -> held.availablePermits() > 0);
		idle();
		Dialog progress = shadowOf(top(group)).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS);
		assertTrue(progress.isShowing());
		return progress;
	}

	/** Copies the selected a.txt, 3000 bytes, and b.txt, 1000, then lists the folder "dest". */
	private void copyTwoFilesAndEnterDest() throws IOException {
		write("a.txt", 3000);
		write("b.txt", 1000);
		new File(sd, "dest").mkdir();
		openMyFiles();
		menu(group, R.id.select_item);
		tapRow(group, 1);
		tapRow(group, 2);
		menu(group, R.id.copy);
		awaitToast("2 files copied");
		tap(0);
	}

	private void openMyFiles() {
		group = start();
		tapRow(group, 0);
		listed();
	}

	private File write(String name, int length) throws IOException {
		File file = new File(sd, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[length]);
		}
		return file;
	}

	private ListView list() {
		return (ListView) top(group).findViewById(android.R.id.list);
	}

	/** Waits until the listing on top has ended: the empty view tells "no files" again. */
	private void listed() {
		final String done = app.getString(R.string.file_list_empty);
		await(() -> done.equals(((TextView) list().getEmptyView()).getText().toString()));
	}

	private void tap(int position) {
		tapRow(group, position);
		listed();
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(text(row(i), android.R.id.text1));
		}
		return names;
	}

	/** Taps the row's "more" button, then the item of the quick action popup. */
	private void quickAction(int position, int item) {
		row(position).findViewById(R.id.bucket_meta_more).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		idle();
	}

	/** Waits for the exists dialog of the screen, asking about the name once the paste stopped. */
	private static Dialog awaitExists(Activity screen, String name) {
		await(() -> {
			Dialog d = shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_DIR_EXISTS);
			Dialog progress = shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS);
			return d != null && d.isShowing() && name.equals(text(d, R.id.text)) && !progress.isShowing();
		});
		return shadowOf(screen).getDialogById(FileListActivity.DIALOG_FILE_DIR_EXISTS);
	}

	private static void awaitToast(String message) {
		await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
