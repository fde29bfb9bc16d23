/*
 * Runs the shared account tests against a real Samba server. startSamba writes a minimal
 * configuration, creates the system user if absent, sets its Samba password, starts smbd as a
 * daemon and polls port 445 until it accepts a connection. run executes each of these commands
 * with its output sent to commands.log in the same temporary folder. folder, account and startPath
 * tell the base class where to seed files and which share to open.
 */
package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.SmbConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * An SMB account, against Debian's Samba on 127.0.0.1:445 serving the share "share" from a
 * folder made here, to a user made here. Samba runs from a configuration of its own in a
 * temporary folder, as root; it is stopped by the pid in its pid file.
 */
public class SmbAccountTest extends AccountTestBase {

	/**
	 * Used both as the system user and as the Samba login.
	 */
	private static final String USER = "fmtest";

	private static File dir, share;

	@BeforeClass
	public static void startSamba() throws Exception {
		dir = Files.createTempDirectory("samba").toFile();
		share = new File(dir, "share");
		share.mkdir();
		File conf = new File(dir, "smb.conf");
		String d = dir.getPath();
		// Every folder Samba writes to points into dir, so nothing lands in system paths; the
		// share is writable and every file access in it is done as root.
		Files.writeString(conf.toPath(), "[global]\n"
				+ "interfaces = lo\nbind interfaces only = yes\nsmb ports = 445\ndisable netbios = yes\n"
				+ "server min protocol = NT1\nntlm auth = ntlmv2-only\n"
				+ "state directory = " + d + "\nprivate dir = " + d + "\nlock directory = " + d
				+ "\ncache directory = " + d + "\npid directory = " + d + "\nncalrpc dir = " + d
				+ "\npassdb backend = tdbsam:" + d + "/passdb.tdb\nlog file = " + d + "/log\n"
				+ "[share]\npath = " + share + "\nread only = no\nforce user = root\n");
		// id exits non-zero when the user does not exist; useradd -M then adds it without a home
		// folder, and a user left from an earlier run is reused.
		if (run(null, "id", USER) != 0) {
			run(null, "useradd", "-M", USER);
		}
		// With -s the new password is read twice from standard input, which run feeds; -a adds the
		// user to the passdb named in conf.
		run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", conf.getPath(), "-a", "-s", USER);
		// -D makes smbd detach, so run returns once the daemon has started, not when it stops.
		run(null, "smbd", "-D", "-s", conf.getPath());
		// Up to 100 tries 100 ms apart, about 10 seconds, for the port to accept.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 445)) {
				// A connection proves smbd is listening; the socket is closed straight away.
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IOException("Samba did not start");
	}

	private static int run(String input, String... command) throws Exception {
		// Output and errors of every command go to commands.log, which each command overwrites, so
		// only the last command's output is kept.
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(dir, "commands.log")).start();
		if (input != null) {
			process.getOutputStream().write(input.getBytes("UTF-8"));
		}
		// Standard input is closed even with no input, so a command that reads it sees its end
		// instead of waiting.
		process.getOutputStream().close();
		// Returns the exit code, which startSamba checks only for id.
		return process.waitFor();
	}

	@AfterClass
	public static void stopSamba() throws IOException {
		// Every .pid file in dir is read as one process id; ifPresent skips a process that has
		// already gone.
		for (File file : dir.listFiles()) {
			if (file.getName().endsWith(".pid")) {
				ProcessHandle.of(Long.parseLong(Files.readString(file.toPath()).trim()))
						.ifPresent(ProcessHandle::destroy);
			}
		}
	}

	@Override
	File folder() {
		return share;
	}

	@Override
	AbstractConfig account(String password) {
		SmbConfig config = new SmbConfig();
		config.setName("smb");
		config.setHost("smb://127.0.0.1");
		config.setDirectory("/share");
		config.setUsername(USER);
		config.setPassword(password);
		return config;
	}

	@Override
	String startPath() {
		return "smb://127.0.0.1/share/";
	}

	@Test
	public void aWrongPasswordEndsInAuthenticationFailed() throws IOException {
		tapAccount(account("wrong"));
		awaitToast(R.string.smb_error_auth);
		// After the failure no files are listed.
		assertEquals(asList(), names(top(group)));
	}
}
