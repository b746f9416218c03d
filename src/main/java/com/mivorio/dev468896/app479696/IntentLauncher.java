package com.mivorio.dev468896.app479696;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents of IntentFactory. Where no app takes one, the caller shows its own message:
 * tryLaunchUri answers false, the others throw ActivityNotFoundException.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Opens the url in a browser; throws ActivityNotFoundException when there is none. */
    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = IntentFactory.forBrowser(url);
        // A context that is not an activity has no task of its own, and startActivity needs
        // NEW_TASK then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the screen of a "mivorio:" link; false when the app has no such screen. */
    public static boolean tryLaunchUri(Activity activity, Uri uri) {
        Intent intent = IntentFactory.forCustomUri(activity, uri);
        // No screen of that name: answer false before startActivity would throw.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent for a link of the given scheme: sms: and smsto: links go to the messaging app
     * with SENDTO, any other link is viewed.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        // SENDTO hands the number to the messaging app as the recipient.
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
