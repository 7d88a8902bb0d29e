/*
 * Drives the Audio41739 screen under Robolectric with the audio and cache services that
 * AudioScreenHost supplies. Tests tap rows, transport buttons, menu items and the seek bar, pass
 * the results on with host.deliver() or idle(), and then read the player's state and the screen's
 * views. setUp gives every media file a 60 second length and maps every asset to one data source
 * named "asset", so tags set for that source apply to any asset track. Every screen opened is kept
 * so that tearDown can destroy them all before it releases the services and clears the loaded
 * playlist.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.asset;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.idle;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.row;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.select;
import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio41739 screen as the launcher opens it, with the system's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class Audio41739Test {
    /**
     * Prefix for the package-qualified action and extra names that the screen and the services
     * use.
     */
    private static final String PACKAGE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioScreenHost host;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    /**
     * Holds every screen opened, including the second one in the shuffle test, so that none
     * outlives its test.
     */
    private final List<ActivityController<Audio41739>> screens = new ArrayList<>();
    private Audio41739 activity;

    @Before
    public void setUp() {
        // Every source reports 60000 ms, which the total-time label shows as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset opens as one data source, whose tags the tests set
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new AudioScreenHost();
        audio = host.audio;
        cache = host.cache;
        // A fresh screen opens before each test, so its three default tracks are already listed.
        activity = open();
    }

    private Audio41739 open() {
        screens.add(Robolectric.buildActivity(Audio41739.class).setup());
        // Idling lets the screen's start-up posts and broadcasts finish before a test reads it.
        idle();
        return screens.get(screens.size() - 1).get();
    }

    /** The broadcast manager and the services' statics outlive the test: everything is let go. */
    @After
    public void tearDown() {
        for (ActivityController<Audio41739> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The named cache files are removed so that cached state does not carry into the next
        // test.
        host.release("audio_cache.dat", "Audio41739_cache.dat");
        // The loaded playlist is held statically; clearing it keeps one test's list from reaching
        // the next.
        Audio41739_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Shows the given tracks as the list the playlist manager loaded. */
    private void load(AudioItem... items) {
        // The list is stored before the broadcast is sent, so it is in place when the screen
        // reacts to the broadcast.
        Audio41739_PlaylistManager.setLoadedPlaylist(new Playlist("Audio41739/playlist_0", "Audio41739/playlist_0",
                new ArrayList<>(Arrays.asList(items))));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PACKAGE + "Audio41739.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Delivering after the click lets its effect reach the player before the test reads it.
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        // The default playlist holds three tracks.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 2", ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());

        row(activity, 1).performClick();
        host.deliver();

        assertTrue(audio.get().isPlaying());
        assertEquals("Tone 2", audio.get().getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        // 60000 ms from the media info provider formats as "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The tapped row is activated because the adapter marks the playlist's current index.
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void reloadedListWithATrackAddedBeforeKeepsTheTrackThePlayerIsOn() {
        row(activity, 0).performClick();
        host.deliver();

        // Inserting Tone 3 ahead of Tone 1 moves the playing track from index 0 to 1; the current
        // index must follow the track, not stay at 0.
        load(asset("tone_3.wav", "Tone 3"), asset("tone_1.wav", "Tone 1"), asset("tone_2.wav", "Tone 2"));

        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void transportButtonsAndSeekBarDriveThePlayer() {
        row(activity, 0).performClick();
        host.deliver();

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next from Tone 1 reaches Tone 2, and the following next and prev pair lands on Tone 2
        // again.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Tone 2", audio.get().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 30000 ms, as a user's drag would
        // report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        // Comparing whole seconds lets the position differ by a few milliseconds and still pass.
        assertEquals(30, audio.get().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() {
        row(activity, 0).performClick();
        host.deliver();
        // One shuffle tap turns shuffle on, and two repeat taps step the repeat mode to
        // ALL_TRACKS.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // A second screen reads the modes back, showing that they outlive the screen that set
        // them.
        Audio41739 again = open();
        Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the check marks reflect the current
        // modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        trackInfo(activity, 1);
        ((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 2", AudioScreenHost.text(dialog, R.id.title_text));
        assertEquals("The Artist", AudioScreenHost.text(dialog, R.id.artist_text));
        assertEquals("The Album", AudioScreenHost.text(dialog, R.id.album_text));
        // No year tag was set, so the year row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());

        // A track whose file cannot be opened then shows its own title and description only
        load(new AudioItem("missing.wav", "Missing", "Not among the assets", AudioItem.TrackType.ASSET));
        trackInfo(activity, 0);
        // The same dialog object is read again, so the screen reuses one dialog for track info.
        assertEquals("Missing", AudioScreenHost.text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Not among the assets", AudioScreenHost.text(dialog, R.id.description_text));
    }

    @Test
    public void shareSendsTheTrackTitle() {
        // Row 0 with action group 4 is the share item, and the shared text quotes Tone 1's title.
        select(activity, 0, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void writeSettings(int mode) {
        // The AppOpsManager shadow's mode decides whether the app may change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsSetAfterThePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write access starts refused, so the screen has to send the user to the system settings
        // first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(activity, 1, 1);
        // The user agrees to open the system settings and lets the app change them
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // button1 is the positive button of the AlertDialog that offers to open the settings.
            if (dialog instanceof AlertDialog) {
                dialog.findViewById(android.R.id.button1).performClick();
            }
        }
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result comes back only after write access has been allowed, and the storage
        // permission request follows it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission is asked, and granted
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = null;
        // The loop keeps the last SetRingtoneService start, which is the one this flow made.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                set = intent;
            }
        }
        assertNotNull(set);
        // TYPE_RINGTONE shows that action 1 on row 1 sets the phone ringtone to Tone 2, the track
        // carried in the extra.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone 2", item.title);
    }

    @Test
    public void downloadItemsOfARemoteTrackReachTheCache() {
        // Only the cache's entry for this address is checked.
        String address = "http://127.0.0.1:9/track.mp3";
        load(new AudioItem(address, "Remote", "", AudioItem.TrackType.REMOTE));

        // Group 12 is the download item that addCacheItems adds for downloadable, non-live tracks.
        select(activity, 0, 12);
        assertTrue(cache.contains(address));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the action bar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the launcher and finishes this screen.
        assertTrue(activity.isFinishing());
    }
}
