/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist and treat a
 * null one as empty, and onBindViewHolder fills a row's title and description and activates the
 * row at the playlist's current index. Each TrackHolder sends taps to the selection listener. On a
 * long press it lets the menu listener fill the context menu first, then addCacheItems appends the
 * numbered cache actions. setPlaylist swaps the data and redraws every row.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given, the current track marked. A tap tells
 * the selection listener; a long press opens the track's context menu, which the menu listener
 * fills and to which a downloadable track adds its download and cache items.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    /** Told which row was tapped. */
    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a row; items carry the action as group and the row as id. */
    public interface TrackMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null is allowed and counts as an empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectionListener selectionListener,
                            TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new list may differ in length, order and current
        // track.
        notifyDataSetChanged();
    }

    /** @return The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Rows are bound only when getItemCount is above zero, so playlist is non-null here;
        // activation marks the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** Adds the cache items of groups 11-19 that the screens handle. */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Tracks that cannot be downloaded and live streams get no cache items, so their menu
        // holds only what the menu listener added.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
            return;
        }
        // The group number tells the screen which action was picked and the item id carries the
        // row, so a handler needs both values.
        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        // Play is offered only on rows that are not current; the current row gets pause or resume
        // plus stop instead. For example, a paused current track gets groups 15 (resume) and 17
        // (stop), and a playing one gets 16 (pause) and 17.
        if (!playlist.isCurrentIndex(position)) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            boolean paused = playlist.playerState == AudioService.PlaybackState.Paused;
            menu.add(paused ? 15 : 16, position, Menu.NONE,
                    paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart and delete-download are added for every downloadable, non-live track, whether it
        // is current or not.
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
    }

    /**
     * An inner class, so each holder reaches the adapter's listeners and addCacheItems.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the adapter rather than its
            // place at bind time. It is RecyclerView.NO_POSITION while the row is being removed,
            // and that value is passed on unchanged.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener's items go in first and the cache items after them, so the menu shows
            // them in that order.
            menuListener.onCreateItemContextMenu(menu, position);
            addCacheItems(menu, position);
        }
    }
}
