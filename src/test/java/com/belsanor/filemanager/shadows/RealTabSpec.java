package com.belsanor.filemanager.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** See RealTabActivity. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
