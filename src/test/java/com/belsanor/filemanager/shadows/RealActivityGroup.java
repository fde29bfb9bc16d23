package com.belsanor.filemanager.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** See RealTabActivity. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
