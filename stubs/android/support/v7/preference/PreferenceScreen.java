package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the Support preference library's PreferenceScreen: the preferences of one
 * screen, in order.
 */
public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    /** Returns the preference with the key, or null. */
    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Marks the screen detached: its preferences no longer update the rows they showed on. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
