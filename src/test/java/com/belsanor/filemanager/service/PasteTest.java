/*
 * Runs copy, cut and paste in "My files" end to end on a mounted card. It checks the files
 * written, the toasts, the progress and exists dialogs, the notification and the list shown
 * afterwards. Each test builds its files under sd, opens the app through AppDriver and picks rows,
 * menus or quick actions, while the paste runs on PasteService's worker. To inspect a paste
 * mid-run, pasteAndHoldAfterTheFirstFile blocks that worker after its first progress update until
 * the test releases go. letGo releases go once more after every test, so no worker stays blocked.
 */
package com.belsanor.filemanager.service;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.awaitExists;
import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.bindPasteService;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.menuShows;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.openMyFiles;
import static com.belsanor.filemanager.AppDriver.quickAction;
import static com.belsanor.filemanager.AppDriver.startTabs;
import static com.belsanor.filemanager.AppDriver.tapFolder;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.text;
import static com.belsanor.filemanager.AppDriver.top;
import static com.belsanor.filemanager.AppDriver.write;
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
import android.content.Context;
import android.database.ContentObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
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
	/**
	 * Starts with no permits. Each hold replaces it with a fresh semaphore, so a release from the
	 * test frees the worker held by the latest paste.
	 */
	private Semaphore go = new Semaphore(0);
	private File sd;
	/**
	 * The tab group each test opens. openMyFiles or copyTwoFilesAndEnterDest assign it, and the
	 * helpers and awaited conditions read it.
	 */
	private FileManagerActivityGroup group;

	@Before
	public void setUp() {
		sd = mountSdcard();
		// The service is bound before any test touches the app, so pastes go through the real
		// PasteService.
		bindPasteService();
	}

	@After
	public void letGo() {
		// Without this, a test that fails while a worker is held would leave that worker blocked
		// on acquire.
		go.release();
	}

	@Test
	public void copiesTheSelectedFilesAndPastesThemWithTheProgressDialog() throws IOException {
		copyTwoFilesAndEnterDest();
		// The totals are two files and 4000 bytes. Held after a.txt, 1 file and 3000 bytes are
		// done: 3000 / 4000 = 75 %, and the file line shows a.txt's 3.0 kB of 3.0 kB.
		Dialog progress = pasteAndHoldAfterTheFirstFile();
		assertEquals("a.txt", text(progress, R.id.FileName));
		assertEquals("1/2 files ", text(progress, R.id.progress_file));
		assertEquals("3.0 kB/3.0 kB", text(progress, R.id.progress_number));
		assertEquals("75 % ", text(progress, R.id.commmon_progress_line));
		go.release();
		awaitToast("2 files pasted");
		assertFalse(progress.isShowing());
		// A copy leaves the sources on the card, and dest's list refreshes to show both pasted
		// names under "..".
		await(() -> names(top(group)).equals(asList("..", "a.txt", "b.txt")));
		assertEquals(1000, new File(sd, "dest/b.txt").length());
		assertTrue(new File(sd, "a.txt").exists() && new File(sd, "b.txt").exists());
	}

	@Test
	public void cutsAFolderAndPastesItIntoAFolderFromItsRow() throws IOException {
		new File(sd, "dest").mkdir();
		new File(sd, "music").mkdir();
		write(new File(sd, "music/song.mp3"), 500);
		group = openMyFiles();
		// At the card's root dest is row 0 and music row 1. A cut announces itself with the same
		// "copied" toast as a copy.
		quickAction(top(group), 1, CUT);
		awaitToast("1 file copied");

		// Pasting from dest's row puts music inside dest, though the list stays on the root.
		quickAction(top(group), 0, PASTE);
		awaitToast("1 file pasted");
		await(() -> names(top(group)).equals(asList("dest")));
		assertEquals(500, new File(sd, "dest/music/song.mp3").length());
		assertFalse(new File(sd, "music").exists());
		// what was cut has moved: nothing is left to paste again
		assertFalse(menuShows(group, R.id.paste));
	}

	/**
	 * Pasted from the row of "dest" while the list shows the card's root: each choice goes on
	 * into "dest", and "for all" holds past a file that needed no choice.
	 */
	@Test
	public void theExistsDialogCancelsReplacesAndSkipsForAllIntoTheFolderOfThePaste() throws IOException {
		new File(sd, "dest").mkdir();
		for (String name : asList("a", "b", "c", "d", "e")) {
			write(new File(sd, name + ".txt"), 2);
		}
		for (String name : asList("a", "c", "e")) {
			write(new File(sd, "dest/" + name + ".txt"), 9);
		}
		group = openMyFiles();
		menu(group, R.id.select_item);
		// Row 0 is dest, so rows 1 to 5 select the five text files.
		for (int i = 1; i <= 5; i++) {
			tapRow(group, i);
		}
		menu(group, R.id.copy);
		awaitToast("5 files copied");

		quickAction(top(group), 0, PASTE);
		// Cancel on the first conflict stops the whole paste, so b.txt, which had no conflict, is
		// never written.
		awaitExists(top(group), "a.txt").findViewById(R.id.buttonCancel).performClick();
		// The cancelled paste lists the folder again: a file made meanwhile shows once it has.
		write(new File(sd, "f.txt"), 1);
		await(() -> names(top(group)).contains("f.txt"));
		assertFalse(new File(sd, "dest/b.txt").exists());

		quickAction(top(group), 0, PASTE);
		// Second run: a.txt is replaced, while b and d have no conflict and go in freely. c is
		// skipped with "for all" ticked, so e, the next conflict, is skipped without asking. The
		// skipped files still count among the 5 pasted.
		awaitExists(top(group), "a.txt").findViewById(R.id.buttonReplace).performClick();
		Dialog exists = awaitExists(top(group), "c.txt");
		exists.findViewById(R.id.for_all).performClick();
		exists.findViewById(R.id.buttonScip).performClick();
		awaitToast("5 files pasted");
		List<Long> lengths = new ArrayList<Long>();
		for (String name : asList("a", "b", "c", "d", "e")) {
			lengths.add(new File(sd, "dest/" + name + ".txt").length());
		}
		// Lengths show the choice per file: 2 bytes came from the card, 9 are the destination's
		// own.
		assertEquals(asList(2L, 2L, 9L, 2L, 9L), lengths);
		// The root list now also holds f.txt, written after the cancelled run.
		await(() -> names(top(group)).equals(asList("dest", "a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt")));
	}

	/** A skipped file of a cut stays where it was, and so does the destination's own file. */
	@Test
	public void aCutKeepsTheFileItSkipped() throws IOException {
		write(new File(sd, "dest/solo.txt"), 8);
		write(new File(sd, "solo.txt"), 50);
		// At the root dest is row 0 and solo.txt row 1.
		cutAndPasteIntoDest("1 file copied");
		awaitExists(top(group), "solo.txt").findViewById(R.id.buttonScip).performClick();
		// The skipped file still counts as pasted in the toast.
		awaitToast("1 file pasted");
		assertEquals(8, new File(sd, "dest/solo.txt").length());
		assertEquals(50, new File(sd, "solo.txt").length());
	}

	/** The cut folder keeps what is not moved while the exists dialog asks; Replace then moves all of it. */
	@Test
	public void aCutFolderWithAConflictInsideMovesWholeOnReplace() throws IOException {
		writeDocsAndDestDocsA();
		// The docs folder counts as its two files in the toast.
		cutAndPasteIntoDest("2 files copied");
		Dialog exists = awaitExists(top(group), "a.txt");
		// While the dialog waits, the source a.txt is untouched and still 100 bytes.
		assertEquals(100, new File(sd, "docs/a.txt").length());
		exists.findViewById(R.id.buttonReplace).performClick();
		awaitToast("2 files pasted");
		assertEquals(100, new File(sd, "dest/docs/a.txt").length());
		assertEquals(200, new File(sd, "dest/docs/b.txt").length());
		// Once every file has moved, the emptied source folder is gone too.
		assertFalse(new File(sd, "docs").exists());
	}

	/** A file skipped inside a cut folder stays in its source folder; the others move. */
	@Test
	public void aCutFolderKeepsTheFileSkippedInIt() throws IOException {
		writeDocsAndDestDocsA();
		cutAndPasteIntoDest("2 files copied");
		awaitExists(top(group), "a.txt").findViewById(R.id.buttonScip).performClick();
		awaitToast("2 files pasted");
		// 7 bytes means the destination's own a.txt was kept, while b.txt left docs for dest/docs.
		assertEquals(7, new File(sd, "dest/docs/a.txt").length());
		assertEquals(100, new File(sd, "docs/a.txt").length());
		assertEquals(200, new File(sd, "dest/docs/b.txt").length());
		assertFalse(new File(sd, "docs/b.txt").exists());
	}

	@Test
	public void theCopyToastCountsInEnglish() throws IOException {
		for (int i = 0; i < 21; i++) {
			write(new File(sd, "f" + i + ".txt"), 1);
		}
		group = openMyFiles();
		// select_all takes all 21 rows, and the toast must read the English plural for 21.
		menu(group, R.id.select_all);
		menu(group, R.id.copy);
		awaitToast("21 files copied");
	}

	/**
	 * In the background the paste notifies its progress; its notification opens the list again,
	 * whose screen hears the rest of the paste: here a name that exists.
	 */
	@Test
	public void aPasteInTheBackgroundComesBackThroughItsNotification() throws IOException {
		new File(sd, "dest").mkdir();
		write(new File(sd, "dest/b.txt"), 9);
		copyTwoFilesAndEnterDest();
		// OK closes the progress dialog while the worker stays held; the paste then shows as a
		// notification.
		pasteAndHoldAfterTheFirstFile().findViewById(R.id.buttonOK).performClick();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification's RemoteViews are inflated so the file name and the 75 % progress can
		// be read from real views.
		View status = notification.contentView.apply(app, null);
		assertEquals("a.txt", text(status, R.id.status_text));
		assertEquals(75, ((ProgressBar) status.findViewById(R.id.status_progress)).getProgress());

		// Starts the tabs with the intent the notification would send. The reopened list must show
		// the progress dialog again, and the notification must be gone.
		group = startTabs(shadowOf(notification.contentIntent).getSavedIntent());
		Activity reopened = top(group);
		assertTrue(reopened instanceof FileListActivity);
		assertTrue(shadowOf(reopened).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS).isShowing());
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		go.release();
		// Once released, the paste reaches dest's own b.txt, and the exists dialog opens on the
		// reopened activity.
		awaitExists(reopened, "b.txt").findViewById(R.id.buttonReplace).performClick();
		awaitToast("2 files pasted");
		await(() -> names(top(group)).equals(asList("..", "a.txt", "b.txt")));
		assertEquals(1000, new File(sd, "dest/b.txt").length());
	}

	/**
	 * Cancelled from the progress dialog while the paste still runs: a new paste waits for that
	 * run to end, and its end is told once.
	 */
	@Test
	public void aCancelWhileThePasteRunsEndsItOnce() throws IOException {
		write(new File(sd, "a.txt"), 3000);
		new File(sd, "dest").mkdir();
		group = openMyFiles();
		quickAction(top(group), 1, COPY);
		awaitToast("1 file copied");
		tapFolder(group, 0);
		Dialog progress = pasteAndHoldAfterTheFirstFile();
		// Toast count before the cancel; the refusal and the paste's end must add exactly two.
		int shown = ShadowToast.shownToastCount();
		progress.findViewById(R.id.buttonCancel).performClick();
		idle();
		// The cancelled paste is still held in the worker, so a new paste is refused.
		menu(group, R.id.paste);
		assertEquals(app.getString(R.string.copy_error_message_paste_running), ShadowToast.getTextOfLatestToast());

		go.release();
		await(() -> !progress.isShowing() && "1 file pasted".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		// The two added toasts are the refusal and a single "1 file pasted".
		assertEquals(shown + 2, ShadowToast.shownToastCount());
		// The worker was held only after a.txt's progress was stored, and the file is whole at
		// 3000 bytes.
		assertEquals(3000, new File(sd, "dest/a.txt").length());
	}

	/** Refused while a paste goes on in the background; one that ended there leaves no count to the next. */
	@Test
	public void aSecondPasteWhileOneRunsIsRefused() throws IOException {
		copyTwoFilesAndEnterDest();
		new File(sd, "other").mkdir();
		pasteAndHoldAfterTheFirstFile().findViewById(R.id.buttonOK).performClick();

		// The paste sent to the background still holds the worker, so this one is refused.
		menu(group, R.id.paste);
		assertEquals(app.getString(R.string.copy_error_message_paste_running), ShadowToast.getTextOfLatestToast());
		go.release();
		awaitToast("2 files pasted");
		assertEquals(1000, new File(sd, "dest/b.txt").length());

		await(() -> names(top(group)).equals(asList("..", "a.txt", "b.txt")));
		// From dest, row 0 (..) goes up; at the root, row 1 is "other", listed after dest.
		tapFolder(group, 0);
		tapFolder(group, 1);
		Dialog progress = pasteAndHoldAfterTheFirstFile();
		// Again 75 %: the new paste counts from zero, not on top of the finished one's totals.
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
		// held shows that the worker has stopped. release is also stored in go, so the test's
		// go.release() frees exactly this worker.
		final Semaphore held = new Semaphore(0), release = go = new Semaphore(0);
		app.getContentResolver().registerContentObserver(CopyConfigContract.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						// With no handler the observer runs on the thread that reports the change,
						// so a non-main looper means the paste's worker. Only the first such
						// change blocks: held then keeps its permit. Later changes, including
						// those of a later paste seen by this same observer, pass without
						// blocking.
						if (Looper.myLooper() != Looper.getMainLooper() && held.availablePermits() == 0) {
							held.release();
							release.acquireUninterruptibly();
						}
					}
				});
		menu(group, R.id.paste);
		// Waits until the worker is blocked, then idles the main looper so the progress dialog it
		// asked for is shown.
		await(() -> held.availablePermits() > 0);
		idle();
		Dialog progress = shadowOf(top(group)).getDialogById(FileListActivity.DIALOG_FILE_PROGRESS);
		assertTrue(progress.isShowing());
		return progress;
	}

	/** Copies the selected a.txt, 3000 bytes, and b.txt, 1000, then lists the folder "dest". */
	private void copyTwoFilesAndEnterDest() throws IOException {
		write(new File(sd, "a.txt"), 3000);
		write(new File(sd, "b.txt"), 1000);
		new File(sd, "dest").mkdir();
		group = openMyFiles();
		menu(group, R.id.select_item);
		// The root rows are dest, a.txt and b.txt. These taps select the two files, and
		// tapFolder(0) below enters dest.
		tapRow(group, 1);
		tapRow(group, 2);
		menu(group, R.id.copy);
		awaitToast("2 files copied");
		tapFolder(group, 0);
	}

	/** Writes docs (a.txt 100 B, b.txt 200 B) and dest, which holds docs/a.txt (7 B). */
	private void writeDocsAndDestDocsA() throws IOException {
		write(new File(sd, "dest/docs/a.txt"), 7);
		write(new File(sd, "docs/a.txt"), 100);
		write(new File(sd, "docs/b.txt"), 200);
	}

	/** From the app's start, cuts the second row of the card and pastes it into the first, dest, from its row. */
	private void cutAndPasteIntoDest(String copied) {
		group = openMyFiles();
		quickAction(top(group), 1, CUT);
		awaitToast(copied);
		quickAction(top(group), 0, PASTE);
	}
}
