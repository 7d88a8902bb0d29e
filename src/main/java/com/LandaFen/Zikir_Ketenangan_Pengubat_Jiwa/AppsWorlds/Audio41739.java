/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a second
 * bound AudioCacheService tracks downloaded copies of the tracks. onCreate either builds the
 * Playlist straight from the Audio41739_track_* string arrays, or asks Audio41739_PlaylistManager
 * to load or expand it and waits for the manager's broadcast. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these in turn. When the
 * player service connects, the activity either adopts the service's list or hands the service its
 * own, and later service broadcasts update the title, seek bar and play/pause buttons. Context
 * menu entries start downloads, share text, open a track info dialog, or set a track as a system
 * sound through a two-step permission flow that parks its request in pendingRequestCode and
 * pendingItemIndex. Shuffle and repeat modes are kept in SharedPreferences and are pushed to both
 * this screen's playlist and the service's playlist.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, track-selection and track-menu callbacks itself, so the transport buttons
 * and every TrackListAdapter row call back into this one object; setupPlaylistList passes this
 * three times when it builds the adapter.
 */
public class Audio41739 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key has to match
     * in both places, or the restored value silently falls back to the getter's default.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The scroll
     * position, player state and current track go to getPreferences instead, which is a separate
     * file private to this activity.
     */
    private static final String PREFS_NAME = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioActivity";
    private static final String KEY_SCROLL_POSITION = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Holds the ShuffleMode enum name; getSavedShuffleMode parses it with valueOf, so a stored
     * string that no longer matches a constant makes valueOf throw IllegalArgumentException.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Context menu group ids. Each menu entry uses one of these as its group and the track
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position back from getItemId.
     */
    private static final int ID_SET_TRACK_AS_RINGTONE = 1;
    private static final int ID_SET_TRACK_AS_NOTIFICATION_SOUND = 2;
    private static final int ID_SET_TRACK_AS_ALARM_SOUND = 3;
    private static final int ID_SHARE_TRACK = 4;
    private static final int ID_GET_TRACK_INFO = 6;
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD_AUDIO = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY_TRACK = 14;
    private static final int ID_RESUME_TRACK = 15;
    private static final int ID_PAUSE_TRACK = 16;
    private static final int ID_STOP_TRACK = 17;
    private static final int ID_RESTART_TRACK = 18;
    private static final int ID_DELETE_AUDIO_CACHE = 19;
    /**
     * Ids for the managed dialogs: showDialog builds each one once through onCreateDialog, and
     * onPrepareDialog runs before every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes. They are stored in pendingRequestCode and also passed to
     * requestPermissions, so onRequestPermissionsResult and the already-granted branch can map a
     * reply back to a sound type.
     */
    private static final int PERMISSION_REQUEST_SET_TRACK_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_TRACK_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_TRACK_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it
     * differs from 1 to 3, so onActivityResult can tell this reply apart from the others.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000); it is passed to the playlist
     * manager as the maximum age of the saved playlist file.
     */
    private static final int SAVED_PLAYLIST_REFRESH_INTERVAL = 86400000;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one ParentChecker; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays at -1 until onCreate resolves it through AppInfo; it feeds the fallback share text
     * when no track title can be built.
     */
    int defaultNameResId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Request waiting for a permission
    private int pendingRequestCode;
    /**
     * Together with pendingRequestCode this parks a set-as-sound request across a permission
     * prompt. Both are -1 when nothing is pending, and every set, cancel, denial and completion
     * path writes the two together.
     */
    private int pendingItemIndex;

    /**
     * The list shown in the RecyclerView. It can be a different object from the one the service
     * plays, and it is replaced outright when the service turns out to play the same list or when
     * a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * True when the track resources call for expansion by the playlist manager; it decides whether
     * onStop saves the list, whether onRestart reloads it and whether the refresh menu item
     * exists.
     */
    private boolean playlistExpandable;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * value across onStop, when the binding itself is released.
     */
    private AudioService audioService;
    private PlayMode playerType;
    private SeekBar seekBar;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved in the bundle and compared against the no-track string.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 when nothing is requested; otherwise the track index from the AutoPlayTrack intent extra.
     * Whichever of onServiceConnected and setupPlaylistList first runs with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    private boolean shouldAutoPlayFirst;

    /**
     * Null until onCreateOptionsMenu runs, and stays null when no refresh action is needed;
     * showRefreshProgress reads that null as the cue to defer the spinner.
     */
    private MenuItem refreshMenuItem;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The info dialog's contents are kept in these fields rather than in views, so they can be
     * saved in the bundle and refilled into a rebuilt dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is up. It is saved
     * in the bundle, and onPrepareDialog for the progress dialog starts a fetch for whatever item
     * it holds.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    InfoTask trackInfoTask;
    private View trackInfoView;
    private Dialog trackInfoDialog;

    /**
     * Read by isNewUrl: a live stream whose URL equals this value gets an empty info dialog
     * instead of a server query. Being volatile, a value written on another thread is visible to
     * the UI thread that reads it.
     */
    volatile String lastFailedUrl;
    /**
     * True when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
     * shows the spinner. It is also saved in the bundle.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;
    private Toast toast;
    /**
     * Taken from bindService's return value in onStart, so it is already true while the connection
     * is still pending, and set true again on connect.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * bindRequested covers the gap between bindService and onServiceConnected. It stops onStart
     * and playTrackAt from binding twice, and it lets onStop unbind a request that has not
     * connected yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    private boolean retainedInstance;
    /**
     * The visibility the next blink tick will apply to the current-time label; the blink runnable
     * flips it on each tick.
     */
    private boolean labelVisible;
    /**
     * Created in the constructor, so it is tied to the looper of the thread that builds the
     * activity; dialog work from showTrackInfo and onPrepareDialog is posted through it.
     */
    private final Handler handler;
    private CacheApi cacheApi;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation;

    private int iconColor;
    private int accentColor;
    private int toolbarColor;

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    /**
     * Flashes the current-time label while playback is paused; showCurrentTimeLabel stops it and
     * makes the label visible again.
     */
    private TitleBlinker blinkTimer;
    /**
     * A self-rescheduling runnable, posted on the seek bar, that keeps the seek bar and the time
     * text in step with the service.
     */
    private Runnable seekUpdater;

    /**
     * Sets the field defaults and builds both service connections, the blink runnable and the seek
     * updater. Views are looked up later, since none exist until setContentView has run.
     */
    public Audio41739()
    {
        defaultNameResId = -1;

        // -1 in both means no set-as-sound request is waiting for a permission.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;

        // Overwritten from PodcastPreferences in onStart.
        this.playerType = PlayMode.STREAM;
        this.toast = null;

        // Both colors start at the same fixed ARGB value; applyThemeColors replaces them once a
        // text color or a toolbar theme is available.
        this.iconColor = -536870913;
        this.accentColor = -536870913;

        this.serviceBound = false;
        this.bindRequested = false;
        // These flags gate the context menu entries and the matching actions in
        // onContextItemSelected; none is changed elsewhere in this class.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.labelVisible = false;
        this.handler = new Handler();

        this.lastRotation = -1;

        // Track requested by the launching intent
        this.autoPlayTrack = -1;

        // Player service connection: on connect it refreshes the seek bar, reconciles this
        // screen's list with the service's, runs any pending auto-play and refreshes the mode
        // buttons, in that order.
        this.serviceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                // The service object comes from the binder's serviceRef; audioService can come out
                // null here, and each use below checks for that.
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioService = (AudioService) binder.serviceRef.get();
                // Set before updateSeekBar, which runs next and reads the service through
                // isPlayingCurrentPlaylist.
                serviceBound = true;

                // Update the time displays and seek bar
                updateSeekBar();

                // Blinks only when the service is paused on this screen's own list; a pause on
                // another list leaves the label steady.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // Blink the current time while paused
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }

                // See if the state of the current list has changed
                if (playlist != null && audioService != null)
                {
                    // Three cases: a non-empty service list that isSamePlaylist as ours replaces
                    // ours, so the rows show the service's current index and state; an empty or
                    // missing service list receives ours; a non-empty different list leaves both
                    // sides untouched.
                    Playlist oldList = audioService.getPlaylist();

                    if (oldList != null && oldList.size() != 0)
                    {
                        if (playlist.isSamePlaylist(oldList))
                        {
                            // Use the list that the service is playing
                            playlist = oldList;
                            // retryCount is reset and auto-resume switched off each time a list is
                            // adopted or handed over; the same pair comes before most play, pause
                            // and stop requests in this class.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            // The adapter is pointed at the adopted list object so that row states
                            // follow the list the service is actually advancing.
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(oldList);
                            }
                        }
                    } else
                    {
                        // The service has no list, so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // An explicit autoPlayTrack takes priority over shouldAutoPlayFirst; both are
                    // cleared here so that setupPlaylistList does not start the same track a
                    // second time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlayFirst = false;
                    } else if (shouldAutoPlayFirst)
                    {
                        playTrackAt(0);
                        shouldAutoPlayFirst = false;
                    }
                }

                // Update the shuffle mode display
                updateShuffleButton(getShuffleMode());

                // Update the repeat mode display
                updateRepeatButton(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its value until onDestroy.
                serviceBound = false;
            }
        };
        // The cache file names are set again on every connection. cacheApi is dropped when the
        // connection is lost.
        this.cacheConnection = new ServiceConnection()
        {
            // Cache service connection: each connect loads the cache data, names this screen's
            // cache file and starts a fresh CacheSyncTask.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // The shared audio_cache.dat is merged first and this screen's
                // Audio41739_cache.dat is named second; CacheSyncTask is started only after both
                // calls.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrentFile("Audio41739_cache.dat");
                // Bring the list's cache marks in line with the files and the player
                cacheTask = new CacheSyncTask();
                // onStop cancels this task, so a task left over from an earlier start does not
                // redraw the list after the activity has stopped.
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // cacheApi is dropped here, but audioCacheService keeps its value.
                cacheBound = false;
                cacheApi = null;
            }
        };

        // Each tick flips the label: with labelVisible true the label is shown and the flag set
        // false, so successive ticks alternate visible, invisible, visible.
        this.blinkTimer = new TitleBlinker(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (labelVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    labelVisible = !labelVisible;
                }
            }
        });

        // Refreshes the seek bar once a second while playing. The chain ends when the service
        // stops playing, or at the first tick after onStop has nulled seekBar.
        seekUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the bar is still given the
                    // value, but the label reads 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Wait 1 second before updating again
                    if (audioService.isPlaying())
                    {
                        // Each tick posts the next one only while the service is playing. A later
                        // Playing broadcast restarts the chain through updateSeekBar.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView()
    {
        // audio_main is expected to hold the recycler, the music_controls stub and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Sets up the views, restores the dialog and title state from the bundle, and then either
     * starts a playlist load, builds the list from resources, or waits for a manager that is
     * already busy. No service is bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio41739_activity_title);

        // Inflate the music controls ViewStub
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
            {
                // Unable to inflate
                musicStub.setVisibility(View.GONE);
            }
        }

        // The null checks allow for buttons that are already cached; updatePlayPauseButtons uses
        // the same lazy lookup and shares these fields.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Set up shuffle mode indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators, like the transport buttons, all route to onClick,
        // which tells them apart by view id.
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set up repeat mode indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row size does not depend on the adapter's contents, so adapter changes do not
        // trigger a full relayout of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get the default name for tracks
        if (this.defaultNameResId == -1)
        {
            // Resolved once; a recreated activity starts from -1 in the constructor and resolves
            // it again.
            this.defaultNameResId = AppInfo.getDefaultNameResId(this);
        }

        // True when the info dialog was showing or an info fetch was underway; it selects the
        // maximum age passed to startPlaylistLoad below.
        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // Restore data for the dialog boxes
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            // The stored URL comes back under the LastBad7Html key; isNewUrl compares live stream
            // URLs against it.
            this.lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pendingItem means the progress dialog was up, so the fetch also counts as
            // pending.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            // 0 when nothing was saved, which puts the description at its top.
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null)
            {
                // The music controls stub is already inflated at this point, so setTrackTitle can
                // find the title view and the last status shows before any service broadcast
                // arrives.
                this.setTrackTitle(statusText);
            }

            // When restored as true, onCreateOptionsMenu shows the refresh spinner as soon as the
            // menu exists.
            this.progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A track index to start once both the list and the service are ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlayFirst = false;

        // When the playlist manager is already loading or expanding, no new request is sent; the
        // list arrives through the receiver registered in onStart.
        if (!Audio41739_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expand or load the playlist if requested
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41739_track_types, R.array.Audio41739_track_files);
            // Expandable lists always get the refresh menu item, and they get their tracks from
            // the manager rather than from the resource arrays directly.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expire the saved playlist after a day, unless a track info dialog is being restored
                this.startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? SAVED_PLAYLIST_REFRESH_INTERVAL : 0L);
            } else
            {
                // Built with the same name, load mode, modes and owner class as the base list in
                // startPlaylistExpand, so both paths produce lists set up alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio41739/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio41739_track_files,
                        R.array.Audio41739_track_titles,
                        R.array.Audio41739_track_descriptions,
                        R.array.Audio41739_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a rebuilt list starts in
                // the modes the user last chose.
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                // setupPlaylistList runs before any service exists here, so its auto-play branch
                // does nothing at this point; onServiceConnected handles auto-play later.
                this.setupPlaylistList();
            }
        } else
        {
            // Only a fresh start recomputes these flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41739_track_types, R.array.Audio41739_track_files);
            }

            // Update action bar elements
            if (Audio41739_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, this only sets progressRunning, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Volume controls are the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the initial screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The starting rotation is recorded in lastRotation, which stays -1 when no display is
            // available.
            this.lastRotation = display.getRotation();
        }

        // -1 means no text color is supplied, so applyThemeColors takes the colors from the
        // toolbar theme if one is set.
        this.applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio41739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch: the controls keep their background, while applyThemeColors still
        // recomputes the colors from textColor.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The controls are looked up by the stub's id and cast to LinearLayout, so the
            // inflated music_controls layout needs a LinearLayout under that id.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called by the adapter when a row is tapped; it plays that row through the same playTrackAt
     * path as the context menu.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // Play the selected track
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio41739");
    }

    /**
     * Each entry uses its action id as the group and the track position as the item id. For
     * example, a long press on row 3 with sharing enabled adds group 4 with item id 3, which
     * onContextItemSelected reads back as "share track 3".
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                // The info entry needs a real item; with a null item only the generic header is
                // set, but the sound and share entries are still added.
                menu.setHeaderTitle(item.title);
                menu.add(ID_GET_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // Only phones can have ringtones
                if (hasPhoneService())
                {
                    // Skipped on devices with no phone radio, where setTrackAsSound would refuse a
                    // ringtone anyway.
                    menu.add(ID_SET_TRACK_AS_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(ID_SET_TRACK_AS_NOTIFICATION_SOUND, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ID_SET_TRACK_AS_ALARM_SOUND, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled)
            {
                menu.add(ID_SHARE_TRACK, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group as the action and the item id as the track position. For example, group 6
     * with item id 2 opens the info dialog for track 2.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item selected
        int pos = item.getItemId();
        // An id of -1 cannot be a track position, so such items go to the base class.
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();

        Intent intent;
        switch (group)
        {
            // Setting a sound needs two permissions in order: write-settings first, through a
            // system screen, and then storage. Without the first, the request is parked and
            // resumed from onActivityResult.
            case ID_SET_TRACK_AS_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_SET_TRACK_AS_RINGTONE, pos);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_TRACK_AS_RINGTONE, pos);
                    }
                }
                break;
            case ID_SET_TRACK_AS_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_SET_TRACK_AS_NOTIFICATION_SOUND, pos);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_TRACK_AS_NOTIFICATION_SOUND, pos);
                    }
                }
                break;
            case ID_SET_TRACK_AS_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_SET_TRACK_AS_ALARM_SOUND, pos);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_TRACK_AS_ALARM_SOUND, pos);
                    }
                }
                break;
            case ID_SHARE_TRACK:
                if (shareItemEnabled)
                {
                    // Exactly one of toastText and intent ends up non-null: a toast for a missing
                    // list or item, a share intent otherwise.
                    String toastText = null;
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Compute the default text for the item
                            String trackTitle = buildTrackTitle(audioItem);
                            if (trackTitle.length() == 0)
                            {
                                // Use the contextual default text
                                trackTitle = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else
                        {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else
                    {
                        toastText = getString(R.string.error_no_playlist);
                    }

                    if (toastText != null)
                    {
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // showDialog builds the progress dialog once and then calls onPrepareDialog, which
            // starts the fetch for pendingItem; so pendingItem has to be set first.
            case ID_GET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a PendingIntent that plays this track and hands it to the cache service to
            // fire after the download. The play intent names the track index, the playlist id and
            // the manager prefix, and carries a second PendingIntent that asks the manager to load
            // Audio41739_playlist.json.
            case ID_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    // Only downloadable items that are not live streams can be downloaded, the
                    // same check ID_DOWNLOAD_AUDIO makes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct; PendingIntents
                        // whose intents differ only in their extras would otherwise be matched as
                        // one and reuse the first one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX", Audio41739_PlaylistManager.getPreferencesName());
                        // The title extra is added only when it is non-empty.
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TITLE", title);
                        }
                        // Intent to use to reload the playlist
                        Intent loadIntent = Audio41739_PlaylistManager.createLoadIntent(this, "Audio41739_playlist.json");
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // When bound, the cache service is called directly; otherwise an
                        // equivalent DOWNLOAD intent with AUTOPLAY true starts it through the
                        // application context.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else
                        {
                            // Download the item and start it playing
                            intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", true);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio41739");
                    }
                }
                break;
            case ID_DOWNLOAD_AUDIO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The same bound-or-intent split as download-and-play, but with AUTOPLAY
                        // false and no play intent.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case ID_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; when unbound, the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume take the same path: playTrackAt moves the current index and sends a
            // play request.
            case ID_PLAY_TRACK:
            case ID_RESUME_TRACK:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio41739");
                break;
            case ID_PAUSE_TRACK:
                // Acts only when the service is playing this screen's list and pos is its current
                // index; a pause on any other row is ignored.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case ID_STOP_TRACK:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When pos is the service's current track, it seeks to 0 and also resets the track's
            // saved progress; for any other track it only resets the saved progress in the cache.
            // With no service, or another track and no cache service, nothing changes and the rows
            // are not redrawn.
            case ID_RESTART_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ID_DELETE_AUDIO_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // The same bound-or-intent split as the download actions, using the DELETE
                        // action.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guard skipped the action.
        return true;
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Add content view banner ad
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Only the write-settings request code is handled here; the outcome is read from
     * canWriteSettings rather than from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch (requestCode)
        {

            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // Check whether the request was granted
                if (canWriteSettings())
                {
                    // On success the parked request moves on to the storage-permission step with
                    // its own code and position.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else
                {
                    // Permission was denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

        }

        // Runs for every request code, after the write-settings handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Parks the request and then asks through a confirm dialog. Only the OK button opens the
     * system settings screen; every other exit clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start activity to request user permission to write Settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app
                                // rather than showing a list of apps.
                                intent.setData(Uri.parse("package:com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The user canceled
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so the
     * check returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager still counts as a phone; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Only phones can have ringtones
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }
        return false;
    }


    /**
     * The track comes from pendingItemIndex and the sound type from requestCode. For example, code
     * 3 granted with pendingItemIndex 5 sets track 5 as the alarm sound. A denial or an empty
     * result array does nothing but clear the parked request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_TRACK_AS_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_TRACK_AS_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_TRACK_AS_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Only handle the current request once
        pendingRequestCode = -1;
        // This also runs after the default branch, so any permission result clears a parked
        // request.
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, not a live stream, and a
     * phone radio for ringtones. The first failure shows a toast and stops; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int pos, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            // An out-of-range position leaves item null, which leads to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(pos))
            {
                item = playlist.getItem(pos);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only phones can have ringtones
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the failure toasts; any
     * other type throws, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * In order: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds both services, unregisters the three receivers, and drops
     * the cached title and seek bar views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio41739_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested counts as well, since a bind that has not connected yet still has to be
        // undone.
        if (serviceBound || bindRequested)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the seekUpdater chain at its next tick; updateSeekBar looks the
        // view up again on the next start.
        titleView = null;
        seekBar = null;

        // A paused track's blink starts again when the service reconnects on the next start.
        showCurrentTimeLabel();

        // The spinner is collapsed and progressRunning cleared; an expand that is still running
        // does not bring it back until its broadcast or a new request.
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and releases the pending item and the service reference; the bindings
     * were already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Cancel a pending track info task
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches by view id. Transport actions are sent to the service as start intents, and the
     * shuffle and repeat indicators change the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play always hands the service this screen's list and plays its current index (0 with
            // no list), so pressing play while another list was playing switches to this one.
            if (audioService != null)
            {
                // Make sure the service has the current Playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                // Start or resume playback with the current data source
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio41739");
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause playback
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev)
        {
            // When the service is not on this list, only the list's current index moves and the
            // rows are redrawn; nothing plays.
            if (this.isPlayingCurrentPlaylist())
            {
                // Previous
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(prevIntent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            // Same split as previous: a next request to the service, or a manual advance of this
            // list alone.
            if (this.isPlayingCurrentPlaylist())
            {
                // Next
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(nextIntent);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            // Anything other than SEQUENTIAL, including a future third mode, toggles back to
            // SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Cycle repeat mode
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Registered in onStart and removed in onStop. Broadcasts are dropped unless the service is on
     * this screen's list, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED".equals(action))
            {
                // The service state has changed
                String sPlaybackState = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.STATE");
                intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact PlaybackState name; a missing or
                // unknown value throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
                switch (playbackState)
                {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();

                        // Clear the status line unless it shows the no track message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar restarts the once-a-second refresh, which had ended when
                    // playback stopped or paused.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        // A paused track starts the blink; the other states call
                        // showCurrentTimeLabel, which stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row states are redrawn after every state change so that the playing row's marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service has a new playback position for the seek bar
                if (seekBar != null)
                {
                    // The seek bar is only moved while it exists; after onStop the broadcast is
                    // ignored.
                    int seekPosition = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The service has a new title message
                String newText = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, new text
                // is blanked unless the line already shows no-track; for example, a stopped
                // service sending a title over an error message leaves the line empty.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the playing track changes
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR".equals(action))
            {
                // The service has reported an error message
                String errorText = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE");
                // Error text replaces the title line, and it stays there until the next title or
                // state change overwrites it.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone was set
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR".equals(action))
            {
                // The set ringtone request reported an error
            }
        }
    }

    /**
     * Handles the manager's replies: LOADED and EXPANDED replace the list, NOT_LOADED starts an
     * expand, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;
            boolean wasServiceQueueActive;
            Playlist tempPlaylist;

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the service is playing the selected list
                wasServiceQueueActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the loaded list takes on the modes in
                // force rather than whatever it was loaded with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reload the list
                tempPlaylist = Audio41739_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {
                    // The field is assigned before synchronizePlayQueues, which relies on playlist
                    // and newList being the same object.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlayQueues(playlist);

                    setupPlaylistList();

                    // Update the shuffle mode display
                    updateShuffleButton(getShuffleMode());

                    // Update the repeat mode display
                    updateRepeatButton(getRepeatMode());

                    // Save the loaded list
                    savePlaylist();

                    // The service also gets the new object when it had no list or had the same
                    // list before the swap.
                    if (wasServiceQueueActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the time displays and seek bar
                    updateSeekBar();

                    // The same pause-blink check as on service connect, now against the replaced
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Blink the current time while paused
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the list starting from the default initial list
                startPlaylistExpand();
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the service is playing the selected list
                wasServiceQueueActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reload the updated Playlist
                tempPlaylist = Audio41739_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {

                    // Same sequence as LOADED, except that the list is not saved here;
                    // startPlaylistExpand asks the manager to save after expanding.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlayQueues(playlist);

                    setupPlaylistList();

                    // Update the shuffle mode display
                    updateShuffleButton(getShuffleMode());

                    // Update the repeat mode display
                    updateRepeatButton(getRepeatMode());

                    if (wasServiceQueueActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when no expanded list could be read.
                hideRefreshProgress();
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Receive error information
                String statusName = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf needs the STATUS extra to be an exact PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * @param newList the most recently received Playlist
     */
    private void synchronizePlayQueues(Playlist newList)
    {
        // Callers assign the new list to the playlist field just before calling, so playlist and
        // newList are the same object here. When the service holds a different list, nothing is
        // handed over. When it holds no list, the new list goes straight to the service.
        if (audioService != null && newList != null)
        {
            // A service with no list takes the new list directly and skips the index remapping.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.logDebug();
                // With equal content there is nothing to remap; only the playback state is copied
                // over.
                if (!oldList.contentEquals(playlist))
                {
                    // A service that plays a different list keeps it; nothing is handed over and
                    // retryCount is left as is.
                    if (!oldList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The service keeps playing its current item across a reload. The old current
                    // index is kept only while the new list's item there is the service's item.
                    // Otherwise the service's item is looked up in the new list, first as an item,
                    // then by URI. If neither finds it, the new list keeps its own current index.
                    int newListIndex = oldList.getCurrentIndex();
                    // For example, the service plays index 4 of the old list, and the reload moves
                    // that item to index 6. Index 4 of the new list now holds another item, so
                    // indexOf finds 6 and the new list's current index becomes 6.
                    if (newListIndex == -1 || !AudioItem.areSame(newList.getItem(newListIndex), audioService.getCurrentItem()))
                    {
                        // Look up the playing item in the new list
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            newListIndex = newList.indexOf(oldItem);
                            if (newListIndex == -1)
                            {
                                // Try to look up the item by its URI
                                newListIndex = newList.indexOfUri(oldItem.uri);
                            }
                        } else
                        {
                            newListIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1 as well, so a failed lookup leaves the new list's
                    // own index in place.
                    if (newList.isValidIndex(newListIndex))
                    {
                        newList.setCurrentIndex(newListIndex);
                    }
                }
                // Update the current play state
                newList.playerState = audioService.getPlaybackState();
            }
            // Reached whenever both the service and the list exist, except after the
            // different-list return above; the service then holds the new list object.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * False for a null or empty name or an unbound cache service, so callers can pass a cache
     * entry's name as it stands.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs its loops on a background thread and reads the playlist, audioService and
     * audioCacheService fields directly. It returns whether any cache entry changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            Playlist selectedList = playlist;
            if (selectedList != null && audioCacheService != null)
            {
                // Storage and network are read once per run, before the loop.
                boolean readable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (audioService != null)
                {
                    // isActive tells whether the service is on this list; when it is not, a
                    // placeholder item is matched against each track instead of the service's
                    // item.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem selectedItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Each pass checks isCancelled, so cancelling from onStop ends the loop at the
                    // next track.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null)
                        {
                            continue;
                        }

                        String trackUrl = item.uri;
                        boolean isSelected = item.isSameTrack(selectedItem);
                        if (audioCacheService.contains(trackUrl))
                        {
                            CacheItem cache = audioCacheService.getItem(trackUrl);
                            // An available entry whose file is missing is marked incomplete. A
                            // DOWNLOADED entry that is not yet available is marked complete if its
                            // file exists, and reset to NONE otherwise.
                            if (cache.available)
                            {
                                if (!(readable && cacheFileExists(cache.fileName)))
                                {
                                    // The cached file is gone
                                    audioCacheService.setComplete(trackUrl, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (readable && cacheFileExists(cache.fileName))
                                {
                                    audioCacheService.setComplete(trackUrl, true);
                                } else
                                {
                                    audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cache.state;

                            // Queued downloads are queued again only while the network is
                            // connected. A PLAYING or STREAMING mark on a track that is not the
                            // service's current one becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Start queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isSelected))
                            {
                                // The track is no longer playing
                                audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets its live state: streaming while playing
                        // gives STREAMING, playing from a file gives PLAYING, paused gives PAUSED,
                        // and stopped leaves the entry unchanged.
                        if (isActive && isSelected)
                        {
                            // Update the state of the selected track
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setState(trackUrl, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Clear status flags for downloaded files that vanished
                    int count = playlist.size();
                    // Without a player service only the file checks run; the playing marks are
                    // left alone.
                    changed = false;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null)
                        {
                            continue;
                        }

                        String trackUrl = item.uri;
                        if (audioCacheService.contains(trackUrl))
                        {
                            CacheItem cache = audioCacheService.getItem(trackUrl);
                            if (cache.available)
                            {
                                if (readable && cacheFileExists(cache.fileName))
                                {
                                    continue;
                                }
                                audioCacheService.setComplete(trackUrl, false);
                            } else
                            {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (readable && cacheFileExists(cache.fileName))
                                {
                                    audioCacheService.setComplete(trackUrl, true);
                                } else
                                {
                                    audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean changed = (Boolean) object;
            // The result is a Boolean; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && recyclerView != null)
            {
                // Redisplay the current playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with a base list built like the one in onCreate, but without
     * fromResources, through setLoadedPlaylist before the EXPAND intent, and passes the resource
     * array ids. The manager saves the result and replies with PLAYLIST_EXPANDED, or an ERROR
     * broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41739_PlaylistManager.class);

        // Start from the original list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio41739/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio41739_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41739_track_files);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41739_track_titles);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41739_track_descriptions);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41739_track_types);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41739_playlist.json");
        // Save the expanded Playlist when it's received
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner is shown after the request is sent; the EXPANDED and ERROR_EXPANDING replies
        // both hide it again.
        startService(intent);

        showRefreshProgress();
    }

    /**
     * maxAgeMillis is passed through unchanged. Callers use one day, or 0 when restoring the info
     * dialog.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
        // the latter into an expand.
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.action.LOAD", null, this, Audio41739_PlaylistManager.class);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41739_playlist.json");
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Installs the list in the adapter, restores the saved scroll position and, when both a list
     * and a service exist, honours a pending auto-play.
     */
    private void setupPlaylistList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Create or update the adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio41739));
        } else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Reuse the old adapter
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the value that onPause or the refresh action saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another list. A
                // service that is playing, or paused on this list, is not interrupted, but the
                // request is consumed anyway.
                if (audioService.isStopped() || audioService.isPaused() && !active)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlayFirst)
            {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active)
                {
                    playTrackAt(0);
                }
            } else
            {
                // With nothing requested, the method returns without touching shouldAutoPlayFirst.
                return;
            }
            shouldAutoPlayFirst = false;
        }
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band" and album "Live"
     * give "Song (Band, Live)", and for an item whose isShoutcast() is true the URI is appended
     * after a space. Without a title, the URI alone is used. The result always goes through the
     * listening_to format.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Create a track title from the full description
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;

                if (artist != null && artist.length() > 0)
                {
                    showArtist = true;
                }
                if (album != null && album.length() > 0)
                {
                    showAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    showYear = true;
                }

                // The artist, album and year each join only when non-empty, in that order and
                // separated by commas.
                if (showArtist || showAlbum || showYear)
                {
                    // Format the title with some combination of artist, album,
                    // and year
                    String formatted = title + " (";
                    if (showArtist)
                    {
                        // Artist first
                        formatted += artist;

                        if (showAlbum)
                        {
                            formatted += ", " + album;
                        }
                        if (showYear)
                        {
                            formatted += ", " + year;
                        }
                    } else if (showAlbum)
                    {
                        // Then album
                        formatted += album;

                        if (showYear)
                        {
                            formatted += ", " + year;
                        }
                    } else if (showYear)
                    {
                        // Finally year
                        formatted += year;
                    }
                    // Close the metadata paren
                    title = formatted + ")";
                }

                // Add the stream address
                if (item.isShoutcast())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else
                {
                    text = title;
                }
            } else
            {
                // Fall back to the track address
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void fillTrackInfo(AudioItem item, AudioTrackInfo info)
    {
        String shoutcastText;
        // Stream details are only filled for real results. A non-empty stream title is added below
        // the item title after a blank line, and a non-zero status reads as online.
        if (info != null && info != AudioTrackInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always cleared here, so the dialog hides those rows and only
        // the title, stream details and description can show.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears trackInfoTask and pendingItem at once, so a recreation after this point does not
     * restart the fetch. The dialog work is posted to handler, which runs it on the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem newItem, final AudioTrackInfo newTrackInfo)
    {
        // Task is complete
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is showing, so get rid of it
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The fields are filled before showDialog, because onPrepareDialog reads them;
                    // the scroll offset is reset so a new result opens at the top.
                    fillTrackInfo(newItem, newTrackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog box
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(newItem.uri);
                }
            });
        }
    }

    /**
     * Looks the view up once and caches it; the call does nothing when the layout has no
     * current-time view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            // Set the current time text
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            // Set the total time text
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * The guard used throughout: the service exists, this screen has a list, and the service's
     * list isSamePlaylist as it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Exactly one of play and pause is visible: pause only when showPause is true and the service
     * is on this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean isCurrent = showPause && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the menu item is missing, progressRunning stays true so that onCreateOptionsMenu shows
     * the spinner later; once shown, it is false.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Show the progress later if the menu is not ready yet
        progressRunning = refreshMenuItem == null;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The saved preference wins, and getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            // Use the default setting
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then this list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            // Use the default setting
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
     * drawable. OFF is tinted with accentColor, ONE_TRACK and ALL_TRACKS with iconColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = iconColor;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this list, updates the button, and commits to
     * preferences synchronously. A null or empty toast text, as sent from the options menu, shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set the repeat state of the current Playlists
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat button
        updateRepeatButton(repeatMode);

        // Save the repeat state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast message
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }


    /**
     * SEQUENTIAL resets the drawable and tints it with accentColor; SHUFFLE keeps the current
     * drawable and tints it with iconColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color = iconColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list and on the service's list. Turning shuffle on shuffles this list,
     * and also the service's list unless that one isCopyOf this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set the shuffle state
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.isCopyOf(playlist)))
            {
                // The service list is not a copy of the selected list, so shuffle it too
                serviceList.shuffle();
            }
        }

        // Update the shuffle button
        updateShuffleButton(shuffleMode);

        // Save the state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast message
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs()
    {
        // MODE_PRIVATE keeps the file readable by this app only.
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Get the saved value for shuffle from the user's preferences
        SharedPreferences prefs = this.getPrefs();
        // valueOf runs on every call, so a stored name that matches no constant throws here.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Get the saved value for repeat from the user's preferences
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Looks the seek bar up afresh on each call. Without the service on this list it resets
     * everything to 0:00 and no-track and returns; otherwise it sets the maximum to the duration,
     * shows the position and total time, starts seekUpdater while playing and installs the touch
     * listener.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // audioService must be non-null past this check, since the code below calls it without
            // further tests.
            if (this.audioService == null || !this.isPlayingCurrentPlaylist())
            {
                // Clear the existing seek bar
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                // Clear the title display
                this.setTrackTitle(getString(R.string.no_track));
                this.showCurrentTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else
            {
                this.seekBar.setEnabled(true);
            }

            int seekPosition;
            if (this.audioService.hasTrack())
            {
                // Set the seek bar maximum
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is replaced only when it is missing or reads no-track, so an error
                // message from the service stays visible.
                if (this.titleView == null
                        || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track)))
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                seekPosition = this.audioService.getCurrentPosition();
                // -1 means no position is known yet, shown as 0:00.
                if (seekPosition != -1)
                {
                    // Show the current seek position
                    this.seekBar.setProgress(seekPosition);
                    this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                // Show the total track time
                seekPosition = this.audioService.getDuration();
                // A -1 duration is shown as 0:00 total.
                if (seekPosition != -1)
                {
                    this.setTotalTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    // We don't know how long this track is
                    this.setTotalTimeText("0:00");
                }

                // Only a playing track starts the refresh chain; a paused one shows a fixed
                // position.
                if (audioService.isPlaying())
                {
                    // Set a timer to update the seek bar if it is playing
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            } else
            {
                // Nothing is playing yet
                this.seekBar.setProgress(0);
            }

            // Register an OnSeekBarChangeListener for the seek bar
            this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                        {
                            // Only user drags seek: the progress set by seekUpdater arrives with
                            // fromTouch false and does not send the position back to the service.
                            if (fromTouch && audioService != null)
                            {
                                // When the service is on another list, the drag only moves the
                                // label and the bar, not playback.
                                if (isPlayingCurrentPlaylist())
                                {
                                    // Seek to the selected point
                                    audioService.seekTo(progress);
                                }

                                // Update the current seek text
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
            );

            // Update the buttons
            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list is handed to the manager through setLoadedPlaylist before the SAVE intent, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.action.SAVE", null, this, Audio41739_PlaylistManager.class);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41739_playlist.json");
        Audio41739_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }


    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resourceId = R.id.shuffle_mode_on;
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resourceId = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share item when sharing is off. It keeps the refresh item only when
     * needRefreshAction is true, and in that case also shows a spinner that showRefreshProgress
     * deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Assigned before showRefreshProgress, which needs the item to expand the action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio41739.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so setupPlaylistList can restore it once the
                // expanded list arrives.
                saveScrollPosition();
                this.startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio41739");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a list; with none they fall through to the base class.
                if (this.playlist != null)
                {
                    // Repeat all tracks
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    // Don't repeat
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    // Repeat a single track
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text, unless it is the no-track string, plus a
            // stream's URI for items where isShoutcast() is true. Without a track in the service
            // it uses the list's current item through buildTrackTitle, and failing both the app's
            // default name.
            case R.id.share:
            {
                String trackTitle = "";

                // This checks only that the service has a track, not that it is on this screen's
                // list.
                if (audioService != null && audioService.hasTrack())
                {
                    // Use the metadata if it was provided
                    String metadata = audioService.getNowPlayingText();
                    if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, metadata);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShoutcast())
                    {
                        if (trackTitle.length() > 0)
                        {
                            // Separate metadata from the stream address
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackTitle = buildTrackTitle(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0)
                {
                    // Use the contextual default text
                    trackTitle = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameResId));
                }

                // Send the Intent to share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Don't shuffle the list
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries are set here, but handled stays false, so the base class also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle the list
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled ids, and the shuffle and empty-list repeat cases, go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The second step of the set-sound flow. It parks the request, then: if already granted, sets
     * the sound now and clears it; if a rationale is needed, shows a confirm dialog whose OK
     * requests the permission; otherwise requests it at once. Requests come back to
     * onRequestPermissionsResult under requestCode.
     */
    private void checkStoragePermissionAndSet(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    // pendingRequestCode is read when OK is pressed, so a request
                                    // parked later would be the one asked for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user accepted the explanation, so request the permission
                                        ActivityCompat.requestPermissions(Audio41739.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else
            {
                // No explanation is needed, so request the permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_TRACK_AS_RINGTONE:
                {
                    // The position comes from the parked value, which was set from pos just above.
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_TRACK_AS_NOTIFICATION_SOUND:
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_TRACK_AS_ALARM_SOUND:
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
            }

            // Only handle the current request once
            pendingRequestCode = -1;
            // Cleared only on the already-granted path; the request paths leave the parked values
            // for onRequestPermissionsResult.
            pendingItemIndex = -1;
        }
    }

    /**
     * Moves the list's current index even when nothing can play. The item comes from the adapter,
     * and with no service no play request is sent. If the service is not bound yet, the play
     * intent doubles as the bind intent, and onServiceConnected then refreshes the seek bar.
     */
    private void playTrackAt(int index)
    {
        // Update the current track index for all cases
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, before any path here can reach this call.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null)
        {
            // Play the selected track from the current playlist
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                // When already bound, the seek bar is refreshed right away instead of waiting for
                // a connection callback.
                this.updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the bundle
     * and the no-track comparisons.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void restoreScrollPosition()
    {
        // Restore the scroll position of the list
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to 0, the top of the list, when nothing was saved.
            int pos = prefs.getInt(KEY_SCROLL_POSITION, 0);
            if (this.layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition()
    {
        // Save the scroll position of the current first visible item
        if (this.layoutManager != null)
        {
            // The first completely visible row is saved; NO_POSITION (-1), as with an empty list,
            // is stored as 0.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_SCROLL_POSITION, pos);
                    if (playlist != null)
                    {
                        // The player state and current index are written into the same preferences
                        // file next to the scroll position.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast object, so quick taps on the mode buttons replace the text rather than
     * queueing several toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * When the time view has not been looked up yet, the timer is left running as it is.
     */
    private void showCurrentTimeLabel()
    {
        // Stop blinking and show the current time
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * iconColor is textColor, or when textColor is -1 the toolbar theme's primary text color if
     * such a theme exists. accentColor is the theme's secondary text color, defaulting to
     * iconColor. Transport buttons and time labels get iconColor; the shuffle and repeat
     * indicators get accentColor.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            // Take the color from the toolbar theme, if one is set
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.iconColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
            }
        } else
        {
            this.iconColor = textColor;
        }

        // accentColor starts as iconColor, so without a toolbar theme both are the same color.
        this.accentColor = this.iconColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme), this.iconColor);
        }
        // Update transport button colors
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the scroll position of the list
        saveScrollPosition();
        // retainedInstance is cleared on every pause and set again in
        // onRetainCustomNonConfigurationInstance.
        this.retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers three receivers, each guarded so that a
     * second onStart without an onStop adds nothing. updateSeekBar runs right away and again once
     * the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // See what type of player we created
        this.playerType = PodcastPreferences.getPlayMode(this);

        if (!this.serviceBound && !this.bindRequested)
        {
            // Set before bindService, so the flag already covers a bind that is still waiting for
            // its connection.
            this.bindRequested = true;
            // Bind to the service
            Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
        {
            // True once the bind request is accepted, before the connection arrives.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Update the seek bar display
        this.updateSeekBar();
    }

    /**
     * Called once per id by the managed dialog system; onPrepareDialog fills in the content before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which)
                                            {
                                                // The track info dialog is closed
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        // The track info dialog is closed
                                        showingTrackInfo = false;
                                    }
                                });

                // trackInfoDialog lets updateTrackInfoViews refill the dialog after it has been
                // created.
                dialog = trackInfoDialog = dialogBuilder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog has no buttons; cancelling it with back stops
                // the running fetch.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Abort getting the track info
                        if (trackInfoTask != null)
                        {
                            // Cancelling also clears pendingItem, so a later recreation does not
                            // start the fetch again.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * The track info case fills the views from the trackInfo fields; the progress case starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Returns early when the dialog is not meant to be showing or its view does not
                // exist yet.
                if (!this.showingTrackInfo || this.trackInfoView == null)
                {
                    return;
                }

                // Title
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the no-title string.
                    textView.setText(this.trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider line and text together only when its field is non-empty;
                // otherwise all three are GONE.
                if (this.trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    // Show the artist heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Hide the artist heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    // Show the album heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Hide the album heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    // Show the year heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Hide the year heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast information
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    // Show the shoutcast heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Hide the shoutcast heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // Show the description heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position of the description field
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the description has a
                            // height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    // Hide the description heading and text
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Chooses the fetch by kind of item: a live stream queries its URL unless the URL
            // equals lastFailedUrl, an asset opens its file descriptor under the playlist folder,
            // and anything else is read from item.uri.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = this.pendingItem;
                if (item == null)
                {
                    // Nothing to look up
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLiveStream())
                {
                    // Get track information from a shoutcast server
                    if (this.isNewUrl(item.uri))
                    {
                        this.pendingItem = item;
                        AudioCallbackHandler callback = new AudioCallbackHandler(this, item);
                        AudioCallbacks streamTask = new AudioCallbacks(callback);
                        // The task is stored before it runs, so the dialog's cancel listener can
                        // stop it.
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else
                    {
                        // Show a blank track info dialog
                        showTrackInfo(item, AudioTrackInfo.empty());
                    }
                    break;
                }

                this.pendingItem = item;
                TrackDetailsHandler callback = new TrackDetailsHandler(this, item);
                if (item.isAsset())
                {
                    // Get track information from an asset
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String trackFile = item.uri;
                        String assetDirectory = this.playlist.folder;
                        String filename;
                        // A null or empty folder uses the URI alone; for example, folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3".
                        if (assetDirectory == null || "".equals(assetDirectory))
                        {
                            filename = trackFile;
                        } else
                        {
                            filename = assetDirectory + "/" + trackFile;
                        }
                        // openFd runs here on the calling thread; only the read of the descriptor
                        // is handed to the task.
                        assetTask.execute(this.getAssets().openFd(filename));
                    } catch (IOException e)
                    {
                        // On failure the dialog still appears, with the item's title and
                        // description only: ShowTrackInfoTask fills it that way.
                        e.printStackTrace();

                        // The track info is not available
                        trackInfoTask = null;
                        // On failure the task and pending item are cleared before the fallback
                        // dialog is posted.
                        this.pendingItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                    break;
                }

                // Get track information from a file
                LocalInfoTask localTask = new LocalInfoTask(callback);
                trackInfoTask = localTask;
                // Items that are neither live streams nor assets are read from their URI by
                // LocalInfoTask.
                localTask.execute(item.uri);
                break;
            }
        }
    }


    /**
     * The info dialog's art: no track carries art of its own, so the view shows the app's.
     */
    void updateAlbumArtForInfoSubLayout()
    {
        // The findViewById result is used without a null check, so the info layout must contain
        // album_art.
        if (trackInfoView != null)
        {
            trackInfoView.findViewById(R.id.album_art).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the dialog's art to the album_art drawable; does nothing before the dialog view exists.
     */
    void setTrackInfoIcon()
    {
        if (trackInfoView != null)
        {
            ((ImageView) trackInfoView.findViewById(R.id.album_art)).setImageResource(R.drawable.album_art);
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, once the dialog exists.
     */
    void updateTrackInfoViews()
    {
        // Reuses onPrepareDialog, so a later refresh fills the views exactly as the first showing
        // did.
        if (trackInfoDialog != null)
        {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    private boolean isNewUrl(String url)
    {
        // A null URL never counts as new, and neither does the last failed URL.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Only for expandable lists: an EXPANDED status triggers a fresh expand and a SAVED status a
     * load with the one-day age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Update the list with new information
        if (this.playlistExpandable)
        {
            // Banner ads are refreshed only inside this expandable-list branch.
            AdHelper.refresh();

            PlaylistStatus status = Audio41739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(SAVED_PLAYLIST_REFRESH_INTERVAL);
            }
        }
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, dialog state and contents,
     * refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            // Save the track whose info is being fetched
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, this.lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            // Remember where the description was scrolled before rotation
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        // Track information
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
