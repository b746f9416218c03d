package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The episode list as a user runs it from the launcher, and the playlist manager under it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    static final String FILE = "Podcast12990_playlist.json";
    static final List<String> ARRAY_TITLES = Arrays.asList("Episode 1: Welcome",
            "Episode 2: Getting started", "Episode 3: Questions and answers", "Episode 4: Looking ahead");
    /**
     * Actions are MANAGER + "action." + name and broadcasts MANAGER + "broadcast." + name; extras
     * use EXTRA + name.
     */
    static final String MANAGER = "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev468896.app479696.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private EpisodeServer server;
    private ActivityController<Podcast12990> screen;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new EpisodeServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Saves by hand, as a run gives it, a playlist of remote episodes saved ageMs ago. */
    static void savePlaylist(Application app, long ageMs, String... urlsAndTitles) throws Exception {
        // Pairs of url and title; an odd last argument is dropped.
        int n = urlsAndTitles.length / 2;
        String[] urls = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = urlsAndTitles[2 * i];
            titles[i] = urlsAndTitles[2 * i + 1];
            types[i] = "REMOTE_FILE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "com.mivorio.dev468896.app479696.Podcast12990_Episode";
        builder.name = "Podcast12990/podcast_playlist_1";
        new Playlist.PlaylistStore(builder.addTracks(urls, titles, titles, types).build()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the save time the list compares against its age limit; 23 h is kept and 25 h
        // is not.
        json.put("savedAt", System.currentTimeMillis() - ageMs);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the Podcast entry of the launcher. */
    private Podcast12990 open() {
        ActivityController<ListActivity> launcher = Host.launchApp();
        shadowOf(launcher.get().getListView()).performItemClick(0);
        screen = Host.follow(launcher.get());
        return screen.get();
    }

    /** Leaves the screen and ends the process, as a later start begins. */
    private void close() {
        // Ends the activity, then the process, so the next open() reads the file afresh.
        screen.pause().stop().destroy();
        Host.stop();
        Host.start();
    }

    static ViewGroup rows(Podcast12990 list) {
        // The recycler's first child holds one view per row.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    static List<String> rowTexts(Podcast12990 list, int field) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            // field is the child index in the row: 0 the title, 1 the description, 2 the playback
            // state.
            texts.add(((TextView) ((ViewGroup) rows(list).getChildAt(i)).getChildAt(field)).getText().toString());
        }
        return texts;
    }

    /** Long-presses the row; returns the context menu's dialog. */
    static AlertDialog longPress(Podcast12990 list, int row) {
        rows(list).getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    static void choose(AlertDialog menu, String title) {
        ListView view = menu.getListView();
        shadowOf(view).performItemClick(items(menu).indexOf(title));
        Host.idle();
    }

    private static MenuItem menuItem(Podcast12990 list, int id) {
        return shadowOf(list).getOptionsMenu().findItem(id);
    }

    @Test
    public void firstStartShowsTheArrayEpisodesAndSavesThem() throws Exception {
        // a play asked for before any playlist was saved waits for the one the list builds
        Podcast12990.getPlayPendingIntent(app, null, 1, null, 1).send();
        Host.idle();
        Podcast12990 list = open();
        // episode2.wav is the second array episode's file; the pending play named track index 1.
        assertEquals("episode2.wav", Host.service(AudioService.class).getCurrentItem().uri);
        assertEquals(ARRAY_TITLES, rowTexts(list, 0));
        assertEquals("The first steps, explained one at a time.", rowTexts(list, 1).get(1));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals("episode2.wav", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
        assertEquals(ExpandStatus.SAVED, Podcast12990_PlaylistManager.readStatus(list));
    }

    @Test
    public void aSavedFileIsShownUpToADayOldElseTheArraysAre() throws Exception {
        String url = server.url("/a.mp3");
        // 23 * 3600000 ms is 23 hours.
        savePlaylist(app, 23 * 3600000L, url, "Remote A");
        assertEquals(Arrays.asList("Remote A"), rowTexts(open(), 0));
        close();
        // 25 hours is past a day, so the array episodes are shown again.
        savePlaylist(app, 25 * 3600000L, url, "Remote A");
        assertEquals(ARRAY_TITLES, rowTexts(open(), 0));
        close();
        // A corrupt file is replaced by the array episodes, which are then saved over it.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(ARRAY_TITLES, rowTexts(open(), 0));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8).contains("Episode 4: Looking ahead"));
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast12990 list = open();
        rows(list).getChildAt(1).performClick();
        Podcast12990_Episode episode = Host.<Podcast12990_Episode>follow(list).get();
        assertEquals("Episode 2: Getting started", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 4", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    @Test
    public void aLongPressOffersWhatTheRowAllowsAndShareSendsItsText() {
        Podcast12990 list = open();
        // Only some rows offer downloading: the third row does, and the second gets just Play and
        // Share.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), items(longPress(list, 2)));
        AlertDialog menu = longPress(list, 1);
        assertEquals(Arrays.asList("Play", "Share"), items(menu));
        choose(menu, "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is "Listening to " + title + " " + uri.
        assertEquals("Listening to Episode 2: Getting started episode2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheArraysWhileItsIconPulses() throws Exception {
        savePlaylist(app, 0, server.url("/a.mp3"), "Remote A");
        Podcast12990 list = open();
        assertEquals(Arrays.asList("Remote A"), rowTexts(list, 0));
        MenuItem refresh = menuItem(list, R.id.refresh);
        list.onOptionsItemSelected(refresh);
        Drawable icon = refresh.getIcon();
        // The icon is faded while the refresh runs.
        assertNotEquals(255, icon.getAlpha());
        Host.idle();
        assertEquals(ARRAY_TITLES, rowTexts(list, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the refresh, 300 ms of looper time restores full opacity.
        assertEquals(255, icon.getAlpha());
    }

    @Test
    public void menuStoresTheRepeatModeOpensSettingsAndSharesTheAppName() {
        Podcast12990 list = open();
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            list.onOptionsItemSelected(menuItem(list, ids[i]));
            // ids[i] stores the i-th name in the array.
            assertEquals(new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}[i], app.getSharedPreferences(
                    "com.mivorio.dev468896.app479696.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        list.onOptionsItemSelected(menuItem(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(menuItem(list, R.id.share));
        assertEquals("Listening to Mivorio", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nowPlayingAndStopActOnceAnEpisodePlays() {
        Podcast12990 list = open();
        assertTrue(!menuItem(list, R.id.goto_current_track).isVisible());
        choose(longPress(list, 1), "Play");
        AudioService audio = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, audio.state);
        // Stopping and restarting the screen rebuilds the rows with the playback state.
        screen.pause().stop();
        screen.restart().resume();
        Host.idle();
        assertEquals(Arrays.asList("", "Playing", "", ""), rowTexts(list, 2));
        assertTrue(menuItem(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(menuItem(list, R.id.goto_current_track));
        // Row 1 is the second track, so the now-playing screen opens at index 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        list.onOptionsItemSelected(menuItem(list, R.id.stop));
        Host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.state);
    }

    /** Starts the manager with the action and extras; returns the broadcasts it sent. */
    private List<Intent> manager(String action, Object... extras) {
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String reply : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + reply);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each space-separated action is started before the single idle, so "CANCEL LOAD" queues
        // LOAD behind CANCEL.
        for (String each : action.split(" ")) {
            Intent intent = new Intent(MANAGER + "action." + each, null, app, Podcast12990_PlaylistManager.class);
            // extras are name, value pairs; values are Integer or String.
            for (int i = 0; i < extras.length; i += 2) {
                if (extras[i + 1] instanceof Integer) {
                    intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
                } else {
                    intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
                }
            }
            app.startService(intent);
        }
        Host.idle();
        // Unregisters so later calls record only their own broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return sent;
    }

    private String status(List<Intent> sent) {
        Intent last = sent.get(sent.size() - 1);
        // e.g. "broadcast.ERROR CANCELLED_LOADING": the last broadcast's name, then the stored
        // status.
        return last.getAction().substring(MANAGER.length()) + " " + Podcast12990_PlaylistManager.readStatus(app);
    }

    @Test
    public void aCancelledManagerCancelsTheWorkQueuedBehind() throws Exception {
        savePlaylist(app, 0, server.url("/a.mp3"), "Remote A");
        List<Intent> sent = manager("CANCEL LOAD", "FILENAME", FILE);
        // The LOAD queued behind the cancel is cancelled too.
        assertEquals("broadcast.ERROR CANCELLED_LOADING", status(sent));
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancel does not outlast the queue: a later LOAD works.
        assertEquals("broadcast.PLAYLIST_LOADED FRESH", status(manager("LOAD", "FILENAME", FILE)));
    }

    @Test
    public void aSaveNeedsAPlaylistAndAFileName() {
        Podcast12990_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.ERROR ERROR_SAVING", status(manager("SAVE", "FILENAME", "saved.json")));
        Podcast12990_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        assertEquals("broadcast.ERROR ERROR_SAVING", status(manager("SAVE")));
        assertEquals("broadcast.PLAYLIST_SAVED SAVED", status(manager("SAVE", "FILENAME", "saved.json")));
        assertTrue(app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void expandingArraysOfDifferentLengthsGivesAnEmptyPlaylist() {
        Podcast12990_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        List<Intent> sent = manager("EXPAND", "FILES_RES_ID", R.array.Podcast12990_track_files,
                "TITLES_RES_ID", R.array.activity_000_titles,
                "DESCRIPTIONS_RES_ID", R.array.Podcast12990_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Podcast12990_track_types);
        assertEquals("broadcast.PLAYLIST_EXPANDED EXPANDED", status(sent));
        assertEquals(0, Podcast12990_PlaylistManager.getCurrentPlaylist().getSize());
    }
}
