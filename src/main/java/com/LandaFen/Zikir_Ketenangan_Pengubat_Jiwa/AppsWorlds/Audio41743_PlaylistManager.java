package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is also written to SharedPreferences, so other components can check it through
 * readStatus without a reference to the service.
 */
public class Audio41743_PlaylistManager extends IntentService
{
    /** The action for this service to load a playlist. */
    protected static final String ACTION_LOAD = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.LOAD";

    /** The action for this service to expand a playlist. */
    protected static final String ACTION_EXPAND = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.EXPAND";

    /** The action for this service to save a playlist. */
    protected static final String ACTION_SAVE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.SAVE";

    /** The action for this service to cancel the current operation. */
    protected static final String ACTION_CANCEL = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.CANCEL";

    /** The name of the broadcast representing a successfully loaded playlist. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** The name of the broadcast representing an unsuccessfully loaded playlist. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** The name of the broadcast representing a successfully expanded playlist. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** The name of the broadcast representing a successfully saved playlist. */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The name of the broadcast error given off when playlist handling fails. */
    public static final String BROADCAST_ERROR = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.ERROR";

    /** The name of the extra value representing the filename of the playlist involved. */
    protected static final String EXTRA_FILENAME = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME";

    /** The name of the extra value representing the age of a playlist. */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The number in this extra value representing the resource ID of the file parents array. */
    protected static final String EXTRA_FILES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILES_RES_ID";

    /** The number in this extra value representing the resource ID of the titles array. */
    protected static final String EXTRA_TITLES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID";

    /** The number in this extra value representing the resource ID of the descriptions array. */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The number in this extra value representing the resource ID of the track type array. */
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The flag in this extra value representing the save-after-expanding setting. */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The name of the extra value holding the name of the status of the playlist. */
    protected static final String EXTRA_STATUS = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.STATUS";

    /** The name of the extra value representing the ID of a playlist. */
    protected static final String EXTRA_PLAYLIST_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID";

    /** The name of the SharedPreferences file used to store the playlist status. */
    protected static final String DEFAULT_STATUS_PREF_NAME = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager";

    /** The key used with SharedPreferences to store the playlist status. */
    protected static final String STATUS_PREF_KEY = "STATUS";

    /** The default value for the age of a playlist. */
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
      * The status of the manager. This is read externally to check for statuses that prevent certain
      * actions such as loading, saving or expanding.
      */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The loader which will be used to actually load or save a playlist. */
    private volatile Playlist.PlaylistLoader fileStore = null;

    /** The expander which will be used to expand a playlist. */
    private volatile Playlist.PlaylistExpander expander = null;

    /** The manager for local broadcasts to make the services and activities work better together. */
    private LocalBroadcastManager broadcastManager = null;

    /** The flag for whether the manager has been asked to cancel the current operation. */
    private volatile boolean cancelRequested = false;

    /** The playlist currently loaded. */
    private static Playlist loadedPlaylist = null;

