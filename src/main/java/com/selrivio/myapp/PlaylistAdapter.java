/*
 * Each row's views are inflated once per ViewHolder and refilled on every bind from the playlist
 * held at that moment. Which row is current, and its player state, are read from the playlist
 * during the bind. A click or a context-menu request on a row goes to one of the two listeners
 * with the row's adapter position. setPlaylist swaps the whole list and redraws every row. With a
 * null playlist no rows are shown.
 */
package com.selrivio.myapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, its title and description; the current track's row is marked
 * with its playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onItemClicked(int position);
    }

    public interface PlaylistItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextListener contextListener;
    /**
     * Read on every bind. Changes inside the same Playlist show only after something calls one of
     * the adapter's notify methods.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists can differ in every row, so all rows are rebound. Without this the
        // RecyclerView keeps showing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads playlist without a
        // check, is never called for it.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the row's layout params resolve.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        String marker = "";
        if (current) {
            // Preparing shares the Playing marker, so a track that is still loading already shows
            // as playing.
            switch (playlist.playerState) {
            case Preparing:
            case Playing:
                marker = "\u25B6 ";
                break;
            case Paused:
                marker = "\u2016 ";
                break;
            // Every other player state gets the third marker. Non-current rows keep the empty
            // marker, so their title is shown unchanged.
            default:
                marker = "\u2022 ";
            }
        }
        holder.title.setText(marker + item.title);
        // Both branches are set because holders are recycled: a holder last bound to the current
        // row would otherwise stay bold, and likewise activated at the next line.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    /**
     * Not static, so each holder can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            // Registered once per holder at creation, not per bind. The position is looked up when
            // the event happens.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // so the listener must cope with it.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
