/*
 * Checks the launcher's list: it must hold three rows titled Podcast, Gallery and Website, and
 * tapping each must start the matching screen with its layout inflated, proved by one view id per
 * screen.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void listsTheSectionsAndATapOpensEach() {
        ListActivity launcher = (ListActivity) Host.launchApp().get();
        ListView list = launcher.getListView();
        String[] titles = {"Podcast", "Gallery", "Website"};
        Class<?>[] screens = {Podcast12990.class, Gallery60792.class, Website362156.class};
        int[] layoutViews = {R.id.recycler, R.id.pager, R.id.webView1};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            shadowOf(list).performItemClick(i);
            // follow takes the next recorded start from the launcher, so each tap's screen is
            // launched in turn while the launcher stays in place for the next row.
            Activity screen = Host.follow(launcher).get();
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.findViewById(layoutViews[i]));
        }
    }
}
