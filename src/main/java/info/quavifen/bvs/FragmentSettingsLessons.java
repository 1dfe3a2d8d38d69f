/*
 * Lessons settings screen loaded from preferences_lessons, whose reset button restores lesson
 * defaults and rebuilds the screen. Preference changes refresh the matching summary and are
 * listened to only between onResume and onPause.
 */
package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

public class FragmentSettingsLessons extends FragmentSettings {

	@Override
	public void setScreenEvents() {
		Log.d("NLV", "FragmentSettingsLssns > navigationDrawerSetScreenEvents");
		Preference button = findPreference("buttonPl02");
		// The key may be absent from the XML, so the listener is attached only if it is found.
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					FragmentSettings.setDefaultLessonPreferences(true);
					// Clearing first keeps the reloaded XML from adding a second copy of every
					// preference.
					getPreferenceScreen().removeAll();
					addPreferencesFromResource(R.xml.preferences_lessons);
					// The reloaded preferences are new objects without listeners, so the button is
					// wired again; this runs once per click, not in a loop.
					setScreenEvents();
					return true;
				}
			});
		}
	}

	@Override
	public void addPreferencesFromXml() {
		addPreferencesFromResource(R.xml.preferences_lessons);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NLV", "FragmentSettingsLssns > onCreate");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("NLV", "FragmentSettingsLssns > onSharedPreferenceChanged " + key);
		// Update the summary of the changed preference
		Preference pref = findPreference(key);
		updateSummary(sharedPreferences, pref);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("NLV", "FragmentSettingsLssns > onResume");
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateAllSummaries();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("NLV", "FragmentSettingsLssns > onPause");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
