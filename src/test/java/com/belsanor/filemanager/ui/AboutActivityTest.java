/*
 * Tests the About screen reached the way a user does: before each test the app starts, the My apps
 * row is opened, About is picked from its menu, and AboutActivity is built from the intent that
 * was started. tap finds a preference row by key, clicks it and returns the next activity the
 * click started. The tests check the version shown, that the EULA opens with its full text, that
 * rate and more apps open market links, and that without an app to handle those links nothing
 * starts and nothing fails.
 */
package com.belsanor.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;
import com.belsanor.filemanager.util.EulaHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private AboutActivity about;

	/** From the app's start: My apps, then About in its options menu. */
	@Before
	public void openAbout() {
		FileManagerActivityGroup group = AppDriver.start();
		// The menu item only records a started intent, so the activity is built by hand from that
		// intent.
		AppDriver.tapRow(group, 2);
		AppDriver.menu(group, R.id.menu_about);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
	}

	/** Taps the row of the preference with the key, and returns the activity it started, if any. */
	private Intent tap(String key) {
		ListView list = about.getListView();
		// Searches by key, not position, so the tests do not depend on the order of the
		// preferences.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// The click is given a row view freshly made by the adapter for that position.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				// Lets queued work run, so the click's started activity is recorded.
				AppDriver.idle();
				// null when the click started nothing.
				return shadowOf(about).getNextStartedActivity();
			}
		}
		// Fails with the key when no row has it.
		throw new AssertionError(key);
	}

	@Test
	public void showsTheVersionAndOpensTheEula() {
		ListView list = about.getListView();
		// The first row holds the version in its summary.
		View version = list.getAdapter().getView(0, null, list);
		assertEquals("1.0", ((TextView) version.findViewById(android.R.id.summary)).getText().toString());
		Intent eula = tap("eula");
		assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
		EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
		TextView text = (TextView) screen.findViewById(R.id.eula_text);
		// Compared with the EULA text rendered from HTML the same way, so only the text is
		// checked, not the markup.
		assertEquals(Html.fromHtml(EulaHelper.readEula(screen)).toString(), text.getText().toString());
	}

	@Test
	public void rateAndMoreAppsOpenTheMarket() {
		Intent rate = tap("rate");
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.belsanor.filemanager", rate.getDataString());
		Intent more = tap("more_apps");
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("market://search?q=pub:Belsanor", more.getDataString());
	}

	@Test
	public void withoutAMarketTheLinksDoNothing() {
		// With activity checks on, Robolectric throws ActivityNotFoundException for an intent
		// nothing handles, as on a device without a market; the taps must not crash and must start
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap("rate"));
		assertNull(tap("more_apps"));
	}
}
