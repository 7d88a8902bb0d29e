/*
 * Tracks download state per address in an access-ordered LinkedHashMap capped at the constructor's
 * capacity, and stores it in a compact binary file. entry() creates a blank CacheItem for any
 * address that is written to, so setters accept unknown addresses, while getters answer with
 * defaults instead. Paths are rebuilt from the stored file name and the current music folder on
 * each request. readFrom and writeTo must keep the same field order.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by address. Downloaded files live in getDirectory(), and an
 * entry keeps only its file's name there. Past the capacity the least recently used entry is
 * dropped and its file deleted, which deleteListener is told. The methods are synchronized, as
 * the loader, saver and updater services and the screens' sync tasks use maps off the main thread.
 */
public class AudioCacheMap
{
    /**
     * Told of each file removed on eviction, with the result of File.delete; evicted entries with
     * no existing file are not reported.
     */
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared empty map that nothing writes to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setState outside the lock, only when a state actually changes.
     */
    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The true argument selects access order, so every get or put moves an entry to the end
        // and the eldest is the least recently used. Lookups in the getters count as accesses too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put. Example with capacity 2: adding a third address makes the
                // size 3, so the entry touched longest ago goes, one entry per put.
                if (size() <= capacity)
                {
                    return false;
                }
                File file = new File(path(eldest.getValue()));
                if (file.isFile())
                {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                    {
                        AudioCacheMap.this.deleteListener.onDeleteResult(
                                eldest.getKey(), file.getPath(), deleted);
                    }
                }
                // The entry is removed even when its file could not be deleted; the listener then
                // gets deleted as false.
                return true;
            }
        };
    }

    private CacheItem entry(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            // This put counts as an access and may evict another entry when the map is full.
            items.put(url, item);
        }
        return item;
    }

    private String path(CacheItem item)
    {
        // An empty file name gives "". Otherwise the name joins getDirectory() at call time; if
        // that is "", the name resolves against a system default directory instead.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** Copies the other map's entries into this one; they replace entries of the same address. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so two maps merging into each other cannot deadlock. The CacheItem objects are
        // shared between both maps afterwards, and putAll may evict entries.
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    public synchronized boolean isCached(String url)
    {
        // Only the available flag counts; the entry's state plays no part.
        CacheItem item = items.get(url);
        return item != null && item.available;
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized String getPath(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? path(item) : "";
    }

    /** The file is expected in getDirectory(), so only its name is kept. */
    public synchronized void setPath(String url, String path)
    {
        // Only the last name segment is kept: "/a/Music/1_b.mp3" keeps "1_b.mp3", and it will
        // later resolve inside getDirectory() whatever folder it came from.
        entry(url).fileName = new File(path).getName();
    }

    /** A new file path in getDirectory() for the address; the file is not created. */
    public String createTempPath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(),
                System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
    }

    /** The app's external music folder, or "" while it cannot be had. */
    public String getDirectory()
    {
        // getExternalFilesDir gives null while shared storage is unavailable.
        File dir = AndromoApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return dir != null ? dir.getPath() : "";
    }

    public synchronized String getFileName(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // The stored entry itself is returned, so changes made to it later happen outside this
        // map's lock.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry when there is none; statusListener hears of each change. */
    public void setState(String url, CacheItem.CacheState state)
    {
        // The listener is called after the lock is released, so a listener that calls back into
        // the map or blocks does not hold other threads out; setting an unchanged state sends
        // nothing.
        CacheStatusListener listener;
        synchronized (this)
        {
            CacheItem item = entry(url);
            if (item.state == state)
            {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null)
        {
            listener.onStateChanged(url, state);
        }
    }

    public synchronized void setProgress(String url, int progress)
    {
        entry(url).progress = progress;
    }

    public void updateProgress(String url, int progress, CacheItem.CacheState state)
    {
        // Progress and state are set under two separate locks, so a reader can briefly see the new
        // progress with the old state.
        setProgress(url, progress);
        setState(url, state);
    }

    public synchronized void setComplete(String url, boolean complete)
    {
        entry(url).available = complete;
    }

    /** Adds the entries stored in the file, as writeTo wrote them. */
    synchronized void readFrom(File file) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try
        {
            // After a leading count come, per entry: address, file name, available flag, state
            // name and progress; a count of 0 or less reads nothing more. Entries merge through
            // entry(), overwriting existing ones. A state name not in CacheState throws
            // IllegalArgumentException, not IOException.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = entry(in.readUTF());
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        finally
        {
            in.close();
        }
    }

    synchronized void writeTo(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try
        {
            // Entries are written from least to most recently used, and readFrom restores them in
            // that order, so an empty map gets the same recency back. writeUTF throws
            // UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.available);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }
}
