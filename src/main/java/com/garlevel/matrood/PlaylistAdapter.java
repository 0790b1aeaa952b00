package com.garlevel.matrood;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track's title and description, and the
 * state of the player or the download; the current track's row is marked. Tapping a row selects
 * its track, a long press opens its context menu, and the row's button opens the menu of what the
 * player and the download cache can do with the track. Both menus carry the track's position as
 * their items' ids and are handled by the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the position bound to the tapped row when its onClick ran.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the long-press context menu of the row at the position.
     */
    public interface ItemContextMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    /** The cache file that the audio screens select on the download cache. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null while no playlist is set; the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Null empties the list; every row is rebound because any track may have changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.itemAt(position);
        // Kept for the click and menu handlers, which run after binding; rebinding a recycled row
        // updates it.
        holder.position = position;
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(stateText(position, item));
        // The activated state is how the current track's row is marked.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** The download cache's entry of the track; an empty one while the cache is not loaded. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.url) : CacheItem.empty();
    }

    /** The player's state of the current track, else the state of the track's download. */
    private String stateText(int position, AudioItem item) {
        // A stopped current track shows its download state like any other row; default covers
        // Paused and any other state.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            switch (playlist.playerState) {
                case Preparing:
                    return context.getString(R.string.state_preparing);
                case Playing:
                    return context.getString(R.string.state_playing);
                default:
                    return context.getString(R.string.state_paused);
            }
        }
        CacheItem cached = cacheItem(item);
        if (cached.state == CacheItem.CacheState.QUEUED) {
            return context.getString(R.string.state_queued);
        } else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            return context.getString(R.string.state_downloading);
        }
        // Empty when the track is neither queued, downloading nor pinned.
        return cached.pinned ? context.getString(R.string.state_downloaded) : "";
    }

    /**
     * What the player and the cache can do with the track: play it, or pause, stop and restart it
     * while it is the current track; download it unless it is a live stream, cancel its download,
     * or delete the downloaded file.
     */
    private void populateRowMenu(Menu menu, int position) {
        AudioItem item = playlist.itemAt(position);
        // A stopped current track counts as not current, so it is offered only Play and the
        // download items.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        // Play resumes a paused current track or starts any other.
        if (!current || playlist.playerState == AudioService.PlayerState.Paused) {
            // The group id tells the actions apart; the item id carries the position to the
            // screen's handler.
            menu.add(14, position, 0, R.string.play);
        }
        if (current) {
            if (playlist.playerState != AudioService.PlayerState.Paused) {
                menu.add(16, position, 0, R.string.pause);
            }
            menu.add(17, position, 0, R.string.stop);
            // A live stream cannot be restarted or downloaded.
            if (!item.source.isLive()) {
                menu.add(18, position, 0, R.string.audio_menu_restart);
            }
        }
        if (item.isDownloadable() && !item.source.isLive()) {
            CacheItem cached = cacheItem(item);
            // Only one of cancel, delete, or the two download items appears, following the cache
            // state.
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_menu_cancel_download);
            } else if (cached.pinned) {
                menu.add(19, position, 0, R.string.audio_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_menu_download);
            }
        }
    }

    /**
     * Inner class so the handlers reach the adapter's context, listeners and playlist.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, PopupMenu.OnMenuItemClickListener {
        final TextView title;
        final TextView description;
        final TextView state;
        int position;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
            // The menu button shares onClick with the row; onClick tells them apart by the view.
            row.findViewById(R.id.row_menu).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == itemView) {
                clickListener.onTrackSelected(position);
            } else {
                PopupMenu popup = new PopupMenu(context, view);
                populateRowMenu(popup.getMenu(), position);
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateTrackMenu(menu, position);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The context must be an Activity; popup items go to the same handler as context menu
            // items.
            return ((Activity) context).onContextItemSelected(item);
        }
    }
}
