/*
 * Robolectric tests that walk the first launch of the app. Declining the licence finishes the
 * launch screen without starting anything. Accepting it starts the tabs screen, whose first tab
 * opens on the four main actions. The acceptance is stored, so a later launch forwards straight to
 * the tabs. A last test checks that the selected tab's colour follows the selection and that tab
 * titles stay readable on both tab colours.
 */
package com.belsanor.filemanager.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void declineClosesTheApp() {
		// setup() takes the activity through create, start and resume, so the layout is inflated
		// and the licence text is set before anything is read.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		TextView eula = (TextView) launch.findViewById(R.id.eula_text);
		assertTrue(eula.getText().length() > 0);
		launch.onDeclineClick(null);
		assertTrue(launch.isFinishing());
		// A null here means the decline started no other screen; it only finished.
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void acceptOpensTheMainScreenAndIsRemembered() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.onAcceptClick(null);
		assertTrue(launch.isFinishing());
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(FileManagerDynamicTabsActivity.class.getName(), next.getComponent().getClassName());

		// The tabs screen is built from the very intent the launch screen sent, so any extras it
		// carries reach it as they would on a device.
		FileManagerDynamicTabsActivity tabs = Robolectric.buildActivity(FileManagerDynamicTabsActivity.class, next)
				.setup().get();
		// The main screen sits two levels down: the tabs screen hosts the activity group, which
		// hosts the main screen in its own LocalActivityManager.
		FileManagerActivityGroup group = (FileManagerActivityGroup) tabs.getLocalActivityManager().getCurrentActivity();
		Activity main = group.getLocalActivityManager().getCurrentActivity();
		// The titles are compared as an ordered list, so reordering the actions fails this test as
		// surely as dropping one.
		assertEquals(asList(main.getString(R.string.action_my_files), main.getString(R.string.action_my_documents),
				main.getString(R.string.action_my_apps), main.getString(R.string.action_my_cloud)),
				AppDriver.texts(main, R.id.title));

		// A fresh instance finishes at once and forwards to the tabs, which proves the acceptance
		// was stored outside the first instance.
		LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(FileManagerDynamicTabsActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** The selected tab has a colour of its own, and both titles read well on either colour. */
	@Test
	public void theSelectedTabStandsOutAndTheTitlesRead() {
		// AppDriver.start() hands back the activity group, and the tabs screen is that group's
		// parent.
		FileManagerDynamicTabsActivity tabs = (FileManagerDynamicTabsActivity) AppDriver.start().getParent();
		TabWidget widget = tabs.getTabWidget();
		int selected = background(widget.getChildTabViewAt(0)), other = background(widget.getChildTabViewAt(1));
		assertNotEquals(selected, other);
		// Moving the selection to tab 1 must swap the two colours, which shows the colour follows
		// the selection and not the tab's position.
		tabs.getTabHost().setCurrentTab(1);
		assertEquals(other, background(widget.getChildTabViewAt(0)));
		assertEquals(selected, background(widget.getChildTabViewAt(1)));
		int title = ((TextView) widget.getChildTabViewAt(0).findViewById(R.id.title)).getCurrentTextColor();
		// 4.5:1 is the usual minimum contrast for normal-size text. Only tab 0's title colour is
		// read, and it is checked on both backgrounds.
		assertTrue(contrast(title, selected) >= 4.5 && contrast(title, other) >= 4.5);
	}

	private static int background(View tab) {
		// getCurrent() picks the drawable for the view's present state, as in a state list; the
		// cast throws if that drawable is not a plain colour.
		return ((ColorDrawable) tab.getBackground().getCurrent()).getColor();
	}

	/** The contrast ratio of two colours, from 1 to 21. */
	private static double contrast(int a, int b) {
		// The 0.05 keeps black from dividing by zero. For example, white on black gives (1 + 0.05)
		// / (0 + 0.05) = 21, and two equal colours give 1.
		double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
		return Math.max(la, lb) / Math.min(la, lb);
	}
}
