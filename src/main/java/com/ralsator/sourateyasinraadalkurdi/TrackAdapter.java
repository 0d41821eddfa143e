/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist and treat a
 * null playlist as empty. onBindViewHolder fills the title and shows a sign only on the row whose
 * position equals the playlist's current index. Click and context-menu listeners are set once per
 * row and read the holder's adapter position when they fire, so a recycled row reports its current
 * position. setPlaylist swaps the playlist and rebinds every row, while a change of state on the
 * same playlist shows only after the adapter is notified.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: each shows the title, and the playlist's current track a sign that
 * follows the player's state on the playlist (pause sign while paused, play sign otherwise). A tap
 * selects the track; a long press opens the track's context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    /**
     * Receives the adapter position of a tapped row, which is RecyclerView.NO_POSITION for a row
     * that is no longer bound.
     */
    public interface TrackAdapterListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        /**
         * position is RecyclerView.NO_POSITION for a row that is no longer bound.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's title and indicator views so binding does not look them up again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            indicator = (ImageView) row.findViewById(R.id.track_row_indicator);
        }
    }

    private final Context context;
    private final TrackAdapterListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Null shows no rows.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackAdapterListener selectListener,
                        ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the old and new playlists may differ at any position.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself while the parent's layout
        // params still apply.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
        final TrackHolder holder = new TrackHolder(row);
        // The listeners read holder's position when the event fires, not at creation, because the
        // same row is reused for other positions.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener makes the row long-clickable, so a long press builds a context
        // menu that the screen fills.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // A missing or empty title shows the track_has_no_title string.
        holder.title.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));
        // Rows are bound only when a playlist is set, since getItemCount gives 0 otherwise.
        if (playlist.getCurrentIndex() == position) {
            // Every state other than Paused shows the play sign.
            holder.indicator.setImageResource(playlist.playState == AudioService.State.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so titles line up. A
            // recycled row that showed the sign must also have it hidden here.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }
}
