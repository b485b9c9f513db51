/*
 * Shows the preference screen, which is looked up by resource name at run time. While the screen
 * is in front, it listens for shared preference changes and asks the running MainActivity to
 * refresh its web views after each one.
 */
package com.lorvitec.ui.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * The browser's settings. Each change is applied to the open tabs.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(ResourceUtils.getResourceId("xml", "browser_screen_preferences", getPackageName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so changes reach the listener only while
		// this screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// No refresh is asked for while no MainActivity instance is set.
		if (MainActivity.instance != null) {
			MainActivity.instance.refreshWebViews();
		}
	}
}
