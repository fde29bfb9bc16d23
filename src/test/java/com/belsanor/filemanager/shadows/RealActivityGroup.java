package com.belsanor.filemanager.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** See RealTabActivity. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealParentActivity {
}
