/*
 * Tests the My cloud account list end to end under Robolectric: adding accounts through each
 * type's config screen, refusing bad input, editing, deleting, keeping typed edits across a pause
 * and resume, opening an account's files and sharing one, and the options menu. Each test starts
 * the app through AppDriver and reads results two ways, as the rows the list shows and as the rows
 * saved in the TransportConfigContract provider, so screen and storage must agree. Small helpers
 * type into fields, read their errors and press OK or Cancel, idling after each click.
 */
package com.belsanor.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.DropboxConfig;
import com.belsanor.filemanager.config.FtpConfig;
import com.belsanor.filemanager.config.SmbConfig;
import com.belsanor.filemanager.domain.TransportConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsListActivityTest {

	/** Quick action items in the order the row's popup shows them. */
	private static final int EDIT = 0, DELETE = 1;
	/** The share item of a file row's popup. */
	private static final int SHARE = 6;

	/**
	 * Holds the Dropbox account's files for the sharing test; removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same resolver the app's provider is reached through, so saved sees what the screens
	 * wrote.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private FileManagerActivityGroup group;

	@After
	public void clearStubRoot() {
		// Cleared after every test, so the property set by the sharing test does not reach later
		// tests in the same JVM.
		System.clearProperty("dropbox.stub.root");
	}

	/** Starts the app and taps "My cloud"; returns the list once its query is in. */
	private AccountsListActivity openCloud() {
		group = AppDriver.start();
		return AppDriver.openCloud(group);
	}

	/** The names of the accounts the list shows. */
	private static List<String> shown(AccountsListActivity accounts) {
		// Idles first, so a pending reload has reached the list.
		AppDriver.idle();
		return AppDriver.texts(accounts, R.id.name);
	}

	/** The saved rows, straight from the provider. */
	private List<TransportConfig> saved() {
		// No selection or order is given; tests index the rows by the order they were saved in.
		Cursor c = resolver.query(TransportConfigContract.CONTENT_URI, TransportConfigContract.PROJECTION, null, null, null);
		List<TransportConfig> rows = new ArrayList<TransportConfig>();
		// Each cursor row becomes a TransportConfig, whose getConfig gives the account's typed
		// config.
		while (c.moveToNext()) {
			rows.add(new TransportConfig(c));
		}
		c.close();
		return rows;
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static CharSequence error(Activity screen, int id) {
		// null when the field shows no error.
		return ((TextView) screen.findViewById(id)).getError();
	}

	private static void ok(Activity screen) {
		screen.findViewById(R.id.btn_ok).performClick();
		AppDriver.idle();
	}

	private static void cancel(Activity screen) {
		// Cancel has no id of its own; it is found as the second child of the OK button's parent.
		ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.btn_ok).getParent();
		buttons.getChildAt(1).performClick();
		AppDriver.idle();
	}

	@Test
	public void newAccountIsSavedAndListed() throws Exception {
		AccountsListActivity accounts = openCloud();
		assertEquals(List.of(), shown(accounts));

		ConfigFtpActivity ftp = (ConfigFtpActivity) AppDriver.newAccount(group, 1);
		// A new FTP screen starts with port 21 filled in.
		assertEquals("21", ((TextView) ftp.findViewById(R.id.txt_ftp_port)).getText().toString());
		type(ftp, R.id.txt_ftp_address, "127.0.0.1");
		// The first OK has no name: the name field gets an error and the screen stays on top.
		ok(ftp);
		assertNotNull(error(ftp, R.id.txt_name));
		assertTrue(AppDriver.top(group) == ftp);

		type(ftp, R.id.txt_name, "home");
		type(ftp, R.id.txt_ftp_user, "me");
		// 2121 replaces the default and is checked below as an int in the saved config.
		type(ftp, R.id.txt_ftp_port, "2121");
		ok(ftp);
		assertTrue(AppDriver.top(group) == accounts);
		assertEquals(List.of("home"), shown(accounts));
		// The row's icon shows the account's type.
		assertEquals(R.drawable.ic_list_item_ftp_server, AppDriver.icon(AppDriver.row(accounts, 0)));
		FtpConfig config = (FtpConfig) saved().get(0).getConfig();
		assertEquals("127.0.0.1", config.getAddress());
		assertEquals(2121, config.getPort());
		assertEquals("me", config.getUsername());
	}

	@Test
	public void eachScreenRefusesBadInputAndCancelSavesNothing() {
		AccountsListActivity accounts = openCloud();

		// Index 0 of newAccount is SMB, 1 is FTP and 2 is Dropbox, as the fields used in these
		// tests show.
		Activity smb = AppDriver.newAccount(group, 0);
		// An empty SMB form flags both the host and the workgroup.
		ok(smb);
		assertNotNull(error(smb, R.id.txt_location_host));
		assertNotNull(error(smb, R.id.txt_location_workgroup));
		// Cancel leaves a filled-in screen without saving it.
		type(smb, R.id.txt_location_host, "127.0.0.1");
		cancel(smb);
		assertTrue(AppDriver.top(group) == accounts);

		Activity dropbox = AppDriver.newAccount(group, 2);
		ok(dropbox);
		assertNotNull(error(dropbox, R.id.txt_location_username));
		assertNotNull(error(dropbox, R.id.txt_location_password));
		type(dropbox, R.id.txt_location_username, "me");
		// A filled username and password are still refused: me is not a valid username, as the
		// message checked below says.
		type(dropbox, R.id.txt_location_password, "pw");
		ok(dropbox);
		assertEquals(dropbox.getString(R.string.error_location_username_not_valid),
				error(dropbox, R.id.txt_location_username).toString());
		assertTrue(AppDriver.top(group) == dropbox);
		cancel(dropbox);

		assertTrue(AppDriver.top(group) == accounts);
		// Nothing was stored by either screen.
		assertEquals(List.of(), saved());
		assertEquals(List.of(), shown(accounts));
	}

	/**
	 * An FTP config with everything but the name fixed, so tests tell accounts apart by name.
	 */
	private static FtpConfig ftp(String name) {
		FtpConfig config = new FtpConfig();
		config.setName(name);
		config.setAddress("127.0.0.1");
		config.setPort(2121);
		config.setUsername("me");
		return config;
	}

	@Test
	public void editOpensTheFilledScreenAndUpdatesTheRow() throws Exception {
		AppDriver.saveAccount(ftp("old"));
		AccountsListActivity accounts = openCloud();
		assertEquals(List.of("old"), shown(accounts));

		// EDIT opens the screen already filled from the saved row.
		AppDriver.quickAction(accounts, 0, EDIT);
		ConfigFtpActivity edit = (ConfigFtpActivity) AppDriver.top(group);
		assertEquals("old", ((TextView) edit.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("2121", ((TextView) edit.findViewById(R.id.txt_ftp_port)).getText().toString());
		assertEquals("me", ((TextView) edit.findViewById(R.id.txt_ftp_user)).getText().toString());
		type(edit, R.id.txt_name, "new");
		ok(edit);

		assertTrue(AppDriver.top(group) == accounts);
		assertEquals(List.of("new"), shown(accounts));
		List<TransportConfig> rows = saved();
		// One row, updated in place rather than added.
		assertEquals(1, rows.size());
		assertEquals("new", rows.get(0).getConfig().getName());
		// Fields left untouched keep their saved values.
		assertEquals(2121, ((FtpConfig) rows.get(0).getConfig()).getPort());
	}

	/** Leaves the app for another and comes back: the tabs screen pauses and resumes its tab, and the tab the screen on top. */
	private void switchAwayAndBack() {
		// group's parent is the tabs screen; its LocalActivityManager pauses and resumes the tab
		// as a switch to another app would.
		LocalActivityManager tabs = ((ActivityGroup) group.getParent()).getLocalActivityManager();
		tabs.dispatchPause(false);
		tabs.dispatchResume();
		AppDriver.idle();
	}

	@Test
	public void editsTypedIntoAnFtpAndAnSmbAccountOutlastASwitchToAnotherApp() throws Exception {
		AppDriver.saveAccount(ftp("old"));
		SmbConfig smb = new SmbConfig();
		smb.setName("share");
		smb.setHost("127.0.0.1");
		smb.setDirectory("/");
		AppDriver.saveAccount(smb);
		AccountsListActivity accounts = openCloud();

		AppDriver.quickAction(accounts, 0, EDIT);
		Activity edit = AppDriver.top(group);
		// 2222 is typed but not saved; it must still be in the field after the switch and reach
		// storage on OK.
		type(edit, R.id.txt_ftp_port, "2222");
		switchAwayAndBack();
		assertEquals("2222", ((TextView) edit.findViewById(R.id.txt_ftp_port)).getText().toString());
		ok(edit);
		assertEquals(2222, ((FtpConfig) saved().get(0).getConfig()).getPort());

		// Row 1 is the SMB account, saved second.
		AppDriver.quickAction(accounts, 1, EDIT);
		edit = AppDriver.top(group);
		type(edit, R.id.txt_location_host, "127.0.0.2");
		switchAwayAndBack();
		ok(edit);
		assertEquals("smb://127.0.0.2", ((SmbConfig) saved().get(1).getConfig()).getHost());
	}

	@Test
	public void deleteAsksFirstAndRemovesOnlyThatAccount() throws Exception {
		AppDriver.saveAccount(ftp("a"));
		AppDriver.saveAccount(ftp("b"));
		AccountsListActivity accounts = openCloud();

		AppDriver.quickAction(accounts, 0, DELETE);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button declines, so both rows remain.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertEquals(2, saved().size());

		AppDriver.quickAction(accounts, 0, DELETE);
		confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion completes later, so the test polls the provider.
		AppDriver.await(() -> saved().size() == 1);
		// a was on row 0; only b remains.
		assertEquals("b", saved().get(0).displayName);
		assertEquals(List.of("b"), shown(accounts));
	}

	@Test
	public void tappingAnAccountOpensItsFilesWhichShareAsALocalCopy() throws Exception {
		File sd = AppDriver.mountSdcard();
		// The account's files live in a fresh folder named by dropbox.stub.root, which is cleared
		// after the test.
		File root = tmp.newFolder();
		Files.writeString(new File(root, "notes.txt").toPath(), "note");
		System.setProperty("dropbox.stub.root", root.getPath());
		DropboxConfig config = new DropboxConfig();
		config.setName("box");
		config.setUsername("me@example.com");
		config.setPassword("pw");
		AppDriver.saveAccount(config);
		openCloud();

		// Row 0 is the only saved account; tapping it opens its file list.
		FileListActivity files = (FileListActivity) AppDriver.tapRow(group, 0);
		// The opened account's config travels as a Parcelable extra under this key.
		AbstractConfig opened = files.getIntent().getParcelableExtra("com.belsanor.backup.Operation");
		assertEquals(AbstractConfig.Type.DROPBOX, opened.getType());
		assertEquals("box", opened.getName());
		// Polled, since the listing arrives after the screen opens.
		AppDriver.await(() -> AppDriver.names(files).contains("notes.txt"));

		// The row is found by name, since the list may show more than notes.txt.
		AppDriver.quickAction(files, AppDriver.names(files).indexOf("notes.txt"), SHARE);
		// The share starts a chooser, whose EXTRA_INTENT carries the ACTION_SEND intent.
		Intent send = AppDriver.awaitStartedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file is a copy on the card, not the account's file, with the same content.
		assertEquals(sd, copy.getParentFile());
		assertEquals("note", Files.readString(copy.toPath()));
	}

	@Test
	public void optionsMenuOpensAboutAndExits() {
		openCloud();
		// menu returns true when the item was handled.
		assertTrue(AppDriver.menu(group, R.id.menu_about));
		assertEquals(AboutActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// A child's finish goes up to the top activity, so Exit closes the tabs screen: the app.
		assertTrue(AppDriver.menu(group, R.id.menu_exit));
		assertTrue(group.getParent().isFinishing());
	}
}
