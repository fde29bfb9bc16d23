package com.belsanor.filemanager.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.util.PackageUtil;

/**
 * About screen: the version, the EULA, and links to rate the app and to more apps.
 */
public class AboutActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		addPreferencesFromResource(R.xml.about);
		findPreference("version").setSummary(PackageUtil.getAppVersion(this));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		if ("eula".equals(key)) {
			startActivity(new Intent(this, EulaActivity.class));
		} else if ("rate".equals(key)) {
			openLink("market://details?id=" + getPackageName());
		} else if ("more_apps".equals(key)) {
			openLink("market://search?q=pub:Belsanor");
		}
		return super.onPreferenceTreeClick(screen, preference);
	}

	/**
	 * Without a market application nothing happens.
	 */
	private void openLink(String uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
