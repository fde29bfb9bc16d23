/*
 * Answers false to every SDK sandbox check, so an activity an ActivityGroup starts is handled as
 * an ordinary one, without the system context.
 */
package com.belsanor.filemanager.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An activity started inside an ActivityGroup goes through ActivityThread.startActivityNow, which
 * asks the SDK sandbox about it with the system context that Robolectric's host does not have. The
 * app runs no SDK sandbox.
 */
@Implements(SdkSandboxActivityAuthority.class)
public class NoSdkSandbox {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
