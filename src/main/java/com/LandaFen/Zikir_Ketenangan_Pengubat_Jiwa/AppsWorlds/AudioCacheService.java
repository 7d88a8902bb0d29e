/*
 * Keeps an in-memory map of downloaded audio for each named cache file, and hands the actual
 * downloading, loading, saving and updating to separate services started by intent. It learns
 * their outcome through local broadcasts caught by four inner receivers. The active map lives in
 * cache under the name currentFile, while the static registry caches keeps maps by name so that
 * static lookups and later switches can reach them. Each accepted download marks its URL pending
 * and raises activeDownloads behind a foreground notification; the finishing replies lower the
 * count, and at zero the map is saved if it changed and the notification is removed. onCreate must
 * run before anything else, because it creates the broadcast manager, the notification channel and
 * the receivers that the other methods rely on.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi

{
    /**
     * Capacity argument passed to every AudioCacheMap this service creates, and exposed to package
     * code through defaultCacheSize().
     */
    private final static int CACHE_SIZE = 1024;
    /**
     * URLs whose download was handed to the downloader or reported as started. The set is created
     * lazily and set back to null whenever it empties, so every reader checks for null before
     * using it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the active map belongs to, empty until setCurrentFile picks one.
     * Downloader and cancel intents carry it, so each reply can be matched to the map that asked
     * for it.
     */
    private String currentFile = "";
    /**
     * Name of the file the loader is filling, or empty. startLoader ignores a second request for
     * the same name until a reply for that load clears this field.
     */
    private String loadingFile;
    /**
     * Name of a load held back behind a running save. Each saver reply starts a load for it when
     * it is non-empty, and starting a load of that name clears it.
     */
    private String queuedFile = "";
    /**
     * Name of the file the saver is writing, or empty. Only saver replies naming this file are
     * acted on, and startSaver drops a new save of the same name while it is set.
     */
    private String savingFile;
    /**
     * Stamped by the status listener and by loads and merges. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped when a SAVED reply for savingFile arrives; a lastChangeTime later than this means
     * the map needs writing again.
     */
    private long lastSaveTime;
    /**
     * Registry of maps by file name, shared by every instance and by the static lookups. It is
     * created on first registration and onDestroy does not clear it, so registered maps outlive
     * any one service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Number of downloads running under the foreground notification. Each finishing path lowers it
     * and clamps it at zero, and reaching zero ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to repost the foreground notification with download progress under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by notificationBuilder() and then reused, so each update edits the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional listener told of each state change after the local broadcast has gone out; the call
     * is skipped while it is null.
     */
    private CacheStatusListener externalListener;

    /**
     * Package-level access to CACHE_SIZE, which is 1024.
     */
    static int defaultCacheSize()
    {
        return CACHE_SIZE;
    }



    /**
     * This makes newFile's map the active one. If no map is registered for the file, a new one
     * (holding the old map's entries when transferItems is set) is registered at once and the
     * loader is started to fill it. If a map is registered, the
     * listeners are reattached and, when transferItems is set, the old map's entries are merged
     * into it. currentFile changes only at the end, after cache points at the new map.
     */
    private void switchCache(
            String newFile,
            boolean transferItems)
    {
        // The lookup goes through the static registry, so a map registered under this name
        // earlier, even by a previous instance, is reused rather than reloaded.
        AudioCacheMap newCache = getCache(newFile);

        if ( newCache == null)
        {
            // Kept so that its entries can be merged into the fresh map.
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(CACHE_SIZE,deleteListener);
            // The fresh map gets the status listener at once, so state changes made while the
            // loader runs already reach the broadcast.
            cache.statusListener = statusListener;
            if (transferItems && oldCache != null)
            {
                cache.mergeFrom(oldCache);
            }

            // Registering before the loader starts means the LOADED reply, which calls switchCache
            // again for this name, finds this map instead of creating a second one.
            registerCache(newFile, cache);
            startLoader(newFile);

        }
        else
        {
            // onDestroy detaches the listeners from every registered map, so a map reused here
            // needs them put back.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from merging into itself, which is the case when the
            // LOADED reply switches to the map that the first branch registered.
            if (transferItems && cache != null && newCache != cache)
            {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        currentFile = newFile;
    }


    /**
     * Starts a loader with MERGE_AND_DELETE so another file's entries fold into the active map;
     * the reply is handled in the LOADED branch of AudioCacheLoaderReceiver. Names marked not
     * found and the current file are skipped. file must not be null, because length() is called on
     * it first.
     */
    public void loadAndMerge(String file)
    {
        if (file.length() > 0
                && ! isNotFound(this, file)
                && ! file.equals(currentFile))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", file);
            loadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Switches the active map to file. An empty name is ignored and the current name returns at
     * once. Example: with currentFile "" and file "a" the result is switchCache("a", true); with
     * currentFile "a" and file "b", map "a" is registered and saved, then switchCache("b", false)
     * runs. With no map at all, the switch runs without saving and without transfer. file must not
     * be null.
     */
    public void setCurrentFile(String file)
    {
        if (file.length() > 0)
        {
            if (cache != null)
            {
                if (file.equals(currentFile))
                {
                    return;
                }
                // Items downloaded before any file was chosen belong to no saved map, so they are
                // carried into the new one instead of being left behind.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(file, true);
                    return;
                }
                // save current cache
                registerAndSave();
            }
            switchCache(file, false);
        }
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce and setOngoing keep repeated progress updates from alerting again and stop
     * the user from swiping the notification away.
     */
    private NotificationCompat.Builder notificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. The same notification id is used each time, so
     * repeated calls replace one notification rather than stacking several.
     */
    private void startForegroundNotification(
            Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Plain download: a usable cached copy is kept, there is no autoplay and no PendingIntent.
     */
    public boolean queueDownload(String url)
    {
        return download(url, false, false, null);

    }

    /**
     * Returns true when the URL is already pending, already on disk, or was handed to the
     * downloader. Returns false when there is no map, the URL is null or empty, or there is no
     * connection and no usable cached copy. Example: a cached URL whose file was removed from disk
     * falls through and is fetched again when connected.
     */
    public boolean download(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // A second request for a URL already in flight counts as success and starts nothing new.
        if ( isPending(url))
        {
            return true;
        }
        // Without an active map, or with a null or empty URL, nothing is started and the call
        // returns false.
        if (cache != null
                && url != null
                && url.length() > 0)
        {
            // A cache entry only counts while its file still exists on disk; otherwise the entry
            // is fetched again.
            if (! overwrite && cache.isCached(url))
            {
                String file = cache.getPath(url);
                if (new File(file).exists())
                {
                    // The entry is marked READY and listeners are told where the file is, with no
                    // download started.
                    cache.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, file);
                    return true;
                }


            }
            // Without a connection nothing is queued, and the call returns false even for a URL
            // whose cached file went missing.
            if (NetworkState.isConnected())
            {
                // QUEUED is set before the downloader starts, so cancelDownload can act on the URL
                // right away.
                cache.setState(url, CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // Makes sure the cache directory exists before the downloader is told to write
                // into it.
                dir.mkdirs();
                String file = cache.createTempPath(url);
                // The entry's path is set to a temporary path taken from the map, and that same
                // path goes to the downloader as TO_PATH.
                cache.setPath(url, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", url);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so the replies can still be
                // matched to this map after the active map has changed.
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-copy check above is skipped.
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.OVERWRITE",false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground state and the counter are raised before the downloader starts and
                // the URL is marked pending; the reply handlers undo all three.
                startForegroundNotification(notificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The request goes to the downloader as its
     * CANCEL action, and the outcome comes back as its CANCELLED broadcast, which updates the
     * state and the counters. Other states, and a null or empty URL, do nothing.
     */
    public void cancelDownload(String fromUrl)
    {
        if (cache != null && fromUrl != null && fromUrl.length() > 0)
        {
            final CacheState state = cache.getState(fromUrl);
            if (state == CacheState.QUEUED
                    || state == CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", fromUrl);
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * The accessors from here down forward to the active map; with no map they answer false, an
     * empty string or an empty item.
     */
    public boolean isCached(String fromUrl)
    {
        if (cache != null)
        {
            return cache.isCached(fromUrl);
        }
        return false;
    }

    public boolean contains(String fromUrl)
    {
        if (cache != null)
        {
            return cache.contains(fromUrl);
        }
        return false;
    }

    public String getDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The path stored for the URL in the active map; download sets it to a temporary path when it
     * queues a download.
     */
    public String getPath(String fromUrl)
    {
        if (cache != null)
        {
            return cache.getPath(fromUrl);
        }
        return "";
    }

    public String getFileName(String fromUrl)
    {
        if (cache != null)
        {
            return cache.getFileName(fromUrl);
        }
        return "";
    }

    /**
     * The full path of a cached file from its name, CacheItem.fileName.
     */
    public String getCachePath(String fileName)
    {
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * With no active map this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String url)
    {
        if (cache != null)
        {
            return cache.getItem(url);
        }
        return CacheItem.empty();

    }

    public void setState(String fromUrl, CacheState state)
    {
        if (cache != null)
        {
            cache.setState(fromUrl, state);
        }

    }

    public void setProgress(String fromUrl, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromUrl, progress);
        }

    }

    /**
     * Sets progress and state together on the active map; this is a no-op while there is no map.
     */
    public void updateProgress(
            String fromUrl,
            int progress,
            CacheState state)
    {
        if (cache != null)
        {
            cache.updateProgress(fromUrl, progress, state);
        }
    }

    /**
     * Returns true when the network is connected and the active map has a cached entry for the
     * URL, even if removing the file later fails. The outcome arrives asynchronously as a DELETED
     * or ERROR broadcast. An entry whose file is already gone is only marked incomplete and READY,
     * with no broadcast, and an entry with an empty path is left unchanged but still returns true.
     */
    public boolean deleteCached(String fromUrl)
    {
        if (cache != null
         && fromUrl != null
         && fromUrl.length() > 0)
        {
            if (NetworkState.isConnected())
            {
                if (cache.isCached(fromUrl))
                {
                    String path = cache.getPath(fromUrl);
                    if (path != null && path.length() > 0)
                    {
                        if (new File(path).exists())
                        {
                            // CheckFileTask runs on the path and reports back through onResult;
                            // the entry is reset only when it reports success.
                            new CheckFileTask(
                                    new CheckFileTask.FileCheckListener()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        // The callback runs later, so cache here is whichever map
                                        // is active at that time. The entry stays in it,
                                        // incomplete and READY, so it can be downloaded again.
                                        cache.setComplete(fromUrl, false);
                                        cache.setState(fromUrl, CacheState.READY);
                                        broadcastDeleted(fromUrl, path);
                                    }
                                    else
                                    {
                                        broadcastError(
                                                fromUrl,
                                                getString(R.string.unable_to_delete_file,
                                                        path)
                                                );
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            cache.setComplete(fromUrl, false);
                            cache.setState(fromUrl, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    public void setComplete(String url, boolean complete)
    {
        if (cache != null)
        {
            cache.setComplete(url, complete);
        }
    }

    /**
     * Each broadcast helper sends a local broadcast tagged with CATEGORY_DEFAULT. A receiver
     * matches only if its filter names the action and also includes that category.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUrl, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error with no details: FILE is empty and there is no ERROR_MESSAGE. It is used where the
     * failing reply gave nothing to pass on.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Here FILE carries the URL that failed, not a cache file name.
     */
    final void broadcastError(String fromUrl, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED and CANCELLED carry the cache file name under FILENAME, not a URL.
     */
    final void broadcastLoaded(String file)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String file)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * startSaver registers the active map under file before saving, so afterwards that name points
     * at the active map even if it held another map before.
     */
    private void save(String file)
    {
        startSaver(file, cache);
    }


    /**
     * Registration happens here as well as in startSaver, because startSaver skips everything,
     * registration included, while a save of the same name is running.
     */
    private void registerAndSave()
    {
        registerCache(currentFile, cache);
        save(currentFile);
    }

    /**
     * A null map removes the key, and null or empty keys are ignored. The registry is created
     * lazily, so static lookups made before any registration find nothing and return null.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if (key != null
                && key.length() > 0)
        {

            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(key, cache);
                }
                else
                {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * The downloaded copy of an address in any registered map, or null when there is none, so
     * that AudioService plays the copy instead of streaming.
     */
    public static String getCachedPath(String url)
    {
        // The search follows the ConcurrentHashMap's iteration order, so when several maps hold
        // the URL, which one answers is not fixed. A map counts only if its file still exists.
        if (caches != null)
        {
            for (AudioCacheMap map : caches.values())
            {
                if (map.isCached(url) && new File(map.getPath(url)).exists())
                {
                    return map.getPath(url);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty key, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap result = null;
        if (key != null
            && key.length() > 0
            && caches != null)
        {
            result = caches.get(key);
        }
        return result;
    }

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or an ERROR whose message includes the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(
                String key,
                String path,
                boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastError(key,
                        getString(
                                R.string.unable_to_delete_file,
                                path));
            }
        }
    };

    /**
     * Declared after deleteListener because field initialisers run in order; placed earlier, it
     * would receive a null listener. The status listener is attached in onCreate, since
     * statusListener is declared below this field.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Stamps lastChangeTime, which is what lets saveIfChanged and ONLY_IF_CHANGED saves write the
     * map, then rebroadcasts the change with its key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener()
    {

        @Override
        public void onStateChanged(
                String key,
                CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            // bubble it up as a local broadcast

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The enum constant's name() is sent, so receivers compare the STATUS extra against
            // CacheState constant names.
            broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (externalListener != null)
            {
                externalListener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Being a set, adding the same URL from download and again from the DOWNLOADING reply keeps
     * one entry.
     */
    private void addPending(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL and while the set is unallocated.
     */
    boolean isPending(String url)
    {
        return pendingDownloads != null
                && url != null
                && pendingDownloads.contains(url);
    }

    /**
     * Records in private preferences that a file name failed to load or was merged away, so
     * loadAndMerge skips it later. The key is "notfound_" followed by the name; for file a it is
     * notfound_a. apply() writes in the background, so the call does not block.
     */
    private static void markNotFound(
            Context context,
            String file)
    {
        if (file != null && file.length() > 0)
        {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for any name never marked.
     */
    private static boolean isNotFound(
            Context context,
            String file)
    {
        boolean notFound = false;
        if (file != null && file.length() > 0)
        {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                notFound = preferences.getBoolean( "notfound_" + file, false);
            }
        }
        return notFound;
    }

    /**
     * Each bind returns a new ServiceBinder wrapped around this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before a notification with the
        // "audio_cache" id can show. IMPORTANCE_LOW, with lights, vibration and badge turned off,
        // keeps progress updates quiet, and VISIBILITY_SECRET hides the notification on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new
                    NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced, so the status listener below is never
        // attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only if it has not been created yet, and onDestroy
        // unregisters and nulls every one of them.
        if (downloaderReceiver == null)
        {
            // All five downloader actions go to one receiver, which tells them apart by action.
            IntentFilter downloaderFilter =
                    new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter =
                    new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile lets the first save of any name start.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter =
                    new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clearing loadingFile lets the first load of any name start.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater reports on writes to maps other than the active one; its replies are
            // handled by AudioCacheUpdaterReceiver.
            IntentFilter updaterFilter = new
                    IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so no reply is handled during teardown. A pending change is then
        // saved while cache and currentFile are still set, and only after that are the listeners
        // detached.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The active map may not be registered, for example before any file is chosen, so it is
        // detached apart from the registry loop.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // The maps of earlier files stay registered, so they let go of this service too.
        if (caches != null)
        {
            for (AudioCacheMap map : caches.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // With cache null, the public accessors fall back to their empty answers.
        cache = null;
        super.onDestroy();
    }

    /**
     * Example: a change at 1000 ms after a save at 900 gives true; a SAVED reply at 1100 sets
     * lastSaveTime and gives false until the next change. Both stamps start at zero, so nothing
     * counts as unsaved before the first change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; with no file chosen, startSaver ignores the empty name and nothing
     * is written.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }

    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means that if the system kills the service, it is not restarted
     * with a null intent.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.SAVE_CACHE"))
        {
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver's
            // empty-name check drops the save.
            String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // confirmed save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ONLY_IF_CHANGED", false);

            if ( ! onlyIfChanged || hasUnsavedChanges())
            {
                save(file);
            }
        }
        else if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
            // The same fallback as for saves; with both names empty, startLoader ignores the
            // request.
            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            startLoader(file);
        }
        else if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.OVERWRITE", false);

            boolean autoplay =
                    intent.getBooleanExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome from the broadcasts.
            download(url, overwrite, autoplay, pendingIntent );
        }
        else if (action.equals("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
            deleteCached(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * One load per name at a time: a name equal to loadingFile is ignored until a reply for that
     * load clears the field. Starting the queued name also clears queuedFile.
     */
    final void startLoader(String file)
    {
        if (file != null
                && file.length() > 0
                && ! file.equals(loadingFile))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", file);
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(queuedFile))
            {
                queuedFile = "";
            }
        }
    }

    /**
     * A save of a name already being saved is dropped, not queued. The intent carries only the
     * file name, and the map is registered under that name just before the saver starts.
     */
    private void startSaver(
            String file,
            AudioCacheMap cache)
    {
        if (file != null
                && file.length() > 0
                && cache != null
                && ! file.equals(savingFile))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            saverIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", file);
            savingFile = file;
            // A service started this way must call startForeground soon after starting on Android
            // O and later; here that falls to AudioCacheSaver.
            ContextCompat.startForegroundService(this, saverIntent);

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // Allow rebind
    }

    /**
     * Maps downloader replies onto the active map. A reply is handled when its
     * AUDIO_CACHE_FILENAME equals currentFile or the active map already holds the URL. The counter
     * and foreground state are touched only for current-file or pending URLs, so a reply for an
     * unrelated download does not end the notification early.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();

            boolean forCurrentFile = false;
            // The file name the download was started for, which may differ from currentFile if the
            // active map has changed since.
            String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUDIO_CACHE_FILENAME");

            if (file != null && file.equals(currentFile))
            {
                forCurrentFile = true;
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (forCurrentFile
                        || cache.contains(url)))
                {
                    String path = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH");

                    cache.setState(url, CacheState.DOWNLOADING);
                    // Re-adding a URL that download already added is harmless, because the set
                    // keeps one entry.
                    addPending(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (forCurrentFile ||
                            cache.contains(url))
                    {
                        String path = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH");

                        // The entry is marked complete, then its state becomes DOWNLOADED.
                        cache.setComplete(url, true);
                        cache.setState(url, CacheState.DOWNLOADED);

                        boolean autoPlay =
                                intent.getBooleanExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);

                        if (autoPlay)
                        {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    // The caller's PendingIntent is fired once the file is in
                                    // place; if it has been cancelled, it is skipped silently.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore if the PendingIntent was cancelled
                                }
                            }
                        }
                        // wasPending is read before the URL is removed from the set, since
                        // afterwards isPending would give false.
                        boolean wasPending = forCurrentFile || isPending(url);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // Example: with two downloads running, activeDownloads is 2; the first
                        // DOWNLOADED leaves 1 and the notification stays. The second reaches 0,
                        // saves the map if it changed and removes the notification.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <=0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();


                                stopForeground(true);
                            }
                        }


                    }

                    // This also runs when the active map took the result above. A download made
                    // for another file is then recorded in the active map if it knows the URL, and
                    // also written into that file's map by AudioCacheUpdater, whose reply is
                    // handled by AudioCacheUpdaterReceiver.
                    if (! forCurrentFile)
                    {
                        // Update inactive cache
                        String path = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH");
                        if (file != null && ! file.isEmpty()
                                && url != null && ! url.isEmpty()
                                && path != null && ! path.isEmpty())
                        {
                            Intent updaterIntent = new
                                    Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All downloader extras are copied first, AUTOPLAY and
                                // AUTOPLAY_INTENT among them; the three updater extras are then
                                // set on top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.KEY", url);
                            updaterIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);


                        }
                    }
                }
            }
            // Progress replies only update the notification; the map's progress value is not
            // changed here.
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (forCurrentFile
                            || cache.contains(url))
                    {
                        long progress =
                                intent.getLongExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PROGRESS_BYTES", 0);
                        long max =
                                intent.getLongExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TO_PATH");
                        // The notification text is the last path segment, and with no separator it
                        // is the whole path. Example: x/y/track.mp3 gives track.mp3, and a path
                        // with only backslashes is split on the last backslash.
                        String fileName = "";

                        if (path != null)
                        {
                            fileName = path;
                            int i = path.lastIndexOf('/');
                            if (i < 0)
                            {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0)
                            {
                                fileName = path.substring(i + 1);
                            }
                        }

                        // setProgress takes ints, so the byte counts are narrowed. A missing
                        // TOTAL_BYTES reads as 0, which gives a zero maximum.
                        Notification notification = notificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();


                        // Posting under the foreground id replaces the foreground notification in
                        // place with the progress version.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                    }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (forCurrentFile
                            || cache.contains(url))
                    {
                        // The entry stays in the map, with its state set to CANCELLED.
                        cache.setState(url, CacheState.CANCELLED);
                        // The same counting rule as for DOWNLOADED: only current-file or pending
                        // downloads lower the counter, and it is clamped at zero.
                        if (forCurrentFile || isPending(url))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (forCurrentFile
                            || cache.contains(url))
                    {
                        cache.setState(url, CacheState.ERROR);
                        String errMsg = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URL; otherwise a
                        // bare ERROR broadcast goes out with an empty FILE.
                        if (errMsg != null && errMsg.length() > 0)
                        {
                            broadcastError(url, errMsg);
                        }
                         else
                        {
                            broadcastError();
                        }
                        // The same counting rule as for CANCELLED, applied after the state change
                        // and the error broadcast.
                        if (forCurrentFile || isPending(url))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFile, so a late reply for an earlier save is ignored. SAVED
     * stamps lastSaveTime and rebroadcasts. CANCELLED and ERROR leave the stamp alone, so the map
     * still counts as changed. Each of the three clears savingFile and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Taken when the reply arrives; hasUnsavedChanges compares lastChangeTime
                    // against this.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the queued load starts, so a new save of the same name can
                    // run again.
                    savingFile = "";

                    if (queuedFile != null
                            && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                if (file != null
                    && file.equals(savingFile))
                {
                    // The cancellation is reported with the file name, and lastSaveTime is left as
                    // it was.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null
                            && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    // The error goes out with no file or message, because the saver's reply is not
                    // passed on.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null
                            && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current file switches to the registered map.
     * A MERGE_AND_DELETE LOADED folds the active map into the loaded one and retires the loaded
     * file's name. CANCELLED, ERROR and FILE_NOT_FOUND clear loadingFile when they name it; merge
     * errors are dropped, and a merge FILE_NOT_FOUND only marks the name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {

                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(
                                    "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {

                        if (file != null
                                && file.length() > 0
                                && ! file.equals(currentFile))
                        {
                            // We already have the data in memory
                            AudioCacheMap mergeCache = getCache(file);
                            // Nothing is merged unless a map is registered under the merged file's
                            // name.
                            if (mergeCache != null)
                            {
                                if (mergeCache != null)
                                {
                                    mergeCache.deleteListener = deleteListener;
                                    mergeCache.statusListener = statusListener;
                                    if (mergeCache != cache && cache != null)
                                    {
                                        // The active map's entries go into the loaded map, which
                                        // then becomes the active map, so after this step the
                                        // active map holds both sets of entries.
                                        mergeCache.mergeFrom(cache);
                                    }
                                    cache = mergeCache;

                                    // Registered under currentFile, so the current name points at
                                    // the merged map instead of the one it replaced.
                                    registerCache(currentFile, cache);

                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. CheckFileTask runs on it only if it exists, and
                                // its result is ignored.
                                File oldFile = getFileStreamPath(file);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists())
                                {
                                    new CheckFileTask(new CheckFileTask.FileCheckListener()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }

                                    }).execute(oldPath);
                                }

                                // Marked so that loadAndMerge will not start a merge of this name
                                // again.
                                markNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0 && caches != null)
                                {
                                    // The merged name leaves the registry, so getCache and
                                    // getCachedPath no longer find it.
                                    caches.remove(file);
                                }
                                // The merge changed the map only in memory, so it is stamped for
                                // the next save to write.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else
                    {
                        // LOADED replies without MERGE_AND_DELETE for any other name are not
                        // handled.
                        if (file.equals(currentFile))
                        {
                            // switchCache finds the map registered when the load began. If it is
                            // already the active map, only its listeners are refreshed; if another
                            // map is active, that map's entries are merged into the loaded one.
                            switchCache(file, true);
                            if (file.equals(queuedFile))
                            {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";

                        }
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the load in progress is reported, and clearing loadingFile
                // lets that name be loaded again.
                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.MERGE_AND_DELETE", false);
                // Merge errors are not reported, and the active map is left as it was.
                if ( ! mergeAndDelete)
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A merge source that does not exist is marked, so loadAndMerge skips it next
                    // time; loadingFile is not touched, since merge loads never set it.
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads written into an inactive map. Each reply lowers the counter
     * only while the URL is still pending. The DOWNLOADED handler has already removed it when the
     * active map knew the URL, so each download is counted down once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PATH");
                    boolean autoPlay =
                            intent.getBooleanExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);

                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore if the PendingIntent was cancelled
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, because the file now exists for
                    // the inactive map either way; only the pending branch also does the counting.
                    if (isPending(key))
                    {

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <=0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update counts down like a finished one, but sends no broadcast.
                    if (isPending(key))
                    {

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // An update error only settles the counter and foreground state; no error
                    // broadcast is sent from here.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }
        }
    }

}
