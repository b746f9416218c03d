package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.Intent;

/**
 * The follow-up of an interstitial: opens the episode screen once the ad is done.
 */
public class EpisodeLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public EpisodeLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // With a non-Activity context the intent must carry FLAG_ACTIVITY_NEW_TASK. No flags are
        // added here.
        context.startActivity(intent);
    }
}
