/*
 * Runs the shared account tests, plus FTP-specific ones, against an in-process Apache FtpServer.
 * startServer builds it once for the class: one user whose home is a fresh temporary folder, a
 * listener on a free loopback port, a raised login limit, and an ftplet that refuses to enter
 * locked. stopServer shuts it down. account points the app's FTP config at that port, so every
 * test talks to the same server and home. Tests seed files in home directly, drive the app through
 * AppDriver, then check both the app's toasts and lists and the files left in home.
 */
package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.awaitExists;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.bindPasteService;
import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.enterName;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.quickAction;
import static com.belsanor.filemanager.AppDriver.tapFolder;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.FtpConfig;
import com.belsanor.filemanager.ui.AccountsListActivity;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An FTP account, against Apache FtpServer on 127.0.0.1 serving a home folder made here. */
public class FtpAccountTest extends AccountTestBase {

	private static File home;
	private static FtpServer server;
	/**
	 * Known only after the server starts, since the listener asks for port 0.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws IOException, FtpException {
		home = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read back once the server is
		// started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		// Logins are not limited here; the server's default allows only 10 at once.
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(1000);
		factory.setConnectionConfig(connections.createConnectionConfig());
		// The folder "locked" cannot be entered, as a folder without the rights to it.
		factory.setFtplets(new HashMap<String, Ftplet>(Map.of("locked", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Matches only the bare argument locked, which is the name the delete test lists
				// and enters.
				if ("CWD".equals(request.getCommand()) && "locked".equals(request.getArgument())) {
					// Replies 550 and returns SKIP, so the server neither runs the CWD nor sends a
					// reply of its own.
					session.write(new DefaultFtpReply(550, "Permission denied."));
					return FtpletResult.SKIP;
				}
				// Every other command goes on as usual.
				return super.beforeCommand(session, request);
			}
		})));
		BaseUser user = new BaseUser();
		user.setName("me");
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the user could only read, and the cut, delete and make-folder
		// tests need to change home.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		// Read after start, because only then is the listener bound to its actual port.
		port = factory.getListener("default").getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Override
	File folder() {
		return home;
	}

	@Override
	AbstractConfig account(String password) {
		FtpConfig config = new FtpConfig();
		config.setName("ftp");
		config.setAddress("127.0.0.1");
		config.setPort(port);
		config.setUsername("me");
		config.setPassword(password);
		// The user's home is the server's root, so / is the home folder.
		config.setDirectory("/");
		return config;
	}

	@Override
	String startPath() {
		return "/";
	}

	private static int connections() {
		// The cast reaches the server's statistics, which give the number of connections open at
		// this moment.
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	/** A listing closes its connection once the folder is listed. */
	@Test
	public void aListingLeavesNoConnectionOpen() throws IOException {
		write(new File(home, "a.txt"), "a");
		// This baseline lets connections left over from earlier tests still be closing without
		// failing this one.
		int before = connections();
		open(account(PASSWORD));
		assertEquals(asList("a.txt"), names(top(group)));
		// await polls until the count is back at or under the baseline.
		await(() -> connections() <= before);
	}

	@Test
	public void aWrongPasswordEndsInConnectionFailed() throws IOException {
		tapAccount(account("wrong"));
		awaitToast(R.string.connect_failed);
		// The screen leaves through back, to the account list.
		assertTrue(top(group) instanceof AccountsListActivity);
	}

	/** A name that is only a part of an existing folder's name is free. */
	@Test
	public void makesAFolderWhoseNameIsPartOfAnother() throws IOException {
		// docs exists so that the new name doc is a prefix of it; a check that matched by prefix
		// would refuse doc.
		new File(home, "docs").mkdir();
		open(account(PASSWORD));
		menu(group, R.id.folder);
		enterName(ShadowDialog.getLatestDialog(), "doc");
		await(() -> names(top(group)).contains("doc"));
		// The expected order puts doc before docs.
		assertEquals(asList("doc", "docs"), names(top(group)));

		// The exact name docs must still be refused as existing.
		menu(group, R.id.folder);
		enterName(ShadowDialog.getLatestDialog(), "docs");
		awaitToast(R.string.message_dir_exist);
	}

