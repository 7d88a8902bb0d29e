/*
 * Runs a track-list audio player screen. It shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for download state, and mirrors their state
 * in the play and pause buttons, seek bar, time labels and track title. The playlist is built
 * either straight from resource arrays or, when it is expandable, by Audio41745_PlaylistManager,
 * which receives LOAD, EXPAND and SAVE intents and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Service connections and broadcasts can arrive in either order, so the
 * playlist, audioService, autoPlayTrack and refreshPending fields are shared, and whichever path
 * first has both a playlist and a bound service starts any pending track. Bindings and receivers
 * are set up in onStart and released in onStop; shuffle and repeat modes persist in shared
 * preferences; long-press menus set ringtones, share, show track info and manage cached downloads.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is the listener for its own control buttons and also for the adapter's row taps and
 * row context menus, which is why refreshList passes this three times when it builds the
 * TrackListAdapter.
 */
public class Audio41745 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * pendingType and pendingIndex hold the sound type (1 ringtone, 2 notification, 3 alarm) and
     * the track index while a confirm dialog, a permission request or the system write-settings
     * screen is open. -1 means nothing is pending, and every exit from those flows, whether
     * accept, refuse, cancel or result, sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private String statusText;
    private int toolbarColor;
    private PlayMode playerType = PlayMode.STREAM;
    private CacheApi cacheApi;
    /**
     * A single Toast is kept and its text replaced, so a quick run of mode changes shows only the
     * latest message instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls before any indicator
     * is tinted by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * playlistExpandable says the playlist comes from the playlist manager rather than fixed
     * resources. progressWhenReady records a refresh animation that was asked for before the menu
     * item existed. All three are saved in the instance bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * pendingItem is the track whose info is being looked up and infoTask is the running lookup.
     * Both are cleared when the lookup ends, fails or is cancelled. pendingItem is also saved in
     * the instance bundle under GettingTrackInfo.
     */
    AudioItem pendingItem;
    InfoTask infoTask;
    private boolean retaining;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending
     * and onStop still unbinds a request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These capability flags gate both building and handling of the row context menu entries; they
     * start true and nothing in this class changes them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * When true, the first track is started as soon as a playlist and a bound service are both
     * present; refreshList and onServiceConnected clear it once they act on it.
     */
    private boolean refreshPending;
    private boolean timeVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; dialog work for the track info lookup is posted through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private int lastRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever of onServiceConnected or refreshList first runs with both a playlist and a
     * service, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means the default name resource has not been looked up yet; onCreate fills it once and
     * the share actions pass it to AppInfo.getDefaultName.
     */
    int defaultNameResId = -1;
    private AudioService audioService;
    /**
     * Contents of the track info dialog (id 2). They live in fields and in the instance bundle so
     * onPrepareDialog can refill the dialog after the activity is re-created; showingTrackInfo
     * tells it that the dialog should be filled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by isNewUrl from the thread that prepares dialog 3, hence volatile; it survives
     * re-creation under the LastBad7Html key.
     */
    volatile String lastFailedUrl;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this, so every use below and elsewhere checks
            // it first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times and buttons show the
            // service's state before the playlist is reconciled.
            updatePlaybackUi();
            // A service that is already paused on this screen's playlist gets the blinking time
            // label right away, the same way a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a non-empty playlist that isSamePlaylist
                    // matches, the activity adopts the service's instance, so later index and
                    // shuffle changes act on the object the service uses and the adapter shows it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist. A different non-empty service playlist is left untouched, so
                    // connecting never interrupts another screen's playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Example: the screen was launched with AutoPlayTrack 2, so selectTrack(2) runs
                // here and autoPlayTrack becomes -1 so a later reconnect does not restart it. If
                // the playlist was still null at connect time, this block is skipped and
                // refreshList handles the track when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    selectTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    selectTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn last because resolveShuffleMode and resolveRepeatMode can
            // fall back to the service, which is only available from this point.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // loadAndMerge and setCurrentFile run as soon as the cache service connects,
            // before any other call on it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentFile("Audio41745_cache.dat");
            // The sync pass starts only after the service exists because it reads cacheService
            // throughout; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each tick shows the label when timeVisible is true, hides it otherwise, then flips the
        // flag. timeVisible starts false, so the first tick hides the time, the second shows it,
        // and so on until resetTimeBlink makes it visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once per run and reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends on its own when playback pauses or
     * stops. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report; the label then
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item that may not be playing, using only the item's own fields,
     * then wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Metadata goes in parentheses, joined by ", " in the order album, artist, year,
                // skipping empty parts. Example: title "Song", album empty, artist "Band", year
                // "1999" gives "Song (Band, 1999)"; with all three empty the title stays "Song".
                if (haveAlbum || haveArtist || haveYear) {
                    String metadata = title + " (";
                    if (haveAlbum) {
                        metadata += album;
                        if (haveArtist) {
                            metadata += ", " + artist;
                        }
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveArtist) {
                        metadata += artist;
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                // Items that report isShoutcast get their uri appended after a space, so a
                // listener can open the stream from the shared text.
                if (item.isShoutcast()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Before Android M writing system settings needed no runtime grant, so true is returned there;
     * from M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes are stored in this named file under PLAYLIST_MODE and REPEAT_MODE,
     * apart from getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name; setShuffleMode writes only name() values, and the default is
            // SEQUENTIAL.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same contract as the shuffle read: REPEAT_MODE must hold a RepeatMode constant name,
            // defaulting to OFF.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        return null;
    }

    /**
     * The saved preference wins; only when no preferences object is returned does it fall back to
     * the playlist's mode, then the service's, then SEQUENTIAL. resolveRepeatMode below uses the
     * same chain ending in OFF.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists; called from onPause and before a refresh so refreshList can scroll back
     * afterwards.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type except
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet reporting NONE, counts.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        }
        int phoneType = telephony.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and phone capability for ringtones only. Each failure shows a
     * toast and stops. The actual write is handed to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Records the request first so the permission result or the rationale dialog can finish it
     * later. With the storage permission already granted it maps type 1, 2 or 3 to the
     * RingtoneManager type and acts at once; any other type does nothing but still clears the
     * pending pair.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog explains first and the
            // request is made only on OK; Cancel, any other button or dismissal drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and knows
                                        // which sound to set.
                                        ActivityCompat
                                                .requestPermissions(Audio41745.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight out, again with the sound type as
                // the request code.
                ActivityCompat
                        .requestPermissions(Audio41745.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Stores the pending type and index, then on OK opens the system write-settings page for this
     * package with request code 50; onActivityResult resumes the flow from there when the grant is
     * present.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back-press or
     * outside-tap dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog
                .Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * statusText is recorded even when the view is missing, because onSaveInstanceState and
     * several no_track comparisons read it. The view is looked up lazily, and code that nulls
     * trackTitleView forces both a fresh lookup and, in updatePlaybackUi, a fresh title from the
     * service.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; the label keeps whatever it last showed until the next
     * call.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Stops the blinker and forces the label visible, because a blink stopped mid-cycle could
     * otherwise leave the time hidden.
     */
    private void resetTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00, looking the bar up first when it has
     * been cleared.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means use the toolbar theme's primary text color; otherwise the accent
     * is the active color. The inactive color starts equal to the active one and becomes the
     * theme's secondary text color when a toolbar theme is found.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeAttrs.wrapTheme(this, resId);
                activeColor = ThemeAttrs.getPrimaryTextColor(themedContext);
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeAttrs.wrapTheme(this, resId);
            inactiveColor = ThemeAttrs.getSecondaryTextColor(themedContext, activeColor);
        }

        // Transport controls and time labels take the active color and the shuffle and repeat
        // indicators the inactive one; updateShuffleIndicator and updateRepeatIndicator recolor
        // the indicators by mode afterwards.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41745_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog ids used here: 2 is the track info dialog and 3 is the progress dialog shown while
     * info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // the next onPrepareDialog and the saved state no longer treat it
                                // as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                trackInfoDialog = builder.create();

                return trackInfoDialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds it afresh and onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set and the view exists. Each optional
                // section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text view; all three are shown with the value when it is
                // non-empty and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is applied in a post so it runs after the new text is
                            // laid out; trackInfoScrollY comes from onSaveInstanceState or is 0
                            // for new info.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the info lookup each time it is prepared. Live streams are
                // fetched only when isNewUrl accepts the uri, and otherwise go straight to empty
                // info.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // The listener gets this activity and the item, and the task is stored
                            // in infoTask so cancelling dialog 3 or onDestroy can stop it.
                            Audio41745AudioListener listener = new Audio41745AudioListener(this, item);
                            AudioCallbacks task = new AudioCallbacks(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, AudioTrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio41745TrackDetailsListener listener = new Audio41745TrackDetailsListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String itemFile = item.uri;
                                // Asset path example: folder "audio" and uri "track1.mp3" give
                                // "audio/track1.mp3"; a null or empty folder leaves just
                                // "track1.mp3".
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String assetFile = playlistFolder != null && !"".equals(playlistFolder)
                                        ? playlistFolder + "/" + itemFile : itemFile;
                                task.execute(getAssets().openFd(assetFile));
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio41745ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the trackInfo fields and shows dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final AudioTrackInfo metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The comparison is by reference, so only the exact instance returned by
                    // AudioTrackInfo.empty() counts as no data; null counts too, and either way
                    // just the item's title is used.
                    if (metadata != null && metadata != AudioTrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title with two line
                        // separators between them.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text; 0 selects offline.
                        int resId = metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcastInfo = getString(resId) + separator;

                        // The stream block is five lines, status, current and unique listeners,
                        // peak, maximum and bitrate, each joined by the platform line separator,
                        // with no separator after the bitrate.
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + separator;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator;

                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator;

                        shoutcastInfo +=
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three sections for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The info lookup is over: its task and item are let go.
     */
    void stopTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New info starts at the top of the dialog.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, once the dialog exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * The file name is turned into a full path by the cache service; false whenever the service is
     * unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Puts the current playlist into the list and restores the scroll position, then starts a
     * pending auto-play or first track if the service allows it. Does nothing without a
     * RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls hand the new playlist to the existing
        // adapter so the RecyclerView keeps the same adapter object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio41745));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending track is started when the service is stopped, or when it is paused on a
            // different playlist; a paused track of this playlist or any playing service is left
            // alone. Either way autoPlayTrack is reset so it is used once.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean selectTrack = false;
                if (audioService.isStopped()) {
                    selectTrack = true;
                } else if (audioService.isPaused()) {
                    selectTrack = !isCurrent;
                }
                if (selectTrack) {
                    selectTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean selectFirstTrack = false;
                if (audioService.isStopped()) {
                    selectFirstTrack = true;
                } else if (audioService.isPaused()) {
                    selectFirstTrack = !isCurrent;
                }
                if (selectFirstTrack) {
                    selectTrack(0);
                }
            } else {
                // Nothing pending, so refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Starts the playlist manager's EXPAND action. A builder with this screen's name, modes and
     * owner is handed over through the static setLoadedPlaylist first, and the intent carries the
     * resource arrays for files, titles, descriptions and types plus the file to save to
     * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41745_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio41745/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio41745_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41745_track_files);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41745_track_titles);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41745_track_descriptions);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41745_track_types);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio41745_playlist.json");
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise
     * progressWhenReady is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the action view if present and clears the deferred flag, so a menu created later
     * does not start an animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Moves the playlist's index first, then gives the service this playlist before the play
     * intent, so the TRACK_INDEX extra refers to this list. An index with no adapter item only
     * moves the local index.
     */
    private void selectTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi fetch the now-playing text
            // from the service instead of keeping the old title.
            trackTitleView = null;
            // Starting the service alone does not give a binder, so an unbound screen binds here
            // and onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. Without a service, or when the service plays
     * another screen's playlist, everything is reset to an idle "no track" state; otherwise the
     * seek bar, title, times and buttons are filled from the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The seek bar's maximum is the service's duration and its progress the current
                // position, so both must be in the same unit; a service without a track only
                // resets progress.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was cleared, no text was set, or
                    // the text is still no_track, so an error or status text already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText
                                    .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String posString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTime(posString);

                    int duration = audioService.getDuration();
                    String durString;
                    // -1 from getDuration means unknown and shows as 0:00.
                    if (duration != -1) {
                        durString = TimeFormatter.format(duration);
                    } else {
                        durString = "0:00";
                    }
                    setTotalTime(durString);

                    // Starts the once-per-second progress loop; progressUpdater stops reposting
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every call. Only user drags act: they seek the
                // service only when it plays this screen's playlist, while the time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service plays this
     * screen's playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, every other mode the plain repeat icon; ALL_TRACKS and
     * ONE_TRACK are tinted active and OFF inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * the mode name; the toast is shown only for a non-empty message, so menu choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive color; SHUFFLE keeps
     * the current icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when SHUFFLE is chosen. The service's
     * playlist also gets the mode, but is reshuffled only when isCopyOf does not report it as a
     * copy of the local playlist. The mode is then drawn and persisted, with an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharedPlaylist;
                if (playlist != null) {
                    sharedPlaylist = servicePlaylist.isCopyOf(playlist);
                } else {
                    sharedPlaylist = false;
                }
                if (!sharedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The gate used throughout: true only when both a service and a playlist exist and
     * isSamePlaylist says the service plays this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise the service is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                // The comparison is with the playlist field, which both callers set to newPlaylist
                // just before the call. When the contents match, no index search is needed and
                // only the player state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // The service plays some other playlist, so it keeps it and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the new playlist's item at that index
                    // is the item the service is playing. Otherwise the current item is looked up
                    // in the new playlist, first by item and then by uri, because a reload can
                    // insert or move tracks.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, and the reloaded list has a track
                    // inserted at the top, so index 3 now holds a different item; areSame fails,
                    // indexOf finds the playing item at 4, and 4 becomes the new current index.
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A result of -1 or any out-of-range position leaves the new playlist's own
                    // index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied into the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The playlist is passed through the static setLoadedPlaylist before the SAVE intent starts
     * the manager, which writes it to Audio41745_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.SAVE",
                null, this, Audio41745_PlaylistManager.class);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio41745_playlist.json");
        Audio41745_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved every time the screen leaves the foreground, and onCreate or
     * refreshList restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while it is showing;
        // otherwise the field keeps its last value and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order matters: the controls stub is inflated and wired before the RecyclerView is set up,
     * saved state is restored before the playlist is built, and the playlist is loaded, or built
     * from resources, only when the playlist manager is not already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio41745_activity_title);

        // The music controls come from a ViewStub; View.NO_ID keeps the inflated layout's own id,
        // and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is required: later code calls recyclerView.getAdapter() without
        // checking recyclerView for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameResId == -1) {
            defaultNameResId = AppInfo.getDefaultNameResId(this);
        }

        boolean gettingInfo = false;
        // Restores the track info dialog state, the pending lookup item, the status text and the
        // menu flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; the fromNotification extra is read with no effect
            // on this screen.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is loading or expanding, no new request is sent. A fresh start only
        // computes the expandable flags, and an expansion in progress shows the refresh animation.
        if (Audio41745_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41745_track_types, R.array.Audio41745_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41745_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // maxAge is 0 instead of DEFAULT_MAX_AGE_MILLISECS when the info dialog was showing or
            // an info lookup was pending before re-creation.
            long maxAge = showingTrackInfo || gettingInfo ? 0L : Audio41745_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41745_track_types, R.array.Audio41745_track_files);
            // An expandable playlist is loaded asynchronously through the manager and arrives in
            // PlaylistManagerReceiver; a fixed one is built right here from the resource arrays
            // and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio41745/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio41745_track_files, R.array.Audio41745_track_titles,
                        R.array.Audio41745_track_descriptions, R.array.Audio41745_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text colors until onToolbarSwatchReady
        // supplies an accent.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it, and a refresh animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * resolved modes, which are normally the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // Share text prefers the service's now-playing text when the service has a track,
                // wrapped in listening_to, with the uri appended for isShoutcast items. Otherwise
                // it uses the playlist's current item through buildNowPlayingText, and finally the
                // app's default name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShoutcast()) {
                        boolean haveTextPart = trackTitle.length() > 0;
                        if (haveTextPart) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                    nowPlaying = trackTitle;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved before expanding so refreshList can scroll back to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio41745");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu items encode the action in the group id and the track index in the item id, as
     * onCreateItemContextMenu adds them; item id -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings
                // grant is needed first; without it the system settings page is opened and
                // onActivityResult resumes the request.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Shares the chosen row's item, which may differ from the playing one, using the
                // same text rules as the toolbar share.
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows dialog 3; onPrepareDialog reads pendingItem and starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Group 11 downloads a non-live, downloadable track and plays it when done. A PLAY
            // intent for AudioService carries the index, playlist id, manager prefix and title,
            // and is wrapped in a PendingIntent together with a pending LOAD intent for the
            // playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String name = selectedItem.title;
                        Intent serviceIntent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41745_PlaylistManager.getPrefix());
                        if (name != null && !name.isEmpty()) {
                            serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio41745_PlaylistManager
                                .createLoadIntent(this, "Audio41745_playlist.json");
                        serviceIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the pending play intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio41745");
                        } else {
                            Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            // Group 12 queues a download with no autoplay, directly when the cache service is
            // bound and through a DOWNLOAD intent otherwise.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        Intent download = null;
                        if (cacheService == null) {
                            download = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI",
                                    selectedItem.uri);
                            download.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);
                        } else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        if (download != null) {
                            startService(download);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs a bound cache service.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 play the chosen track the same way a row tap does.
            case 14:
            case 15: {
                selectTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio41745");
                break;
            }
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is playing; any other row does nothing.
            case 16: {
                Intent intent = null;
                if (audioService != null) {
                    boolean isPlayingItem = false;
                    if (playlist != null) {
                        isPlayingItem = playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    }
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            case 17: {
                Intent intent = null;
                if (audioService != null) {
                    boolean isPlayingItem = false;
                    if (playlist != null) {
                        isPlayingItem = playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    }
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            // Group 18 restarts a track. The playing item is seeked to 0 and its stored progress
            // reset; any other item only has its stored progress reset, which needs the cache
            // service. The list is redrawn when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSamePlaylist(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean notifyAdapter = false;
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly when bound or through a DELETE intent
            // otherwise.
            case 19: {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI",
                                    selectedItem.uri);
                        } else {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every listed group reports the item as handled, even when its checks led to no action.
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; only a first result of
     * PERMISSION_GRANTED sets the sound for pendingIndex, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Binds only when no binding is active or requested; the START intent names the action and
        // player type, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on the local broadcast manager, each only when its field is
        // null; onStop unregisters and nulls them so the next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter playerStateFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED");
            playerStateFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerStateFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED");
            playerStateFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED");
            playerStateFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR");
            playerStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerStateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle controls; onServiceConnected refreshes
        // them once bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio41745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads
        // cacheService in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if only a request was made, then clears both flags so onStart binds anew.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so the next start looks them up again, and the cleared
        // title view makes updatePlaybackUi take a fresh title from the service.
        trackTitleView = null;
        seekBar = null;

        // A paused track's blink starts again when the service reconnects on the next start.
        resetTimeBlink();
        // The refresh animation is stopped; onRestart decides whether to expand or reload the
        // playlist again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled and the service reference dropped before the
        // superclass destroys the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A color of -1 leaves the controls background alone; the accent is always passed on, and -1
     * there means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Button clicks from the control bar. Next and previous drive the service only when it plays
     * this playlist; otherwise they just move the local playlist's index and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                // Play hands this playlist to the service and plays its current index, or index 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio41745");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // Each tap advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL counts as on and turns shuffle off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored; otherwise the row is played and a Play
     * analytics event is logged.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        selectTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio41745");
    }

    /**
     * Builds the long-press menu only for a valid index. The index becomes each entry's item id
     * and the action its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Track info is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setSound.
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, menuIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, menuIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, menuIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, menuIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, a manager status of EXPANDED re-runs the expansion and SAVED
        // reloads the file with the default maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41745_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio41745_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Sends LOAD for Audio41745_playlist.json with the given maximum age; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.LOAD",
                null, this, Audio41745_PlaylistManager.class);
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio41745_playlist.json");
        intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen. If the grant is now present the pending
        // sound request resumes through setSoundWithPermission, which may still ask for storage
        // permission; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reconciles each playlist entry's cache record with the files on storage and the service's
     * playback state in the background, then redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean isConnected = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so isSameTrack finds no current row in this list.
                    AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int localCount = playlist.size();
                    for (int i = 0; i < localCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // While the storage is reported as not available, cached files
                                    // count as missing. A cached flag is cleared and a DOWNLOADED
                                    // entry drops back to NONE.
                                    boolean mediaFileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!mediaFileExists) {
                                        cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mediaFileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!mediaFileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setComplete(uri, true);
                                    }
                                    updated = true;
                                }
                                // The state is read from cacheItem, which was fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are resubmitted only while connected and only for
                                // downloadable, non-live items.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingList || !isCurrentItem) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's record takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isPlayingList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setState(uri, audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip
                    // entries whose records need no change, so updated is set only when a record
                    // was rewritten.
                    int localCount = playlist.size();
                    for (int i = 0; i < localCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean mediaFileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!mediaFileExists) {
                                        cacheService.setComplete(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mediaFileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!mediaFileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setComplete(uri, true);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass finished uncancelled and changed at least one
            // record.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reacts to the playback service's broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.STATE");
                    intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
                    // STATE must hold the name of a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time; Playing
                            // refreshes all controls, which also restarts the progress loop.
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        case Playing:
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);
                            resetTimeBlink();

                            break;
                        case Stopped:
                            // Stopped resets the seek bar and the buttons, and clears the title
                            // unless it already shows no_track.
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = Audio41745.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the seek bar and the time label, defaulting to 0
                        // when the extra is missing.
                        int position = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent
                            .getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; with the service stopped, other text is replaced
                    // by "" unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the track title.
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED swap in the new playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: true when the service has no
                // playlist or plays this screen's.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are resolved before the swap so the loaded playlist takes the user's saved
                // modes rather than whatever it carried.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode mode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio41745_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // The service's current track is carried into the new playlist first, then the
                    // list and indicators are refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // A freshly loaded playlist is saved back to its file straight away.
                    savePlaylistFile();

                    // When the service had been playing this screen's playlist, or none, it is
                    // handed the loaded playlist.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist restarts the time blink, since
                    // updatePlaybackUi does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the LOADED case except that nothing is saved here, because the expand
                // intent asks the manager to save afterwards, and the refresh animation is
                // stopped.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode mode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio41745_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must hold a PlaylistStatus constant name or valueOf throws; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
