/*
 * Shows a Playlist in a RecyclerView, one inflated row per item, and hands taps and context-menu
 * requests back to the screen as row positions. The playlist is swapped with setPlaylist, and each
 * bind reads the item, the current index and the playback state from it, so a row's state icon
 * only changes when that row is rebound.
 */
package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. A tap plays the row; a long press opens the screen's context menu,
 * whose items carry the row position as their item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for each row; it must contain the row_title, row_description and row_state
     * views that ViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list is empty and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also redraws the state icons for the new playlist's current
        // index.
        notifyDataSetChanged();
    }

    /**
     * Null for an invalid position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        // Positions are read when the event happens through getAdapterPosition, so a moved row
        // reports where it is now; it can report RecyclerView.NO_POSITION (-1), for example after
        // notifyDataSetChanged and before the next layout.
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    /**
     * Only the current row shows a state icon: playing (also while preparing), paused or stopped.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is non-null here, because a null playlist makes getItemCount 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row that is not current clears its icon, since a recycled holder may still show
        // one from an earlier binding.
        if (position != playlist.getCurrentIndex()) {
            holder.state.setImageDrawable(null);
        } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_row_paused);
        } else if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_row_current);
        } else {
            holder.state.setImageResource(R.drawable.ic_row_playing);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }
}
