/*
 * Maps a location type to the activity class that edits its config; only FTP has one, and every
 * other type yields null.
 */
package com.belsanor.filemanager.config;

import com.belsanor.filemanager.ui.ConfigFtpActivity;

public class ConfigCreator {
	public static Class<?> getActivityClass(AbstractConfig.Type type) {
		Class<?> klass;
		switch (type) {
		case FTP:
			klass = ConfigFtpActivity.class;
			break;
		default:
			klass = null;
		}
		return klass;
	}
}
