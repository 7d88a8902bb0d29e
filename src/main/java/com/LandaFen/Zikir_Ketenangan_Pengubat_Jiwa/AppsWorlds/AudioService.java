/*
 * Runs one audio player for the app's screens. onStartCommand turns each action intent into play,
 * pause, stop or a move through the current Playlist. Every track goes through playTrack, which
 * builds a fresh MediaPlayer and prepares it asynchronously, so onPrepared, onCompletion and
 * onError decide what follows. A PLAY for a list the service does not hold is parked in the
 * pending fields while that list's manager is asked to load it; the static instance lets the
 * manager hand the list back through onPlaylistLoaded on the main thread. Every state change goes
 * through setPlaybackState, which copies the state into the list, broadcasts it and moves the
 * service into or out of the foreground.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer: an asset in the list's folder, a file, the
 * downloaded copy of an address, or the address itself. The screens bind to it (START) and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS;
 * it tells them what it does through local broadcasts, and runs in the foreground with a media
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /** The player's state; broadcast and stored by name(). */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** How often a track that fails is tried again before the error is reported. */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created in onCreate only on API 26 and later, but the notification builder
     * names it on every version.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, which the playlist managers' statics reach. */
    private static AudioService instance;

    /** The tries made after errors since the last completed track; the screens clear it when they act. */
    public int retryCount;
    /** Set when a short loss of audio focus paused playback, which then resumes when focus returns. */
    private boolean autoResume;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /** True while the current track comes from the network rather than the assets or a download. */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from the PLAYER_TYPE extra of each start intent, keeping the last value when the extra
     * is absent, and sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** A PLAY for a list the service does not hold waits for its manager to load that list. */
    private String pendingPlaylistId;
    /**
     * The track played once the pending list arrives; an out-of-range value falls back to the
     * first track in playTrack.
     */
    private int pendingTrackIndex;
    /**
     * Sent to ask the list's manager to load it; when it is null, nothing is asked and the pending
     * PLAY waits.
     */
    private PendingIntent pendingLoadIntent;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /** A playlist manager loaded a saved list (null if it read none); called on its worker thread. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Reposted to the main looper, so the pending fields and the player are only changed on
        // the thread that runs the service's lifecycle and player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list loaded for another request, or arriving after the service has gone, is
                // dropped. For example, if PLAY asked for list "b" after "a", a late load of "a"
                // is ignored.
                if (instance != null && playlist != null && playlist.id != null
                        && playlist.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(playlist);
                    instance.playTrack(instance.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the given list into a new one, which it saves next. A list the
     * service waits for is asked for again: the manager loads it once that save is done.
     */
    static void onPlaylistExpanded(final Playlist base) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && base != null && base.id != null
                        && base.id.equals(instance.pendingPlaylistId)) {
                    // Sends the load intent again, so the manager loads the list once its save is
                    // done.
                    instance.requestPendingPlaylist();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static callbacks can reach the service. onDestroy clears it only while
        // it still refers to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Focus is given up here as well as in stop, because the service can also end through an
        // unbind without a STOP.
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read before the action runs, so the state broadcasts that the action causes already
            // carry the new type.
            playerType = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                // When next reports no track to move to, playback is left as it is.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null) {
                    // Unlike NEXT, this always restarts the list's current track, even when
                    // previous did not move.
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // After the process is killed, the service is not recreated until a screen starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * The notification buttons reuse these strings through actionIntent, so changing one changes
     * both the screens' requests and the buttons.
     */
    public String getPlayAction() {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that PLAY, NEXT, PREVIOUS and the end of a track go through; may be null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is ready in the player: playing or paused. */
    public boolean hasTrack() {
        return mediaPlayer != null && (isPlaying() || isPaused());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is ready. */
    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is ready or its length is unknown (a live stream). */
    public int getDuration() {
        int duration = hasTrack() ? mediaPlayer.getDuration() : -1;
        // The player's zero or negative lengths are all reported as -1.
        return duration > 0 ? duration : -1;
    }

    /** The new position is broadcast once the player has reached it. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            mediaPlayer.seekTo(ms);
        }
    }

    private void play(Intent intent) {
        // A missing index is -1, which playTrack turns into the first track.
        int index = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_ID");
        // A PLAY without a list id plays from the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list's manager loads it, and onPlaylistLoaded hands it over
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Kept so requestPendingPlaylist can send it again when onPlaylistExpanded reports a
            // new save.
            pendingLoadIntent = intent.getParcelableExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_LOAD_INTENT");
            setNowPlayingText(intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TITLE"));
            requestPendingPlaylist();
            return;
        }
        // Cleared so that a late load of an earlier requested list can no longer take over.
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        // The track in the player goes on (or resumes); any other one starts from its beginning
        if (hasTrack() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                start();
            }
        } else {
            playTrack(index);
        }
    }

    private void requestPendingPlaylist() {
        try {
            if (pendingLoadIntent != null) {
                pendingLoadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the list, so the pending request is
            // dropped and onPlaylistLoaded will not act on it.
            pendingPlaylistId = null;
        }
    }

    /** Prepares the list's track at index, or the list's first track for an index out of range. */
    private void playTrack(int index) {
        // An empty or missing list ends playback and the service.
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Each track gets a new player; releasing the old one first also stops its callbacks from
        // reaching this service.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        broadcast(new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED"));
        // The text is set before the state, because setPlaybackState builds the notification from
        // nowPlayingText.
        setNowPlayingText(currentItem.title);
        setPlaybackState(PlaybackState.Preparing);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // The asset path is the item's uri, prefixed by the list's folder when there is
                // one. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy plays from storage; any other address streams
                String cached = AudioCacheService.getCachedPath(currentItem.uri);
                // Only an item without a downloaded copy counts as streaming; then the address
                // goes to the player as it is.
                streaming = cached == null;
                mediaPlayer.setDataSource(streaming ? currentItem.uri : cached);
            }
            // The result arrives later, in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened takes the same retry path as a player error; that
            // path calls playTrack again, so a missing file is tried up to MAX_RETRIES more times
            // before the error is reported.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void start() {
        // Focus is asked for on every start, including resumes, so later losses reach
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Callers reach this only with a prepared player: from onPrepared, or from the Paused
        // state, which only a prepared player can be in.
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    private void pause() {
        // A PAUSE that arrives while the track is still preparing is ignored, and onPrepared then
        // starts it.
        if (isPlaying()) {
            mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setPlaybackState(PlaybackState.Stopped);
        // The service ends once no screen is bound to it; a bound service keeps running in the
        // Stopped state.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        start();
    }

    /** The list moves on as its repeat and shuffle modes say; past its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Only a completed track clears the count, so failures of different tracks in a row add up
        // toward MAX_RETRIES.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** The track is tried again, up to MAX_RETRIES times; then the error is reported and playback stops. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // For example, with the count at 0, a failure sets it to 1 and retries. The fourth failure
        // in a row, with the count at 3, is reported.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        } else {
            // The title is read before stop, and is empty when no track was ever picked.
            String title = currentItem != null ? currentItem.title : "";
            stop();
            broadcast(new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR")
                    .putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE",
                            getString(R.string.unable_to_play_track, title)));
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        broadcast(new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED")
                .putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.SEEK_POSITION", getCurrentPosition()));
    }

    /** A short loss pauses and marks playback to resume; a lasting one only pauses. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Focus can come back after a lasting loss or a user pause; only a pause caused by a
            // short loss resumes.
            if (autoResume && isPaused()) {
                start();
            }
            autoResume = false;
        } else if (isPlaying()) {
            pause();
            // AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK set the flag;
            // AUDIOFOCUS_LOSS clears it. Losses while not playing leave the flag as it was.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setNowPlayingText(String text) {
        // A null title is stored and broadcast as the empty string.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Broadcasts the new state, and keeps the service in the foreground while it plays or prepares to. */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the list, so whoever holds the list also sees the player's state.
            playlist.playerState = state;
        }
        broadcast(new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED")
                .putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.STATE", state.name())
                .putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", playerType));
        if (state == PlaybackState.Paused || state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Called again on each Preparing or Playing, which also refreshes the notification's
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's title with previous, pause and next; a tap opens the list's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous), actionIntent(getPreviousAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next), actionIntent(getNextAction()))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        // The notification opens a screen only when the list names its owner's class; the
        // fromNotification extra marks that route.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // The buttons' PendingIntents share request code 0 but differ in action, so each button
        // keeps its own intent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
