/*
 * Runs the shared account tests of AccountTestBase against a Dropbox account whose files live in a
 * temporary folder. makeRoot creates that folder once for the class and publishes its path through
 * the system property dropbox.stub.root, and clearRoot removes the property afterwards. folder,
 * account and startPath give the base class the folder to seed, the config to open and the path
 * the listing starts at. The one test of its own checks that cancelling a conflicting paste leaves
 * the account usable.
 */
package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.assertViewed;
import static com.belsanor.filemanager.AppDriver.awaitExists;
import static com.belsanor.filemanager.AppDriver.listed;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.top;
import static org.junit.Assert.assertEquals;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.DropboxConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A Dropbox account, against the stand-in of stubs/ keeping the account's files in a folder made here. */
public class DropboxAccountTest extends AccountTestBase {

	private static File root;

	@BeforeClass
	public static void makeRoot() throws IOException {
		root = Files.createTempDirectory("dropbox").toFile();
		// Set in @BeforeClass, so the property is in place before any test opens the account.
		System.setProperty("dropbox.stub.root", root.getPath());
	}

	@AfterClass
	public static void clearRoot() {
		// Only the property is cleared; the temporary folder itself stays on disk.
		System.clearProperty("dropbox.stub.root");
	}

	@Override
	File folder() {
		return root;
	}

	@Override
	AbstractConfig account(String password) {
		DropboxConfig config = new DropboxConfig();
		config.setName("box");
		config.setUsername("me@example.com");
		config.setPassword(password);
		return config;
	}

	@Override
	String startPath() {
		return "/";
	}

	/** A paste cancelled at the exists dialog stops only that paste: a file of the account opens after it. */
	@Test
	public void aFileOpensAfterAPasteCancelledAtTheExistsDialog() throws IOException {
		// photo.jpg exists on both sides with different text, so pasting the card's copy must stop
		// at the exists dialog, and the text read back later shows which copy was opened.
		write(new File(sd, "photo.jpg"), "from the card");
		write(new File(root, "photo.jpg"), "in the account");
		pasteTheCardsFileIntoTheAccount();
		awaitExists(top(group), "photo.jpg").findViewById(R.id.buttonCancel).performClick();
		// Waits for the account's listing before tapping row 0, its only file.
		listed(top(group));
		tapRow(group, 0);
		// The opened file is downloaded beside the card's files as the name plus _cache; its text
		// must be the account's, not the card's.
		File cache = new File(sd, "photo.jpg_cache");
		assertViewed(cache, "image/jpeg");
		assertEquals("in the account", read(cache));
	}
}
