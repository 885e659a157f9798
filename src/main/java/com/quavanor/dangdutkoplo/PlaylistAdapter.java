/*
 * Binds a Playlist to RecyclerView rows. Holders are inflated from the layout id the screen
 * supplies, and each holder gets its tap and context-menu listeners once. Those listeners read the
 * holder's current position when the event happens, so recycled rows report the right track. The
 * play or pause icon comes from the playlist's current index and playerState as read at bind time.
 * A change to either shows only after the screen calls setPlaylist or a notify method.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its title, and the current row shows whether it plays or is
 * paused. A tap and a long press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuBuilder {
        void buildContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuBuilder menuBuilder, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and in its current track.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself; the parent only supplies
        // layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout change is pending; the
                // listener receives it unchanged, and getItem turns it into null.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position lookup as a tap, so the menu targets the row's current
                // track.
                menuBuilder.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // 0 means no icon.
        int icon = 0;
        // No null check is needed here: getItemCount returns 0 for a null playlist, so no row gets
        // bound.
        if (playlist.isCurrentIndex(position)) {
            // Preparing shares the play icon; every other state, Stopped included, shows no icon.
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        // Visibility is set on both branches because holders are reused. INVISIBLE rather than
        // GONE keeps the icon's space in the layout.
        if (icon != 0) {
            holder.indicator.setImageResource(icon);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }
}
