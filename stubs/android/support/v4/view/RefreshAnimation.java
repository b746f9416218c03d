/*
 * Small stand-in for the Android Support Library's menu item helper that animates a refresh item:
 * start(MenuItem) starts its progress animation (its icon dims and pulses), stop(MenuItem) stops it
 * and shows the icon in full.
 */
package android.support.v4.view;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.Map;
import java.util.WeakHashMap;

public class RefreshAnimation {
    private static final Map<MenuItem, ValueAnimator> running = new WeakHashMap<MenuItem, ValueAnimator>();

    public static void start(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon == null || running.containsKey(item)) {
            return;
        }
        final Drawable pulsing = icon.mutate();
        ValueAnimator animator = ValueAnimator.ofInt(64, 255);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulsing.setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        running.put(item, animator);
        animator.start();
    }

    public static void stop(MenuItem item) {
        ValueAnimator animator = running.remove(item);
        if (animator != null) {
            animator.cancel();
            item.getIcon().setAlpha(255);
        }
    }
}
