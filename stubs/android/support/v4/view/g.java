/*
 * Small stand-in for the Android Support Library's menu item helper: b(MenuItem) starts a
 * refresh item's progress animation (its icon pulses), a(MenuItem) stops it.
 */
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.Map;
import java.util.WeakHashMap;

public class g {
    private static final Map<MenuItem, ObjectAnimator> running = new WeakHashMap<MenuItem, ObjectAnimator>();

    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon == null || running.containsKey(item)) {
            return;
        }
        icon = icon.mutate();
        ObjectAnimator animator = ObjectAnimator.ofInt(icon, "alpha", 255, 64);
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        running.put(item, animator);
        animator.start();
    }

    public static void a(MenuItem item) {
        ObjectAnimator animator = running.remove(item);
        if (animator != null) {
            animator.cancel();
            ((Drawable) animator.getTarget()).setAlpha(255);
        }
    }
}
