package com.belsanor.filemanager.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		TextView eula = (TextView) launch.findViewById(R.id.eula_text);
		assertTrue(eula.getText().length() > 0);
		launch.onDeclineClick(null);
		assertTrue(launch.isFinishing());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void acceptOpensTheMainScreenAndIsRemembered() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.onAcceptClick(null);
		assertTrue(launch.isFinishing());
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(FileManagerDynamicTabsActivity.class.getName(), next.getComponent().getClassName());

		FileManagerDynamicTabsActivity tabs = Robolectric.buildActivity(FileManagerDynamicTabsActivity.class, next)
				.setup().get();
		FileManagerActivityGroup group = (FileManagerActivityGroup) tabs.getLocalActivityManager().getCurrentActivity();
		Activity main = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(asList(main.getString(R.string.action_my_files), main.getString(R.string.action_my_documents),
				main.getString(R.string.action_my_apps), main.getString(R.string.action_my_cloud)),
				AppDriver.texts(main, R.id.title));

		LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(FileManagerDynamicTabsActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
