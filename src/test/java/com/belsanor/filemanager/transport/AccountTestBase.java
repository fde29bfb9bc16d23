/*
 * Runs the same end-to-end checks on a remote account for each subclass. The checks are listing
 * and walking folders; making, renaming and deleting a folder; refusing taken names; and file info
 * and opening a file through its cache copy. They also paste both ways between the card and the
 * account. A subclass names the served folder, the account and the start path, and mount empties
 * that folder before each test. open and tapAccount bring the app from its start to the account's
 * list, and write and read move UTF-8 text so contents can be compared.
 */
package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.assertViewed;
import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.bindPasteService;
import static com.belsanor.filemanager.AppDriver.empty;
import static com.belsanor.filemanager.AppDriver.enterName;
import static com.belsanor.filemanager.AppDriver.listed;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.openCloud;
import static com.belsanor.filemanager.AppDriver.openMyFiles;
import static com.belsanor.filemanager.AppDriver.quickAction;
import static com.belsanor.filemanager.AppDriver.row;
import static com.belsanor.filemanager.AppDriver.saveAccount;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.tapFolder;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.text;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.ui.AccountsListActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The jobs on a remote account, from the app's start through "My cloud" and the account, the same
 * for each kind: a subclass serves a folder of its own on loopback and gives the account for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {

	/** Quick action items in the order the row's popup shows them. */
	static final int COPY = 0, RENAME = 3, DELETE = 4, INFO = 5;
	/**
	 * The password handed to account(); every test here signs in with it.
	 */
	static final String PASSWORD = "secret";

	/**
	 * Set by start or openMyFiles in each test and read by the awaited conditions.
	 */
	FileManagerActivityGroup group;
	File sd;

	/** The folder the server serves as the account's start folder. */
	abstract File folder();

	/** The account on that server, signing in with the password. */
	abstract AbstractConfig account(String password);

	/** The start folder's path, as the app's info shows it. */
	abstract String startPath();

	@Before
	public void mount() {
		sd = mountSdcard();
		// Clears whatever an earlier test left in the served folder.
		empty(folder());
	}

	@Test
	public void listsTheStartFolderEntersAFolderAndComesBackUp() throws IOException {
		new File(folder(), "docs").mkdir();
		write(new File(folder(), "docs/inner.txt"), "x");
		// 1500 bytes show as 1.5 kB in the row's second line.
		write(new File(folder(), "a.txt"), "1".repeat(1500));
		open(account(PASSWORD));
		assertEquals(asList("docs", "a.txt"), names(top(group)));
		assertEquals("1.5 kB", text(row(top(group), 1), android.R.id.text2));

		// Row 0 of the start folder is docs; inside docs, row 0 is "..", which leads back up.
		tapFolder(group, 0);
		assertEquals(asList("..", "inner.txt"), names(top(group)));
		tapFolder(group, 0);
		assertEquals(asList("docs", "a.txt"), names(top(group)));
		tapFolder(group, 0);
		// Back from inside docs returns to the start folder, which is listed again. A second back
		// leaves the account for the accounts list.
		back(group);
		listed(top(group));
		assertEquals(asList("docs", "a.txt"), names(top(group)));
		back(group);
		assertTrue(top(group) instanceof AccountsListActivity);
	}

	@Test
	public void makesRenamesAndDeletesAFolder() throws IOException {
		open(account(PASSWORD));
		menu(group, R.id.folder);
		enterName(ShadowDialog.getLatestDialog(), "music");
		await(() -> names(top(group)).contains("music"));
		assertTrue(new File(folder(), "music").isDirectory());

		// The new folder is the only row, so row 0 is music.
		quickAction(top(group), 0, RENAME);
		enterName(ShadowDialog.getLatestDialog(), "songs");
		await(() -> names(top(group)).contains("songs"));
		assertEquals(asList("songs"), names(top(group)));
		assertTrue(new File(folder(), "songs").isDirectory());

		quickAction(top(group), 0, DELETE);
		// OK confirms the delete, and the list empties once the folder is gone on the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> names(top(group)).isEmpty() && !new File(folder(), "songs").exists());
	}

	/** A taken name is refused, a file's as well as a folder's, and both files keep their content. */
	@Test
	public void refusesATakenNameOnRenameAndOnMakeFolder() throws IOException {
		new File(folder(), "Music").mkdir();
		write(new File(folder(), "draft.txt"), "draft");
		write(new File(folder(), "final.txt"), "final");
		open(account(PASSWORD));
		// The rows are Music, draft.txt and final.txt, so row 1 is draft.txt.
		quickAction(top(group), 1, RENAME);
		enterName(ShadowDialog.getLatestDialog(), "final.txt");
		awaitToast(R.string.message_file_exist);
		assertEquals("draft", read(new File(folder(), "draft.txt")));
		assertEquals("final", read(new File(folder(), "final.txt")));

		menu(group, R.id.folder);
		enterName(ShadowDialog.getLatestDialog(), "Music");
		awaitToast(R.string.message_dir_exist);
	}

	@Test
	public void opensAFileFromItsCacheFileAndShowsItsInfoAndAFolders() throws IOException {
		new File(folder(), "docs").mkdir();
		// The text is 17 bytes, hence "17 B". With docs at row 0, the photo is row 1.
		write(new File(folder(), "photo.jpg"), "not quite a photo");
		open(account(PASSWORD));
		quickAction(top(group), 1, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("photo.jpg", text(info, R.id.name));
		assertEquals("image", text(info, R.id.type));
		assertEquals(startPath(), text(info, R.id.path));
		assertEquals("17 B", text(info, R.id.length));
		info.findViewById(R.id.buttonOK).performClick();
		// A folder's info shows the folder it is in.
		quickAction(top(group), 0, INFO);
		assertEquals(startPath(), text(ShadowDialog.getLatestDialog(), R.id.path));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();

		// Tapping the file copies it to photo.jpg_cache on the card and views that copy as
		// image/jpeg; its bytes must match the server's.
		tapRow(group, 1);
		File cache = new File(sd, "photo.jpg_cache");
		assertViewed(cache, "image/jpeg");
		assertArrayEquals(Files.readAllBytes(new File(folder(), "photo.jpg").toPath()),
				Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void pastesFromTheSdCardIntoTheAccountAndFromTheAccountOntoTheSdCard() throws IOException {
		write(new File(sd, "card.txt"), "from the card");
		write(new File(folder(), "remote.txt"), "from the account");
		pasteTheCardsFileIntoTheAccount();
		awaitToast("1 file pasted");
		await(() -> names(top(group)).equals(asList("card.txt", "remote.txt")));
		assertEquals("from the card", read(new File(folder(), "card.txt")));

		// remote.txt is row 1, after card.txt.
		quickAction(top(group), 1, COPY);
		awaitToast("1 file copied");
		// Two backs leave the account's list, and the list reached next holds the card, where
		// remote.txt is pasted.
		back(group);
		back(group);
		tapFolder(group, 0);
		menu(group, R.id.paste);
		awaitToast("1 file pasted");
		await(() -> names(top(group)).equals(asList("card.txt", "remote.txt")));
		assertEquals("from the account", read(new File(sd, "remote.txt")));
	}

	/** Copies the first file of "My files" and pastes it into the account, from the app's start. */
	void pasteTheCardsFileIntoTheAccount() throws IOException {
		// Copies row 0 of My files, which holds card.txt in the test above. Back, My cloud and row
		// 0 then open the account, where Paste is chosen. The caller awaits the outcome.
		bindPasteService();
		saveAccount(account(PASSWORD));
		group = openMyFiles();
		quickAction(top(group), 0, COPY);
		awaitToast("1 file copied");
		back(group);

		openCloud(group);
		tapFolder(group, 0);
		menu(group, R.id.paste);
	}

	/** Opens the account and waits for its list. */
	void open(AbstractConfig config) throws IOException {
		tapAccount(config);
		listed(top(group));
	}

	/** Saves the account, starts the app, taps "My cloud" and then the account. */
	void tapAccount(AbstractConfig config) throws IOException {
		saveAccount(config);
		group = start();
		openCloud(group);
		// Row 0 is the account just saved, as long as it is the only one.
		tapRow(group, 0);
	}

	static void write(File file, String text) throws IOException {
		// Files.write with no options creates the file or truncates an existing one before
		// writing.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		// Decodes as UTF-8, matching write, so contents compare as the same strings.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
