/*
 * Robolectric tests of the My apps list, opened from row 2 of the app's main screen. Fake packages
 * go into the shadow package manager through install before the screen opens, so the activity's
 * first search already sees them. openMyApps starts the app through AppDriver and waits for the
 * first adapter; click waits for a replacement adapter; packages and row read the ApplicationInfo
 * items behind the adapter. So openMyApps, or the same steps done by hand, must run before click,
 * packages or row.
 */
package com.belsanor.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {

	/**
	 * Set by openMyApps or directly by a test; click, packages and row all read apps and fail with
	 * a null pointer before it is set.
	 */
	private FileManagerActivityGroup group;
	private ApplicationListActivity apps;

	/** Installs an application; with a launcher activity it gets a launch intent. */
	private static void install(String pkg, String label, int flags, boolean launcher) {
		// Installing through the Robolectric application's shadow makes the package visible to the
		// PackageManager the activity queries.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// As the tests use it, 0 puts a package among the downloaded apps and FLAG_SYSTEM among
		// the system apps.
		info.applicationInfo.flags = flags;
		pm.installPackage(info);
		if (launcher) {
			// The component name pkg + ".Main" is the one the tapping test expects to see
			// launched.
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			// Only packages given this MAIN and LAUNCHER filter have an activity to start; the
			// tapping test relies on a package without it starting nothing.
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	/** From the app's start, My apps on the main screen, once its list has loaded. */
	private void openMyApps() {
		group = AppDriver.start();
		apps = (ApplicationListActivity) AppDriver.tapRow(group, 2);
		// Waiting for a non-null adapter keeps the assertions from reading the list before the
		// first search has set it.
		AppDriver.await(() -> apps.getListAdapter() != null);
	}

	private void click(int buttonId) {
		// The wait compares adapter identity, so it ends only when the button's search has set a
		// different adapter object.
		ListAdapter before = apps.getListAdapter();
		apps.findViewById(buttonId).performClick();
		AppDriver.await(() -> apps.getListAdapter() != before);
	}

	private String packages() {
		StringBuilder s = new StringBuilder();
		ListAdapter a = apps.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			s.append(((ApplicationInfo) a.getItem(i)).packageName).append(' ');
		}
		// Names are joined in adapter order, one space apart; trim drops the last space, and an
		// empty list gives an empty string.
		return s.toString().trim();
	}

	private int row(String pkg) {
		ListAdapter a = apps.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((ApplicationInfo) a.getItem(i)).packageName.equals(pkg)) {
				return i;
			}
		}
		// An absent package fails the test here with its name, instead of returning an index the
		// caller would tap.
		throw new AssertionError(pkg);
	}

	@Test
	public void downloadedAndSystemSwitchTheList() {
		install("com.example.notes", "Notes", 0, true);
		install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, true);
		openMyApps();
		// The app under test is itself a non-system package, so it is listed alongside Notes,
		// while the system Clock is left out.
		assertEquals("com.belsanor.filemanager com.example.notes", packages());
		View row = AppDriver.row(apps, row("com.example.notes"));
		assertEquals("Notes", AppDriver.text(row, android.R.id.text1));
		assertEquals("com.example.notes", AppDriver.text(row, android.R.id.text2));
		assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		// The list opens on downloaded apps, and the button of the filter in force is the disabled
		// one.
		assertFalse(apps.findViewById(R.id.but_downloaded).isEnabled());

		click(R.id.but_system);
		assertEquals("com.example.clock", packages());
		assertFalse(apps.findViewById(R.id.but_system).isEnabled());
		assertTrue(apps.findViewById(R.id.but_downloaded).isEnabled());

		click(R.id.but_downloaded);
		assertEquals("com.belsanor.filemanager com.example.notes", packages());
	}

	@Test
	public void systemPressedWhileTheListLoadsShowsTheSystemApps() {
		install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, true);
		List<Runnable> searches = new ArrayList<>();
		// AsyncTasks are queued in searches instead of run, so the test decides when each search
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		group = AppDriver.start();
		apps = (ApplicationListActivity) AppDriver.tapRow(group, 2);
		// The search of downloaded apps has run; its list is not shown yet.
		searches.remove(0).run();
		// Pressed while the downloaded search's result is still waiting to be delivered.
		apps.findViewById(R.id.but_system).performClick();
		while (!searches.isEmpty()) {
			searches.remove(0).run();
		}
		// Delivers the results both searches posted; the system list must be the one left shown,
		// so the older downloaded result must not replace it.
		AppDriver.idle();
		assertEquals("com.example.clock", packages());
	}

	@Test
	public void noSystemAppsShowsTheEmptyText() {
		openMyApps();
		click(R.id.but_system);
		TextView empty = (TextView) apps.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(apps.getString(R.string.file_list_empty), empty.getText().toString());
		assertEquals(View.GONE, apps.getListView().getVisibility());
	}

	@Test
	public void tappingARowLaunchesTheAppAndAnAppWithoutLauncherDoesNothing() {
		install("com.example.notes", "Notes", 0, true);
		install("com.example.service", "Service", 0, false);
		openMyApps();
		AppDriver.tapRow(group, row("com.example.notes"));
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), launch.getComponent());

		AppDriver.tapRow(group, row("com.example.service"));
		// getNextStartedActivity took the Notes launch above, so a null here means tapping Service
		// started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void quickActionOpensDetailsOrUninstall() {
		install("com.example.notes", "Notes", 0, true);
		openMyApps();
		// Quick action item 0 opens the app's details settings, item 1 asks to uninstall; both
		// carry a package: URI.
		AppDriver.quickAction(apps, row("com.example.notes"), 0);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.notes", details.getDataString());

		AppDriver.quickAction(apps, row("com.example.notes"), 1);
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());
	}

	@Test
	public void menuAboutOpensAboutAndExitClosesTheApp() {
		openMyApps();
		// menu returns true once the item has been handled.
		assertTrue(AppDriver.menu(group, R.id.menu_about));
		Intent about = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		assertTrue(AppDriver.menu(group, R.id.menu_exit));
		// As on a device, the child's finish goes up through the group to the tabs screen.
		assertTrue(group.getParent().isFinishing());
	}
}
