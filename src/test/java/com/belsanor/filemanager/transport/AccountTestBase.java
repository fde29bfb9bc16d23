package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.bindPasteService;
import static com.belsanor.filemanager.AppDriver.empty;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.ui.AccountsListActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs on a remote account, from the app's start through "My cloud" and the account, the same
 * for each kind: a subclass serves a folder of its own on loopback and gives the account for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {

	/** Quick action items in the order the row's popup shows them. */
	static final int COPY = 0, RENAME = 3, DELETE = 4, INFO = 5;
	static final String PASSWORD = "secret";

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
		empty(folder());
	}

	@Test
	public void listsTheStartFolderEntersAFolderAndComesBackUp() throws IOException {
		new File(folder(), "docs").mkdir();
		write(new File(folder(), "docs/inner.txt"), "x");
		write(new File(folder(), "a.txt"), "1".repeat(1500));
		open(account(PASSWORD));
		assertEquals(asList("docs", "a.txt"), names());
		assertEquals("1.5 kB", text(row(1), android.R.id.text2));

		tap(0);
		assertEquals(asList("..", "inner.txt"), names());
		tap(0);
		assertEquals(asList("docs", "a.txt"), names());
		tap(0);
		back(group);
		listed();
		assertEquals(asList("docs", "a.txt"), names());
		back(group);
		assertTrue(top(group) instanceof AccountsListActivity);
	}

	@Test
	public void makesRenamesAndDeletesAFolder() throws IOException {
		open(account(PASSWORD));
		menu(group, R.id.folder);
		enter(ShadowDialog.getLatestDialog(), "music");
		await(() -> names().contains("music"));
		assertTrue(new File(folder(), "music").isDirectory());

		quickAction(0, RENAME);
		enter(ShadowDialog.getLatestDialog(), "songs");
		await(() -> names().contains("songs"));
		assertEquals(asList("songs"), names());
		assertTrue(new File(folder(), "songs").isDirectory());

		quickAction(0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> names().isEmpty() && !new File(folder(), "songs").exists());
	}

	@Test
	public void opensAFileFromItsCacheFileAndShowsItsInfo() throws IOException {
		write(new File(folder(), "photo.jpg"), "not quite a photo");
		open(account(PASSWORD));
		quickAction(0, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("photo.jpg", text(info, R.id.name));
		assertEquals("image", text(info, R.id.type));
		assertEquals(startPath(), text(info, R.id.path));
		assertEquals("17 B", text(info, R.id.length));
		info.findViewById(R.id.buttonOK).performClick();

		tapRow(group, 0);
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		File cache = new File(sd, "photo.jpg_cache");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(cache), view.getData());
		assertEquals("image/jpeg", view.getType());
		assertArrayEquals(Files.readAllBytes(new File(folder(), "photo.jpg").toPath()),
				Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void pastesFromTheSdCardIntoTheAccountAndFromTheAccountOntoTheSdCard() throws IOException {
		write(new File(sd, "card.txt"), "from the card");
		write(new File(folder(), "remote.txt"), "from the account");
		ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
		bindPasteService();
		save(account(PASSWORD));
		group = start();
		tapRow(group, 0);
		listed();
		quickAction(0, COPY);
		awaitToast("1 file copied");
		back(group);

		tapCloudAccount();
		listed();
		menu(group, R.id.paste);
		awaitToast("1 file pasted");
		await(() -> names().equals(asList("card.txt", "remote.txt")));
		assertEquals("from the card", read(new File(folder(), "card.txt")));

		quickAction(1, COPY);
		awaitToast("1 file copied");
		back(group);
		back(group);
		tapRow(group, 0);
		listed();
		menu(group, R.id.paste);
		awaitToast("1 file pasted");
		await(() -> names().equals(asList("card.txt", "remote.txt")));
		assertEquals("from the account", read(new File(sd, "remote.txt")));
	}

	/** Opens the account and waits for its list. */
	void open(AbstractConfig config) throws IOException {
		tapAccount(config);
		listed();
	}

	/** Saves the account, starts the app, taps "My cloud" and then the account. */
	void tapAccount(AbstractConfig config) throws IOException {
		save(config);
		group = start();
		tapCloudAccount();
	}

	static void save(AbstractConfig config) throws IOException {
		TransportConfig account = new TransportConfig();
		account.setConfig(config);
		account.displayName = config.getName();
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TransportConfigContract.CONTENT_URI, account.toContentValues());
	}

	/** Taps "My cloud" on the main screen and then the account. */
	void tapCloudAccount() {
		AccountsListActivity accounts = (AccountsListActivity) tapRow(group, 3);
		await(() -> ((CursorAdapter) accounts.getListView().getAdapter()).getCursor() != null);
		tapRow(group, 0);
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	ListView list() {
		return (ListView) top(group).findViewById(android.R.id.list);
	}

	/** Waits until the listing on top has ended: the empty view tells "no files" again. */
	void listed() {
		final String done = top(group).getString(R.string.file_list_empty);
		await(() -> done.equals(((TextView) list().getEmptyView()).getText().toString()));
	}

	/** Taps a row that lists a folder and waits for the listing. */
	void tap(int position) {
		tapRow(group, position);
		listed();
	}

	View row(int position) {
		ListView list = list();
		return list.getAdapter().getView(position, null, list);
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(text(row(i), android.R.id.text1));
		}
		return names;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the row's "more" button, then the item of the quick action popup. */
	void quickAction(int position, int item) {
		row(position).findViewById(R.id.bucket_meta_more).performClick();
		View track = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) track).getChildAt(item).performClick();
		idle();
	}

	static void enter(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.new_name)).setText(name);
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
	}

	/** Waits for the toast with the text. */
	static void awaitToast(Activity screen, int text) {
		awaitToast(screen.getString(text));
	}

	static void awaitToast(String message) {
		await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}
}
