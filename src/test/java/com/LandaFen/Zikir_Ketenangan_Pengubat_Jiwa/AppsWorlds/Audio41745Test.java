/*
 * Robolectric tests drive the Audio41745 screen through the static helpers of AudioScreenHost:
 * start builds and shows a screen, load hands Audio41745_PlaylistManager a new list and announces
 * it by local broadcast, and trackInfo opens a row's Track info dialog, whose fields are then
 * read. setUp makes background lookups run inline, so a lookup has finished by the time the helper
 * returns. It also gives every asset the same media data source, so metadata tags added for that
 * source apply to any asset track. Each test gets its own host, and tearDown destroys every
 * started screen, releases the host with its cache files, and clears the loaded playlist so
 * nothing carries into the next test.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.asset;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.idle;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.row;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.text;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Audio41745 screen that run through its own helpers: track info and the cache
 * marks. The system's part is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio41745Test {
    /**
     * The trailing dot lets action names be appended straight onto the package prefix.
     */
    private static final String PACKAGE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioScreenHost host;
    /**
     * Every screen a test starts is kept, including the second one the stream test starts, so that
     * tearDown can pause, stop and destroy each of them.
     */
    private final List<ActivityController<Audio41745>> started = new ArrayList<>();
    private Audio41745 activity;

    @Before
    public void setUp() {
        // The lookups run as soon as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset opens as one data source, whose tags the tests set
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every prepared player reports a duration of 60000 ms and no preparation delay, whichever
        // source it opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A fresh host per test means fresh AudioService and AudioCacheService instances, bound to
        // whatever screen the test starts.
        host = new AudioScreenHost();
    }

    private void start() {
        // setup takes the screen through create, start and resume. The controller is stored before
        // the activity is read, so tearDown reaches every screen.
        started.add(Robolectric.buildActivity(Audio41745.class).setup());
        activity = started.get(started.size() - 1).get();
        // Running the main looper lets the service connections and the list layout posted during
        // setup finish before rows are looked up.
        idle();
    }

    /** The screens and services go, so that their receivers hear no later test's broadcasts. */
    @After
    public void tearDown() {
        for (ActivityController<Audio41745> screen : started) {
            screen.pause().stop().destroy();
        }
        host.release("audio_cache.dat", "Audio41745_cache.dat");
        Audio41745_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The list the playlist manager hands over. */
    private void load(AudioItem... items) {
        // The new list replaces whatever the manager held. tearDown sets it back to null.
        Audio41745_PlaylistManager.setLoadedPlaylist(new Playlist("Audio41745/playlist_2", "Audio41745/playlist_2",
                Arrays.asList(items)));
        // The broadcast goes through the app-local manager with the default category, and idle
        // then delivers it and lets the screen lay out the new rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PACKAGE + "Audio41745.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void trackInfoShowsEachTagUnderItsLineAndFallsBackToTheTrackTexts() {
        // All three tags are stored under the "asset" key that setUp's transform gives every
        // asset, so any asset-backed track reports them.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();

        // Row 1 of the screen's own list is the track the assertions expect to be titled "Tone 2",
        // with the shared asset description.
        trackInfo(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 2", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // An asset track has no stream statistics, so the stream line is hidden rather than shown
        // empty.
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
        assertEquals("A short placeholder tone.", text(dialog, R.id.description_text));

        // A track whose file cannot be opened shows its own title and description only
        load(new AudioItem("missing.wav", "Missing", "Not among the assets", AudioItem.TrackType.ASSET));
        // The assertions below read the same dialog object as before, so the second lookup fills
        // that dialog again rather than opening a new one.
        trackInfo(activity, 0);
        assertEquals("Missing", text(dialog, R.id.title_text));
        // A line whose tag could not be read is hidden, not left blank.
        assertEquals(View.GONE, visibility(dialog, R.id.artist_text));
        assertEquals(View.GONE, visibility(dialog, R.id.year_text));
        assertEquals("Not among the assets", text(dialog, R.id.description_text));
    }

    @Test
    public void reloadedListWithATrackAddedBeforeKeepsTheTrackThePlayerIsOn() {
        start();
        // Clicking the first row starts playback, and deliver hands the started intent to
        // AudioService, so the player sits on the first track of the screen's list.
        row(activity, 0).performClick();
        host.deliver();

        // tone_3 is placed ahead, so the track that was at index 0 moves to index 1. Both the
        // player's current index and the activated row must follow it rather than stay at 0.
        load(asset("tone_3.wav", "Tone 3"), asset("tone_1.wav", "Tone 1"), asset("tone_2.wav", "Tone 2"));

        assertEquals(1, host.audio.get().getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void streamInfoShowsTheServersStatsAndAFailedLookupEndsInAToast() throws Exception {
        // Port 0 lets the system pick a free port. The track URL is then built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream lookup is answered by this page on the stream's own host and port.
        server.createContext("/7.html", exchange -> {
            // The assertions below read 5 from this comma-separated body as the listener count, 4
            // as unique listeners, 128 as the bitrate and the last field as the song title.
            byte[] page = "<html><body>5,1,10,100,4,128,Evening Zikir</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AudioItem live = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", "",
                AudioItem.TrackType.SHOUTCAST);
        start();
        load(live);
        // trackInfo idles and lookups run inline, so the lookup is done before the finally block
        // stops the server, and the port is freed even if the lookup throws.
        try {
            trackInfo(activity, 0);
        } finally {
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title joins the track title and the stream title with two platform line separators,
        // so a blank line sits between "Live" and "Evening Zikir".
        String separator = System.getProperty("line.separator");
        assertEquals("Live" + separator + separator + "Evening Zikir", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));

        // Once the server is gone the lookup ends in a toast, and the next one shows the track at once
        start();
        load(live);
        trackInfo(activity, 0);
        // The failed lookup ends in this toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        trackInfo(activity, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live", text(dialog, R.id.title_text));
        // Without stream data, the stream line stays hidden and the title is the track's title
        // alone.
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cacheMarksFollowTheFilesOnDisk() throws Exception {
        // The cache directory sits on external storage, so storage is reported mounted before the
        // map is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The map holds up to 10 entries and has no deletion listener, so nothing is evicted in
        // this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        File kept = new File(map.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        // tone_1 is marked complete but its file is never created. tone_2 is complete with a real
        // file. tone_3 has a real file and is only in the DOWNLOADED state.
        map.setPath("tone_1.wav", new File(map.getDirectory(), "gone.wav").getPath());
        map.setComplete("tone_1.wav", true);
        map.setPath("tone_2.wav", kept.getPath());
        map.setComplete("tone_2.wav", true);
        map.setPath("tone_3.wav", kept.getPath());
        map.setState("tone_3.wav", CacheItem.CacheState.DOWNLOADED);
        // The map is registered under the same cache file name that tearDown releases, so the
        // screen's cache service uses it rather than reading a file.
        AudioCacheService.registerCache("Audio41745_cache.dat", map);

        start();

        // Availability follows the disk: a missing file clears it despite the complete mark, and
        // an existing file sets it whether the entry was marked complete or was only DOWNLOADED.
        assertFalse(host.cache.getItem("tone_1.wav").available);
        assertTrue(host.cache.getItem("tone_2.wav").available);
        assertTrue(host.cache.getItem("tone_3.wav").available);
    }
}
