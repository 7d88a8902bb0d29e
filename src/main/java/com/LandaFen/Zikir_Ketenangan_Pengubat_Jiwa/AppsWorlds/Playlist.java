/*
 * Holds one screen's tracks with a current position and the shuffle and repeat modes, and moves
 * that position with next and previous. PlaylistBuilder makes a list straight from four parallel
 * string-array resources; PlaylistExpander makes one from the same arrays while putting the
 * episodes of each expandable entry's RSS feed in its place; PlaylistLoader writes a list to a
 * private file as two JSON lines and reads it back. A loader is used in order: readInfo reads the
 * header and its timestamp so the caller can judge the saved list's age, then load reads the
 * tracks. id is what ties the versions of a list together in isSamePlaylist and isCopyOf.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track and the play modes. The list keeps its order;
 * in SHUFFLE mode next and previous follow a shuffled play order instead.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track ends by itself; ALL_TRACKS wraps at both ends of the
     * play order; OFF stops at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The same for every version of a screen's list, as loaded, expanded or saved. */
    public String id;
    public String name;
    public String author;
    public String version;
    public String description;
    public String date;
    /** The assets folder of the list's ASSET tracks; empty for the assets' root. */
    public String folder = "audio";
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed inside this class; build() hands in its own copy, so later fromResources calls
     * on the builder don't reach a built list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: indexes of items, made by shuffle(). */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** True if the arrays hold an entry (with an address) that expands into more tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // The loop stops at the shorter array, so an entry missing from either is skipped, and an
        // expandable type with an empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Notes in the log that a screen hands a list over to the player. */
    public static void logDebug() {
        Log.d(TAG, "synchronizing the player's list");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of a track in the download cache: its address. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with isSameTrack rather than by reference, so a track from another copy of
            // the list is found; the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks without an address never match, and a null uri argument matches none.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Takes any value, even out of range; getCurrentItem and isCurrentIndex treat such an
        // index as no current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // isValidIndex comes first, so -1 or an out-of-range index is never current even when both
        // sides are equal.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Another version (or this one) of the same screen's list; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same play order. */
    public boolean isCopyOf(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two lists that were never shuffled
        // compare by tracks alone, while a list shuffled on one side only is not a copy.
        if (!isSamePlaylist(other) || other.items.size() != items.size()
                || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A copy that also stands at the same current track. */
    public boolean contentEquals(Playlist other) {
        return isCopyOf(other) && currentIndex == other.currentIndex;
    }

    /** Makes a new play order for SHUFFLE mode that starts with the current track. */
    public void shuffle() {
        // Example: with 4 tracks and current index 2, the shuffle might give [3,0,2,1]; 2 is
        // swapped to the front, giving [2,0,3,1], so the next track in SHUFFLE mode is index 0.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        // With no valid current track the order stays fully random; indexOf always finds
        // currentIndex because every index is in the list.
        if (isValidIndex(currentIndex)) {
            Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. When a track ends under ONE_TRACK it stays; past
     * the last track it wraps under ALL_TRACKS, and otherwise stays and gives false.
     */
    public boolean next(AdvanceReason reason) {
        // Checked first because trackAt would have no position to give on an empty list.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under ONE_TRACK keeps its index so the same track plays again; a
        // MANUAL skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition gives -1, so next starts at position 0, the first of
        // the play order.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Example: 3 tracks in sequence, current 2: position 3 is past the end, so OFF, or a
            // manual skip under ONE_TRACK, gives false and leaves index 2, while ALL_TRACKS moves
            // to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; from the first it wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track playPosition gives -1 and position -2, which is clamped like a
        // step back from the first track: to the last under ALL_TRACKS, otherwise to the first.
        int position = playPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /** Where the current track stands in the play order, -1 for none. */
    private int playPosition() {
        // In sequential mode the play order is the list order, so the position is the index
        // itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Rebuilt when missing or the wrong length, as on a loaded list, since PlaylistLoader
        // doesn't save the order; the new order puts the current track first, so its position
        // comes out 0.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Only reached when currentIndex is not a valid index.
        return -1;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; in SHUFFLE mode playPosition has already built order
        // before next and previous call this.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The item of entry i of the four parallel track arrays. */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // All four arrays must be at least i+1 long, or this throws
        // ArrayIndexOutOfBoundsException.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i]));
    }

    /** Builds a list from the screen's four track arrays, as they stand. */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Records the class of the given context as the list's owner.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // Each call appends, so calling it twice gives both sets of tracks in one list.
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // id is set to the name, so lists built with the same name count as the same playlist;
            // the item list is copied so the builder can go on adding.
            Playlist playlist = new Playlist(name, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Saves a list as JSON in internal storage and reads it back: a first line with the list's
     * header and the time it was saved, so that its age can be checked before the rest is read,
     * then a line with the tracks.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.PENDING;
        /** When the file read by readInfo was saved, in epoch ms. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by readInfo and reused by load, which is why readInfo must run first on the same
         * loader.
         */
        private String file;
        /**
         * The first line as parsed by readInfo; load takes the list's own fields from it.
         */
        private JSONObject header;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given list. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the header and timestamp of a saved list; FileNotFoundException if there is none. */
        public void readInfo(Context context, String file) throws IOException {
            // A cancelled loader stays cancelled: readInfo returns without reading, and load then
            // returns null.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            this.file = file;
            // A missing file comes out of openFileInput as FileNotFoundException, an IOException,
            // and so also marks the loader FAILED.
            try (BufferedReader reader = open(context, file)) {
                header = new JSONObject(readLine(reader));
                // A header without timestamp throws JSONException, which failed turns into an
                // IOException.
                timestamp = header.getLong("timestamp");
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Reads the list whose header readInfo read; null if cancelled. */
        public Playlist load(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try (BufferedReader reader = open(context, file)) {
                // Skips the header line, already parsed by readInfo into header.
                readLine(reader);
                JSONArray tracks = new JSONArray(readLine(reader));
                List<AudioItem> items = new ArrayList<>();
                // Checked per track so a cancel from another thread stops the loop early; the
                // check after the loop then gives null instead of a partial list.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // save leaves null fields out, because JSONObject.put with a null value
                    // removes the key, and optString with a null fallback turns them back into
                    // null; uri and type are required, and type must be a TrackType name as save
                    // writes it.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist loaded = new Playlist(header.getString("id"), header.optString("name", null), items);
                loaded.author = header.optString("author", null);
                loaded.version = header.optString("version", null);
                loaded.description = header.optString("description", null);
                loaded.date = header.optString("date", null);
                // A missing folder becomes null here, not the field's default.
                loaded.folder = header.optString("folder", null);
                loaded.ownerClassName = header.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                // currentIndex is taken as saved and not checked against the loaded track count.
                loaded.currentIndex = header.getInt("currentIndex");
                state = State.DONE;
                return loaded;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Writes the list given to the constructor to the file, stamped with the time now. */
        public void save(Context context, String file) throws IOException {
            state = State.SAVING;
            // The stamp is the moment of saving, read back by readInfo to judge the file's age.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name, so a save overwrites the list
            // saved before.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8")) {
                JSONObject head = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("author", playlist.author)
                        .put("version", playlist.version)
                        .put("description", playlist.description)
                        .put("date", playlist.date)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                // Each JSON value prints on a single line, so readLine can split the file at the
                // newline; load expects the header first and the tracks second.
                writer.write(head + "\n" + tracks + "\n");
                state = State.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private static BufferedReader open(Context context, String file) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
        }

        private static String readLine(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) {
                // A short file becomes an EOFException, so a truncated save fails the read instead
                // of parsing null.
                throw new EOFException("playlist file ends early");
            }
            return line;
        }

        private IOException failed(Exception cause) {
            state = State.FAILED;
            // Marks FAILED and hands IOExceptions back as they are, wrapping JSON errors so
            // callers catch a single type.
            return cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }

    /**
     * Makes a screen's list from its four track arrays, reading each expandable entry (a podcast
     * feed) from its address and putting the feed's episodes in its place. If an entry can't be
     * read there is no list, so that the list saved before is kept.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private static final int TIMEOUT_MILLISECS = 15000;

        public String author;
        public String version;
        public String description;
        public String date;
        public String ownerClassName;
        private final String id;
        private final String name;
        /**
         * Written by the expanding thread and by cancel from another; moveTo and cancel share the
         * lock, so a cancel is never overwritten by a later state.
         */
        private volatile State state = State.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /**
         * The expanded list; null until expand has finished, if it was cancelled, or if a feed
         * could not be read.
         */
        public Playlist getPlaylist() {
            return playlist;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start returns at once with no list.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            List<AudioItem> items = new ArrayList<>();
            // Checked per entry; once cancelled the loop stops, and moveTo(DONE) below refuses, so
            // playlist stays null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem entry = entry(files, titles, descriptions, types, i);
                // Plain entries are kept as they are, so the expanded list keeps the arrays' order
                // with each feed's episodes where its entry stood.
                if (!entry.type.isExpandable()) {
                    items.add(entry);
                    continue;
                }
                try {
                    items.addAll(readFeed(entry.uri));
                } catch (IOException | XmlPullParserException e) {
                    Log.w(TAG, "Could not read the feed " + entry.uri, e);
                    // One unreadable feed ends the whole run as DONE with no list, so getPlaylist
                    // stays null.
                    moveTo(State.DONE);
                    return this;
                }
            }
            Playlist expanded = new Playlist(id, name, items);
            expanded.author = author;
            expanded.version = version;
            expanded.description = description;
            expanded.date = date;
            expanded.ownerClassName = ownerClassName;
            // Only stored if no cancel came while reading; a cancel after this point leaves the
            // finished list in place.
            if (moveTo(State.DONE)) {
                playlist = expanded;
            }
            return this;
        }

        private synchronized boolean moveTo(State next) {
            // CANCELLED is final: no later state replaces it.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** The episodes of an RSS feed: each item with an enclosure. */
        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and each read wait at most 15 seconds, so a stalled feed fails with an
            // IOException instead of holding the thread.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to find it from the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // A cancel stops the parse between events and returns the episodes found so far;
                // expand then drops them.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Episodes are always REMOTE tracks; title and description stay null if
                        // the item lacks them.
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Items without an enclosure url have no address and are left out.
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            // nextText reads the text up to the closing tag and leaves the parser
                            // on it, so the loop's next() moves past the element.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // An item with several enclosures keeps the last one's url.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            } finally {
                // Runs after the stream has closed, and also when opening it failed.
                connection.disconnect();
            }
            return episodes;
        }
    }
}
