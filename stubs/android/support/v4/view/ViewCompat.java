/*
 * Small stand-in for the Android Support Library's ViewCompat: invalidates a view on the next
 * animation frame.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        // The API 16 call is made on every level; the library avoids it below 16.
        view.postInvalidateOnAnimation();
    }
}
