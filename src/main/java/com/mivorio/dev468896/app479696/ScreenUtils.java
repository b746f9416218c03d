package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Screen size and theme helpers.
 */
public final class ScreenUtils {
    /** Screens at least this wide (in dp, current orientation) count as wide. */
    private static final int WIDE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    /**
     * True when the screen is at least 600dp wide in its current orientation: tablets, and
     * phones in landscape that wide.
     */
    public static boolean isWideScreen(Context context) {
        // screenWidthDp follows rotation, so the same phone can be wide in landscape only.
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The width in pixels of the screen's narrow side, i.e. its width in portrait; e.g. 1200 on
     * a screen of 1200x1800 pixels in either orientation. Grids size their columns against it so
     * columns keep their portrait width in landscape.
     */
    public static int getReferenceWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();
        float density = context.getResources().getDisplayMetrics().density;
        // The smallest width does not change with rotation; e.g. 600dp at density 2.0 gives 1200
        // pixels, rounded to the nearest pixel.
        return Math.round(config.smallestScreenWidthDp * density);
    }

    /**
     * The resource a theme attribute of the context's theme refers to, 0 when unset.
     */
    public static int getAttributeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to another attribute is followed to the final
        // resource; false means the theme leaves the attribute unset.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text color of the given theme (or theme overlay), white when it sets none.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        // 0xffffffff is opaque white, the fallback when the theme gives no color.
        int color = a.getColor(0, 0xffffffff);
        // The TypedArray must not be used after recycle, so the color is read first.
        a.recycle();
        return color;
    }

    /**
     * The color as an icon tint: same hue at alpha 0xdf.
     */
    public static int getTintColor(int color) {
        // Keeps the RGB and replaces the alpha; e.g. 0xff336699 becomes 0xdf336699.
        return (color & 0x00ffffff) | 0xdf000000;
    }
}
