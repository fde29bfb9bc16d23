/*
 * Replaces Robolectric's Activity shadow so a child of an ActivityGroup behaves as on Android.
 * getParent reads the real parent, finish goes through that parent, and a managed dialog is
 * prepared again at each showing.
 */
package com.belsanor.filemanager.shadows;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's shadow answers getParent() from a field of its own that only a test sets. An
 * activity that an ActivityGroup starts gets its parent from Android itself; this returns that one.
 */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	protected Activity getParent() {
		// Reads Activity's own mParent by reflection; it is null for an activity that no group
		// started.
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	/** Robolectric's shadow only marks the activity finished; Android hands a child's finish to its parent. */
	@Implementation
	protected void finish() {
		Activity parent = getParent();
		// With no parent, the shadow's own finish runs.
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}

	/**
	 * Robolectric's shadow prepares a managed dialog only when it builds it; Android prepares it
	 * again at each showing.
	 */
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		// On a first showing, the shadow builds and prepares the dialog itself.
		if (dialog == null) {
			return super.showDialog(id, args);
		}
		// onPrepareDialog is protected on Activity, so it is called reflectively.
		ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
				ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
