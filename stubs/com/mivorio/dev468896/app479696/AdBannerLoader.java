package com.mivorio.dev468896.app479696;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service's banner and interstitial loader. It shows no ad: banner
 * layouts stay empty, and an interstitial request goes straight on to its follow-up.
 */
public class AdBannerLoader {

    /** Would fill the layout with a banner; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.Placement.CONTENT);
    }

    /** Would fill the layout with a banner for the placement; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout,
            AdConfig.Placement placement) {
    }

    /** Would show an interstitial before the follow-up; with no ad the follow-up runs at once. */
    public static void showInterstitial(Activity activity, Runnable followUp) {
        followUp.run();
    }

    /** Would release the ads of a stopped activity; the stand-in holds none. */
    public static void onActivityStop(Activity activity) {
    }

    /** Would resume paused ads; the stand-in has none. */
    public static void resume() {
    }
}
