/*
 * Drives AudioService through the start intents and calls that the app's screens use, under
 * Robolectric, with every media source reported as a 2000 ms track. It checks the local
 * broadcasts, states, notification, retries, cache use and audio-focus handling that result. setUp
 * registers one receiver that records every broadcast into a shared list. send starts a command
 * and idle advances the main looper; both then turn the recorded intents into short strings such
 * as "Playing" or "POSITION 500" and empty the list. Each assertion therefore sees only the
 * broadcasts produced since the previous send or idle call.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService sent the intents the screens send, with the host's player playing 2-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; the trailing dot lets full
     * names be built by plain concatenation, e.g. PACKAGE + "broadcast.STATE_CHANGED".
     */
    private static final String PACKAGE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.";
    /**
     * Playlist id of every list built here; the load test also passes it as the PLAYLIST_ID extra
     * and expects the loaded list to carry it.
     */
    private static final String LIST = "Audio41739/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by send and idle, so it holds only the
     * broadcasts of the step under test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 2000 ms duration, which is why getDuration returns 2000 and
        // why idling 2100 ms reaches the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        // An IntentFilter rejects any intent carrying a category the filter lacks, so this lets
        // broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs here; each command is delivered later through controller.withIntent,
        // as the system would deliver it.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Builds the list the screen shows from its resource arrays, with tracks titled "Tone 1",
     * "Tone 2" and so on, under the given repeat mode.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = LIST;
        builder.repeatMode = repeatMode;
        return builder.fromResources(app, R.array.Audio41739_track_files, R.array.Audio41739_track_titles,
                R.array.Audio41739_track_descriptions, R.array.Audio41739_track_types).build();
    }

    /** Delivers the intent as the system does; returns the broadcasts, as "ACTION extra". */
    private List<String> send(Intent intent) {
        // Clearing first drops anything left over from earlier steps that was never read.
        broadcasts.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // A zero duration still runs every task already queued on the main looper, so posted
        // broadcasts arrive before the list is read.
        return idle(Duration.ZERO);
    }

    private List<String> idle(Duration time) {
        // Advancing the paused main looper runs delayed tasks due within the time given, e.g. the
        // end of a 2000 ms track when idling 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips PACKAGE + "broadcast.", so "...broadcast.TRACK_CHANGED" becomes
            // "TRACK_CHANGED".
            String name = broadcast.getAction().substring((PACKAGE + "broadcast.").length());
            String state = broadcast.getStringExtra(PACKAGE + "extra.STATE");
            // STATE_CHANGED is recorded as its state alone, e.g. "Playing"; text, position and
            // error broadcasts as a label plus their extra; any other action as its bare name. A
            // missing position extra shows as -1.
            names.add(name.equals("STATE_CHANGED") ? state
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? "TEXT " + broadcast.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT")
                    : name.equals("POSITION_CHANGED") ? "POSITION " + broadcast.getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1)
                    : name.equals("ERROR") ? "ERROR " + broadcast.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE") : name);
        }
        // Emptying the list here keeps a later idle from reporting these broadcasts again.
        broadcasts.clear();
        return names;
    }

    /**
     * The index picks the track to play, so play(1) asks for the second track.
     */
    private Intent play(int index) {
        return new Intent(service.getPlayAction()).putExtra(PACKAGE + "extra.TRACK_INDEX", index).putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
    }

    @Test
    public void transportControlsGiveTheStatesAndBroadcastsTheScreensRead() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));

        // A fresh start broadcasts the track change and its text before the two state changes, in
        // exactly this order.
        assertEquals(List.of("TRACK_CHANGED", "TEXT Tone 1", "Preparing", "Playing"), send(play(0)));
        assertTrue(service.isPlaying());
        assertEquals("Tone 1", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        // While playing, the service is in the foreground with a notification titled by the track
        // and carrying three actions.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);

        service.seekTo(500);
        // The seek's position broadcast arrives only once the main looper runs.
        assertEquals(List.of("POSITION 500"), idle(Duration.ZERO));
        assertEquals(List.of("Paused"), send(new Intent(service.getPauseAction())));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Playing the same index again resumes rather than restarts: only "Playing" is sent, and
        // the 500 ms position from the seek is kept.
        assertEquals(List.of("Playing"), send(play(0)));
        assertEquals(500, service.getCurrentPosition());

        // Next moves to index 1 and goes through the full change, text, prepare and play sequence.
        assertEquals(List.of("TRACK_CHANGED", "TEXT Tone 2", "Preparing", "Playing"), send(new Intent(service.getNextAction())));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", service.getCurrentItem().title);
        send(new Intent(service.getPreviousAction()));
        assertEquals("Tone 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);

        // Stop drops the current track, so the position reads -1, and the service leaves the
        // foreground.
        assertEquals(List.of("Stopped"), send(new Intent(service.getStopAction())));
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        // Each row holds a repeat mode, a start index, and the title expected after the track
        // ends, or null when playback should stop. OFF at index 2, the last of three, stops;
        // ONE_TRACK at 1 replays Tone 2; ALL_TRACKS at 2 wraps round to Tone 1.
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, "Tone 2"},
                {Playlist.RepeatMode.OFF, 2, null},
                {Playlist.RepeatMode.ONE_TRACK, 1, "Tone 2"},
                {Playlist.RepeatMode.ALL_TRACKS, 2, "Tone 1"},
        };
        for (Object[] c : cases) {
            // The same service serves every row; setPlaylist replaces the list before each start.
            service.setPlaylist(playlist((Playlist.RepeatMode) c[0]));
            send(play((Integer) c[1]));

            // 2100 ms passes the 2000 ms duration by 100 ms, enough for the completion to fire and
            // the next track to begin.
            List<String> after = idle(Duration.ofMillis(2100));
            if (c[2] == null) {
                assertEquals(List.of("Stopped"), after);
            } else {
                assertEquals(List.of("TRACK_CHANGED", "TEXT " + c[2], "Preparing", "Playing"), after);
                assertEquals(c[2], service.getCurrentItem().title);
            }
        }
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItReturnsUnlessTheUserActed() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(play(0));
        // The listener is taken from the last focus request, the one the service made when
        // playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;

        // A transient loss pauses playback, and the following gain resumes it because the pause
        // came from the focus loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto resume turned off while paused, the next gain leaves playback paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackThatFailsIsTriedAgainThenReported() {
        AudioItem item = new AudioItem("http://127.0.0.1:1/gone.mp3", "Gone", "", AudioItem.TrackType.REMOTE);
        // The exception registered for this source makes every prepare of it fail, whatever the
        // address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unreachable"));
        service.setPlaylist(new Playlist(LIST, LIST, new ArrayList<>(List.of(item))));

        List<String> sent = send(play(0));

        // Four "Preparing" broadcasts are the first attempt plus three retries, matching
        // retryCount 3; after the last failure the service stops, then reports the error with the
        // track's title.
        assertEquals(4, sent.stream().filter("Preparing"::equals).count());
        assertEquals(List.of("Stopped", "ERROR Unable to play Gone"), sent.subList(sent.size() - 2, sent.size()));
        assertEquals(3, service.retryCount);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndAnotherStreams() throws IOException {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given, in order, while still reporting 2000 ms
        // tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        AudioItem downloaded = new AudioItem("http://127.0.0.1:1/saved.mp3", "Saved", "", AudioItem.TrackType.REMOTE);
        AudioItem other = new AudioItem("http://127.0.0.1:1/other.mp3", "Other", "", AudioItem.TrackType.REMOTE);
        AudioCacheMap map = new AudioCacheMap(10, null);
        // An empty file in the map's directory stands in for the finished download of the first
        // track.
        File file = new File(map.getDirectory(), "saved.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setPath(downloaded.uri, file.getPath());
        map.setComplete(downloaded.uri, true);
        // The service finds the map under this name; the finally block unregisters it so later
        // tests see no cached files.
        AudioCacheService.registerCache("Audio41739_cache.dat", map);
        try {
            service.setPlaylist(new Playlist(LIST, LIST, new ArrayList<>(List.of(downloaded, other))));

            send(play(0));
            assertFalse(service.isStreaming());
            send(play(1));
            assertTrue(service.isStreaming());
            // The first track is opened from the cached file path and the second from its remote
            // uri, which is why isStreaming goes from false to true.
            assertEquals(List.of(DataSource.toDataSource(file.getPath()), DataSource.toDataSource(other.uri)), sources);
        } finally {
            AudioCacheService.registerCache("Audio41739_cache.dat", null);
        }
    }

    /**
     * A PLAY for a list the service does not hold asks the list's manager to load it. Here there is
     * no saved copy yet, so the service waits on until the screen's EXPAND has made and saved one.
     * A tap on the notification then opens the screen.
     */
    @Test
    public void aListNotHeldIsLoadedByItsManagerAndThenPlayed() {
        // A load request for the manager, wrapped below in a PendingIntent so the service can
        // start it when the list is missing.
        Intent load = Audio41739_PlaylistManager.createLoadIntent(app, "Audio41739_playlist.json");
        Intent intent = play(1).putExtra(PACKAGE + "extra.PLAYLIST_ID", LIST).putExtra(PACKAGE + "extra.TITLE", "Tone 2")
                .putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", Audio41739_PlaylistManager.getPreferencesName())
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // Without the list, the service only broadcasts the text from the TITLE extra and holds no
        // playlist.
        assertEquals(List.of("TEXT Tone 2"), send(intent));
        assertNull(service.getPlaylist());
        Audio41739_PlaylistManager manager = Robolectric.buildService(Audio41739_PlaylistManager.class).create().get();
        // The next started service is the load intent the service fired; with no saved file yet,
        // handling it leads to no service broadcast.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        assertEquals(List.of(), idle(Duration.ZERO));

        Playlist seed = playlist(Playlist.RepeatMode.OFF);
        // The owner class set here is the screen that the notification's tap must open.
        seed.ownerClassName = Audio41739.class.getName();
        Audio41739_PlaylistManager.setLoadedPlaylist(seed);
        manager.onHandleIntent(new Intent(Audio41739_PlaylistManager.ACTION_EXPAND)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio41739_track_files)
                .putExtra(PACKAGE + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41739_track_titles)
                .putExtra(PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41739_track_descriptions)
                .putExtra(PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41739_track_types)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Audio41739_playlist.json")
                .putExtra(PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        // Idling delivers the manager's broadcasts, after which the next started service is
        // handled as a load that now finds the saved file.
        idle(Duration.ZERO);
        manager.onHandleIntent(shadowOf(app).getNextStartedService());

        // The loaded list starts at index 1, as the original PLAY asked.
        assertEquals(List.of("TRACK_CHANGED", "TEXT Tone 2", "Preparing", "Playing"), idle(Duration.ZERO));
        assertEquals(LIST, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio41739.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }
}
