/*
 * Binds a Playlist to RecyclerView rows: onCreateViewHolder inflates a row and wires its tap and
 * long press to the two listeners, onBindViewHolder fills in the title and description and
 * highlights the row the playlist reports as current, and getItemCount sizes the list from the
 * same playlist. setPlaylist swaps the playlist and redraws every row. Each callback hands the
 * row's adapter position back to the screen.
 */
package com.bradetec.azzalzalah;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows its track's title and description and marks the current
 * track; a tap plays it and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and may be null; getItemCount then reports no rows, so no row is bound from
     * it.
     */
    Playlist playlist;
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the whole list and its current track may have changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not at bind time, so a recycled
                // holder reports the row it shows now.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // Hidden rather than emptied, so a row without a description takes no blank line.
            holder.description.setVisibility(View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        // Both branches set a value because holders are reused: 0 clears a highlight left from the
        // row the holder showed before, and the next line resets the title's font the same way.
        holder.itemView.setBackgroundResource(current ? R.color.current_track : 0);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }
}
