/*
 * Small stand-in for the Android Support Library's FragmentActivity: an Activity whose support
 * fragment manager is the framework one, with the custom non-configuration instance hook.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Only the custom object is kept; the library also retains fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
