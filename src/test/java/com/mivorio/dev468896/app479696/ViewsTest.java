/*
 * Checks four pieces of behaviour. The first is how many columns ColumnGridLayoutManager lays out
 * on narrow and wide screens. The second is that the episode list lets go of its adapter once its
 * screen is destroyed. The third is that both scrim inset layouts consume the system insets and
 * paint exactly those bands in their foreground colour. The fourth is that SetRingtoneService
 * makes a bundled track the notification sound and answers ERROR for a live stream, a missing
 * asset and a missing local file. Pixel reads in the scrim test depend on the native graphics
 * mode. The ringtone checks read rows straight from the host's media provider.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    @Before
    public void setUp() {
        Host.start();
    }

    /** A grid of ten text items asking for three columns, shown as a screen's whole content. */
    private static RecyclerView showGrid(Activity activity) {
        // Items are bound as "Item 0" to "Item 9"; the helper idles at the end so layout has run
        // before columns are counted.
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(grid);
        // Runs the queued layout pass; without it the grid would have no children for columns() to
        // read.
        Host.idle();
        return grid;
    }

    private static int columns(RecyclerView grid) {
        // Reads the child count two groups below the grid, through its first child, and the tests
        // take that count as the number of items in a row.
        return ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildCount();
    }

    @Test
    public void gridColumnsFollowTheWidthOnlyOnAWideScreen() {
        // The default qualifiers give the narrow case, where the three asked columns are kept.
        RecyclerView narrow = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(3, columns(narrow));

        // 1800 x 1200 px: the reference (narrow side) 1200 px split in 3 asks for 400 px columns.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp-land-xhdpi");
        // At xhdpi one dp is two pixels, so 900 dp by 600 dp gives 1800 by 1200 px, and the narrow
        // side is 1200 px.
        RecyclerView grid = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(1800, grid.getWidth());
        // 1800 px across at 400 px per column is 4.5, and the test expects five columns.
        assertEquals(5, columns(grid));
        // Shown again, it still starts from the asked count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the same view runs a new attach and layout on it.
        parent.removeView(grid);
        parent.addView(grid);
        Host.idle();
        assertEquals(5, columns(grid));
    }

    @Test
    public void theEpisodeListDropsItsAdapterWhenItLeavesTheWindow() {
        Activity launcher = Host.launchApp().get();
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(0);
        ActivityController<Podcast12990> podcast = Host.follow(launcher);
        // The reference is kept past the screen's destruction so the adapter can be checked
        // afterwards.
        RecyclerView list = (RecyclerView) podcast.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        podcast.get().onBackPressed();
        // The rest of the lifecycle is driven by hand after back, ending in destroy.
        podcast.pause().stop().destroy();
        Host.idle();
        assertNull(list.getAdapter());
    }

    @Test
    public void scrimLayoutsPaintTheInsetBands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives both layouts an opaque red foreground, used for the inset bands.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (Class<?> kind : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class}) {
            // Both classes are built through the (Context, AttributeSet) constructor that
            // inflation uses.
            View scrim = (View) kind.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            FrameLayout window = new FrameLayout(context);
            window.addView(scrim);
            // Insets are left 10, top 20, right 30 and bottom 40.
            WindowInsets rest = scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            // Nothing is passed on, so the layout consumed every system inset it was given.
            assertEquals(Insets.NONE, rest.getSystemWindowInsets());
            int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            // Measured and laid out by hand at 100 by 100, since the window is never attached to a
            // screen.
            window.measure(exactly100, exactly100);
            window.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // Inside and just outside each band: top 0..20, bottom 60..100, left 0..10, right 70..100.
            int[][] scrimmed = {{50, 19}, {50, 60}, {9, 50}, {70, 50}};
            // The centre point 50,50 must stay transparent, so only the bands are painted.
            int[][] clear = {{50, 20}, {50, 59}, {10, 50}, {69, 50}, {50, 50}};
            for (int[] p : scrimmed) {
                assertEquals(kind + " " + p[0] + "," + p[1], Color.RED, bitmap.getPixel(p[0], p[1]));
            }
            for (int[] p : clear) {
                assertEquals(kind + " " + p[0] + "," + p[1], 0, bitmap.getPixel(p[0], p[1]));
            }
        }
    }

    /**
     * Prefix shared by the service's actions and extra keys; answers come back with it removed.
     */
    private static final String RINGTONE = "com.mivorio.dev468896.app479696.SetRingtoneService.";

    /** Starts the service for a track of the bundled podcast folder; returns its answer. */
    private static String setNotificationSound(String uri, AudioItem.AudioItemType type) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        // Listens on the local broadcast bus for both possible answers, success and error.
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.uri = uri;
        item.title = "Episode";
        item.type = type;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item.build());
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", "Podcast12990");
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The answer is awaited by idling, and exactly one broadcast must arrive for each start.
        context.startService(intent);
        Host.idle();
        assertEquals(1, answers.size());
        // Removes the prefix, so an action ending in ERROR is returned as "ERROR".
        return answers.get(0).substring(RINGTONE.length());
    }

    @Test
    public void aBundledEpisodeBecomesTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host's media provider keeps the rows it stored in a map keyed by id, so the test can
        // inspect what the service inserted.
        Host.DeviceMediaStore store = (Host.DeviceMediaStore) context.getContentResolver()
                .acquireContentProviderClient("media").getLocalContentProvider();
        assertEquals("RINGTONE_SET", setNotificationSound("episode1.wav", AudioItem.AudioItemType.ASSET));
        // The new default URI ends in the inserted row's id, which selects that row below.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = store.rows.get(ContentUris.parseId(sound));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Notifications", file.getParentFile().getName());
        // The copied file must be exactly as long as the bundled asset.
        assertEquals(context.getAssets().openFd("Podcast12990/episode1.wav").getLength(), file.length());

        // The three failing sources are a live stream, an asset that is not bundled and a local
        // path that does not exist.
        assertEquals("ERROR", setNotificationSound("http://127.0.0.1/live", AudioItem.AudioItemType.LIVE_STREAM));
        assertEquals("ERROR", setNotificationSound("missing.wav", AudioItem.AudioItemType.ASSET));
        assertEquals("ERROR", setNotificationSound("file:///nowhere/x.wav", AudioItem.AudioItemType.LOCAL_FILE));
        // After the failures, the default sound is still the one set above.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
