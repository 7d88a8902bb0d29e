/*
 * Checks Playlist and AudioItem on their own: the screen's three tracks built from resource
 * arrays, how next and previous move under each repeat and shuffle mode, three levels of equality
 * between lists, and an AudioItem's round trip through a Parcel. screenList builds a fresh,
 * unplayed list on each call, so tests share no state.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio41739/playlist_0";
        return builder.fromResources(app, R.array.Audio41739_track_files, R.array.Audio41739_track_titles,
                R.array.Audio41739_track_descriptions, R.array.Audio41739_track_types).build();
    }

    @Test
    public void builderMakesTheScreensTracksFromItsArrays() throws Exception {
        // The screen's arrays hold no feed entries, so the list can't be expanded.
        assertFalse(Playlist.isExpandable(app, R.array.Audio41739_track_types, R.array.Audio41739_track_files));
        Playlist playlist = screenList();

        assertEquals(3, playlist.size());
        assertEquals("Audio41739/playlist_0", playlist.id);
        // A new list has no current track, so its index is -1.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem first = playlist.getItem(0);
        assertEquals("Tone 1", first.title);
        assertTrue(first.isAsset());
        assertFalse(first.type.isLiveStream());
        // The screens open asset tracks this way, which needs them stored uncompressed.
        assertTrue(app.getAssets().openFd(playlist.folder + "/" + first.uri).getLength() > 0);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenList();
        // From -1, a manual next selects index 0, and previous at index 0 stays at 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With repeat OFF, an automatic next at the last index returns false and keeps index 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on an automatic advance; a manual next still moves from 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndLeavesTheListsOrder() {
        Playlist playlist = screenList();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffled order starts at the current track, index 1, and next then visits each of
        // the other two once before returning false.
        playlist.shuffle();

        List<Integer> played = new ArrayList<>(List.of(1));
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertEquals(3, played.size());
        playlist.previous();
        // Previous steps back one place in the shuffled order, from played.get(2) to
        // played.get(1).
        assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentIndex()));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(played.get(2));
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        // Under ALL_TRACKS, next from the last track of the shuffled order wraps to its first,
        // index 1.
        assertEquals(1, playlist.getCurrentIndex());
        // Shuffling changes the play order only; item 0 is still the first track.
        assertEquals("tone_1.wav", playlist.getItem(0).uri);
    }

    @Test
    public void copiesOfAListAreToldFromOtherVersionsOfIt() {
        Playlist playlist = screenList();
        Playlist copy = screenList();
        assertTrue(playlist.contentEquals(copy));

        copy.setCurrentIndex(1);
        // isCopyOf ignores the current index, which contentEquals compares.
        assertTrue(playlist.isCopyOf(copy));
        assertFalse(playlist.contentEquals(copy));

        copy.shuffle();
        // After a shuffle the copy is still the same playlist but no longer a copy, and nothing is
        // the same playlist as null.
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isCopyOf(copy));
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void audioItemCrossesAParcelWhole() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", AudioItem.TrackType.REMOTE);
        item.artist = "B";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to position 0 is needed, or the read would start where the write ended.
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());

        assertTrue(AudioItem.areSame(item, read));
        assertEquals("About A", read.description);
        assertEquals("B", read.artist);
        // An album left unset stays null after the round trip.
        assertEquals(null, read.album);
        assertEquals("2020", read.year);
        // Two empty items never count as the same, even though they are built alike.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }
}
