package com.belsanor.filemanager.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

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
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	/** Robolectric's shadow only marks the activity finished; Android hands a child's finish to its parent. */
	@Implementation
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}
}
