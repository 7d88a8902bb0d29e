/*
 * Covers the Audio41743 screen in the parts it handles itself: being reached from the launcher's
 * section list, track info for assets, unreadable assets and SHOUTCAST streams, the cache check at
 * start and a reloaded list. setUp makes AsyncTask background work run at once on the calling
 * thread, so a lookup's result waits only for the main looper to idle. A local HttpServer serves a
 * stream's stats page and counts the requests it gets, so a test can prove that a failed lookup is
 * not repeated.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio41743 screen where it takes its own path: opened from the launcher, its track-info
 * helpers, its cache check and the reloaded list that keeps the playing track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio41743Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioScreenHost host;
    private final List<ActivityController<Audio41743>> screens = new ArrayList<>();
    private Audio41743 activity;
    private HttpServer server;
    /**
     * Counts fetches of the stats page so a test can check it was asked for only once.
     */
    private int requests;

    @Before
    public void setUp() {
        // The lookups run at once; their results arrive when the main thread idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new AudioScreenHost();
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio41743> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.release("audio_cache.dat", "Audio41743_cache.dat");
        Audio41743_PlaylistManager.setLoadedPlaylist(null);
        // The server exists only in tests that call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Takes the launcher's intent or null; idling afterwards lets start-up lookups and broadcasts
     * finish.
     */
    private void open(Intent intent) {
        screens.add(Robolectric.buildActivity(Audio41743.class, intent).setup());
        activity = screens.get(screens.size() - 1).get();
        idle();
    }

    /** Shows the given tracks as the list the playlist manager loaded. */
    private void load(AudioItem... items) {
        Audio41743_PlaylistManager.setLoadedPlaylist(new Playlist("Audio41743/playlist_1", "Audio41743/playlist_1",
                new ArrayList<>(Arrays.asList(items))));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    @Test
    public void launcherOpensTheScreenAndATapPlaysATrack() {
        DashboardActivity launcher = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The first child of the launcher's content root is its list of sections.
        ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < sections.getCount(); i++) {
            // The section whose label matches the screen's title string is clicked, which starts
            // the screen.
            if (app.getString(R.string.Audio41743_activity_title).equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        // The screen is opened with the intent the launcher started, so it arrives just as it
        // would from the launcher.
        open(shadowOf(launcher).getNextStartedActivity());

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(activity, 1).performClick();
        host.deliver();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Tone 2", host.audio.get().getCurrentItem().title);
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void reloadedListKeepsTheTrackThePlayerIsOn() {
        open(null);
        row(activity, 0).performClick();
        host.deliver();

        // A track is added before the one playing
        load(asset("tone_3.wav", "Tone 3"), asset("tone_1.wav", "Tone 1"), asset("tone_2.wav", "Tone 2"));

        // Tone 1 moved from index 0 to 1, and the service's current index moved with it.
        assertEquals(1, host.audio.get().getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(null);

        // No get() is needed, unlike in Audio41739Test, because the lookup already ran inline
        // under the executor override.
        trackInfo(activity, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 1", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        // Year is shown and album hidden, the reverse of the Audio41739 case, because only artist
        // and year tags were set.
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeReadShowsThePlaylistTexts() {
        open(null);
        // The asset helper gives the track the description that the dialog falls back to when the
        // file cannot be opened.
        load(asset("missing.wav", "Missing"));

        trackInfo(activity, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("A short placeholder tone.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** Serves the given 7.html page on this machine and returns the stream's address there. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests++;
            // ISO-8859-1 gives one byte per character, so body.length is the exact content length
            // sent in the header.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only the host and port are used: the track points at /stream, but the stats are read
        // from /7.html on the same server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamInfoShowsTheServersStats() throws Exception {
        open(null);
        // Traced through the expected dialog, 12 is listeners, 40 the peak, 100 the maximum, 9
        // unique listeners and 128 the bitrate, and everything after the sixth comma, its own
        // comma included, is the song title.
        load(new AudioItem(serve("<html><body>12,1,40,100,9,128,Live Set, Part 2</body></html>"), "Radio", "",
                AudioItem.TrackType.SHOUTCAST));

        trackInfo(activity, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String separator = System.getProperty("line.separator");
        // The title text is the track title, a blank line, then the stream's song title.
        assertEquals("Radio" + separator + separator + "Live Set, Part 2", text(dialog, R.id.title_text));
        assertEquals(String.join(separator, "The stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbit/s"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatsIsNotAskedAgain() throws Exception {
        open(null);
        load(new AudioItem(serve("<html><body>Not a stats page</body></html>"), "Radio", "", AudioItem.TrackType.SHOUTCAST));

        trackInfo(activity, 0);
        // A page that does not parse as stats makes the lookup fail and show a toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The second time the dialog shows the playlist's texts at once
        trackInfo(activity, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // One request in total proves that the failed stream was remembered and not fetched again.
        assertEquals(1, requests);
    }

    @Test
    public void boundCacheDropsTheMarkOfAFileThatIsGone() {
        // The cache marks tone_2.wav complete before the screen starts, and binding the cache at
        // start must find that no such downloaded file exists.
        host.cache.setComplete("tone_2.wav", true);

        open(null);

        // available is false, so the mark was dropped.
        assertFalse(host.cache.getItem("tone_2.wav").available);
    }
}
