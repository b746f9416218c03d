/*
 * Robolectric tests for the audio cache service, the cache map it saves and the standalone file
 * downloader. setUp starts the shared Host before getting the application and opening a local
 * EpisodeServer, and tearDown closes that server. Helpers from DownloadTest build playlists, fetch
 * intents, list screens and broadcast recorders. The first two tests drive the services only
 * through intents, then check broadcasts, files on disk and the map saved in the app's files
 * directory. The last two call AudioCacheMap directly, with no service involved.
 */
package com.mivorio.dev468896.app479696;

import static com.mivorio.dev468896.app479696.DownloadTest.cache;
import static com.mivorio.dev468896.app479696.DownloadTest.contextMenu;
import static com.mivorio.dev468896.app479696.DownloadTest.fetch;
import static com.mivorio.dev468896.app479696.DownloadTest.givePlaylist;
import static com.mivorio.dev468896.app479696.DownloadTest.label;
import static com.mivorio.dev468896.app479696.DownloadTest.listScreen;
import static com.mivorio.dev468896.app479696.DownloadTest.record;
import static com.mivorio.dev468896.app479696.DownloadTest.saw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache: kept across restarts, driven by intents, and its map's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * cacheIntent adds DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE to this prefix. The answers
     * checked are BROADCAST plus DOWNLOADED, DELETED, SAVED or LOADED.
     */
    static final String ACTION = "com.mivorio.dev468896.app479696.AudioCache.action.";
    static final String BROADCAST = "com.mivorio.dev468896.app479696.AudioCache.broadcast.";
    static final String FROM_URI = "com.mivorio.dev468896.app479696.extra.FROM_URI";
    Application app;
    EpisodeServer server;
    /**
     * Served for every small episode and compared byte for byte with what lands on disk. The
     * capacity test also writes it as each entry's file.
     */
    byte[] body = {5, 4, 3, 2, 1};

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        server = new EpisodeServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsAreKeptAcrossARestart() throws Exception {
        String first = server.put("/first.mp3", 200, "audio/mpeg", body);
        String second = server.put("/second.mp3", 200, "audio/mpeg", body);
        // Listed in this order, the two URLs appear on the list screen as Episode 1 and Episode 2,
        // which is how the later label checks find them.
        givePlaylist(first, second);
        // a download finished for another cache file is recorded in that file
        File secondFile = new File(cache().getCachePath(), "second.mp3");
        secondFile.getParentFile().mkdirs();
        // The extra names another map file, so this download is recorded in Podcast12990_cache.dat
        // instead of audio_cache.dat. The next assertion loads that file.
        app.startService(fetch(second, secondFile)
                .putExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME", "Podcast12990_cache.dat"));
        Host.idle();
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("Podcast12990_cache.dat")).isCached(second));

        // the list preloads that file into the current cache and deletes it
        ActivityController<Activity> screen = listScreen();
        Activity list = screen.get();
        assertEquals("Downloaded", label(list, "Episode 2"));
        // Opening the list merges that file into the current cache and removes it, so it no longer
        // exists afterwards.
        assertFalse(app.getFileStreamPath("Podcast12990_cache.dat").exists());
        contextMenu(list, "Episode 1", "Download");
        assertEquals("Downloaded", label(list, "Episode 1"));
        // The test relies on pausing and stopping the screen, then idling, to write
        // audio_cache.dat, which must now hold the first episode.
        screen.pause().stop();
        Host.idle();
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isCached(first));

        Host.stop();
        // a new process starts with an empty registry
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.start();
        list = listScreen().get();
        assertEquals("Downloaded", label(list, "Episode 1"));
        assertEquals("Downloaded", label(list, "Episode 2"));
        assertTrue(cache().isCached(first));
    }

    Intent cacheIntent(String action, String url) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(FROM_URI, url);
    }

    @Test
    public void servicesActOnTheirIntentsWithoutAScreen() throws Exception {
        String url = server.put("/episode.mp3", 200, "audio/mpeg", body);
        givePlaylist(url);
        // a fresh process holds no cache map
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Records every cache and downloader broadcast in arrival order. Later checks index into
        // this list, so its order matters.
        List<Intent> seen = record(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED);
        app.startService(cacheIntent("DOWNLOAD", url));
        Host.idle();
        File file = new File(cache().getFilePath(url));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // the list, opened after the service cached with no file of its own, keeps that download
        ActivityController<Activity> screen = listScreen();
        assertEquals("Downloaded", label(screen.get(), "Episode 1"));
        screen.pause().stop();
        assertTrue(cache().isCached(url));
        // asked again, a cached episode leaves the service out of the foreground
        app.startService(cacheIntent("DOWNLOAD", url));
        Host.idle();
        assertTrue(shadowOf(cache()).isForegroundStopped());
        app.startService(cacheIntent("DELETE", url));
        Host.idle();
        assertFalse(file.exists());
        // This save runs after the delete, so the saved map must no longer list the URL.
        app.startService(cacheIntent("SAVE_CACHE", null));
        Host.idle();
        assertFalse(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isCached(url));
        app.startService(cacheIntent("LOAD_CACHE", null));
        Host.idle();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
            assertTrue(action, saw(seen, BROADCAST + action));
        }

        // FileDownloader on its own: a download that is cancelled, then one that completes
        seen.clear();
        byte[] big = new byte[3 * DownloadTest.MIB];
        // The server holds this 3 MiB body after 2 MiB until release() is called. So the first
        // PROGRESS reports 2 MiB of 3 MiB, and a cancel can arrive mid-download.
        String slow = server.put("/slow.mp3", 200, "audio/mpeg", big, 2 * DownloadTest.MIB);
        File to = new File(app.getFilesDir(), "slow.mp3");
        app.startService(fetch(slow, to));
        assertTrue(Host.idleUntil(() -> saw(seen, FileDownloader.BROADCAST_PROGRESS), 10000));
        // DOWNLOADING arrives first and PROGRESS second; CANCELLED is expected third.
        Intent downloading = seen.get(0), progress = seen.get(1);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, downloading.getAction());
        assertEquals(to.getPath(), downloading.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(2L * DownloadTest.MIB, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals((long) big.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // a cancel with no extras stops whatever downloads
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        Host.idleUntil(() -> saw(seen, FileDownloader.BROADCAST_CANCELLED), 10000);
        server.release();
        Host.idle();
        assertEquals(slow, seen.get(2).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(saw(seen, FileDownloader.BROADCAST_DOWNLOADED));
        // A cancelled download must leave no partial file behind and send no DOWNLOADED.
        assertFalse(to.exists());
        app.startService(fetch(slow, to));
        Host.idle();
        // After the retry completes, the newest recorded broadcast must be DOWNLOADED for the same
        // target path, with the full body on disk.
        Intent downloaded = seen.get(seen.size() - 1);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, downloaded.getAction());
        assertEquals(to.getPath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(big, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void pastCapacityTheEldestUnpinnedEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is two entries. The listener records each eviction as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getCachePath()).mkdirs();
        for (String key : new String[] {"a", "b", "c", "d", "e"}) {
            String path = map.reserveFilePath("http://127.0.0.1/" + key + ".mp3");
            Files.write(new File(path).toPath(), body);
            map.setFilePath(key, path);
            // Only a and b are pinned, since only their keys sort before c. Past capacity the test
            // expects c alone to be evicted with its file, reported as "c true". d and e stay as
            // entries, but d does not count as cached.
            map.setPinned(key, key.compareTo("c") < 0);
        }
        assertEquals(List.of("c true"), deleted);
        assertFalse(new File(map.getCachePath(), "c.mp3").exists());
        assertTrue(map.isCached("a") && map.isCached("b") && map.containsEntry("d") && map.containsEntry("e"));
        assertFalse(map.isCached("d") || map.containsEntry("c"));
    }

    @Test
    public void reservedFileNamesDoNotCollide() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        new File(map.getCachePath()).mkdirs();
        // The first reservation for talk.mp3 takes the plain name. Once that path is set for the
        // URL, the same name from another folder becomes talk-1.mp3.
        String first = map.reserveFilePath("http://127.0.0.1/a/talk.mp3");
        map.setFilePath("http://127.0.0.1/a/talk.mp3", first);
        String second = map.reserveFilePath("http://127.0.0.1/b/talk.mp3");
        // A news.mp3 already on disk, though unknown to the map, also blocks the name, so the
        // reservation below yields news-1.mp3.
        Files.write(new File(map.getCachePath(), "news.mp3").toPath(), body);
        assertEquals("talk.mp3", new File(first).getName());
        assertEquals("talk-1.mp3", new File(second).getName());
        assertEquals("news-1.mp3", new File(map.reserveFilePath("http://127.0.0.1/news.mp3")).getName());
        // Reserving again for a URL whose path is already set returns that same path, not a new
        // numbered name.
        assertEquals(first, map.reserveFilePath("http://127.0.0.1/a/talk.mp3"));
    }
}
