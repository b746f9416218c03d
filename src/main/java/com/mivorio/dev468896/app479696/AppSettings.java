/*
 * Holds one settings object per process over the default shared preferences; getInstance builds it
 * lazily under the class lock.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, one instance per process, over the default shared preferences.
 */
public final class AppSettings {
    private static AppSettings instance;

    final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used, and only its application context; later calls
            // get the same instance whatever context they pass.
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }
}
