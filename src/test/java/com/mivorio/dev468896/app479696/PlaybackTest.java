/*
 * Robolectric tests of podcast playback across the episode list, its player bar and context menus,
 * the episode screen and the audio service. Each test resets the host and the app's cached state,
 * usually saves a playlist for the list to load, opens the list from the launcher's first row and
 * follows further screens from it. The helpers that click, long-press, drag or advance the main
 * looper clock then idle the host, so service starts and timed updates settle before each check.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** Playback: AudioService driven and followed by the episode list and the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private EpisodeServer server;

    @Before
    public void setUp() throws IOException {
        Host.start();
        // A fresh process holds no cache maps and no current playlist.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast12990_cache.dat", null);
        Podcast12990_PlaylistManager.setCurrentPlaylist(null);
        server = new EpisodeServer();
    }

    @After
    public void tearDown() {
        // Host.start drops its service records without destroying them, so stopping here is what
        // ends the services a test left running.
        Host.stop();
        server.close();
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsAndStopsABundledEpisode() {
        Podcast12990 list = openList();
        row(list, 0).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        click(episode, R.id.play);
        assertEquals("Playing", text(episode, R.id.status_text));
        // The total reads 0:10 because the host gives every data source a 10000 ms length.
        assertEquals("0:10", text(episode, R.id.time_total));
        assertPlaying(episode, true);
        // tick advances the main looper clock by 3000 ms and idles, so the screen's current time
        // moves by three seconds.
        tick(3000);
        assertEquals("0:03", text(episode, R.id.time_current));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 3000);

        click(episode, R.id.pause);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertPlaying(episode, false);
        tick(600);
        // 600 ms into the pause the current time is expected to be hidden, and playing again must
        // show it.
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        click(episode, R.id.play);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        drag(bar, 7500);
        tick(1000);
        // The drag seeks to 7500 ms and one more second of play gives 8500 ms, which the screen
        // shows truncated as 0:08.
        assertEquals("0:08", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        Host.idle();
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, bar.getProgress());
        // The Pause entry is reached through the context menu of the button row, not through the
        // button.
        contextMenu(episode.findViewById(R.id.buttons), "Pause");
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        Host.idle();
        // Stop leaves an empty status, and a further three seconds must not move the time off
        // 0:00.
        assertEquals("", text(episode, R.id.status_text));
        assertPlaying(episode, false);
        tick(3000);
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void remoteEpisodeStreamsOrPlaysItsDownloadedCopy() {
        // The first row plays a bundled file and the second the server's 4000-byte remote file,
        // which is the row this test opens.
        savePlaylist("episode1.wav", server.put("/e2.mp3", 200, "audio/mpeg", new byte[4000]));
        Podcast12990 list = openList();
        row(list, 1).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        shadowOf(episode).clickMenuItem(R.id.download);
        // The status is polled for up to 5 s because the download may need several host rounds
        // before it reports Downloaded.
        assertTrue(Host.idleUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)), 5000));
        click(episode, R.id.play);
        assertEquals("Playing", text(episode, R.id.status_text));
        tick(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
    }

    @Test
    public void listRowsAndPlayerBarDriveTheServiceAndGoToTheCurrentTrack() {
        savePlaylist("episode1.wav", "episode2.wav", server.put("/e3.mp3", 200, "audio/mpeg", new byte[10]));
        Podcast12990 list = openList();
        contextMenu(row(list, 1), "Play");
        assertEquals("Playing", state(list, 1));
        tick(2000);
        contextMenu(row(list, 1), "Pause");
        assertEquals("Paused", state(list, 1));
        contextMenu(row(list, 1), "Rewind");
        assertEquals(0, Host.service(AudioService.class).getCurrentPosition());
        contextMenu(row(list, 1), "Stop");
        assertEquals("Stopped", state(list, 1));
        contextMenu(row(list, 2), "Stream");
        assertEquals("Streaming", state(list, 2));

        // Previous from the third track moves play to the second: row 2 goes back to Stopped and
        // row 1 plays.
        click(list, R.id.prev);
        assertEquals("Stopped", state(list, 2));
        assertEquals("Playing", state(list, 1));
        click(list, R.id.pause);
        assertEquals("Paused", state(list, 1));
        click(list, R.id.play);
        assertEquals("Playing", state(list, 1));
        click(list, R.id.next);
        assertEquals("Streaming", state(list, 2));
        click(list, R.id.stop);
        assertEquals("Stopped", state(list, 2));
        click(list, R.id.play);

        // After the last play the current track is the third one, streamed, so the episode screen
        // opens on it.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("Streaming", text(episode, R.id.status_text));
        contextMenu(row(list, 0), "Play");
        // The same episode screen object is asked again after the list switched to row 0, with no
        // new activity followed, and it must now show track 1.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecidesAndTheEpisodeScreenFollows() {
        savePlaylist("episode1.wav", "episode2.wav");
        Podcast12990 list = openList();
        row(list, 0).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        click(episode, R.id.play);
        // Half a second past the end of the first track, the default mode has moved on to the
        // second and plays it; a full length more ends the last track and stops the service, while
        // the screen stays on 2 of 2.
        tick(Host.MEDIA_DURATION_MS + 500);
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Playing", text(episode, R.id.status_text));
        tick(Host.MEDIA_DURATION_MS);
        assertEquals(AudioService.PlaybackState.Stopped, Host.service(AudioService.class).getPlaybackState());
        assertEquals("2 of 2", text(episode, R.id.track_text));

        // Repeat of one track is set through the list's menu; 500 ms past the end the same track
        // has restarted, so the position is under one second.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        click(episode, R.id.play);
        tick(Host.MEDIA_DURATION_MS + 500);
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(Host.service(AudioService.class).getCurrentPosition() < 1000);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // With repeat of all tracks, the end of the last track wraps to the first.
        tick(Host.MEDIA_DURATION_MS);
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void aPlayWithoutPlaylistLoadsTheSavedOneAndPlaysTheAskedTrack() throws Exception {
        Playlist saved = savePlaylist("episode1.wav", "episode2.wav");
        // The download-and-play intent arrives in a process where no screen gave the service a playlist.
        Podcast12990.getPlayPendingIntent(RuntimeEnvironment.getApplication(), saved, 1, "Two", 1).send();
        // Host.idle delivers the start recorded by the sent pending intent to the one AudioService
        // instance it keeps.
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Track index 1 names the second saved entry, so the service plays episode2.wav under the
        // given title.
        assertEquals("episode2.wav", service.getCurrentItem().uri);
        assertEquals("Two", service.getTitle());
        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
        // The list opened later takes the service's track as its current one.
        Podcast12990 list = openList();
        // Opening the current track from the list must land on the service's second track, already
        // playing.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertPlaying(episode, true);
    }

    @Test
    public void theEpisodeScreenFollowsOnlyItsOwnPlaylist() throws Exception {
        savePlaylist("episode1.wav", "episode2.wav");
        Podcast12990 list = openList();
        row(list, 0).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        // the player is handed another playlist and plays its second track
        String[] uris = {"episode2.wav", "episode1.wav"};
        // The other playlist holds the same two files in reverse order, so its index 1 is
        // episode1.wav.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(uris, uris, uris, new String[] {"ASSET", "ASSET"}).build();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(other);
        Podcast12990.getPlayPendingIntent(RuntimeEnvironment.getApplication(), other, 1, null, 1).send();
        Host.idle();
        assertEquals("episode1.wav", service.getCurrentItem().uri);
        // The screen was opened on track 1 of its own playlist and still reads 1 of 2 after the
        // service moved within the other one.
        assertEquals("1 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void anUnplayableSourceStopsWithTheErrorShown() {
        String refused = server.url("/missing.mp3");
        // Setting this source throws an IOException with the message Not found, so streaming the
        // first row fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException("Not found"));
        String broken = server.put("/broken.mp3", 200, "audio/mpeg", new byte[10]);
        ShadowMediaPlayer.MediaInfo brokenInfo = new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 0);
        // The second source plays for 1000 ms and then reports an I/O error, so the 1500 ms tick
        // below passes it.
        brokenInfo.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), brokenInfo);
        savePlaylist(refused, broken);
        Podcast12990 list = openList();
        contextMenu(row(list, 0), "Stream");
        assertEquals(AudioService.PlaybackState.Stopped, Host.service(AudioService.class).getPlaybackState());
        assertEquals("Error: Not found", text(list, R.id.track_title));

        row(list, 1).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        tick(1500);
        assertEquals(AudioService.PlaybackState.Stopped, Host.service(AudioService.class).getPlaybackState());
        assertEquals(CacheItem.CacheState.ERROR.getLabel(episode), text(episode, R.id.status_text));
        assertPlaying(episode, false);
        assertTrue(text(list, R.id.track_title).startsWith("Error: "));
    }

    @Test
    public void nextAndPreviousStopAtTheBoundsPauseIdlesAndASeekBeforePrepareIsKept() {
        savePlaylist("episode1.wav", "episode2.wav");
        Podcast12990 list = openList();
        AudioService service = Host.service(AudioService.class);
        click(list, R.id.pause);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        contextMenu(row(list, 0), "Play");
        // Without repeat, previous on the first track and next on the last keep the current item.
        click(list, R.id.prev);
        assertEquals("episode1.wav", service.getCurrentItem().uri);
        click(list, R.id.next);
        click(list, R.id.next);
        assertEquals("episode2.wav", service.getCurrentItem().uri);
        // the repeat indicator goes from off to one track to all tracks, then off again
        click(list, R.id.indicator_repeat);
        // After two clicks the mode repeats all tracks: next from the last wraps to episode1.wav
        // and previous from the first wraps to episode2.wav.
        click(list, R.id.indicator_repeat);
        click(list, R.id.next);
        assertEquals("episode1.wav", service.getCurrentItem().uri);
        click(list, R.id.prev);
        assertEquals("episode2.wav", service.getCurrentItem().uri);
        // The third click turns repeat off, so next from the last track stays put again.
        click(list, R.id.indicator_repeat);
        click(list, R.id.next);
        assertEquals("episode2.wav", service.getCurrentItem().uri);
        click(list, R.id.stop);

        // The second MediaInfo argument is a 1000 ms preparation delay, so the next play stays in
        // Preparing until a tick moves the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 1000));
        row(list, 0).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        click(episode, R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        // The seek to 6000 ms is made while still preparing and must hold once preparation ends.
        drag(episode.findViewById(R.id.seekbar), 6000);
        tick(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getCurrentPosition() >= 6000);
    }

    /** Saves the playlist the list screen loads: episodes of known length, bundled or remote. */
    private static Playlist savePlaylist(String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "com.mivorio.dev468896.app479696.Podcast12990_Episode", "Podcast12990/podcast_playlist_1");
        builder.items = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = uris[i];
            item.title = "Episode " + (i + 1);
            // Durations are in seconds: the host's 10000 ms media length gives 10.
            item.duration = Host.MEDIA_DURATION_MS / 1000;
            // A URI beginning with http is a remote file; any other is a bundled asset.
            item.type = uris[i].startsWith("http") ? AudioItem.AudioItemType.REMOTE_FILE : AudioItem.AudioItemType.ASSET;
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        try {
            // A failed write is rethrown unchecked so the tests need not declare IOException; the
            // returned playlist lets a test compare it with the service's.
            new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), "Podcast12990_playlist.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return playlist;
    }

    private static Podcast12990 openList() {
        ListActivity launcher = (ListActivity) Host.launchApp().get();
        // Row 0 of the launcher is Podcast; the extra idle after following gives the list screen
        // one more settle before tests touch its rows.
        shadowOf(launcher.getListView()).performItemClick(0);
        Podcast12990 list = Host.<Podcast12990>follow(launcher).get();
        Host.idle();
        return list;
    }

    private static View row(Podcast12990 list, int index) {
        // Rows are the children of the recycler's first child, so index is a position among
        // laid-out views.
        return ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private static String state(Podcast12990 list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.episode_cache_state)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private static void tick(long ms) {
        // idleFor moves the main looper's clock forward and runs the tasks due in that time;
        // Host.idle then delivers any service starts they recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.idle();
    }

    private static void assertPlaying(Activity episode, boolean playing) {
        // The play and pause buttons swap: while playing, play is gone and pause visible, and the
        // reverse otherwise.
        assertEquals(playing ? View.GONE : View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** Long-presses the view and picks the entry of its context menu. */
    private static void contextMenu(View view, String title) {
        view.performLongClick();
        Host.idle();
        // The context menu is expected as the latest shown AlertDialog, with MenuItems as its list
        // items; a title not found ends in an AssertionError.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(dialog).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Touches the seek bar where the position lies and lets go. */
    private static void drag(SeekBar bar, int ms) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // x = left padding + track width × ms / max: with 16 px padding, a 1000 px track and max
        // 10000, 7500 ms lands at 766.
        float x = bar.getPaddingLeft() + width * (float) ms / bar.getMax();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        Host.idle();
    }
}
