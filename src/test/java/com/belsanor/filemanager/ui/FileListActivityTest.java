/*
 * Robolectric tests of My files on the card, and of FileTabActivity's card and internal storage
 * tabs. Before each test the card is mounted; most tests reach the list with openMyFiles, the tab
 * tests with startTabs. screen returns whichever list activity is shown, and AppDriver reads its
 * rows, checks and dialogs. assertRefused types a name into a name dialog and checks the field's
 * error while the dialog stays open.
 */
package com.belsanor.filemanager.ui;

import static com.belsanor.filemanager.AppDriver.assertViewed;
import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.awaitCopied;
import static com.belsanor.filemanager.AppDriver.awaitStartedIntent;
import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.checked;
import static com.belsanor.filemanager.AppDriver.chooseOrder;
import static com.belsanor.filemanager.AppDriver.empty;
import static com.belsanor.filemanager.AppDriver.enterName;
import static com.belsanor.filemanager.AppDriver.icon;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.list;
import static com.belsanor.filemanager.AppDriver.listed;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.menuShows;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.openMyFiles;
import static com.belsanor.filemanager.AppDriver.quickAction;
import static com.belsanor.filemanager.AppDriver.row;
import static com.belsanor.filemanager.AppDriver.tapFolder;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.text;
import static com.belsanor.filemanager.AppDriver.top;
import static com.belsanor.filemanager.AppDriver.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabWidget;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.InternalConfig;
import com.belsanor.filemanager.transport.InternalTransport;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;
import com.belsanor.filemanager.util.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/**
 * "My files" on the SD card, from the app's start: browse, open, share, info, make folder,
 * rename, delete, select and sort; and FileTabActivity's SD card and internal storage tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	/** Quick action items in the order the row's popup shows them. */
	private static final int COPY = 0, RENAME = 3, DELETE = 4, INFO = 5, SHARE = 6;

	private File sd;
	private FileManagerActivityGroup group;
	/**
	 * Stays null unless startTabs ran; screen chooses the group's top or the current tab on it.
	 */
	private FileTabActivity tabs;

	@Before
	public void mount() {
		sd = mountSdcard();
	}

	@Test
	public void listsFoldersAndFilesEntersAndLeavesAndRefreshes() throws IOException {
		new File(sd, "docs").mkdir();
		write(new File(sd, "docs/inner.txt"), 10);
		write(new File(sd, "a.txt"), 1500);
		group = openMyFiles();
		// Folders come before files.
		assertEquals(asList("docs", "a.txt"), names(screen()));
		View folder = row(screen(), 0), file = row(screen(), 1);
		assertEquals(R.drawable.ic_list_item_files, icon(folder));
		// A folder row hides the size line.
		assertEquals(View.GONE, folder.findViewById(android.R.id.text2).getVisibility());
		assertEquals(R.drawable.ic_list_item_documents, icon(file));
		assertEquals("1.5 kB", text(file, android.R.id.text2));

		tapFolder(group, 0);
		// Inside a folder the first row is "..", which goes up.
		assertEquals(asList("..", "inner.txt"), names(screen()));
		assertEquals(R.drawable.ic_list_item_action_dir_up, icon(row(screen(), 0)));
		tapFolder(group, 0);
		assertEquals(asList("docs", "a.txt"), names(screen()));
		tapFolder(group, 0);
		// Back inside docs returns to the card's root, like "..".
		back(group);
		listed(screen());
		assertEquals(asList("docs", "a.txt"), names(screen()));

		write(new File(sd, "b.txt"), 1);
		// the refresh button above the list
		((ViewGroup) list(screen()).getParent()).getChildAt(0).performClick();
		listed(screen());
		assertEquals(asList("docs", "a.txt", "b.txt"), names(screen()));

		back(group);
		// Back at the card's root leaves My files for the main screen.
		assertTrue(top(group) instanceof FileManagerActivity);
	}

	/** A MIDI ringtone (audio/midi) is listed as audio. */
	@Test
	public void listsAMidiRingtoneWithTheAudioIcon() throws IOException {
		write(new File(sd, "ring.rtttl"), 10);
		group = openMyFiles();
		// The MIDI ringtone's audio/midi type puts it among audio files.
		assertEquals(R.drawable.ic_list_item_audio, icon(row(screen(), 0)));
	}

	@Test
	public void tappingAFileOpensItWithItsMimeType() throws IOException {
		write(new File(sd, "photo.jpg"), 10);
		group = openMyFiles();
		tapRow(group, 0);
		assertViewed(new File(sd, "photo.jpg"), "image/jpeg");
	}

	@Test
	public void sharesAFileThroughTheChooser() throws IOException {
		write(new File(sd, "photo.jpg"), 10);
		group = openMyFiles();
		// SHARE is item 6 in this popup.
		quickAction(screen(), 0, SHARE);
		Intent chooser = awaitStartedIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(sd, "photo.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void showsTheInfoOfAFileAndOfAFolder() throws IOException {
		new File(sd, "docs").mkdir();
		File song = new File(sd, "song.mp3");
		write(song, 2000);
		group = openMyFiles();

		// docs is row 0 because folders come first, so the song is row 1.
		quickAction(screen(), 1, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(screen().getString(R.string.dialog_file_info), text(info, R.id.Title));
		assertEquals("song.mp3", text(info, R.id.name));
		assertEquals("audio", text(info, R.id.type));
		assertEquals(sd.getPath() + "/", text(info, R.id.path));
		// The date is shown in UiUtils' format.
		assertEquals(UiUtils.dateFormat(new Date(song.lastModified())), text(info, R.id.last_modified));
		assertEquals("2.0 kB", text(info, R.id.length));
		info.findViewById(R.id.buttonOK).performClick();
		// OK closes the dialog.
		assertFalse(info.isShowing());

		quickAction(screen(), 0, INFO);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(screen().getString(R.string.dialog_dir_info), text(info, R.id.Title));
		assertEquals("docs", text(info, R.id.name));
		assertEquals(sd.getPath() + "/", text(info, R.id.path));
		// A folder's info hides the length and the type.
		assertEquals(View.GONE, info.findViewById(R.id.length).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.type).getVisibility());
	}

	@Test
	public void makesAFolderFromTheMenuAndRefusesEmptyIllegalAndTakenNames() {
		group = openMyFiles();
		menu(group, R.id.folder);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("New folder", text(dialog, R.id.new_name));
		// An empty name leaves the dialog open with an error in the field and makes no folder.
		assertRefused(dialog, "", R.string.error_empty_field);
		assertRefused(dialog, "a:b", R.string.error_illegal_simbols);
		assertFalse(new File(sd, "a:b").exists());

		enterName(dialog, "music");
		await(() -> names(screen()).contains("music"));
		assertFalse(dialog.isShowing());
		assertTrue(new File(sd, "music").isDirectory());

		menu(group, R.id.folder);
		enterName(ShadowDialog.getLatestDialog(), "music");
		// A name already taken by a folder is refused with a toast.
		awaitToast(R.string.message_dir_exist);
	}

	@Test
	public void renamesFromTheQuickActionButNotOntoAnotherItemsName() throws IOException {
		write(new File(sd, "notes.txt"), 3);
		write(new File(sd, "notes.txt.bak"), 5);
		group = openMyFiles();

		// Row 1 is notes.txt.bak, which sorts after notes.txt.
		quickAction(screen(), 1, RENAME);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("notes.txt.bak", text(dialog, R.id.new_name));
		assertRefused(dialog, "", R.string.error_empty_field);
		assertRefused(dialog, "a*b", R.string.error_illegal_simbols);
		enterName(dialog, "notes.txt");
		awaitToast(R.string.message_file_exist);
		// Renaming onto notes.txt is refused, and both files keep their sizes, 3 and 5.
		assertEquals(3, new File(sd, "notes.txt").length());
		assertEquals(5, new File(sd, "notes.txt.bak").length());

		quickAction(screen(), 1, RENAME);
		enterName(ShadowDialog.getLatestDialog(), "old.txt");
		await(() -> names(screen()).contains("old.txt"));
		assertEquals(asList("notes.txt", "old.txt"), names(screen()));
		assertEquals(5, new File(sd, "old.txt").length());
	}

	@Test
	public void deletesOneItemAfterConfirmingAndThenTheSelectedOnes() throws IOException {
		new File(sd, "old").mkdir();
		write(new File(sd, "old/in.txt"), 1);
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			write(new File(sd, name), 1);
		}
		group = openMyFiles();

		// Row 0 is the folder old, so the confirmation asks about a folder.
		quickAction(screen(), 0, DELETE);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen().getString(R.string.directory_delete_confirmation_message),
				text(confirm, R.id.Message));
		confirm.findViewById(R.id.buttonCancel).performClick();
		// Runs pending work, so a delete wrongly started would have ended before the check.
		idle();
		assertTrue(new File(sd, "old").exists());
		quickAction(screen(), 0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> !names(screen()).contains("old"));
		assertFalse(new File(sd, "old").exists());

		menu(group, R.id.select_item);
		// With old gone the rows are a, b, c; rows 0 and 2 select a.txt and c.txt.
		tapRow(group, 0);
		tapRow(group, 2);
		menu(group, R.id.delete);
		confirm = ShadowDialog.getLatestDialog();
		// Deleting a selection asks with its own message.
		assertEquals(screen().getString(R.string.selected_items_delete_confirmation_message),
				text(confirm, R.id.Message));
		confirm.findViewById(R.id.buttonOK).performClick();
		await(() -> names(screen()).equals(asList("b.txt")));
		assertFalse(new File(sd, "a.txt").exists());
		assertFalse(new File(sd, "c.txt").exists());
	}

	@Test
	public void selectsAllOrSingleItemsAndDotDotEndsTheSelection() throws IOException {
		new File(sd, "docs").mkdir();
		write(new File(sd, "docs/in.txt"), 1);
		write(new File(sd, "a.txt"), 1);
		group = openMyFiles();
		assertFalse(menuShows(group, R.id.delete));

		menu(group, R.id.select_all);
		assertEquals(asList(true, true), checked(screen()));
		// Copy, cut and delete are shown once something is selected.
		assertTrue(menuShows(group, R.id.copy) && menuShows(group, R.id.cut) && menuShows(group, R.id.delete));
		menu(group, R.id.select_all);
		assertEquals(asList(false, false), checked(screen()));
		assertFalse(menuShows(group, R.id.delete));

		menu(group, R.id.select_item);
		tapRow(group, 0);
		// In selection mode a tapped folder is checked, not entered.
		assertEquals(asList("docs", "a.txt"), names(screen()));
		assertEquals(asList(true, false), checked(screen()));
		tapRow(group, 0);
		assertEquals(asList(false, false), checked(screen()));
		// The second select_item ends selection mode, so the next tap enters docs.
		menu(group, R.id.select_item);

		tapFolder(group, 0);
		menu(group, R.id.select_all);
		// Select all leaves ".." unchecked.
		assertEquals(asList(false, true), checked(screen()));
		tapFolder(group, 0);
		// Going up through ".." ends the selection, so delete is hidden again.
		assertEquals(asList("docs", "a.txt"), names(screen()));
		assertFalse(menuShows(group, R.id.delete));
		tapFolder(group, 0);
		assertEquals(asList("..", "in.txt"), names(screen()));
	}

	@Test
	public void sortsByNameTypeSizeAndDateAndKeepsTheOrder() throws IOException {
		long now = System.currentTimeMillis();
		write(new File(sd, "b.txt"), 300).setLastModified(now - 30000);
		write(new File(sd, "a.zip"), 100).setLastModified(now - 10000);
		write(new File(sd, "c.jpg"), 200).setLastModified(now - 20000);
		group = openMyFiles();
		assertEquals(asList("a.zip", "b.txt", "c.jpg"), names(screen()));
		// Order 1 is by type: jpg, txt, zip.
		chooseOrder(group, 1);
		assertEquals(asList("c.jpg", "b.txt", "a.zip"), names(screen()));
		// Order 2 is by size, largest first: b 300, c 200, a 100.
		chooseOrder(group, 2);
		assertEquals(asList("b.txt", "c.jpg", "a.zip"), names(screen()));
		// Order 3 is by date, newest first: a, c, b.
		chooseOrder(group, 3);
		assertEquals(asList("a.zip", "c.jpg", "b.txt"), names(screen()));

		back(group);
		// Leaving My files and coming back keeps the date order.
		tapFolder(group, 0);
		assertEquals(asList("a.zip", "c.jpg", "b.txt"), names(screen()));
	}

	/** A name of dots has an empty type, which sorts first. */
	@Test
	public void sortsByTypeANameOfDotsOnly() throws IOException {
		write(new File(sd, "b.txt"), 1);
		write(new File(sd, "..."), 1);
		write(new File(sd, "a.zip"), 1);
		group = openMyFiles();
		chooseOrder(group, 1);
		// "..." has an empty type, so it comes before txt and zip.
		assertEquals(asList("...", "b.txt", "a.zip"), names(screen()));
	}

	/** A folder whose listing fails sends the screen back to the folder above, with its rows. */
	@Test
	public void aFolderThatFailsToListGoesBackToTheFolderAbove() throws IOException {
		new File(sd, "gone").mkdir();
		new File(sd, "kept").mkdir();
		write(new File(sd, "z.txt"), 1);
		group = openMyFiles();
		assertEquals(asList("gone", "kept", "z.txt"), names(screen()));
		// Removed after the list was shown, so the row remains but listing it fails.
		new File(sd, "gone").delete();
		tapRow(group, 0);
		awaitToast(R.string.connect_failed);
		// The root is listed again, now without gone.
		await(() -> names(screen()).equals(asList("kept", "z.txt")));
	}

	/** Sorting a folder of many items with equal sizes must not break the sort's contract. */
	@Test
	public void sortsAFolderOfManyEqualSizes() throws IOException {
		for (int i = 0; i < 40; i++) {
			write(new File(sd, "f" + i + ".txt"), i % 3);
		}
		group = openMyFiles();
		// Here size is order 2, because order 1 is type.
		chooseOrder(group, 2);
		List<String> names = names(screen());
		assertEquals(40, names.size());
		for (int i = 1; i < names.size(); i++) {
			assertTrue(new File(sd, names.get(i - 1)).length() >= new File(sd, names.get(i)).length());
		}
	}

	@Test
	public void fileTabsShowTheSdCardFirstAndInternalStorageSecond() throws IOException {
		new File(sd, "card.txt").createNewFile();
		// Tabs start before the internal files are made, because startTabs empties the folder.
		File system = startTabs();
		new File(system, "etc").mkdir();
		new File(system, "build.prop").createNewFile();
		TabWidget widget = tabs.getTabWidget();
		assertEquals(2, widget.getTabCount());
		assertEquals(tabs.getString(R.string.tab_name_storage_sdcard),
				text(widget.getChildTabViewAt(0), android.R.id.title));
		assertEquals(tabs.getString(R.string.tab_name_storage_internal),
				text(widget.getChildTabViewAt(1), android.R.id.title));
		listed(screen());
		assertEquals(asList("card.txt"), names(screen()));

		// Tab 1 lists internal storage: the folder etc, then build.prop.
		tabs.getTabHost().setCurrentTab(1);
		listed(screen());
		assertEquals(asList("etc", "build.prop"), names(screen()));
	}

	@Test
	public void copiesAFileAtTheRootOfInternalStorage() throws Exception {
		new File(startTabs(), "build.prop").createNewFile();
		tabs.getTabHost().setCurrentTab(1);
		listed(screen());
		quickAction(screen(), 0, COPY);
		List<TFile> copied = awaitCopied(0);
		assertEquals(1, copied.size());
		assertEquals("build.prop", copied.get(0).getName());
		// A file at the root of internal storage has an empty folder.
		assertEquals("", copied.get(0).getDir());
	}

	/**
	 * Starts FileTabActivity by an intent and returns internal storage's folder, emptied. Android's
	 * root folder is /system, which this machine lacks: it is pointed at a folder made here before
	 * InternalTransport first reads it, and every test gets the folder InternalTransport took.
	 */
	private File startTabs() throws IOException {
		// The root is replaced only while it is missing; once it points at a temporary folder, the
		// check passes and that folder stays in use.
		if (!Environment.getRootDirectory().isDirectory()) {
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT",
					Files.createTempDirectory("system").toFile());
		}
		// The root is read from InternalTransport itself, so the files go where the tab lists.
		File system = new File(new InternalTransport(new InternalConfig()).getRoot());
		// Emptied, so files left by an earlier test do not show.
		empty(system);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTabActivity.class);
		// setup creates, starts and resumes the activity.
		tabs = Robolectric.buildActivity(FileTabActivity.class, intent).setup().get();
		return system;
	}

	/** The list screen on display: the group's top, or the current tab of FileTabActivity. */
	private Activity screen() {
		return tabs != null ? tabs.getCurrentActivity() : top(group);
	}

	private void assertRefused(Dialog dialog, String name, int error) {
		enterName(dialog, name);
		EditText field = (EditText) dialog.findViewById(R.id.new_name);
		// A field with no error gives "null" through String.valueOf, which fails the comparison.
		assertEquals(screen().getString(error), String.valueOf(field.getError()));
		assertTrue(dialog.isShowing());
	}
}
