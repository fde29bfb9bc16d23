package com.belsanor.filemanager.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** See RealTabActivity. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
