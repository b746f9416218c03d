/*
 * Robolectric tests of the photo pager screen reached from the launcher's second row. Before each
 * test the host is reset, the app launched, row 1 clicked and the started activity followed. A
 * page listener is then put on the pager that records each selection in calls and passes every
 * callback on to the screen. Tests drag the pager with synthetic touches. They then check the page
 * lying across the pager's middle, waiting for its image, and compare its title, its caption
 * visibility and the recorded selections.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Activity launcher;
    private Gallery60792 gallery;
    private PhotoViewPager pager;
    /** The page listener calls, as the pager makes them (forwarded to the screen). */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void openGalleryFromLauncher() {
        Host.start();
        launcher = Host.launchApp().get();
        // Row 1 of the launcher list is the Gallery entry, as the launcher test's titles show; the
        // click only records an activity start, which the next line follows.
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(1);
        gallery = (Gallery60792) Host.<Activity>follow(launcher).get();
        pager = (PhotoViewPager) gallery.findViewById(R.id.pager);
        // Only selections are recorded, and before forwarding, so calls lists them in the order
        // the pager made them; scroll offsets and state changes pass through unrecorded.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset) {
                gallery.onPageScrolled(position, offset);
            }

            public void onPageSelected(int position) {
                calls.add("selected " + position);
                gallery.onPageSelected(position);
            }

            public void onPageScrollStateChanged(int state) {
                gallery.onPageScrollStateChanged(state);
            }
        });
    }

    /** The page over the pager's middle shows the photo (once Glide has set it) and this title. */
    private void assertShows(String title, boolean captionShown) {
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page counts when its span holds the midpoint: with width 480 the middle is 240, so
            // a page at 0..480 matches and its neighbour at 480..960 does not; if several match,
            // the last one wins.
            if (child.getLeft() <= pager.getWidth() / 2 && child.getRight() > pager.getWidth() / 2) {
                page = child;
            }
        }
        assertNotNull(page);
        ImageView image = (ImageView) page.findViewById(R.id.photo_image);
        long end = System.currentTimeMillis() + 10000;
        // Each idleUntil call gives up after about 100 ms, or sooner once five rounds pass with no
        // host work, so the outer 10-second deadline keeps polling.
        while (!Host.idleUntil(() -> image.getDrawable() != null, 100) && System.currentTimeMillis() < end) {
            // Glide decodes on its own threads, which the host does not count as work.
        }
        assertNotNull(image.getDrawable());
        TextView titleView = (TextView) page.findViewById(R.id.photo_title);
        assertEquals(title, titleView.getText().toString());
        assertTrue(titleView.isShown());
        assertEquals(captionShown, page.findViewById(R.id.photo_caption).isShown());
    }

    /** A finger drag across the pager from one fraction of its width to another. */
    private void swipe(float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float width = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * width, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves split the drag evenly: from 0.8 to 0.2 on a 480-wide pager the finger
            // passes 312, 240, 168 and 96, 10 ms apart, and lifts at 96 after 60 ms.
            float x = (from + (to - from) * i / 4) * width;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to * width, y, 0));
        Host.idle();
    }

    @Test
    public void opensOnTheFirstPhotoWithItsTitleCaptionsHiddenAndUpToTheLauncher() {
        assertEquals(0, pager.getCurrentItem());
        assertShows("Red", false);
        Toolbar toolbar = (Toolbar) gallery.findViewById(R.id.toolbar);
        assertEquals("Gallery", toolbar.getTitle().toString());
        // Captions toggle, wallpaper and share are all switched off.
        assertEquals(0, toolbar.getMenu().size());

        // The up button is taken as the toolbar's ImageButton child; if none is found, up stays
        // null and the click throws a NullPointerException.
        ImageButton up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        up.performClick();
        assertTrue(gallery.isFinishing());
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSwipePagesToTheNextAndBackToThePreviousPhoto() {
        swipe(0.8f, 0.2f);
        assertEquals(1, pager.getCurrentItem());
        assertShows("Green", false);
        swipe(0.2f, 0.8f);
        assertEquals(0, pager.getCurrentItem());
        assertShows("Red", false);
        assertEquals(Arrays.asList("selected 1", "selected 0"), calls);
    }

    @Test
    public void noSwipeGoesPastEitherEnd() {
        // A rightward drag on the first page selects nothing, and the third leftward drag, from
        // the last page, adds no entry either, so calls holds just two selections.
        swipe(0.2f, 0.8f);
        assertEquals(0, pager.getCurrentItem());
        swipe(0.8f, 0.2f);
        swipe(0.8f, 0.2f);
        swipe(0.8f, 0.2f);
        assertEquals(2, pager.getCurrentItem());
        assertShows("Blue", false);
        assertEquals(Arrays.asList("selected 1", "selected 2"), calls);
    }
}
