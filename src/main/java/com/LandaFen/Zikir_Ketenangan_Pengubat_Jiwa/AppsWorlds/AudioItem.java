/*
 * Describes one playlist entry and travels between components as a Parcelable. A track's identity
 * is its uri together with its type, checked by isSameTrack and its null-safe wrapper areSame;
 * texts such as the title or artist never take part. The TrackType helpers decide the handling:
 * ASSET is read from assets, REMOTE can be downloaded, SHOUTCAST is live and PODCAST expands into
 * episodes.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address, its texts and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named in lower case by the entries of the track_types arrays. */
    public enum TrackType {
        /** A sound file among the app's assets, in the playlist's folder. */
        ASSET,
        /** A sound file at a web address; it can be downloaded for offline play. */
        REMOTE,
        /** A live Shoutcast stream, whose server reports the stream's stats. */
        SHOUTCAST,
        /** The address of a podcast feed: expanding the playlist puts the feed's episodes here. */
        PODCAST;

        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with Locale.US, so " Podcast " gives PODCAST whatever the
            // device language, which could otherwise change how an i is capitalised. An unknown
            // name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    /** Asset path (relative to the playlist's folder) or web address. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        // Its null uri makes isSameTrack false against every item, itself included.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /** Null-safe: two items are the same track when neither is null and they match. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** The same address and kind; the texts may differ between two readings of a feed. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isShoutcast() {
        return type == TrackType.SHOUTCAST;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in exactly the order createFromParcel reads, so a new field must be added to
        // both at the same position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Needs a non-null type; writing an item whose type is null throws NullPointerException.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are evaluated left to right, matching uri, title, description as
            // written; type starts as null and is set after the remaining strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
