/*
 * Settings screen built from an XML preference resource. For four text settings it shows the
 * stored value as the item summary, writing a default when nothing is stored yet, and a change
 * listener keeps the summary in step with edits. On stop it hands AppUtils.pendingSave to
 * AppUtils.saveSettings.
 */
package com.rsa.transgui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class TransGUISettingsActivity extends PreferenceActivity {
	private SummaryUpdater listener;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.setup(this);

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.transgui_settings);

		listener = new SummaryUpdater();
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setPreferenceDefault("refreshPeriod", "60");
		setPreferenceDefault("widgetRefreshPeriod", "600");
		setPreferenceDefault("nameLimit", "");
		setPreferenceDefault("tableFontSize", "120");
	}

	/**
	 * Only an item found in the resource is handled; a missing stored value is replaced by the
	 * default through setText, which also stores it, while a stored value, even an empty one, is
	 * kept.
	 */
	private void setPreferenceDefault(String settingName, String defaultValue) {
		EditTextPreference preference;
		String value;

		preference = (EditTextPreference) findPreference(settingName);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(listener);
			value = prefs.getString(settingName, null);
			if (value == null) {
				preference.setText(defaultValue);
				preference.setSummary(defaultValue);
			} else
				preference.setSummary(value);
		}
	}

	public final class SummaryUpdater implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Accepts every change, so the new text is saved and shown as the summary.
			preference.setSummary((String) newValue);
			return true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.saveSettings(AppUtils.pendingSave);
	}
}
