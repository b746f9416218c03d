/*
 * Drives the settings screen through its real views, tapping as a user would, and checks both the
 * stored play mode and how Play behaves afterwards. Each test starts from the launcher, opens the
 * first podcast's episode list and reaches settings from an options menu. The private helpers find
 * the play-mode row, read its summary, pick a dialog entry and press the toolbar's up button.
 * Service starts are read back from the application shadow, so the Play assertions look at the
 * intents the app sent as well as at the audio service's state.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The settings screen's play mode, chosen as a user does, and its effect on Play. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Action expected on a direct playback start, and on the autoplay intent that rides along with
     * a download.
     */
    private static final String PLAY = "com.mivorio.dev468896.app479696.audio.action.PLAY";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Taps the launcher's first list row; the screen returned is the one that tap started.
     */
    private Podcast12990 openList() {
        ListActivity launcher = Host.<ListActivity>launchApp().get();
        shadowOf(launcher.getListView()).performItemClick(0);
        return Host.<Podcast12990>follow(launcher).get();
    }

    /**
     * Relies on the nesting under podcast_pref_content, with the play-mode row as the first child
     * three groups down, so a layout change here breaks every lookup.
     */
    private static View playModeRow(PodcastPreferences settings) {
        ViewGroup content = settings.findViewById(R.id.podcast_pref_content);
        return ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static String summary(PodcastPreferences settings) {
        // text2 is the row's secondary line, which the tests read as the current mode's label.
        return ((TextView) playModeRow(settings).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Taps the play-mode row and picks the entry. */
    private static void choose(PodcastPreferences settings, int entry) {
        playModeRow(settings).performClick();
        // Uses the dialog that opened most recently, so this must follow the click straight away.
        // Entry 1 is the second choice, shown as "Download, then play".
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        // Lets posted work run so the choice is saved before the caller reads it back.
        Host.idle();
    }

    /**
     * Clicks every ImageButton on the toolbar, which the tests use as the up button; the first
     * test then expects the screen to be finishing.
     */
    private static void up(PodcastPreferences settings) {
        ViewGroup toolbar = settings.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The service starts recorded since the host last delivered them. */
    private List<Intent> started() {
        // Copied into a new list so the caller has its own list to index into.
        return new ArrayList<>(shadowOf(app).getAllStartedServices());
    }

    @Test
    public void theChosenPlayModeIsStoredAndShownAsTheSummary() {
        Podcast12990 list = openList();
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.preferences));
        PodcastPreferences settings = Host.<PodcastPreferences>follow(list).get();
        assertEquals("Stream", summary(settings));
        choose(settings, 1);
        assertEquals("Download, then play", summary(settings));
        // Checks that the choice reached storage, read through the app context rather than through
        // the screen.
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(app));
        up(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void playStreamsUnderStreamAndDownloadsThenPlaysUnderTheOtherMode() throws Exception {
        try (EpisodeServer server = new EpisodeServer()) {
            String urlA = server.put("/a.mp3", 200, "audio/mpeg", new byte[4096]);
            String urlB = server.put("/b.mp3", 200, "audio/mpeg", new byte[4096]);
            // Saves a two-episode playlist whose rows 0 and 1 point at the two served files.
            EpisodeListTest.savePlaylist(app, 0, urlA, "Remote A", urlB, "Remote B");
            Podcast12990 list = openList();
            AudioService audio = Host.service(AudioService.class);

            EpisodeListTest.rows(list).getChildAt(0).performClick();
            ActivityController<Podcast12990_Episode> episode = Host.follow(list);
            episode.get().findViewById(R.id.play).performClick();
            // Under Stream, the first recorded start must be the direct play request.
            assertEquals(PLAY, started().get(0).getAction());
            Host.idle();
            assertEquals(AudioService.PlaybackState.Playing, audio.state);
            assertEquals(urlA, audio.getCurrentItem().uri);
            assertTrue(audio.isStreaming());

            // The lifecycle calls below follow the order Android uses when one screen covers
            // another and then returns, so the episode screen sees settings close before it
            // resumes.
            episode.get().onOptionsItemSelected(shadowOf(episode.get()).getOptionsMenu().findItem(R.id.preferences));
            episode.pause().stop();
            ActivityController<PodcastPreferences> settings = Host.follow(episode.get());
            choose(settings.get(), 1);
            up(settings.get());
            settings.pause();
            episode.restart().resume();
            settings.stop().destroy();
            Host.idle();

            // A fresh episode screen is opened for row 1, so it starts after the new mode has been
            // stored.
            episode.get().finish();
            EpisodeListTest.rows(list).getChildAt(1).performClick();
            episode = Host.follow(list);
            episode.get().findViewById(R.id.play).performClick();
            List<Intent> starts = started();
            // Exactly one start, to FileDownloader: under the download mode Play does not start
            // the audio service itself.
            assertEquals(1, starts.size());
            assertEquals(FileDownloader.class.getName(), starts.get(0).getComponent().getClassName());
            // The downloader carries the play request as a PendingIntent, to be fired once the
            // file is in place.
            PendingIntent autoplay = starts.get(0).getParcelableExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT");
            assertEquals(PLAY, shadowOf(autoplay).getSavedIntent().getAction());
            // Waits until playback has switched to the second file, giving up after the 10000
            // limit.
            assertTrue(Host.idleUntil(() -> urlB.equals(audio.getCurrentItem().uri), 10000));
            Host.idle();
            assertEquals(AudioService.PlaybackState.Playing, audio.state);
            assertTrue(audio.isPlayingCached());
        }
    }
}
