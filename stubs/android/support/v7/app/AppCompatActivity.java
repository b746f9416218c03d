/*
 * Small stand-in for the Android Support Library's AppCompatActivity: the support action bar is
 * the framework one, set from a Toolbar with Activity.setActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /**
     * Needs API 21 here, unlike the support library.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
            supportActionBar = new ActionBar(actionBar);
        }
        return supportActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
