/*
 * Small stand-in for the Android Support Library's ViewCompat: c(View) invalidates the view on
 * the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
