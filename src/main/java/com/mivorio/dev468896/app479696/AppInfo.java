package com.mivorio.dev468896.app479696;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app and its screens read from the package and the resources.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The theme of the activity as the manifest gives it (its own or the application's), 0 when
     * there is none.
     */
    public static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // getThemeResource gives the activity's own theme, or the application's when the
                // manifest sets none for the activity.
                return context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the application's theme
            }
        }
        // Reached for a plain Context, or for an activity the package manager cannot find.
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name, the label it shows under every theme.
     */
    public static String getName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The title of the top-level screen at index of activity_000_classes, "" when out of range.
     */
    public static String getParentName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Uses the titles array, which Activity000 keeps parallel to activity_000_classes, so one
        // index serves both.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
