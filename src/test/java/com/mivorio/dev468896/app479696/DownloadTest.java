package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Downloads of remote episodes from the list's context menu and the episode screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * One mebibyte; the 3 MiB body is served in 2 MiB and 1 MiB pieces below.
     */
    static final int MIB = 1024 * 1024;
    EpisodeServer server;
    /**
     * Large enough that a download is still running between hold points.
     */
    byte[] body = new byte[3 * MIB];

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new EpisodeServer();
        // Fills the body with (byte)(i * 7), which wraps modulo 256, so a missing, repeated or
        // reordered chunk fails assertArrayEquals.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Saves the playlist file the list loads, with a remote "Episode i" for the i-th url. */
    static void givePlaylist(String... urls) throws Exception {
        // Each title is also used as the description, since addTracks gets titles twice.
        String[] titles = new String[urls.length], types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Episode " + (i + 1);
            types[i] = "REMOTE_FILE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                Podcast12990_Episode.class.getName(), "Podcast12990/podcast_playlist_1");
        builder.activityClassName = Podcast12990.class.getName();
        builder.activityName = Podcast12990.class.getSimpleName();
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.addTracks(urls, titles, titles, types);
        // Same file name that EpisodeListTest reads as the list's saved playlist.
        new Playlist.PlaylistStore(builder.build()).save(app(), "Podcast12990_playlist.json");
    }

    /** Launches the app and taps the podcast. */
    static ActivityController<Activity> listScreen() {
        ListActivity launcher = (ListActivity) Host.launchApp().get();
        // Item 0 of the launcher list is the podcast.
        shadowOf(launcher.getListView()).performItemClick(0);
        return Host.follow(launcher);
    }

    static View row(Activity list, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches rows by the text they contain, and the first match wins, so titles must not
        // contain one another; get(0) throws if no view shows the title.
        list.findViewById(R.id.recycler).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // The match is the TextView inside the row; walks up to the clickable row that owns the
        // click and long-click handlers.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    static String label(Activity list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.episode_cache_state)).getText().toString();
    }

    static Activity openEpisode(Activity list, String title) {
        row(list, title).performClick();
        return Host.follow(list).get();
    }

    /** Long-presses the row; returns its context menu's entries, and picks the one given, if any. */
    static List<String> contextMenu(Activity list, String title, String pick) {
        // The long click must be handled, or no menu dialog opened.
        assertTrue(row(list, title).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            texts.add(entries.getAdapter().getItem(i).toString());
        }
        if (pick != null) {
            shadowOf(entries).performItemClick(texts.indexOf(pick));
        } else {
            // Closes the dialog so a later getLatestDialog call does not act on it.
            dialog.dismiss();
        }
        // Lets the picked action's work run before the caller looks at the screen.
        Host.idle();
        return texts;
    }

    static boolean offered(Activity episode, int id) {
        // The id must be in the options menu, or findItem gives null.
        return shadowOf(episode).getOptionsMenu().findItem(id).isVisible();
    }

    static void choose(Activity episode, int id) {
        // Asserts the item is shown first, because clickMenuItem would also run a hidden item.
        assertTrue(offered(episode, id));
        shadowOf(episode).clickMenuItem(id);
    }

    static String status(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    static boolean saw(List<Intent> seen, String action) {
        return seen.stream().anyMatch(intent -> intent.getAction().equals(action));
    }

    /** FileDownloader's own request to fetch the url to the file. */
    static Intent fetch(String url, File to) {
        // No action set: the downloader treats this as a plain fetch of the url to the path.
        return new Intent(app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
    }

    static Intent cancel(String url) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadsFromBothMenusShowingProgressThenPlaysTheFile() throws Exception {
        // Holds at 0 and 2 MiB: the first request sends no bytes until the first release(), then 2
        // MiB until the second, then the last MiB.
        String first = server.put("/first.mp3", 200, "audio/mpeg", body, 0, 2 * MIB);
        String second = server.put("/second.mp3", 200, "audio/mpeg", new byte[1000]);
        givePlaylist(first, second);
        Activity list = listScreen().get();
        // Episode 2 has no holds, so it finishes before the label is read.
        contextMenu(list, "Episode 2", "Download");
        assertEquals("Downloaded", label(list, "Episode 2"));

        Activity episode = openEpisode(list, "Episode 1");
        choose(episode, R.id.download);
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        // The derived text, e.g. "Downloading 2.0 MB of 3.0 MB", depends on the formatter's locale
        // and units, so it is built the same way here.
        String progress = "Downloading " + Formatter.formatShortFileSize(episode, 2 * MIB) + " of "
                + Formatter.formatShortFileSize(episode, 3 * MIB);
        // the bytes come once the download's state is shown, as they would over a real network
        assertTrue(Host.idleUntil(() -> "Downloading".equals(status(episode)), 10000));
        // Lets the first 2 MiB through; the server then waits at the second hold.
        server.release();
        assertTrue(Host.idleUntil(() -> progress.equals(status(episode)), 10000));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar counts KiB: 2 MiB is 2048 and 3 MiB is 3072.
        assertEquals(2048, bar.getProgress());
        assertEquals(3072, bar.getMax());
        assertTrue(offered(episode, R.id.cancel_download));
        // Sends the last MiB, so the download completes.
        server.release();
        Host.idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", status(episode));
        File file = new File(cache().getFilePath(first));
        // The file lies directly in the cache directory.
        assertEquals(new File(cache().getCachePath()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        episode.findViewById(R.id.play).performClick();
        Host.idle();
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying() && player.isPlayingCached());
        assertEquals(first, player.getCurrentItem().uri);
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenDone() throws Exception {
        String url = server.put("/episode.mp3", 200, "audio/mpeg", new byte[5000]);
        // /other.mp3 is never put, so any request for it gets a 404; only Episode 2 is downloaded.
        givePlaylist(server.url("/other.mp3"), url);
        Activity list = listScreen().get();
        contextMenu(list, "Episode 2", "Download and play");
        AudioService player = Host.service(AudioService.class);
        assertTrue(Host.idleUntil(player::isPlaying, 10000));
        assertTrue(player.isPlayingCached());
        assertEquals(url, player.getCurrentItem().uri);
    }

    @Test
    public void cancelWhileRunningOffersDownloadAgainWhichDownloadsAndPlays() throws Exception {
        String url = server.put("/episode.mp3", 200, "audio/mpeg", body, 0, 2 * MIB);
        givePlaylist(url);
        List<Intent> cancels = record(FileDownloader.BROADCAST_CANCELLED);
        Activity list = listScreen().get();
        Activity episode = openEpisode(list, "Episode 1");
        choose(episode, R.id.download);
        assertTrue(Host.idleUntil(() -> "Downloading".equals(status(episode)), 10000));
        server.release();
        // Only the bytes so far are checked, not the total.
        assertTrue(Host.idleUntil(() -> status(episode).startsWith("Downloading " + Formatter.formatShortFileSize(episode, 2 * MIB)), 10000));
        choose(episode, R.id.cancel_download);
        Host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(url));
        assertEquals("Download cancelled", status(episode));
        assertTrue(offered(episode, R.id.download));
        assertFalse(offered(episode, R.id.cancel_download));
        assertFalse(cache().isCached(url) || new File(cache().getFilePath(url)).exists());

        // again while the cancelled transfer is still held: a new downloader serves it
        contextMenu(list, "Episode 1", "Download and play");
        AudioService player = Host.service(AudioService.class);
        assertTrue(Host.idleUntil(player::isPlaying, 10000));
        assertTrue(player.isPlayingCached());
        assertTrue(cache().isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(cache().getFilePath(url)).toPath()));
        // the cancelled transfer ends later without telling its cancel again
        server.release();
        // Real time for the server's held thread to write its last MiB and for the old transfer to
        // end; Host.idle only runs queued app work.
        Thread.sleep(500);
        Host.idle();
        // Only the user's cancel was broadcast.
        assertEquals(1, cancels.size());
        assertEquals("Playing", label(list, "Episode 1"));
    }

    @Test
    public void aDownloadKeepsItsEpisodesPositionWhileAnotherPlays() throws Exception {
        String url = server.put("/episode.mp3", 200, "audio/mpeg", new byte[5000]);
        givePlaylist(server.url("/other.mp3"), url);
        Activity list = listScreen().get();
        // A stored position on Episode 2 that the download must leave alone.
        cache().setProgress(url, 4000);
        contextMenu(list, "Episode 1", "Stream");
        // Runs 2 s of the main looper's delayed work while Episode 1 streams, so it happens before
        // the download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Activity episode = openEpisode(list, "Episode 2");
        choose(episode, R.id.download);
        Host.idle();
        assertEquals("Downloaded", status(episode));
        assertEquals(4000, cache().getProgress(url));
    }

    @Test
    public void deleteRemovesTheFileAndSaysSo() throws Exception {
        String url = server.put("/episode.mp3", 200, "audio/mpeg", new byte[5000]);
        givePlaylist(url);
        Activity list = listScreen().get();
        Activity episode = openEpisode(list, "Episode 1");
        choose(episode, R.id.download);
        Host.idle();
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());
        choose(episode, R.id.delete);
        Host.idle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Download deleted", status(episode));
        // The "Download deleted" status is cleared within 4.5 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", status(episode));
        assertTrue(offered(episode, R.id.download));
        assertFalse(offered(episode, R.id.delete));
    }

    @Test
    public void serverErrorOrHtmlEndsInErrorWithNoFile() throws Exception {
        String failing = server.put("/failing.mp3", 500, "audio/mpeg", "broken".getBytes("UTF-8"));
        // Mixed case and a charset parameter: the content type must still count as HTML.
        String html = server.put("/login.mp3", 200, "Text/HTML; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        givePlaylist(failing, html);
        Activity list = listScreen().get();
        String[] urls = {failing, html};
        for (int i = 0; i < 2; i++) {
            Activity episode = openEpisode(list, "Episode " + (i + 1));
            choose(episode, R.id.download);
            Host.idle();
            // Only the server error's message (i == 0) contains " 500 "; the status is the failure
            // message.
            assertTrue(status(episode), status(episode).startsWith("Error: ") && status(episode).contains(" 500 ") == (i == 0));
            // The status is the toast's text prefixed with "Error: ".
            assertEquals(status(episode), "Error: " + ShadowToast.getTextOfLatestToast());
            assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(urls[i]));
            assertFalse(cache().isCached(urls[i]) || new File(cache().getFilePath(urls[i])).exists());
        }
    }

    @Test
    public void overwriteOffKeepsAnExistingFile() throws Exception {
        File file = new File(app().getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        List<Intent> seen = record(FileDownloader.BROADCAST_DOWNLOADED);
        String url = server.put("/kept.mp3", 200, "audio/mpeg", body);
        // With overwrite off, the download is still reported done, but the file keeps its three
        // bytes.
        app().startService(fetch(url, file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        Host.idle();
        assertTrue(saw(seen, FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelOlderThanTheRequestIsIgnored() throws Exception {
        File file = new File(app().getFilesDir(), "late.mp3");
        List<Intent> seen = record(FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_CANCELLED);
        // One hold, at 2 MiB: progress is reported, then the transfer waits.
        String url = server.put("/late.mp3", 200, "audio/mpeg", body, 2 * MIB);
        // The cancel below carries an older timestamp (1000 < 2000), so it must not stop this
        // fetch.
        app().startService(fetch(url, file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L));
        assertTrue(Host.idleUntil(() -> saw(seen, FileDownloader.BROADCAST_PROGRESS), 10000));
        app().startService(cancel(url).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        // The condition never holds, so this just runs the app for 300 ms, giving the cancel time
        // to be handled.
        Host.idleUntil(() -> false, 300);
        // Sends the last MiB once the cancel has been dealt with.
        server.release();
        Host.idle();
        assertFalse(saw(seen, FileDownloader.BROADCAST_CANCELLED));
        assertTrue(saw(seen, FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
}
