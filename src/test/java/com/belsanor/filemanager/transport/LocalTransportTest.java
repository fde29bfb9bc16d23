/*
 * Tests the card and internal-storage transports and ConnectTask directly under Robolectric,
 * without the account test base. The first test tries each failing change of folder on both
 * transports, both rooted at the mounted card, and checks after each try that the current folder
 * is unchanged. The second starts the connect task on a plain activity and waits for its progress
 * dialog to close.
 */
package com.belsanor.filemanager.transport;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;

import com.belsanor.filemanager.config.InternalConfig;
import com.belsanor.filemanager.config.SdcardConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

/**
 * Steps of the card's and internal storage's transports and of the connect task that no screen
 * shows: each screen's task drops its transport after a failed step, and nothing starts the task.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTransportTest {

	/** A change into a missing folder, or into a file, fails and leaves the transport where it was. */
	@Test
	public void aFailedChangeOfFolderKeepsTheFolder() throws IOException {
		File sd = mountSdcard();
		File file = new File(sd, "a.txt");
		file.createNewFile();
		InternalConfig internal = new InternalConfig();
		// The internal config is pointed at the card folder, so both transports start in the same
		// folder that the assertion below expects.
		internal.setDirectory(sd.getPath());
		for (Transport transport : asList(new SdcardTransport(new SdcardConfig()), new InternalTransport(internal))) {
			// Three failing targets: a name with no folder behind it, a file passed as a TFile,
			// and a TFile for a path that does not exist.
			for (Object target : asList("missing", new TransportFile(file), new TransportFile(new File(sd, "gone")))) {
				try {
					// changeDir is overloaded, so each target is cast to pick the TFile or the
					// String form.
					if (target instanceof TFile) {
						transport.changeDir((TFile) target);
					} else {
						transport.changeDir((String) target);
					}
					fail("changed into " + target);
				} catch (IOException expected) {
				}
				// Checked after every attempt, so a failed change that still moved the folder is
				// caught at once.
				assertEquals(sd.getPath(), transport.getCurrentDir());
			}
		}
	}

	@Test
	public void theConnectTaskDismissesItsProgressDialog() {
		mountSdcard();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The card config needs the card mounted first.
		new ConnectTask(activity, null).execute(new SdcardConfig());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The dialog shows as soon as the task starts; await then polls until the task's end has
		// dismissed it.
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());
	}
}
