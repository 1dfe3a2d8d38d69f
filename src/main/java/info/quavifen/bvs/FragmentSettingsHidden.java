/*
 * Settings screen loaded from preferences_hidden that binds six preference keys to actions:
 * database backup and restore through a DatabaseHelper, a dictionary id dialog, a web backup
 * upload, a dictionary overwrite download and a lessons list. The helper is created in onResume,
 * and the click handlers read it only when clicked, so they rely on onResume having run first.
 * Preference changes are listened to only between onResume and onPause, and each change refreshes
 * that preference's summary.
 */
package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;

import info.quavifen.bvs.database.DatabaseHelper;

public class FragmentSettingsHidden extends FragmentSettings {
	private DatabaseHelper databaseHelper;

	@Override
	public void setScreenEvents() {
		// Each key must exist in the loaded XML, since the result here and below is used without a
		// null check.
		Preference button = findPreference("buttonPh01");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The field is read when the click happens, not when the listener is attached, so
				// the handler uses the helper built by the latest onResume.
				databaseHelper.backupDatabase();
				return true;
			}
		});

		// Return from backup
		button = findPreference("buttonPh02");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				databaseHelper.restoreDatabase();
				return true;
			}
		});

		button = findPreference("buttonPh03");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDictionaryIdDialog();
				return true;
			}
		});

		button = findPreference("buttonPb05");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startWebBackupUpload();
				return true;
			}
		});

		button = findPreference("buttonPb06");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startDictionaryOverwriteDownload();
				return true;
			}
		});

		button = findPreference("buttonPh08");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				openLessonsList();
				return true;
			}
		});
	}

	@Override
	public void addPreferencesFromXml() {
		addPreferencesFromResource(R.xml.preferences_hidden);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("NLV", "FragmentSettingsHid > onSharedPreferenceChanged " + key);
		// Update the summary of the changed preference
		Preference pref = findPreference(key);
		// pref is null when the changed key is not shown on this screen, and it is passed to
		// updateSummary as it is.
		updateSummary(sharedPreferences, pref);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("NLV", "FragmentSettingsHid > onResume");
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		updateAllSummaries();
		// A new helper replaces the previous one on every resume.
		databaseHelper = new DatabaseHelper(getActivity(), getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("NLV", "FragmentSettingsHid > onPause");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
