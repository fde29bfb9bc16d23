package com.belsanor.filemanager.transport;

import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.DropboxConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A Dropbox account, against the stand-in of stubs/ keeping the account's files in a folder made here. */
public class DropboxAccountTest extends AccountTestBase {

	private static File root;

	@BeforeClass
	public static void makeRoot() throws IOException {
		root = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.stub.root", root.getPath());
	}

	@AfterClass
	public static void clearRoot() {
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
}
