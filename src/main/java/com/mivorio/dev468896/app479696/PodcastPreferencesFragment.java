/*
 * Shows the podcast settings from an XML resource and keeps the summary of each list preference in
 * step with its selected entry. onCreatePreferences inflates the screen into the preference
 * manager and finds the play-mode list. onResume sets that list's summary and registers for
 * preference changes, and onPause unregisters, so updates arrive only while the fragment is
 * resumed.
 */
package com.mivorio.dev468896.app479696;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences() {
		if (this.preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen prefScreen = this.preferenceManager.inflateFromResource(this.styledContext,
					R.xml.podcast_preferences, this.getPreferenceScreen());
			boolean screenChanged;
			// The screen is swapped only when inflation produced a different one, and the old
			// screen is detached first.
			if (prefScreen != preferenceManager.preferenceScreen) {
				if (preferenceManager.preferenceScreen != null) {
					preferenceManager.preferenceScreen.onDetached();
				}
				preferenceManager.preferenceScreen = prefScreen;
				screenChanged = true;
			} else {
				screenChanged = false;
			}
			if(screenChanged && prefScreen != null) {
				havePrefs = true;
				// Binding is queued only after initialization is done and when no bind message is
				// already pending, so at most one is queued.
				if(initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
					handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
				}
			}
		}
		// The cast requires that the preference under this key is a ListPreference.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference(
			PodcastPreferences.DEFAULT_PLAY_MODE_PREF);
	}
	
	@Override
    public void onPause() {
        super.onPause();
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(getActivity());
    	if (prefs != null) {
    		prefs.unregisterOnSharedPreferenceChangeListener(this);
    	}
    }
	
	@Override
    public void onResume() {
        super.onResume();

		// getEntry gives the label for the current value, and this line requires that label to be
		// non-null.
		CharSequence current = playModePreference.getEntry();
		playModePreference.setSummary(current.toString());
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(getActivity());
    	if (prefs != null) {
    		prefs.registerOnSharedPreferenceChangeListener(this);
    	}
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys not on this screen give null, which fails the instanceof test, so only list
		// preferences have their summaries updated.
		Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