	/** Cuts all the account's entries, then pastes them on the card. */
	private void cutAllAndPasteOnTheCard() throws IOException {
		// Bound before anything is cut, so the later paste can reach the service.
		bindPasteService();
		open(account(PASSWORD));
		menu(group, R.id.select_all);
		menu(group, R.id.cut);
		// The count is of files, folder contents included: a.txt, b.txt and c.txt in one test, and
		// trip's two files plus notes.txt in the other.
		awaitToast("3 files copied");
		// Two backs leave the account's files and then the account list; row 0 of the screen
		// reached is the card, the paste's target.
		back(group);
		back(group);

		tapFolder(group, 0);
		menu(group, R.id.paste);
	}

	/** The stop at the exists dialog removes what the cut moved so far; the cut goes on to remove the rest once. */
	@Test
	public void aCutFromTheAccountWithAConflictRemovesEachSourceOnce() throws IOException {
		// b.txt also exists on the card, so the paste stops at b.txt after a.txt has been moved.
		for (String name : asList("a", "b", "c")) {
			write(new File(home, name + ".txt"), "account " + name);
		}
		write(new File(sd, "b.txt"), "card b");
		cutAllAndPasteOnTheCard();
		Dialog exists = awaitExists(top(group), "b.txt");
		// By the time the dialog shows, a.txt is already gone from the server.
		assertFalse(new File(home, "a.txt").exists());
		// Replace lets b.txt overwrite the card's copy, and the cut goes on to c.txt.
		exists.findViewById(R.id.buttonReplace).performClick();
		awaitToast("3 files pasted");
		for (String name : asList("a", "b", "c")) {
			assertEquals("account " + name, read(new File(sd, name + ".txt")));
		}
		// home ends empty: a.txt removed before the stop, b.txt and c.txt by the rest of the cut.
		assertEquals(0, home.list().length);
	}

	/** A cut folder is removed from the server once its files are on the card. */
	@Test
	public void aCutOfAFolderFromTheAccountRemovesIt() throws IOException {
		// trip holds two files, so with notes.txt the cut counts three files, and trip itself must
		// be removed once emptied.
		new File(home, "trip").mkdir();
		write(new File(home, "trip/day1.txt"), "day 1");
		write(new File(home, "trip/day2.txt"), "day 2");
		write(new File(home, "notes.txt"), "notes");
		cutAllAndPasteOnTheCard();
		awaitToast("3 files pasted");
		assertEquals("day 2", read(new File(sd, "trip/day2.txt")));
		assertEquals("notes", read(new File(sd, "notes.txt")));
		// An empty home shows trip was removed as a folder, not only emptied.
		assertEquals(0, home.list().length);
	}

	/** A folder the server refuses to enter is not deleted, nor is anything beside it. */
	@Test
	public void deletingAFolderTheServerRefusesToEnterKeepsTheRest() throws IOException {
		// The name matches the ftplet, so entering it gets 550 while its file sits on disk.
		new File(home, "locked").mkdir();
		write(new File(home, "locked/inner.txt"), "inner");
		write(new File(home, "keep.txt"), "keep");
		open(account(PASSWORD));
		// Row 0 is taken to be locked, listed before keep.txt; DELETE is inherited from the base
		// class.
		quickAction(top(group), 0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		// The refusal ends in the access-denied toast, and both files are left as they were.
		awaitToast(R.string.ftp_error_access_denied);
		assertEquals("keep", read(new File(home, "keep.txt")));
		assertEquals("inner", read(new File(home, "locked/inner.txt")));
	}

	/** A folder of more than 100 files is deleted whole. */
	@Test
	public void deletesAFolderOfManyFiles() throws IOException {
		// 120 files, more than 100; the many folder is never made here, so AppDriver.write makes
		// it with the first file.
		for (int i = 0; i < 120; i++) {
			AppDriver.write(new File(home, "many/" + i + ".txt"), 1);
		}
		open(account(PASSWORD));
		quickAction(top(group), 0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		awaitToast(R.string.success_messages_delete_item);
		assertFalse(new File(home, "many").exists());
	}

	/** Going up a folder moves the folder the transport lists; only the account's check goes up, so it is driven here. */
	@Test
	public void goingUpAFolderListsTheFolderAbove() throws IOException {
		new File(home, "docs").mkdir();
		// The transport is driven directly, with no screen.
		FtpTransport ftp = new FtpTransport((FtpConfig) account(PASSWORD));
		ftp.connect();
		// docs is entered and left again, so the listing is of home's root.
		ftp.changeDir("docs");
		ftp.upDir();
		List<String> paths = new ArrayList<String>();
		for (TFile file : ftp.listFiles()) {
			paths.add(file.getPath());
		}
		ftp.disconnect();
		// Paths come back absolute from the server's root.
		assertEquals(asList("/docs"), paths);
	}
}
