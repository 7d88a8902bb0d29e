package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Playlist.PlaylistExpander;
import com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>pengurus senarai main</p>
 * <p>An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio41739_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file name; readStatus and saveStatusPreference must use the same value or
	 * the stored status is not found.
	 */
	private static final String PREFERENCE_NAME = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager";
	private static final String ACTION_PREFIX = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41739.PlaylistManager";
	/**
	 * Extras use a prefix without "Audio41739", unlike actions and broadcasts, so senders and
	 * receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager";
	
    /**
     * Keys de preferencia
     */
	public static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Acciones
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    /**
     * Broadcasts
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    
    /**
     * Extras
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    
    /**
     * Estado
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are set from onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;


    /**
     * Init
     */
	public Audio41739_PlaylistManager() {
		super("Audio41739_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running loader is left alone while SAVING, because savePlaylist reuses the loader
        // field for writing. The expander is always cancelled.
        if (status != PlaylistStatus.SAVING
        		&& loader != null
        		&& (loader.isLoading() || loader.isSaving())) {
        	loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (expander != null
        		&& (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}


	/**
	 * Construye un {@link Intent} para cargar una playlist
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio41739_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so the file loads however old it is.
        // Without this extra the default is one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
	
	/**
	 * Lee el último estado conocido desde preferencias
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status persists across service runs, so this can report a state left by an earlier run,
		// such as LOADING if the process ended mid-load.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null
        		&& prefs.contains(PREF_STATUS)) {
        	// valueOf throws IllegalArgumentException if the stored name is no longer a
        	// PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	/**
	 * Ayuda a asignar la playlist cargada
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is shared by every caller in
		// the process.
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Obtiene el prefijo de nombre usado en preferencias
	 * @return 
	 */
	public static String getPreferencesName() {
		// Returns the name with a trailing dot, which is not the file name passed to
		// getSharedPreferences.
		return PREFERENCE_NAME + ".";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent may still be busy with
		// an earlier intent, and a queued cancel would only arrive after that work ended. The
		// intent still reaches onHandleIntent, where it does nothing.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Actualizar estado
				updateStatus(PlaylistStatus.LOADING);
				// Obtener parámetros (por defecto, un día)
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day, used only when the extra is absent.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null
						|| "".equals(filename)) {
					// Parámetros insuficientes
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Procesar
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Verificar si se canceló
				if (cancelled
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					// Cancelado
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					// Any loaded result is dropped, and FRESH or STALE is overwritten with
					// CANCELLED_LOADING.
					broadcastError(filename, null);
					return;
				}
				// Broadcast
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Asignar resultado
						{
							// Set before sending so receivers calling getLoadedPlaylist see this
							// playlist.
							loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Asignar resultado
					{
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					}
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Actualizar estado
				updateStatus(PlaylistStatus.EXPANDING);
				// Obtener parámetros
				String filename = null;
		        String playlistId = null;
		        // Obtener la playlist base
		        Playlist basePlaylist = loadedPlaylist;
		        // Expansion builds on the playlist already loaded. Without one it ends in
		        // ERROR_EXPANDING with no ids in the broadcast.
		        if (basePlaylist != null) {
		        	playlistId = basePlaylist.id;
		        	
		        	// Each extra must name a string-array resource. An absent extra gives 0, which
		        	// getStringArray cannot resolve.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still passes here. savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
					// Procesar
					Playlist playlist = null;
					if (cancelled) {
						// Cancelado
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
				        // Obtener recursos
				        Resources res = getResources();
				        if (res != null) {
					        // We use an expander to load the playlist.
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it midway.
							if (expander != null) {
								String[] audioFiles = res.getStringArray(filesResId);
						        String[] descriptions = res.getStringArray(descriptionsResId);
						        String[] trackTypes = res.getStringArray(trackTypesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								
								expander.author = basePlaylist.author;
								expander.version = basePlaylist.version;
								expander.description = basePlaylist.description;
								expander.date = basePlaylist.date;
								expander.ownerClassName = basePlaylist.ownerClassName;
						
						        playlist = expander.expand(audioFiles, trackTitles, descriptions, trackTypes).getPlaylist();
							}
				        }
					}
					// Verificar si ha sido cancelado
					if (expander != null
							&& expander.isCancelled()) {
						// Cancelado
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A result finished before cancellation is dropped, and loadedPlaylist
						// keeps the base playlist.
						broadcastError(null, basePlaylist.id);
						return;
					}
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the base playlist. loadedPlaylist still holds it until it is
						// replaced below.
						AudioService.onPlaylistExpanded(basePlaylist);
						// Broadcast
				        if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Asignar resultado
							{
								// Asignar resultado en objeto estatico
								loadedPlaylist = playlist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
				        // Guardar
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		        } else {
		        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				// Actualizar estado
				updateStatus(PlaylistStatus.SAVING);
				// Obtener parámetros
				Playlist playlist = loadedPlaylist;
				// Saves whatever loadedPlaylist holds now. If nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Guardar
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Casos especiales, las demás funciones verificarán cancelled en distintos momentos
			}
		}
	}
	
	/**
	 * Carga una playlist a través del parser adecuado
	 * @param filePath
	 * @param maxAgeMilliSecs
	 * @return Playlist
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Load the playlist
        loader = new PlaylistLoader();
        if (loader != null) {
			try {
				// Obtener la fecha actual antes de empezar el proceso
				long time = System.currentTimeMillis();
				// Obtener la información del archivo para evitar leer todo el contenido si ya es muy antiguo 
				loader.readInfo(this, filePath);
				// If readInfo fails or is cancelled, null is returned; a failure sets ERROR_LOADING.
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					// Calcular la diferencia
					long timeDifference = time - loader.timestamp;
					// Verificar si hace falta verificar la antiguedad del archivo
					if (maxAgeMilliSecs > 0
							&& (timeDifference < 0 || timeDifference > maxAgeMilliSecs)) {
						// Muy viejo, no cargar
						updateStatus(PlaylistStatus.STALE);
						// The age check applies only when the maximum is above 0, and a timestamp
						// in the future also counts as stale. Example: a maximum of 86,400,000 and
						// a file 90,000,000 ms old gives STALE.
						return playlist;
					}
					// Load the playlist
					playlist = loader.load(this);
					// FRESH is set before AudioService is told, even if load returned null.
					updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass and the reverse order does not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * Guarda el archivo
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// Guardar la playlist
			updateStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field. onDestroy skips cancelling it while status is SAVING.
	        loader = new PlaylistLoader(playlist);
			boolean success = false;
	        if (loader != null) {
	        	try {
	        		loader.save(this, filename);
	        		success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        if (success) {
				updateStatus(PlaylistStatus.SAVED);
				// Broadcast
				broadcastPlaylistSaved(filename);
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast
		broadcastError(filename, null);
	}

	
	/**
	 * Reemplaza el valor interno del estado y lo guarda en las preferencias
	 * @param status
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus elsewhere sees the new status once this
		// returns.
		saveStatusPreference(PREF_STATUS, status);
	}
	
    /**
     * Manda un Broadcast con la acción {@link #BROADCAST_PLAYLIST_SAVED}
     */
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Asignar resultado
		{
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * Agrega el valor String a las preferencias cambiando el atributo indicado
	 * @param key
	 * @param status
	 */
	private void saveStatusPreference(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString(key, status.name());
	        	// Guardar
	        	editor.commit();
        	}
        }
	}
	
	/**
	 * Lanza un broadcast de error
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Asignar resultado
		{
			// Receivers read the current status to tell which step failed.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
