package com.mivorio.dev468896.app479696;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes the layout's toolbar the action bar
 * with Up to the parent screen, applies the detail style to detail screens and hands the
 * toolbar's colors to the screen once it is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    private Toolbar toolbar;

    /**
     * Finds the screen Up leads to. The start (Activity000) lists the screens of the parent class
     * names array and is their parent; a screen below one of them carries that screen's name
     * followed by "_" (Podcast12990_Episode below Podcast12990).
     */
    public static class NavigationHelper {

        /**
         * The style names the look of the caller's toolbar ("material" in every screen); Up is
         * offered the same way in each, so only the parent decides.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            // The style is not consulted.
            return getParentClassName(activity) != null;
        }

        /**
         * @return the full class name of the parent screen, null when there is none
         */
        static String getParentClassName(MivorioActivity activity) {
            String className = activity.getClass().getName();
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            // The first matching name wins. The "_" keeps a name from matching a longer one:
            // "Podcast1" does not match "Podcast12990_Episode".
            for (String name : names) {
                String fullName = activity.getPackageName() + "." + name;
                if (className.equals(fullName)) {
                    return Activity000.class.getName();
                }
                if (className.startsWith(fullName + "_")) {
                    return fullName;
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style goes onto the theme before super.onCreate and the layout, so both are built
        // with it.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found in it.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is shown only for screens that have a parent.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Hands the toolbar's background and text colors to the screen once its own onCreate is done;
     * -1 stands for a color that is not known.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is also the value of opaque white, so a white toolbar reads as unknown.
        int primaryColor = -1;
        int textColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                primaryColor = ((ColorDrawable) background).getColor();
            }
            // The toolbar's own context carries its theme, whose text color can differ from the
            // screen's.
            TypedArray a = toolbar.getContext().obtainStyledAttributes(
                    new int[] {android.R.attr.textColorPrimary});
            textColor = a.getColor(0, -1);
            // A TypedArray must be recycled once read.
            a.recycle();
        }
        if (getHandleCustomWindowColor() && primaryColor != -1) {
            getWindow().setStatusBarColor(primaryColor);
        }
        onToolbarSwatchReady(primaryColor, textColor);
    }

    /**
     * The banner is loaded again when the screen comes back after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after a stop, never on the first start, so the first banner load is
        // left to the screen.
        onDelayedAdLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / "
                + getActivityTitleForAnalytics());
    }

    /**
     * Sets the screen's title, which the toolbar shows as action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Ends the menu set-up of a screen whose inflater already filled the menu.
     *
     * @return show, whether the menu is displayed
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Lets the framework add its own items; the result decides nothing here.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is taken as Up only where there is a parent; otherwise the framework handles it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUpToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen opened from its parent finishes back to it. A screen that starts its task (opened
     * from a notification, say) starts its parent first.
     */
    private void navigateUpToParent() {
        // As the task's root, finishing alone would leave the app, so the parent is started first;
        // CLEAR_TOP reuses a parent already in the task and drops what lies above it.
        if (isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClassName(this, NavigationHelper.getParentClassName(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The detail style: "WithBackgroundImage" when the theme's window background is a picture,
     * else "NoImage"; unpinned, which screens may swap for the pinned version.
     */
    protected int getDetailOverridesResId() {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references; a value of a color type means a plain color,
        // anything else is taken for a picture.
        boolean isColor = getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        return isColor ? R.style.DetailOverrides_UnpinnedNoImage
                : R.style.DetailOverrides_UnpinnedWithBackgroundImage;
    }

    /**
     * Called when the screen comes back, for it to load its banner again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Told the toolbar's background color and the color of its text (-1 when not known).
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /** Sets the screen's layout, which holds R.id.toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the toolbar's color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screens the start lists, by class name without the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
