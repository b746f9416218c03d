/*
 * Small stand-in for the Android Support Library's FragmentManager: wraps the activity's
 * framework fragment manager.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Gives the framework transaction type, not the library's.
     */
    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }
}
