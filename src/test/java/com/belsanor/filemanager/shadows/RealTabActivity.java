package com.belsanor.filemanager.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadows of TabActivity, TabHost and ActivityGroup fake the tabs and never start
 * their activities. These replace them with none of their methods, so Android's real code runs.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends RealParentActivity {
}
