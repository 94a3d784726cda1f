/*
 * Feeds a RecyclerView from the playlist field, which both binding and menu building read.
 * setPlaylist swaps that reference and rebinds every row. Each bind looks up the item and whether
 * its position is the current index, then sets title weight, description visibility and the row's
 * activated state. TrackHolder passes taps and context-menu requests to the two listeners with the
 * holder's adapter position. It then adds menu entries whose group id names the action and whose
 * item id is that same position, so a selection handler can recover both.
 */
package com.garvano.ramadan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: title and description. The current track's row is activated
 * and its title bold. A tap and a long-press (context menu) are handed to the listeners with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Public and read both at bind time and when a menu opens; assigning it directly skips the
     * rebind that setPlaylist does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in length and content throughout.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist yields zero rows, so the list shows nothing rather than binding against
        // null.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(this.inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A null item still binds: the title becomes empty and the description is hidden.
        AudioItem item = this.playlist.getAudioItem(position);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Weight and activated state are set on every bind because recycled holders keep whatever
        // a previous position left on them.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Null and empty descriptions both collapse to GONE, so such a row shows only its title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Registering the listener also makes the row long-clickable, so a long-press opens
            // the activity's context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while the adapter's data is
            // changing; the listener receives it unchanged.
            PlaylistAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // The activity's listener adds its own entries first; the ones below follow it in the
            // same menu.
            PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, position);
            // The entries that the activity's onContextItemSelected handles by group: 14 to 17 act
            // on the player, 11 to 13, 18 and 19 on the download cache.
            Playlist playlist = PlaylistAdapter.this.playlist;
            AudioItem item = playlist != null ? playlist.getAudioItem(position) : null;
            if (item != null) {
                // Only the current track takes the player's state; every other row counts as
                // Stopped and so offers only play. For example, a paused current track gets resume
                // (15) and stop (17).
                AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
                if (state == AudioService.State.Playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else if (state == AudioService.State.Paused) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (state == AudioService.State.Playing || state == AudioService.State.Paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Cache entries appear only for cacheable items that are not live streams.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }
}