    /**
      * Return an Intent that can be used to signal this service that a particular playlist should
      * be loaded.
      * @param context the Context to use to create the intent.
      * @param filename the name of the file to load.
      * @return an intent that can be passed to this service to signal that a playlist should be
      * loaded.
      */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the age check in loadPlaylist. The one-day default applies only
        // to load intents that carry no age extra.
        Intent intent = new Intent(ACTION_LOAD,
            null, context, Audio41743_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect while onHandleIntent is still busy with an earlier intent. The cancel intent is
        // still passed to super below, so it is queued too and later reaches onHandleIntent, where
        // it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelRequested = true;
            if (fileStore != null)
            {
                fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf() without a start ID stops the service even when other intents are still
            // queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /** Created just to call the superconstructor. */
    public Audio41743_PlaylistManager()
    {
        super("Audio41743_PlaylistManager");
    }

    /**
      * Return the PlaylistStatus stored by this manager, external to the manager itself. This is helpful
      * to make sure the manager isn't currently doing, say, a load, expand or save command. This could
      * save Activities from trying to load, expand or save at inappropriate times.
      * @return the current status of the PlaylistManager as read from the SharedPreferences directly.
      */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException
        // for a stored name that no longer matches a constant, so renaming PlaylistStatus
        // constants breaks values already saved.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = contextWrapper.getSharedPreferences(
            DEFAULT_STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sprefs != null && sprefs.contains(STATUS_PREF_KEY))
        {
            stat = PlaylistStatus.valueOf(sprefs.getString(STATUS_PREF_KEY,
                stat.name()));
        }

        return stat;
    }

    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ constants; keep them in step. The EXTRA_
     * names use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any single service instance within the process.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Every path that does not reach the early return ends in ERROR_SAVING plus an error
     * broadcast: a null playlist, a null or empty filename, or an IOException. The filename sent
     * with the error may be null. fileStore is replaced here, so a cancel arriving during the save
     * targets this loader.
     */
    private void savePlaylist(Playlist loadedPlaylist, String filename)
    {
        if (loadedPlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(loadedPlaylist);
            if (fileStore != null)
            {
                try
                {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before persisting, so a broadcastError right after reports the new status.
     * commit() is synchronous, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(STATUS_PREF_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key,
        PlaylistStatus playlistStatus)
    {
        SharedPreferences sprefs = getSharedPreferences(DEFAULT_STATUS_PREF_NAME,
            Context.MODE_PRIVATE);
        if (sprefs != null)
        {
            SharedPreferences.Editor sprefsEditor = sprefs.edit();
            if (sprefsEditor != null)
            {
                sprefsEditor.putString(key, playlistStatus.name());
                sprefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, which lets receivers tell cancelled, not-found and
     * failed cases apart. Callers set the status first. Filename and ID extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, not the field. A status stays stored until the next
     * setStatus, even after the process ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus current = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == current ||
            PlaylistStatus.EXPANDING == current;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus current = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == current ||
            PlaylistStatus.EXPANDING == current;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast relies on this being set, and onCreate runs before any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left running when the service is destroyed. Loads and expansions
        // are cancelled, but only when the loader or expander reports them as still active.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileStore != null)
            {
                if (fileStore.isLoading() || fileStore.isSaving())
                {
                    fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * In addition to the usual features of this method (which is handle an incoming intent),
     * this method handles loading and saving playlists and expanding them (parsing from playlist
     * resource values and broadcasting the parsed data).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so an empty filename moves
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxLoadAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. By then
                    // loadPlaylist may already have set STALE, NOT_FOUND or ERROR_LOADING, and the
                    // NOT_LOADED broadcast carries that status.
                    if (!cancelRequested &&
                        (fileStore == null || !(fileStore.isCancelled())) &&
                        (expander == null || !(expander.isCancelled())))
                    {
                        if (playlist == null)
                        {
                            // The playlist wasn't loaded, and no
                            // cancellation is in progress. Tell the UI.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; a failed
                            // load keeps the previous one.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A cancelled load is reported through the error broadcast with
                        // CANCELLED_LOADING, not through NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the shared loadedPlaylist, so it needs a prior successful
                // load or setLoadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parentPlaylist = loadedPlaylist;

                Playlist expandedPlaylist = null;
                if (parentPlaylist != null)
                {
                    String parentPlaylistId = parentPlaylist.id;

                    // All four IDs must name string-array resources. A missing extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int fileParentsResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this check, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    }

                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }
                    else if (parentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(parentPlaylist.id,
                                parentPlaylist.name);
                            if (expander != null)
                            {
                                String[] fileStrings = resources.getStringArray(fileParentsResourceId);
                                String[] titleStrings = resources.getStringArray(titlesResourceId);
                                String[] descStrings = resources.getStringArray(descsResourceId);
                                String[] typeStrings = resources.getStringArray(typesResourceId);

                                // These copies keep the parent's version, author, description and
                                // date on the expanded playlist.
                                expander.version = parentPlaylist.version;
                                expander.author = parentPlaylist.author;
                                expander.description = parentPlaylist.description;
                                expander.date = parentPlaylist.date;
                                expander.ownerClassName = parentPlaylist.ownerClassName;

                                expandedPlaylist = expander.expand(fileStrings, titleStrings,
                                    descStrings, typeStrings).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the parent playlist, before loadedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(parentPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later ACTION_SAVE writes the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            // The EXPANDED broadcast has already gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set even when the inputs are invalid, before savePlaylist turns it
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // do nothing
            }
        }
    }

    /**
     * Return the playlist resource with the given filename, or null if the specified playlist
     * could not be loaded.
     * @param filename the name of the file to load.
     * @param maxLoadAgeMillisecs the maximum age of the file in milliseconds; 0 or less for no limit.
     * @return the playlist resource with the given filename, or null if the specified playlist
     * could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs)
    {
        // Returns null when the header read ends cancelled or failed, when the file is stale or
        // not found, or on an IOException. The status left behind tells these cases apart.
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null)
        {
            try
            {
                // The time is taken before reading the header, so the read itself does not count
                // toward the age.
                long now = System.currentTimeMillis();
                fileStore.readInfo(this, filename);

                if (fileStore.isCancelled() ||
                    fileStore.hasFailed())
                {
                    if (fileStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long lastSavedTime = fileStore.timestamp;
                    long ageMillisecs = now - lastSavedTime;

                    if (maxLoadAgeMillisecs > 0)
                    {
                        // With the one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago
                        // is stale. A negative age, meaning a saved time in the future, is also
                        // treated as stale.
                        if (ageMillisecs < 0 || ageMillisecs > maxLoadAgeMillisecs)
                        {
                            // The saved playlist is too old. Signal that it will be reloaded.
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // FRESH is set only if load returns without an IOException; otherwise
                    // the catch sets ERROR_LOADING.
                    playlist = fileStore.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }
}
