/*
 * Debug helper that logs the name of each recognised view state attribute found in a drawable
 * state array, as one Log.d line per match.
 */
package com.belsanor.filemanager.util;

import android.util.Log;

public final class DebugLog {

	private DebugLog() {
	}

	/**
	 * Walks the array in order, so a state that appears twice is logged twice, and an empty array
	 * logs nothing.
	 */
	public static void dumpStates(final int[] list) {
		for (int state : list) {
			// The case labels are the framework's android.R.attr ids, which are compile-time
			// constants and can therefore be switched on directly.
			switch (state) {
				case android.R.attr.state_focused:
					Log.d(null, "state_focused");
					break;
				case android.R.attr.state_window_focused:
					Log.d(null, "state_window_focused");
					break;
				case android.R.attr.state_enabled:
					Log.d(null, "state_enabled");
					break;
				case android.R.attr.state_checkable:
					Log.d(null, "state_checkable");
					break;
				case android.R.attr.state_checked:
					Log.d(null, "state_checked");
					break;
				case android.R.attr.state_selected:
					Log.d(null, "state_selected");
					break;
				case android.R.attr.state_active:
					Log.d(null, "state_active");
					break;
				case android.R.attr.state_single:
					Log.d(null, "state_single");
					break;
				case android.R.attr.state_first:
					Log.d(null, "state_first");
					break;
				case android.R.attr.state_middle:
					Log.d(null, "state_middle");
					break;
				case android.R.attr.state_last:
					Log.d(null, "state_last");
					break;
				case android.R.attr.state_pressed:
					Log.d(null, "state_pressed");
					break;
				case android.R.attr.state_expanded:
					Log.d(null, "state_expanded");
					break;
				case android.R.attr.state_empty:
					Log.d(null, "state_empty");
					break;
				case android.R.attr.state_above_anchor:
					Log.d(null, "state_above_anchor");
					break;
				case android.R.attr.state_long_pressable:
					Log.d(null, "state_long_pressable");
					break;
				// Ids outside this list, including negated ones, are skipped without output.
				default:
					break;
			}
		}
	}
}
