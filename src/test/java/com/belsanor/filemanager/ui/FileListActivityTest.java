package com.belsanor.filemanager.ui;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.empty;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.InternalConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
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
		openMyFiles();
		assertEquals(asList("docs", "a.txt"), names());
		View folder = row(0), file = row(1);
		assertEquals(R.drawable.ic_list_item_files, icon(folder));
		assertEquals(View.GONE, folder.findViewById(android.R.id.text2).getVisibility());
		assertEquals(R.drawable.ic_list_item_documents, icon(file));
		assertEquals("1.5 kB", text(file, android.R.id.text2));

		tap(0);
		assertEquals(asList("..", "inner.txt"), names());
		assertEquals(R.drawable.ic_list_item_action_dir_up, icon(row(0)));
		tap(0);
		assertEquals(asList("docs", "a.txt"), names());
		tap(0);
		back(group);
		listed();
		assertEquals(asList("docs", "a.txt"), names());

		write(new File(sd, "b.txt"), 1);
		// the refresh button above the list
		((ViewGroup) list().getParent()).getChildAt(0).performClick();
		listed();
		assertEquals(asList("docs", "a.txt", "b.txt"), names());

		back(group);
		assertTrue(top(group) instanceof FileManagerActivity);
	}

	@Test
	public void tappingAFileOpensItWithItsMimeType() throws IOException {
		write(new File(sd, "photo.jpg"), 10);
		openMyFiles();
		tapRow(group, 0);
		Intent view = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(sd, "photo.jpg")), view.getData());
		assertEquals("image/jpeg", view.getType());
	}

	@Test
	public void sharesAFileThroughTheChooser() throws IOException {
		write(new File(sd, "photo.jpg"), 10);
		openMyFiles();
		quickAction(0, SHARE);
		Intent chooser = awaitStarted();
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
		openMyFiles();

		quickAction(1, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(screen().getString(R.string.dialog_file_info), text(info, R.id.Title));
		assertEquals("song.mp3", text(info, R.id.name));
		assertEquals("audio", text(info, R.id.type));
		assertEquals(sd.getPath() + "/", text(info, R.id.path));
		assertEquals(UiUtils.dateFormat(new Date(song.lastModified())), text(info, R.id.last_modified));
		assertEquals("2.0 kB", text(info, R.id.length));
		info.findViewById(R.id.buttonOK).performClick();
		assertFalse(info.isShowing());

		quickAction(0, INFO);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(screen().getString(R.string.dialog_dir_info), text(info, R.id.Title));
		assertEquals("docs", text(info, R.id.name));
		assertEquals(sd.getPath() + "/", text(info, R.id.path));
		assertEquals(View.GONE, info.findViewById(R.id.length).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.type).getVisibility());
	}

	@Test
	public void makesAFolderFromTheMenuAndRefusesEmptyIllegalAndTakenNames() {
		openMyFiles();
		menu(group, R.id.folder);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("New folder", text(dialog, R.id.new_name));
		assertRefused(dialog, "", R.string.error_empty_field);
		assertRefused(dialog, "a:b", R.string.error_illegal_simbols);
		assertFalse(new File(sd, "a:b").exists());

		enter(dialog, "music");
		await(() -> names().contains("music"));
		assertFalse(dialog.isShowing());
		assertTrue(new File(sd, "music").isDirectory());

		menu(group, R.id.folder);
		enter(ShadowDialog.getLatestDialog(), "music");
		awaitToast(R.string.message_dir_exist);
	}

	@Test
	public void renamesFromTheQuickActionButNotOntoAnotherItemsName() throws IOException {
		write(new File(sd, "notes.txt"), 3);
		write(new File(sd, "notes.txt.bak"), 5);
		openMyFiles();

		quickAction(1, RENAME);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("notes.txt.bak", text(dialog, R.id.new_name));
		assertRefused(dialog, "", R.string.error_empty_field);
		assertRefused(dialog, "a*b", R.string.error_illegal_simbols);
		enter(dialog, "notes.txt");
		awaitToast(R.string.message_file_exist);
		assertEquals(3, new File(sd, "notes.txt").length());
		assertEquals(5, new File(sd, "notes.txt.bak").length());

		quickAction(1, RENAME);
		enter(ShadowDialog.getLatestDialog(), "old.txt");
		await(() -> names().contains("old.txt"));
		assertEquals(asList("notes.txt", "old.txt"), names());
		assertEquals(5, new File(sd, "old.txt").length());
	}

	@Test
	public void deletesOneItemAfterConfirmingAndThenTheSelectedOnes() throws IOException {
		new File(sd, "old").mkdir();
		write(new File(sd, "old/in.txt"), 1);
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			write(new File(sd, name), 1);
		}
		openMyFiles();

		quickAction(0, DELETE);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen().getString(R.string.directory_delete_confirmation_message),
				text(confirm, R.id.Message));
		confirm.findViewById(R.id.buttonCancel).performClick();
		idle();
		assertTrue(new File(sd, "old").exists());
		quickAction(0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> !names().contains("old"));
		assertFalse(new File(sd, "old").exists());

		menu(group, R.id.select_item);
		tapRow(group, 0);
		tapRow(group, 2);
		menu(group, R.id.delete);
		confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen().getString(R.string.selected_items_delete_confirmation_message),
				text(confirm, R.id.Message));
		confirm.findViewById(R.id.buttonOK).performClick();
		await(() -> names().equals(asList("b.txt")));
		assertFalse(new File(sd, "a.txt").exists());
		assertFalse(new File(sd, "c.txt").exists());
	}

	@Test
	public void selectsAllOrSingleItemsAndDotDotEndsTheSelection() throws IOException {
		new File(sd, "docs").mkdir();
		write(new File(sd, "docs/in.txt"), 1);
		write(new File(sd, "a.txt"), 1);
		openMyFiles();
		assertFalse(shown(R.id.delete));

		menu(group, R.id.select_all);
		assertEquals(asList(true, true), checked());
		assertTrue(shown(R.id.copy) && shown(R.id.cut) && shown(R.id.delete));
		menu(group, R.id.select_all);
		assertEquals(asList(false, false), checked());
		assertFalse(shown(R.id.delete));

		menu(group, R.id.select_item);
		tapRow(group, 0);
		assertEquals(asList("docs", "a.txt"), names());
		assertEquals(asList(true, false), checked());
		tapRow(group, 0);
		assertEquals(asList(false, false), checked());
		menu(group, R.id.select_item);

		tap(0);
		menu(group, R.id.select_all);
		assertEquals(asList(false, true), checked());
		tap(0);
		assertEquals(asList("docs", "a.txt"), names());
		assertFalse(shown(R.id.delete));
		tap(0);
		assertEquals(asList("..", "in.txt"), names());
	}

	@Test
	public void sortsByNameTypeSizeAndDateAndKeepsTheOrder() throws IOException {
		long now = System.currentTimeMillis();
		write(new File(sd, "b.txt"), 300).setLastModified(now - 30000);
		write(new File(sd, "a.zip"), 100).setLastModified(now - 10000);
		write(new File(sd, "c.jpg"), 200).setLastModified(now - 20000);
		openMyFiles();
		assertEquals(asList("a.zip", "b.txt", "c.jpg"), names());
		order(1);
		assertEquals(asList("c.jpg", "b.txt", "a.zip"), names());
		order(2);
		assertEquals(asList("b.txt", "c.jpg", "a.zip"), names());
		order(3);
		assertEquals(asList("a.zip", "c.jpg", "b.txt"), names());

		back(group);
		tapRow(group, 0);
		listed();
		assertEquals(asList("a.zip", "c.jpg", "b.txt"), names());
	}

	/** Sorting a folder of many items with equal sizes must not break the sort's contract. */
	@Test
	public void sortsAFolderOfManyEqualSizes() throws IOException {
		for (int i = 0; i < 40; i++) {
			write(new File(sd, "f" + i + ".txt"), i % 3);
		}
		openMyFiles();
		order(2);
		List<String> names = names();
		assertEquals(40, names.size());
		for (int i = 1; i < names.size(); i++) {
			assertTrue(new File(sd, names.get(i - 1)).length() >= new File(sd, names.get(i)).length());
		}
	}

	@Test
	public void fileTabsShowTheSdCardFirstAndInternalStorageSecond() throws IOException {
		new File(sd, "card.txt").createNewFile();
		File system = startTabs();
		new File(system, "etc").mkdir();
		new File(system, "build.prop").createNewFile();
		TabWidget widget = tabs.getTabWidget();
		assertEquals(2, widget.getTabCount());
		assertEquals(tabs.getString(R.string.tab_name_storage_sdcard),
				text(widget.getChildTabViewAt(0), android.R.id.title));
		assertEquals(tabs.getString(R.string.tab_name_storage_internal),
				text(widget.getChildTabViewAt(1), android.R.id.title));
		listed();
		assertEquals(asList("card.txt"), names());

		tabs.getTabHost().setCurrentTab(1);
		listed();
		assertEquals(asList("etc", "build.prop"), names());
	}

	@Test
	public void copiesAFileAtTheRootOfInternalStorage() throws Exception {
		new File(startTabs(), "build.prop").createNewFile();
		tabs.getTabHost().setCurrentTab(1);
		listed();
		quickAction(0, COPY);
		await(() -> CopyConfig.load(tabs.getContentResolver(), CopyConfigContract.CONTENT_URI) != null);
		List<TFile> copied = CopyConfig.load(tabs.getContentResolver(), CopyConfigContract.CONTENT_URI)
				.getConfig().getCopySrc();
		assertEquals(1, copied.size());
		assertEquals("build.prop", copied.get(0).getName());
		assertEquals("", copied.get(0).getDir());
	}

	private void openMyFiles() {
		group = start();
		tapRow(group, 0);
		listed();
	}

	/**
	 * Starts FileTabActivity by an intent and returns internal storage's folder, emptied. Android's
	 * root folder is /system, which this machine lacks: it is pointed at a folder made here before
	 * InternalTransport first reads it, and every test gets the folder InternalTransport took.
	 */
	private File startTabs() throws IOException {
		if (!Environment.getRootDirectory().isDirectory()) {
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT",
					Files.createTempDirectory("system").toFile());
		}
		File system = new File(new InternalTransport(new InternalConfig()).getRoot());
		empty(system);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTabActivity.class);
		tabs = Robolectric.buildActivity(FileTabActivity.class, intent).setup().get();
		return system;
	}

	private static File write(File file, int length) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[length]);
		}
		return file;
	}

	/** The list screen on display: the group's top, or the current tab of FileTabActivity. */
	private Activity screen() {
		return tabs != null ? tabs.getCurrentActivity() : top(group);
	}

	private ListView list() {
		return (ListView) screen().findViewById(android.R.id.list);
	}

	/** Waits until the listing on top has ended: the empty view tells "no files" again. */
	private void listed() {
		final String done = screen().getString(R.string.file_list_empty);
		await(() -> done.equals(((TextView) list().getEmptyView()).getText().toString()));
	}

	/** Taps a row that lists a folder and waits for the listing. */
	private void tap(int position) {
		tapRow(group, position);
		listed();
	}

	private View row(int position) {
		ListView list = list();
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(text(row(i), android.R.id.text1));
		}
		return names;
	}

	private List<Boolean> checked() {
		List<Boolean> checked = new ArrayList<Boolean>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			checked.add(row(i).findViewById(R.id.meta_checked).getVisibility() == View.VISIBLE);
		}
		return checked;
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the row's "more" button, then the item of the quick action popup. */
	private void quickAction(int position, int item) {
		row(position).findViewById(R.id.bucket_meta_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		idle();
	}

	/** Whether the options menu, as the group builds it, shows the item. */
	private boolean shown(int id) {
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		group.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	/** Picks the order at the position of the ordering dialog: name, type, size, date. */
	private void order(int position) {
		menu(group, R.id.ordering);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		idle();
	}

	private static void enter(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.new_name)).setText(name);
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
	}

	private void assertRefused(Dialog dialog, String name, int error) {
		enter(dialog, name);
		EditText field = (EditText) dialog.findViewById(R.id.new_name);
		assertEquals(screen().getString(error), String.valueOf(field.getError()));
		assertTrue(dialog.isShowing());
	}

	private void awaitToast(int text) {
		final String message = screen().getString(text);
		await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Intent awaitStarted() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
