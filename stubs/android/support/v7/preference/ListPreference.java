package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Small stand-in for the Support preference library's ListPreference: a setting whose value is one
 * of its entry values, chosen from its entries in a dialog and kept in the default shared
 * preferences.
 */
public class ListPreference extends Preference {
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final String defaultValue;

    ListPreference(Context context, String key, CharSequence title, CharSequence summary,
            CharSequence[] entries, CharSequence[] entryValues, String defaultValue) {
        super(context, key, title, summary);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    /** Returns the entry of the stored value, or of the default value when none is stored. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue);
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.contentEquals(entryValues[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Offers the entries; the chosen one's value is stored, which tells the listeners. */
    void showDialog(Context dialogContext) {
        new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the preference file directly; unlike the library, no change
                        // listener is asked first.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
