/*
 * Exercises the playlist manager by calling onHandleIntent directly with the LOAD, SAVE, EXPAND
 * and CANCEL intents its screen sends, then idling the main looper so its local broadcasts arrive.
 * handle turns each broadcast into its action suffix plus any STATUS extra, e.g.
 * "PLAYLIST_NOT_LOADED STALE". The loaded playlist is static state shared through
 * setLoadedPlaylist and getLoadedPlaylist, and the saved file lives in the app's files directory.
 * Tests therefore seed the loaded list with saved() or expand() before acting.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio41739's playlist manager, sent the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio41739_playlist.json";
    /**
     * Extras and broadcasts use different prefixes: the broadcast prefix adds the Audio41739
     * segment and ends in "broadcast." instead of "extra.".
     */
    private static final String EXTRA = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.";
    private static final String BROADCAST = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen and emptied at the start of each handle call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Needed so broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Hands the intent to the service as the system does, and returns the broadcasts it sent. */
    private List<String> handle(Audio41739_PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        // Called on the test thread, the work runs synchronously, but the broadcasts still wait
        // for the main looper, hence the idle.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The status is appended only when present, so a plain success reads as the bare
            // action.
            names.add(broadcast.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Audio41739_PlaylistManager manager() {
        return Robolectric.buildService(Audio41739_PlaylistManager.class).create().get();
    }

    /**
     * The maximum age decides whether a saved file counts as fresh; a value of 0 loads a file two
     * days old, as a test below shows.
     */
    private Intent load(long maxAge) {
        return new Intent(Audio41739_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The seed list and EXPAND intent of the screen's startPlaylistExpand. */
    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio41739/playlist_0";
        // The seed carries only the list's name and no tracks; EXPAND fills it from the arrays
        // named in the extras.
        Audio41739_PlaylistManager.setLoadedPlaylist(builder.build());
        return new Intent(Audio41739_PlaylistManager.ACTION_EXPAND)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio41739_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio41739_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio41739_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio41739_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist saved() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio41739/playlist_0";
        Playlist playlist = builder.fromResources(app, R.array.Audio41739_track_files, R.array.Audio41739_track_titles,
                R.array.Audio41739_track_descriptions, R.array.Audio41739_track_types).build();
        // Author, shuffle mode and current index 2 are set so a later load can show that these
        // fields come back from the file; index 2 is the third track, "Tone 3".
        playlist.author = "Author";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        Audio41739_PlaylistManager.setLoadedPlaylist(playlist);
        Intent save = new Intent(Audio41739_PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(List.of("PLAYLIST_SAVED"), handle(manager(), save));
        // Clearing the loaded list makes a later load read the file rather than reuse this object.
        Audio41739_PlaylistManager.setLoadedPlaylist(null);
        return playlist;
    }

    @Test
    public void saveThenLoadGivesTheSameList() {
        Playlist playlist = saved();

        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(), load(DateUtils.DAY_IN_MILLIS)));
        // A load within the maximum age leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio41739_PlaylistManager.readStatus(app));
        Playlist loaded = Audio41739_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.contentEquals(playlist));
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Tone 3", loaded.getCurrentItem().title);
    }

    @Test
    public void loadLeavesAStaleListAndReportsAMissingOne() throws Exception {
        // With no saved file yet, the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager(), load(DateUtils.DAY_IN_MILLIS)));

        saved();
        File file = app.getFileStreamPath(FILE);
        // Replaces the first "timestamp" number in the saved JSON with one from two days ago, so a
        // one-day maximum age finds the file stale while the rest of it stays intact.
        String twoDaysAgo = "\"timestamp\":" + (System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceFirst("\"timestamp\":\\d+", twoDaysAgo));

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager(), load(DateUtils.DAY_IN_MILLIS)));
        // A maximum age of 0 loads the same stale file.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(), load(0L)));
    }

    /** The manager with the screen's arrays as they would be with a podcast feed between two tones. */
    public static class FeedListManager extends Audio41739_PlaylistManager {
        /**
         * Static, because Robolectric creates the service instance; the test sets the feed address
         * before building it.
         */
        static String feed;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Every array id gets three entries: the real first track, the feed entry, then the
            // real second track. The feed entry is the feed address for the files array, "podcast"
            // for the types array, and "Feed" for titles and descriptions.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] tracks = super.getStringArray(id);
                    String entry = id == R.array.Audio41739_track_files ? feed
                            : id == R.array.Audio41739_track_types ? "podcast" : "Feed";
                    return new String[] {tracks[0], entry, tracks[1]};
                }
            };
        }
    }

    @Test
    public void expandPutsAFeedsEpisodesInPlaceOfItsEntryAndSavesTheListThatAnUnreadableFeedKeeps() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // Of the three items, the one without an enclosure is dropped, so two episodes replace the
        // feed entry: 1 + 2 + 1 gives 4 tracks.
        byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + address + "/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No sound</title></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + address + "/2.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Every request gets the whole feed, with its exact length in the response headers.
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        try {
            FeedListManager.feed = address + "/feed.xml";
            Audio41739_PlaylistManager manager = Robolectric.buildService(FeedListManager.class).create().get();

            // Expansion and saving both finish within one handle call, before the server is
            // stopped.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand()));
        } finally {
            server.stop(0);
        }
        Playlist expanded = Audio41739_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio41739/playlist_0", expanded.id);
        assertEquals(4, expanded.size());
        assertEquals("tone_1.wav", expanded.getItem(0).uri);
        assertEquals("Episode 1", expanded.getItem(1).title);
        assertEquals("First", expanded.getItem(1).description);
        assertTrue(expanded.getItem(1).isDownloadable());
        // An enclosure without a type still becomes a track, with the enclosure's url as its uri.
        assertEquals(address + "/2.mp3", expanded.getItem(2).uri);
        assertEquals("tone_2.wav", expanded.getItem(3).uri);

        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(), load(DateUtils.DAY_IN_MILLIS)));
        // The reloaded list must be a copy of the expanded one; isCopyOf does not require the same
        // current index.
        assertTrue(Audio41739_PlaylistManager.getLoadedPlaylist().isCopyOf(expanded));

        // The server is gone, so the feed can't be read.
        Audio41739_PlaylistManager manager = Robolectric.buildService(FeedListManager.class).create().get();
        // With the server stopped the feed can't be read: only ERROR is sent, nothing is expanded
        // or saved, and the saved four-track list survives.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(manager, expand()));
        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(), load(DateUtils.DAY_IN_MILLIS)));
        assertTrue(Audio41739_PlaylistManager.getLoadedPlaylist().isCopyOf(expanded));
        assertEquals(4, Audio41739_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void cancelEndsAnExpansionWithOneError() {
        Intent cancel = new Intent(Audio41739_PlaylistManager.ACTION_CANCEL);
        // CANCEL is delivered through startCommand before the expansion, so the EXPAND that
        // follows ends with a single ERROR.
        Audio41739_PlaylistManager manager =
                Robolectric.buildService(Audio41739_PlaylistManager.class, cancel).create().startCommand(0, 1).get();

        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(manager, expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio41739_PlaylistManager.readStatus(app));
        // A cancelled expansion saves no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
